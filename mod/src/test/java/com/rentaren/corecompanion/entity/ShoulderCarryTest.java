/*
 * Checks the shoulder carry. carry asks her, and her consent comes back later, so the test awaits
 * the lift message. Once carried she must be more than a block above the player, stay within a
 * block of him horizontally after he moves six blocks and five ticks pass, and after dismount be
 * back within a block of his height. rules shows dismount refuses when she is not carried, and
 * carry refuses when a staying companion is five blocks off.
 */
package com.rentaren.corecompanion.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;

import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Job 31: /corecompanion carry (she consents through the LLM) lifts her onto the player's shoulders; dismount puts her down. */
class ShoulderCarryTest {
    @Test
    void carryLiftsHerOntoTheShouldersAndDismountPutsHerDown() throws Throwable {
        InHost.run(ShoulderCarryTest.class, "carry");
    }

    @Test
    void sheMustBeWithinReachAndOnTheShouldersToBePutDown() throws Throwable {
        InHost.run(ShoulderCarryTest.class, "rules");
    }

    static void carry(InHost host) {
        CompanionEntity companion = spawned(host);
        class_3222 player = host.game.player;
        String shown = host.type("/corecompanion carry") + host.await("onto your shoulders");
        assertTrue(shown.contains("You ask Companion if you can carry her.")
                && shown.contains("You said Steve is asking to lift Companion onto their shoulders and carry her.")
                && shown.contains("You lift Companion onto your shoulders."), shown);
        assertTrue(companion.isShoulderCarried());
        // On failure the message prints both heights.
        assertTrue(companion.method_23318() > player.method_23318() + 1.0, companion.method_23318() + " vs " + player.method_23318());
        // She rides along when the player moves.
        player.method_5808(player.method_23317() + 6, player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        host.type("!tick 5");
        assertTrue(companion.isShoulderCarried());
        // Both horizontal axes within one block show she moved with the player rather than staying
        // behind.
        assertTrue(Math.abs(companion.method_23317() - player.method_23317()) < 1.0 && Math.abs(companion.method_23321() - player.method_23321()) < 1.0);

        assertTrue(host.type("/corecompanion dismount").contains("You put Companion down."));
        assertFalse(companion.isShoulderCarried());
        // After dismount she stands at about the player's height, not up on his shoulders.
        assertTrue(Math.abs(companion.method_23318() - player.method_23318()) < 1.0);
    }

    static void rules(InHost host) {
        CompanionEntity companion = spawned(host);
        class_3222 player = host.game.player;
        assertTrue(host.type("/corecompanion dismount").contains("Companion is not on your shoulders."));
        // Staying keeps her from walking back, so the five-block gap still holds when carry is
        // typed.
        companion.setStaying(true);
        player.method_5808(companion.method_23317() + 5, companion.method_23318(), companion.method_23321(), 0.0F, 0.0F);
        assertTrue(host.type("/corecompanion carry").contains("Companion is too far away to pick up."));
        assertFalse(companion.isShoulderCarried());
        // Moves the player back and clears staying so a later scenario starts beside her.
        player.method_5808(companion.method_23317() + 1, companion.method_23318(), companion.method_23321(), 0.0F, 0.0F);
        companion.setStaying(false);
    }

    /**
     * Spawns only when needed and reads off pending output before the scenario's own commands.
     */
    private static CompanionEntity spawned(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn", "!tick 40");
        }
        host.output();
        return host.companion();
    }
}
