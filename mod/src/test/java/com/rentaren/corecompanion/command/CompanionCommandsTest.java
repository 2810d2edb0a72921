/*
 * Runs the /corecompanion commands in a host. First, with no companion, remove, recall and where
 * each give a not-found reply, and help lists goals and commands. Next it spawns twice and checks
 * that one live companion is left. It then moves the player 60 blocks away and recalls her. Last,
 * it removes her with three items in her backpack and counts the matching dropped stacks in the
 * world. companions counts the entities that are CompanionEntity and pass method_5805.
 */
package com.rentaren.corecompanion.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.planner.GoalType;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

import org.junit.jupiter.api.Test;

/** Jobs 4 and 6: /corecompanion spawn, remove, recall, where (with no companion too) and help. */
class CompanionCommandsTest {
    @Test
    void spawnRecallWhereRemoveAndHelpWorkAndSayWhenThereIsNoCompanion() throws Throwable {
        InHost.run(CompanionCommandsTest.class, "scenario");
    }

    static void scenario(InHost host) {
        // Commands start only after the setup prompt has been shown.
        host.await("first-time setup");
        assertTrue(host.type("/corecompanion remove").contains("No active companion found."));
        assertTrue(host.type("/corecompanion recall").contains("No active companion found. Use /corecompanion spawn first."));
        assertTrue(host.type("/corecompanion where").contains("No active loaded companion found."));

        String help = host.type("/corecompanion help");
        assertTrue(help.contains("Talk to Companion in chat"), help);
        // Checking the first GoalType's display name ties the help check to the enum instead of a
        // fixed word.
        assertTrue(help.contains(GoalType.values()[0].displayName()) && help.contains("/corecompanion spawn | recall | where"), help);

        // A second spawn replaces the first body: one companion is left.
        host.type("/corecompanion spawn");
        CompanionEntity first = host.companion();
        assertTrue(host.type("/corecompanion spawn").contains("Spawned Companion."));
        CompanionEntity companion = host.companion();
        assertNotSame(first, companion);
        // The first body must report false from method_5805, and companions, which counts bodies
        // reporting true, must find exactly one.
        assertFalse(first.method_5805());
        assertEquals(1, companions(host));

        // The player walks off 60 blocks; recall puts her beside him again.
        host.type("/tp 60 64 0");
        // The bounds are written as squares, 30 * 30 = 900 and 4 * 4 = 16, which is the scale
        // method_5858 is compared on here.
        assertTrue(companion.method_5858(host.game.player) > 30 * 30);
        assertTrue(host.type("/corecompanion recall").contains("Recalled Companion."));
        // Her position from method_19538 is printed if the check fails.
        assertTrue(companion.method_5858(host.game.player) < 4 * 4, String.valueOf(companion.method_19538()));

        // Removing her drops what she carried.
        companion.getBackpackInventory().method_5447(0, new class_1799(class_1802.field_8261, 3));
        // Three items were put in backpack slot 0 just before this, so the drop count below must
        // reach 3.
        assertTrue(host.type("/corecompanion remove").contains("Removed companion."));
        assertFalse(companion.method_5805());
        assertEquals(0, companions(host));
        int dropped = 0;
        // Adds up method_7947 over every class_1542 holding field_8261, so a stack split across
        // several entities still sums to 3.
        for (class_1297 entity : host.game.world.method_27909()) {
            if (entity instanceof class_1542 item && item.method_6983().method_31574(class_1802.field_8261)) {
                dropped += item.method_6983().method_7947();
            }
        }
        assertEquals(3, dropped);
        // After removal, where falls back to its no-companion reply.
        assertTrue(host.type("/corecompanion where").contains("No active loaded companion found."));
    }

    /**
     * Counts every live CompanionEntity in the world's entity list, whoever owns it.
     */
    private static int companions(InHost host) {
        int count = 0;
        for (class_1297 entity : host.game.world.method_27909()) {
            if (entity instanceof CompanionEntity companion && companion.method_5805()) {
                count++;
            }
        }
        return count;
    }
}
