/*
 * Drives the companion through the harvest and replant commands inside a running game host, then
 * checks the outcome line, the blocks left in the world and what her backpack holds. Each case
 * first calls ready, which spawns her once, stops any running action, moves her and empties her
 * backpack, so any count taken afterwards comes only from that case. Progress is awaited by
 * polling last, which returns the HUD's latest "STATUS: action: message" line, and each case then
 * checks its exact wording.
 */
package com.rentaren.corecompanion.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** Job 22: harvest and replant. */
class FarmingTest {
    /**
     * Cast so the replant assertions can build the expected block state of a freshly planted crop.
     */
    private static final class_2302 WHEAT = (class_2302) class_2246.field_10293;

    @Test
    void sheHarvestsRipeWheatAndReplantsTheFarmland() throws Throwable {
        InHost.run(FarmingTest.class, "harvestAndReplant");
    }

    @Test
    void unripeCropsNoSeedsAndNoFarmlandEndInTheirMessages() throws Throwable {
        InHost.run(FarmingTest.class, "failures");
    }

    /** Her, idle beside the player at the spawn point, carrying nothing. */
    private static CompanionEntity ready(InHost host) {
        // Only the first case to run spawns her; later cases in the same host reuse that
        // companion.
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
            // harvest and replant are debug commands.
            CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(true));
        }
        CompanionEntity companion = host.companion();
        // Stopping first keeps an action left over from an earlier case from running on into this
        // one.
        host.type("/corecompanion action stop");
        companion.method_5814(0.5, 64, 2.5);
        class_1263 backpack = companion.getBackpackInventory();
        // Every slot is set to the empty stack, so each carried count later in a case starts from
        // zero.
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            backpack.method_5447(slot, class_1799.field_8037);
        }
        return companion;
    }

    /**
     * Adds up the stack sizes of every backpack slot holding the given item, and equipment is not
     * counted; for example, slots holding 1 and 2 seeds give 3.
     */
    private static int carried(CompanionEntity companion, class_1792 item) {
        int count = 0;
        for (int slot = 0; slot < companion.getBackpackInventory().method_5439(); slot++) {
            class_1799 stack = companion.getBackpackInventory().method_5438(slot);
            count += stack.method_31574(item) ? stack.method_7947() : 0;
        }
        return count;
    }

    private static String last(CompanionEntity companion) {
        return companion.getActionController().hudLastOutcomeLine();
    }

    static void harvestAndReplant(InHost host) {
        CompanionEntity companion = ready(host);
        class_2338 first = host.crop(4, -3, true);
        class_2338 second = host.crop(5, -3, true);
        assertTrue(host.type("/corecompanion action harvest 2 8").contains("harvesting up to 2 mature crop(s) within 8 blocks"));
        // Waits only on the start of the line and then checks the full wording, so a timeout
        // reports whatever line was last shown.
        assertTrue(host.until(() -> last(companion).startsWith("DONE: harvest"), 1200), last(companion));
        assertEquals("DONE: harvest: Harvested 2 mature crop(s) and picked up 2 item(s).", last(companion));
        // Both crop positions must be air once they are harvested.
        assertTrue(host.game.world.method_8320(first).method_26215() && host.game.world.method_8320(second).method_26215());
        assertEquals(2, carried(companion, class_1802.field_8861));

        // Three seeds go into slot 3, and planting two of them should leave the 1 that the final
        // count checks.
        companion.getBackpackInventory().method_5447(3, new class_1799(class_1802.field_8317, 3));
        assertTrue(host.type("/corecompanion action replant 2 8").contains("replanting up to 2 crop(s) within 8 blocks"));
        assertTrue(host.until(() -> last(companion).startsWith("DONE: replant"), 1200), last(companion));
        assertEquals("DONE: replant: Planted 2 crop(s).", last(companion));
        // Each replanted spot must hold wheat at growth stage 0, not just any wheat.
        assertEquals(WHEAT.method_9828(0), host.game.world.method_8320(first));
        assertEquals(WHEAT.method_9828(0), host.game.world.method_8320(second));
        assertEquals(1, carried(companion, class_1802.field_8317));
    }

    static void failures(InHost host) {
        CompanionEntity companion = ready(host);
        class_2338 young = host.crop(-4, -4, false);
        host.type("/corecompanion action harvest 2 8");
        // Only an unripe crop is in range, so harvest must fail, and the crop must still be wheat
        // afterwards rather than broken.
        assertTrue(host.until(() -> last(companion).startsWith("FAILED: harvest"), 200), last(companion));
        assertEquals("FAILED: harvest: I couldn't find any mature crop(s) within 8 blocks.", last(companion));
        assertTrue(host.game.world.method_8320(young).method_27852(WHEAT));

        // Farmland tilled with a hoe, nothing planted.
        host.type("!hold minecraft:wooden_hoe", "!place -4 63 4");
        host.type("/corecompanion action replant 2 8");
        assertTrue(host.until(() -> last(companion).startsWith("FAILED: replant"), 200), last(companion));
        assertEquals("FAILED: replant: I don't have any seeds to plant.", last(companion));

        // With seeds but the farmland already planted, there is nowhere to plant them.
        host.type("!hold minecraft:wheat_seeds", "!place -4 63 4");
        // Two seeds are given after the only farmland has been planted, and the count still being
        // 2 after the failure shows none were used.
        companion.getBackpackInventory().method_5447(0, new class_1799(class_1802.field_8317, 2));
        host.type("/corecompanion action replant 2 8");
        assertTrue(host.until(() -> last(companion).startsWith("FAILED: replant: I couldn't find"), 200), last(companion));
        assertEquals(2, carried(companion, class_1802.field_8317));
    }
}
