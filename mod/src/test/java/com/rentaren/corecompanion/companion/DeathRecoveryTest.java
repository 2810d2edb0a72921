/*
 * Tests how the companion recovers a dead player's items. diesAt sets up a bonded companion when
 * the host has none and puts a stack in the player's slot 0. It then waits for her to come near,
 * teleports the player away and kills him. recovers checks that the stack lies on the ground and
 * her goal is recovery, and that she is still running after 300 ticks while he is dead. It then
 * checks that the five items reach his inventory after the respawn. stopped waits until she has
 * picked the drops up, cancels the goal and expects all seven back on the ground. dropped sums
 * live item entities of one item in a box around the origin, and count sums an inventory's
 * matching slots.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;

import org.junit.jupiter.api.Test;

/** Job 18: when her owner dies she goes to the dropped items and brings them back after the respawn. */
class DeathRecoveryTest {
    @Test
    void sheFetchesWhatTheDeadPlayerDroppedAndHandsItBackAfterTheRespawn() throws Throwable {
        InHost.run(DeathRecoveryTest.class, "recovers");
    }

    @Test
    void stoppingHerMidRecoveryDropsWhatSheCarriesInsteadOfLosingIt() throws Throwable {
        InHost.run(DeathRecoveryTest.class, "stopped");
    }

    static void recovers(InHost host) {
        // He dies at x 14, z 3 holding 5 of field_8583. None may stay in his inventory, and all 5
        // must lie in the searched box.
        diesAt(host, 14, 3, new class_1799(class_1802.field_8583, 5));
        assertEquals(0, count(host.game.player.method_31548(), class_1802.field_8583));
        assertEquals(5, dropped(host, class_1802.field_8583));
        // The recovery goal starts from the death alone, with no command from the player.
        assertTrue(host.companion().getGoalTaskExecutor().status().contains("recover dropped items"));
        // She waits beside the spot while the player is dead.
        host.type("!tick 300");
        // After 300 ticks with no respawn the goal is still running, so she keeps waiting while he
        // is dead.
        assertTrue(host.companion().getGoalTaskExecutor().isRunning());
        host.type("!respawn");
        // The check is retried up to a limit of 1500 until all five are back in his inventory.
        assertTrue(host.until(() -> count(host.game.player.method_31548(), class_1802.field_8583) == 5, 1500), "nothing came back");
        assertTrue(host.await("[toast] Goal complete: recover dropped items").contains("Goal complete: recover dropped items"));
        // Once they are back, none may be left on the ground.
        assertEquals(0, dropped(host, class_1802.field_8583));
    }

    static void stopped(InHost host) {
        diesAt(host, -14, -3, new class_1799(class_1802.field_8810, 7));
        // Once she has reached the drops and picked them up, the player calls her off before respawning.
        assertTrue(host.until(() -> dropped(host, class_1802.field_8810) == 0, 600), "she never picked them up");
        // The stop action cancels the running goal, and the toast names that goal.
        assertTrue(host.type("/corecompanion action stop").contains("[toast] Goal cancelled: recover dropped items"));
        assertFalse(host.companion().getGoalTaskExecutor().isRunning());
        // All seven lie on the ground again: stopping made her drop what she held.
        assertEquals(7, dropped(host, class_1802.field_8810));
        host.type("!respawn");
    }

    /** The player takes the stack far off (she is still on her way) and dies there. */
    private static void diesAt(InHost host, int x, int z, class_1799 stack) {
        // Setup and a bonded start run only when the host has no companion yet.
        if (host.companion() == null) {
            host.type("/corecompanion setup female", "/corecompanion start bonded");
            host.await("is here with you");
        }
        host.game.player.method_31548().method_5447(0, stack);
        // Waits, up to 600, for method_5858 to fall under 9.0, the square of 3. The result is not
        // asserted, so the death goes ahead either way.
        host.until(() -> host.companion().method_5858(host.game.player) < 9.0, 600);
        // Both commands go in one call, so he dies at x, 64, z. Both spots used lie inside the box
        // that dropped searches.
        host.type("/tp " + x + " 64 " + z, "/kill");
    }

    private static int dropped(InHost host, class_1792 item) {
        // The box spans -64 to 64 in x and z and 0 to 128 in height, which holds both death spots.
        class_238 around = new class_238(-64, 0, -64, 64, 128, 64);
        List<class_1542> drops = host.game.world.method_8390(class_1542.class, around, drop -> drop.method_5805());
        // Keeps the drops matching item and adds their method_7947 counts, so several entities of
        // one item add up.
        return drops.stream().filter(drop -> drop.method_6983().method_31574(item)).mapToInt(drop -> drop.method_6983().method_7947()).sum();
    }

    private static int count(class_1263 inventory, class_1792 item) {
        int count = 0;
        // Walks slots 0 up to method_5439 and adds the count of each stack matching item.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (inventory.method_5438(slot).method_31574(item)) {
                count += inventory.method_5438(slot).method_7947();
            }
        }
        return count;
    }
}
