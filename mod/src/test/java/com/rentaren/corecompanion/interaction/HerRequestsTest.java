package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;

import org.junit.jupiter.api.Test;

/** Job 17: now and then she asks for some closeness herself; /corecompanion request yes runs it. */
class HerRequestsTest {
    @Test
    void sheAsksOfHerOwnAccordAndYesRunsWhatSheAskedFor() throws Throwable {
        InHost.run(HerRequestsTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        // The bonded start puts her at the level where she may ask for a kiss, a carry, a hug or
        // hands.
        host.type("/corecompanion setup female", "/corecompanion start bonded");
        host.await("Companion: You said You have just been summoned");
        assertTrue(host.type("/corecompanion request yes").contains("There's nothing to answer right now."));
        // She does not ask within 8 s of her last line (the greeting).
        Thread.sleep(8100);

        // Every 10 s she may ask (30 % of the time, at most every 3 minutes).
        String asked = "";
        // Up to eight awaits, since each 10 s chance only comes up 30 % of the time.
        for (int i = 0; i < 8 && !asked.contains("[Yes]   [No]"); i++) {
            asked = host.await("[Yes]   [No]");
        }
        assertTrue(asked.contains("[Yes]   [No]"), "she never asked");
        // Of what she may ask for when bonded (kiss, carry, hug, hands) the stand-in model picks the first, a kiss, and her
        // line (spoken words, not the JSON template her prompt shows) names it.
        assertTrue(asked.contains("Companion: You said a kiss.") && !asked.contains("{") && !asked.contains("action_id"), asked);
        // Yes starts the emote she asked for.
        String yes = host.type("/corecompanion request yes");
        assertTrue(host.companion().isEmoting(), yes);
        // Once answered, the request is used up.
        assertTrue(host.type("/corecompanion request yes").contains("There's nothing to answer right now."));
    }
}
