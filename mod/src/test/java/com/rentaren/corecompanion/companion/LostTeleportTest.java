package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import org.junit.jupiter.api.Test;

/** Job 34: far from the player she asks to teleport back; an unclear answer leaves the question open, yes brings her. */
class LostTeleportTest {
    @Test
    void farAwaySheAsksAndAYesBringsHerBackAndASecondYesLetsHerComeUnasked() throws Throwable {
        InHost.run(LostTeleportTest.class, "scenario");
    }

    static void scenario(InHost host) {
        host.await("first-time setup");
        host.type("/corecompanion spawn");
        CompanionEntity companion = host.companion();
        host.type("/tp 200 64 0");
        assertTrue(asked(host));
        host.type("maybe later");
        assertTrue(companion.method_5858(host.game.player) > 100 * 100);
        host.type("yes");
        assertTrue(companion.method_5858(host.game.player) < 4 * 4);
        assertFalse(CompanionPersistentMemory.autoTeleportWhenLost(host.game.player));
        // Her follow-up question: may she do it unasked next time?
        host.type("yeah");
        assertTrue(CompanionPersistentMemory.autoTeleportWhenLost(host.game.player));
    }

    static boolean asked(InHost host) {
        return CompanionPersistentMemory.describeForPrompt(host.game.player).contains("Companion asked to teleport back");
    }
}
