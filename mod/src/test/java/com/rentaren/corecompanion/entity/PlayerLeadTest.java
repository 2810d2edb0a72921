/*
 * Checks that the companion can clip a lead from her backpack onto the player and take it back.
 * lead gives her one lead and attaches it; she walks over first, so the test awaits the clip
 * message. It then checks that the lead left her backpack while attached, came back on release,
 * and is not remembered as a gift from the player. rules shows she refuses with no lead, and that
 * moving the player 40 blocks from a staying companion snaps the lead and loses it. leads totals
 * lead items over every backpack slot.
 */
package com.rentaren.corecompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** Job 33: /corecompanion playerlead status|attach|release: she walks over and clips a lead from her inventory onto the player. */
class PlayerLeadTest {
    @Test
    void sheClipsHerLeadOnThePlayerAndTakesItBackOnRelease() throws Throwable {
        InHost.run(PlayerLeadTest.class, "lead");
    }

    @Test
    void withoutALeadSheCannotAndTheLeadSnapsWhenThePlayerGetsTooFar() throws Throwable {
        InHost.run(PlayerLeadTest.class, "rules");
    }

    static void lead(InHost host) {
        CompanionEntity companion = spawned(host);
        class_3222 player = host.game.player;
        assertTrue(host.type("/corecompanion playerlead").contains("Companion does not have a lead on you."));
        // The lead is added inside runWithoutInventoryReactions, so its arrival happens with her
        // inventory reactions held off.
        companion.runWithoutInventoryReactions(() -> companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8719)).method_7960());
        String shown = host.type("/corecompanion playerlead attach") + host.await("clips the lead onto you");
        assertTrue(shown.contains("Companion starts walking over with a lead.") && shown.contains("Companion clips the lead onto you."), shown);
        assertTrue(companion.isPlayerLeadAttachedTo(player));
        // While attached, the lead sits on the player, so none is left in her backpack.
        assertEquals(0, leads(companion));
        assertTrue(host.type("/corecompanion playerlead status").contains("Companion has you on a lead. Distance "));

        assertTrue(host.type("/corecompanion playerlead release").contains("Companion releases the lead from you."));
        assertFalse(companion.isPlayerLeadAttachedTo(player));
        // Release puts the one lead back into her backpack.
        assertEquals(1, leads(companion));
        // The lead she takes back is her own move, not a gift from the player.
        assertFalse(CompanionPersistentMemory.describeForPrompt(player, "gave a lead").contains("gave the companion minecraft:lead"));
        // A second release finds no lead on the player.
        assertTrue(host.type("/corecompanion playerlead release").contains("Companion does not have a lead on you."));
        // Empties her backpack so a later scenario in the same host starts without a lead.
        companion.getBackpackInventory().method_5448();
    }

    static void rules(InHost host) {
        CompanionEntity companion = spawned(host);
        class_3222 player = host.game.player;
        assertTrue(host.type("/corecompanion playerlead attach").contains("Companion needs a lead in her inventory first."));
        // This time the lead is added without holding off reactions. The attach below is polled
        // for up to 400, since she must walk over before clipping.
        companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8719));
        host.type("/corecompanion playerlead attach");
        assertTrue(host.until(() -> companion.isPlayerLeadAttachedTo(player), 400));
        // Staying keeps her in place, so only the player's move creates the distance.
        companion.setStaying(true);
        player.method_5808(companion.method_23317() + 40, companion.method_23318(), companion.method_23321(), 0.0F, 0.0F);
        // Two ticks are enough for the distance to break the lead. The snapped lead is not
        // returned, so her count drops to zero.
        assertTrue(host.type("!tick 2").contains("Companion's lead snapped because you got too far away."));
        assertFalse(companion.isPlayerLeadAttachedTo(player));
        assertEquals(0, leads(companion));
        // The player goes back beside her and staying is cleared, so a later scenario starts in
        // the usual state.
        player.method_5808(companion.method_23317() + 1, companion.method_23318(), companion.method_23321(), 0.0F, 0.0F);
        companion.setStaying(false);
    }

    private static int leads(CompanionEntity companion) {
        int count = 0;
        for (int slot = 0; slot < companion.getBackpackInventory().method_5439(); slot++) {
            class_1799 stack = companion.getBackpackInventory().method_5438(slot);
            // Adds the full size of each stack that holds leads, so a stack of several counts as
            // several.
            count += stack.method_31574(class_1802.field_8719) ? stack.method_7947() : 0;
        }
        return count;
    }

    /**
     * Spawns and lets 40 ticks pass only when needed, then reads off pending output so checks see
     * only this scenario's text.
     */
    private static CompanionEntity spawned(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn", "!tick 40");
        }
        host.output();
        return host.companion();
    }
}
