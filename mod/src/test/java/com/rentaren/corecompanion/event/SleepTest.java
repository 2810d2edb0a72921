/*
 * Checks sleep_routine and a night's sleep with the companion. ready puts both scenarios in the
 * same state: one companion with an empty backpack, the player at 0.5 64 0.5, and no bed in the 17
 * by 5 by 17 box around the origin. camp shows she needs a bed, then with two beds in her backpack
 * places both. At night she joins the player in bed, world time stays below 24000 while they lie
 * there, and it reaches 24000 when they wake. besideOrHome shows a single bed goes beside the
 * player's own, and with no bed near she heads for a remembered base.
 */
package com.rentaren.corecompanion.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_1799;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2742;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** Job 26: sleep_routine sets up beds; at night she shares the night in bed, and the night skip waits for her. */
class SleepTest {
    @Test
    void twoCarriedBedsMakeACampAndTheNightEndsWithBothInBed() throws Throwable {
        InHost.run(SleepTest.class, "camp");
    }

    @Test
    void herOneBedGoesBesideYoursOrSheGoesHome() throws Throwable {
        InHost.run(SleepTest.class, "besideOrHome");
    }

    /** Her, spawned once, with an empty backpack, and no bed left around the player at spawn. */
    private static CompanionEntity ready(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        host.game.player.method_5808(0.5, 64, 0.5, 0, 0);
        // Every bed block in the box is replaced, both halves included, so beds placed by an
        // earlier scenario in the same host cannot change which path the routine takes.
        for (class_2338 pos : class_2338.method_10097(new class_2338(-8, 62, -8), new class_2338(8, 66, 8))) {
            if (host.game.world.method_8320(pos).method_26204() instanceof class_2244) {
                host.game.world.method_8652(pos.method_10062(), class_2246.field_10124.method_9564(), 3);
            }
        }
        CompanionEntity companion = host.companion();
        // An empty backpack means each scenario decides which beds she carries.
        companion.getBackpackInventory().method_5448();
        return companion;
    }

    /**
     * One red bed, looked up by name in the item registry.
     */
    private static class_1799 bed() {
        return new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654("red_bed")), 1);
    }

    /**
     * Scans a smaller box for the first bed block whose part is the head, returning null when none
     * is found, which camp asserts against.
     */
    private static class_2338 firstBedHead(class_3218 world) {
        for (class_2338 pos : class_2338.method_10097(new class_2338(-8, 63, -8), new class_2338(8, 65, 8))) {
            if (world.method_8320(pos).method_26204() instanceof class_2244
                    && world.method_8320(pos).method_11654(class_2244.field_9967) == class_2742.field_12560) {
                return pos.method_10062();
            }
        }
        return null;
    }

    static void camp(InHost host) {
        CompanionEntity companion = ready(host);
        class_3218 world = host.game.world;
        class_3222 player = host.game.player;
        // With an empty backpack and no bed nearby, the action refuses.
        host.shows("/corecompanion action sleep_routine", "I need your bed nearby, or one placed bed we can share.");
        companion.getBackpackInventory().method_5447(0, bed());
        companion.getBackpackInventory().method_5447(1, bed());
        // Both beds are placed, which is why the backpack is empty on the next line.
        host.shows("/corecompanion action sleep_routine", "I set up two beds nearby. Use the open one to start sleeping.");
        assertTrue(companion.getBackpackInventory().method_5442());
        // A third call finds the beds already set up and only prompts the player.
        host.shows("/corecompanion action sleep_routine", "Use your bed when ready.");

        // By day the bed refuses; at night using it lays the player down. The game's own night skip is held back
        // while she has a companion, who joins in the bed beside.
        class_2338 head = firstBedHead(world);
        assertNotNull(head);
        // Using the bed is done by a place command aimed at the head block's coordinates.
        String useBed = "!place " + head.method_10263() + " " + head.method_10264() + " " + head.method_10260();
        host.shows(useBed, "You can sleep only at night or during thunderstorms");
        host.type("/time set night", useBed);
        assertTrue(player.method_6113());
        // 100 ticks give her time to reach the bed and lie down beside the player.
        host.type("!tick 100");
        assertTrue(companion.isBedCuddlingWith(player));
        // While both lie in bed, time stays below 24000, showing the night has not been skipped
        // yet.
        assertTrue(world.method_8532() < 24000L);
        // Polls up to 400 for the player to wake. Time then equals exactly 24000, and the cuddle
        // has ended.
        assertTrue(host.until(() -> !player.method_6113(), 400));
        assertEquals(24000L, world.method_8532());
        assertFalse(companion.isBedCuddlingWith(player));
    }

    static void besideOrHome(InHost host) {
        CompanionEntity companion = ready(host);
        class_3218 world = host.game.world;
        // The player places a bed facing north, at 2 64 -2 (head) and 2 64 -1 (foot).
        host.type("/tp 2 64 1", "!hold minecraft:red_bed", "!place 2 63 -1", "/tp 0 64 0");
        assertEquals(class_2742.field_12560, world.method_8320(new class_2338(2, 64, -2)).method_11654(class_2244.field_9967));
        // A single bed, put in slot 4, so only one bed is available to her.
        companion.getBackpackInventory().method_5447(4, bed());
        host.shows("/corecompanion action sleep_routine", "I placed my bed beside yours. Sleep in your bed when ready.");
        // Her bed goes one block east of his: head at 3 64 -2 and foot at 3 64 -1, facing north
        // like his.
        class_2338 herHead = new class_2338(3, 64, -2);
        assertInstanceOf(class_2244.class, world.method_8320(herHead).method_26204());
        assertEquals(class_2350.field_11043, world.method_8320(herHead).method_11654(class_2383.field_11177));
        assertEquals(class_2742.field_12557, world.method_8320(new class_2338(3, 64, -1)).method_11654(class_2244.field_9967));

        // Far from any bed and carrying none, she heads to the remembered base.
        host.type("/corecompanion remember base home");
        // 40 blocks out on both axes puts the player well away from both placed beds.
        host.game.player.method_5808(40.5, 64, 40.5, 0, 0);
        host.shows("/corecompanion action sleep_routine", "I need your bed nearby, or one placed bed we can share. I'm heading to remembered base `home`.");
        assertTrue(companion.getActionController().status().contains("goto 0 64 0"), companion.getActionController().status());
        // Stops the walk so it does not carry over into another scenario.
        host.type("/corecompanion action stop");
    }
}
