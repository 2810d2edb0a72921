/*
 * Drives the companion through mining, picking up dropped items, exploring and the two gather
 * interfaces inside a running game host. Each case starts from ready, which resets the player and
 * the companion to fixed spots and empties both of her inventories. It then places its own target
 * blocks and sends commands or menu clicks. Results are checked through the HUD outcome line that
 * last returns, through the blocks left in the world and through carried counts over her backpack.
 */
package com.rentaren.corecompanion.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;

/** Job 20: mine, collect_items and explore, the inventory screen's Gather tab and the gather panel. */
class GatheringTest {
    /**
     * Each test passes this class and one static method name to InHost.run, which runs that method
     * inside the game host.
     */
    @Test
    void mineBreaksTheBlocksAndPicksUpWhatDrops() throws Throwable {
        InHost.run(GatheringTest.class, "mine");
    }

    @Test
    void collectItemsPicksUpDropsAndExploreWalksToSpots() throws Throwable {
        InHost.run(GatheringTest.class, "collectAndExplore");
    }

    @Test
    void theGatherTabAndPanelSendHerMiningTheirTargets() throws Throwable {
        InHost.run(GatheringTest.class, "gather");
    }

    @Test
    void unknownOrMissingBlocksAndNoToolEndInTheirMessages() throws Throwable {
        InHost.run(GatheringTest.class, "failures");
    }

