/*
 * Plays an in-game scenario through InHost for the menu emotes and the paired affection emotes. A
 * fresh companion offers Wave but no Hug or Kiss. After the relationship is seeded to DATING, a
 * hug runs once her answer arrives. A kiss sent twice in one tick gets "Give her a moment" for the
 * duplicate and then runs.
 */
package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.client.emote.ClientEmoteState;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.InteractionChoicePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;

/** Job 30: emotes from the menu, and hug and kiss once she consents (her answer comes from the LLM). */
class EmoteAffectionTest {
    @Test
    void sheWavesAndOnceDatingHugsAfterSayingYes() throws Throwable {
        InHost.run(EmoteAffectionTest.class, "scenario");
    }

    static void scenario(InHost host) {
        host.type("/corecompanion spawn", "!tick 100");
        CompanionEntity companion = host.companion();
        int id = companion.method_5628();
        String menu = host.type("!sneak use");
        // At her starting level neither affection entry is offered; they appear only after the
        // DATING seed below.
        assertFalse(menu.contains("[Hug]") || menu.contains("[Kiss]"), menu);
        String wave = host.type("!click Wave");
        assertTrue(wave.contains("[action bar] Companion waves!"), wave);
        assertEquals("wave", companion.getEmoteId());
        // Checking both the entity and ClientEmoteState for her id shows the emote reached the
        // client as well as the server.
        assertEquals("wave", ClientEmoteState.getEmoteId(id));

        InteractionRelationshipTracker.seedAtLeast(host.game.player.method_5667(), RelationshipLevel.DATING);
        // Waiting until the wave ends means the hug request is not made while another emote is
        // still playing.
        host.until(() -> !companion.isEmoting(), 100);
        String hug = host.type("!sneak use", "!click Hug");
        // The hug line may come after type returns, so await runs only when the first output lacks
        // it.
        hug = hug.contains("hugs!") ? hug : hug + host.await("hugs!");
        assertTrue(hug.contains("You said Steve is asking Companion for a close hug.") && hug.contains("Companion hugs!"), hug);
        assertEquals("hug", companion.getEmoteId());
        // The player's own id is checked here, because the paired hug locks the player, not only
        // her.
        assertTrue(ClientEmoteState.isPlayerLockedInPairedEmote(host.game.player.method_5628()));

        // While she is still deciding, asking again only gets "Give her a moment".
        host.until(() -> !companion.isEmoting(), 200);
        // Both choices are sent before one tick, so the second arrives while her answer to the
        // first is still pending.
        ClientPlayNetworking.send(new InteractionChoicePayload(id, "kiss"));
        ClientPlayNetworking.send(new InteractionChoicePayload(id, "kiss"));
        host.game.tick(1);
        String kiss = host.output();
        kiss = kiss.contains("kisss!") ? kiss : kiss + host.await("kisss!");
        assertTrue(kiss.contains("Give her a moment to answer.") && kiss.contains("reciprocate a brief affectionate kiss"), kiss);
        assertEquals("kiss", companion.getEmoteId());
    }
}