    /** Her, idle beside the player at the spawn point, carrying nothing. */
    private static CompanionEntity ready(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
            // mine, collect_items and explore are debug commands.
            CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(true));
        }
        CompanionEntity companion = host.companion();
        host.type("/corecompanion action stop");
        // The player and the companion are both put back at fixed spots, so the coordinates used
        // in each case stay at known offsets from them.
        host.game.player.method_5808(0.5, 64, 0.5, 0.0F, 0.0F);
        companion.method_5814(0.5, 64, 2.5);
        // Equipment is cleared as well as the backpack, so a pickaxe made in an earlier case can't
        // let the stone case skip its no-tool failure.
        for (class_1263 inventory : List.<class_1263>of(companion.getBackpackInventory(), companion.getEquipmentInventory())) {
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                inventory.method_5447(slot, class_1799.field_8037);
            }
        }
        return companion;
    }

    /**
     * Writes the block's default state straight into the world with no player action, so each case
     * builds its own targets.
     */
    private static void place(InHost host, class_2248 block, int x, int y, int z) {
        host.game.world.method_8652(new class_2338(x, y, z), block.method_9564(), 3);
    }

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

    static void mine(InHost host) {
        CompanionEntity companion = ready(host);
        place(host, class_2246.field_10431, 5, 64, -2);
        place(host, class_2246.field_10431, 5, 65, -2);
        // The short id oak_log is echoed back as minecraft:oak_log, and the count 2 matches the
        // two logs stacked at x 5, z -2.
        String started = host.type("/corecompanion action mine oak_log 2 8");
        assertTrue(started.contains("Companion is mining 2 minecraft:oak_log within 8 blocks."), started);
        assertTrue(host.until(() -> last(companion).startsWith("DONE: mine minecraft:oak_log"), 1200), last(companion));
        assertEquals("DONE: mine minecraft:oak_log: Mined 2 minecraft:oak_log and picked up 2 item(s).", last(companion));
        assertTrue(host.game.world.method_8320(new class_2338(5, 64, -2)).method_26215());
        assertTrue(host.game.world.method_8320(new class_2338(5, 65, -2)).method_26215());
        // Two logs mined should leave two of that item in the backpack.
        assertEquals(2, carried(companion, class_1802.field_8583));
    }

    static void collectAndExplore(InHost host) {
        CompanionEntity companion = ready(host);
        // A single dropped entity holding 5 items, about 4.5 blocks out on each of the x and z
        // axes from her.
        class_1542 drop = new class_1542(host.game.world, 4.5, 64, -4.5, new class_1799(class_1802.field_8317, 5));
        host.game.world.method_8649(drop);
        assertTrue(host.type("/corecompanion action collect_items 8 10").contains("collecting up to 8 nearby dropped item(s) within 10 blocks"));
        // Up to 8 items were asked for but only 5 exist, so the action ends PARTIAL rather than
        // DONE.
        assertTrue(host.until(() -> last(companion).startsWith("PARTIAL: collect items"), 600), last(companion));
        assertEquals("PARTIAL: collect items: Picked up 5 items; there is nothing else nearby.", last(companion));
        assertFalse(drop.method_5805());
        assertEquals(5, carried(companion, class_1802.field_8317));

        // Her position is saved before explore so the test can show she has moved more than half a
        // block.
        class_243 start = companion.method_19538();
        assertTrue(host.type("/corecompanion action explore 8 2").contains("exploring 2 nearby spot(s) within 8 blocks"));
        assertTrue(host.until(() -> last(companion).startsWith("DONE: explore 8 2"), 1200), last(companion));
        assertEquals("DONE: explore 8 2: Reached 2 spot(s) within 8 blocks.", last(companion));
        assertTrue(companion.method_19538().method_1022(start) > 0.5D);
    }

    static void gather(InHost host) {
        CompanionEntity companion = ready(host);
        place(host, class_2246.field_10431, -4, 64, 5);
        place(host, class_2246.field_10431, -4, 65, 5);
        // Her inventory screen's Gather tab toggles a target with each block picked.
        host.type("!use", "!click Gather", "!click Oak Log");
        // Clicking Oak Log once leaves it as the only target id.
        assertEquals(List.of("minecraft:oak_log"), companion.getGatherTargetIds());
        // Its Gather button, drawn after the tab of that name, sends the typed amount (16), which the server keeps to at most 8.
        assertTrue(host.type("!click Gather #2").contains("Sent Companion to gather 1 resource type(s), up to 8 each."));
        // Only two logs stand while up to 8 were sent, so the mine ends PARTIAL with the no-more
        // message.
        assertTrue(host.until(() -> last(companion).startsWith("PARTIAL: mine minecraft:oak_log"), 1200), last(companion));
        assertTrue(last(companion).contains("Mined 2 minecraft:oak_log and picked up 2 item(s). There is no more within reach."), last(companion));

        // The gather panel opens from her menu (a friend's panels).
        place(host, class_2246.field_10431, 3, 64, 6);
        // The relationship is raised to at least FRIEND first, so that the sneak-use menu offers
        // the Gather panel.
        InteractionRelationshipTracker.seedAtLeast(host.game.player.method_5667(), RelationshipLevel.FRIEND);
        String panel = host.type("!sneak use", "!click Gather");
        assertTrue(panel.contains("\n  Companion — Gather ("), panel);
        // The target list still holds oak_log from the tab above, so the panel sends one resource
        // type, and the wait ends once the new log at 3 64 6 is gone.
        assertTrue(host.type("!click Gather").contains("Sent Companion to gather 1 resource type(s), up to 8 each."));
        assertTrue(host.until(() -> host.game.world.method_8320(new class_2338(3, 64, 6)).method_26215(), 1200));

        // Clear empties the target list, after which the panel's Gather button refuses to send
        // her.
        host.type("!sneak use", "!click Gather", "!click Clear");
        assertTrue(companion.getGatherTargetIds().isEmpty());
        assertTrue(host.type("!click Gather").contains("Companion has no gather targets set."));
    }

    static void failures(InHost host) {
        CompanionEntity companion = ready(host);
        // A bare id gets the minecraft: prefix before it is looked up, as the error text shows.
        assertTrue(host.type("/corecompanion action mine nope").contains("Unknown block id `minecraft:nope`."));
        assertTrue(host.type("/corecompanion action mine air").contains("The companion cannot mine air."));
        host.type("/corecompanion action mine iron_ore 1 8");
        assertTrue(host.until(() -> last(companion).startsWith("FAILED: mine minecraft:iron_ore"), 200), last(companion));
        assertTrue(last(companion).endsWith("I couldn't find any minecraft:iron_ore within 8 blocks."), last(companion));
        // With no arguments, collect_items searches 16 blocks, as its failure text shows.
        host.type("/corecompanion action collect_items");
        assertTrue(host.until(() -> last(companion).equals("FAILED: collect items: I couldn't find any dropped items within 16 blocks."), 200), last(companion));

        // Stone needs a pickaxe: with nothing to make one from she gives up; with logs she makes one.
        place(host, class_2246.field_10340, -3, 64, -3);
        // ready left both of her inventories empty, so with nothing to craft from, this attempt
        // can only fail.
        host.type("/corecompanion action mine stone 1 6");
        assertTrue(host.until(() -> last(companion).startsWith("FAILED: mine minecraft:stone"), 600), last(companion));
        assertTrue(last(companion).endsWith("I need a proper tool to mine minecraft:stone."), last(companion));
        // Two of the log item in slot 0 are enough for her to craft a tool and finish the job.
        companion.getBackpackInventory().method_5447(0, new class_1799(class_1802.field_8583, 2));
        host.type("/corecompanion action mine stone 1 6");
        assertTrue(host.until(() -> last(companion).startsWith("DONE: mine minecraft:stone"), 1200), last(companion));
        // She must be holding the pickaxe she made, and the mined stone must have left exactly one
        // item in the backpack.
        assertTrue(companion.method_6047().method_31574(class_1802.field_8647), companion.method_6047().toString());
        assertEquals(1, carried(companion, class_1802.field_20412));

        // One plank and one log are wood enough for one: the log is made into planks before the lone plank is used.
        ready(host);
        companion.getBackpackInventory().method_5447(0, InHost.stack("minecraft:oak_planks", 1));
        companion.getBackpackInventory().method_5447(1, new class_1799(class_1802.field_8583, 1));
        // The stone mined above is gone and ready doesn't restore blocks, so it is placed again.
        place(host, class_2246.field_10340, -3, 64, -3);
        host.type("/corecompanion action mine stone 1 6");
        // Waits on the backpack count instead of the outcome line, which could still show DONE
        // from the previous stone case.
        assertTrue(host.until(() -> carried(companion, class_1802.field_20412) == 1, 1200), last(companion));
        assertTrue(companion.method_6047().method_31574(class_1802.field_8647), companion.method_6047().toString());
    }
}
