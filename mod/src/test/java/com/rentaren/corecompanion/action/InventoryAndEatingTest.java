/*
 * Drives the companion's backpack through game commands and her inventory screen, then checks the
 * item counts, messages and health that result. Each JUnit method passes InHost.run a scenario
 * name that matches one of the static methods below, and that method receives the running host.
 * Every scenario starts from emptied, which spawns her only when no companion exists, turns prompt
 * debug dumps on and clears her backpack. As a result, the stacks a scenario puts in afterwards
 * are the only items she carries. Replies are checked through host.shows or through the text that
 * host.type returns.
 */
package com.rentaren.corecompanion.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.client.screen.CompanionInventoryScreen;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.screen.CompanionInventoryScreenHandler;

import net.minecraft.class_1263;
import net.minecraft.class_1542;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** Job 23: her inventory screen, and sort_inventory, give_item, drop_item, deposit_items, inventory_intent and eat. */
class InventoryAndEatingTest {
    @Test
    void herInventoryOpensOnUseAndTakesShiftClickedItems() throws Throwable {
        // The string must match a static method name exactly. emptied tolerates a companion left
        // over from another scenario, so these can run in any order.
        InHost.run(InventoryAndEatingTest.class, "screen");
    }

    @Test
    void sortGiveDropAndEatWorkOnHerBackpack() throws Throwable {
        InHost.run(InventoryAndEatingTest.class, "backpack");
    }

    @Test
    void depositGoesToTheNearestStorageAndIntentsAreKept() throws Throwable {
        InHost.run(InventoryAndEatingTest.class, "deposit");
    }

    @Test
    void eatingAndTransfersRefuseWhatCannotBeDone() throws Throwable {
        InHost.run(InventoryAndEatingTest.class, "refusals");
    }

    /** Her, spawned once, with an empty backpack and the debug actions (eat, give_item, drop_item) open. */
    private static CompanionEntity emptied(InHost host) {
        // Spawns only when there is no companion, so an existing one is reused rather than a
        // second one being created.
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        // Applied on every call, not only after a spawn, so the setting also holds when the
        // companion was reused.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(true));
        CompanionEntity companion = host.companion();
        // Clearing gives each scenario an empty backpack. Later counts, such as 26 cobblestone
        // after dropping 4 of 30, depend on nothing else being in it.
        companion.getBackpackInventory().method_5448();
        return companion;
    }

    static void screen(InHost host) {
        CompanionEntity companion = emptied(host);
        // Three bread go in her backpack slot 0 and two diamonds in the player's slot 0, so the
        // handler's slots can be checked against known counts.
        companion.getBackpackInventory().method_5447(0, InHost.stack("bread", 3));
        host.game.player.method_31548().method_5447(0, InHost.stack("diamond", 2));

        String opened = host.type("!use");
        assertTrue(opened.contains("[screen] Companion"), opened);
        assertInstanceOf(CompanionInventoryScreen.class, host.game.client.field_1755);
        // Backpack slot 0 comes after the six equipment slots, so handler slot 6 must show the 3
        // bread placed above.
        CompanionInventoryScreenHandler handler = assertInstanceOf(CompanionInventoryScreenHandler.class, host.game.player.field_7512);
        // Slots: 6 equipment, 27 backpack, 27 player main, 9 hotbar, the diary.
        assertEquals(3, handler.field_7761.get(6).method_7677().method_7947());
        // Shift-clicking the hotbar diamonds puts them in her backpack.
        assertTrue(host.type("!shift click Diamond").contains("  {Diamond x2}"));
        // All the diamonds must move, leaving 2 with her and 0 with the player; a partial transfer
        // fails one of these two checks.
        assertEquals(2, InHost.count(companion.getBackpackInventory(), "diamond"));
        assertEquals(0, InHost.count(host.game.player.method_31548(), "diamond"));
        // The owner-open flag is set while the screen is up and must clear again on !close.
        assertTrue(companion.isOwnerInventoryOpen());

        host.shows("!close", "[screen closed]");
        assertFalse(companion.isOwnerInventoryOpen());
        // After closing, the player's open handler is the same object as field_7498 again, so no
        // companion handler stays attached.
        assertSame(host.game.player.field_7498, host.game.player.field_7512);
    }

    static void backpack(InHost host) {
        CompanionEntity companion = emptied(host);
        class_1263 backpack = companion.getBackpackInventory();
        // Cobblestone starts split as 10 in slot 3 and 20 in slot 7, with bread in slot 1. After
        // sorting, bread must lead in slot 0, the cobblestone must be merged to 30 in slot 1, and
        // slot 2 must be empty.
        backpack.method_5447(3, InHost.stack("cobblestone", 10));
        backpack.method_5447(1, InHost.stack("bread", 5));
        backpack.method_5447(7, InHost.stack("cobblestone", 20));

        host.shows("/corecompanion action sort_inventory", "Sorted Companion's backpack.");
        assertEquals("minecraft:bread", class_7923.field_41178.method_10221(backpack.method_5438(0).method_7909()).toString());
        assertEquals(30, backpack.method_5438(1).method_7947());
        assertTrue(backpack.method_5438(2).method_7960());

        // Measured as a difference because the player's inventory is not cleared between
        // scenarios. Giving 2 of her 5 bread leaves her 3.
        int breadBefore = InHost.count(host.game.player.method_31548(), "bread");
        host.shows("/corecompanion action give_item bread 2", "Companion gave you 2 minecraft:bread.");
        assertEquals(breadBefore + 2, InHost.count(host.game.player.method_31548(), "bread"));
        host.shows("/corecompanion action drop_item cobblestone 4", "Companion dropped 4 minecraft:cobblestone.");
        // 30 cobblestone minus the 4 dropped.
        assertEquals(26, InHost.count(backpack, "cobblestone"));
        // Looks for an item entity of exactly 4 items within squared distance 4.0 of her, that is
        // within 2 blocks, so the drop must land by her.
        boolean dropped = false;
        for (Object entity : host.game.world.method_27909()) {
            dropped |= entity instanceof class_1542 item && item.method_6983().method_7947() == 4 && companion.method_5858(item) < 4.0D;
        }
        assertTrue(dropped);

        // She eats one bread from her backpack and heals.
        companion.method_6033(companion.method_6063() - 6.0F);
        // Health is first lowered to 6 below its maximum, so eating has something to heal and the
        // rise can be compared with this value.
        float hurt = companion.method_6032();
        host.shows("/corecompanion action eat", "Companion is eating carried food.");
        // Eating runs as an action over time, so the test waits for the controller to go idle, up
        // to 2000, before counting; otherwise the bread might not be used yet.
        assertTrue(host.until(() -> !companion.getActionController().isBusy(), 2000));
        // 3 bread were left after giving 2 away, and one was eaten.
        assertEquals(2, InHost.count(backpack, "bread"));
        assertTrue(companion.method_6032() > hurt);
        // The status line reports the finished eat action as DONE, together with the food used.
        host.shows("/corecompanion action status", "DONE: eat: Companion ate minecraft:bread");
    }

    static void deposit(InHost host) {
        CompanionEntity companion = emptied(host);
        class_1263 backpack = companion.getBackpackInventory();
        // Five dirt and one diamond are loaded. With no storage nearby, the first deposit must
        // refuse and name its 8-block search radius.
        backpack.method_5447(0, InHost.stack("dirt", 5));
        backpack.method_5447(1, InHost.stack("diamond", 1));
        host.shows("/corecompanion action deposit_items", "No chest, barrel, shulker box, or ender chest found within 8 blocks.");

        // The chest goes 2 blocks along x from her block, well inside the 8-block radius.
        class_2338 chestPos = companion.method_24515().method_10069(2, 0, 0);
        host.game.world.method_8652(chestPos, class_2246.field_10034.method_9564(), 3);
        class_1263 chest = (class_1263) host.game.world.method_8321(chestPos);
        // Asking for 8 dirt while holding only 5 deposits those 5, and the dirt filter leaves the
        // diamond in her backpack.
        host.shows("/corecompanion action deposit_items dirt 8", "Companion deposited 5 item(s) into the nearest storage block.");
        assertEquals(5, InHost.count(chest, "dirt"));
        assertEquals(1, InHost.count(backpack, "diamond"));
        // With no item named, everything left moves, here the single diamond, so the next call
        // finds nothing to deposit.
        host.type("/corecompanion action deposit_items");
        assertEquals(1, InHost.count(chest, "diamond"));
        host.shows("/corecompanion action deposit_items", "Companion has no backpack or hand items to deposit.");
        host.game.world.method_8652(chestPos, class_2246.field_10124.method_9564(), 3);

        // Protect and throwaway exclude each other; clear goes back to the defaults.
        host.shows("/corecompanion action inventory_intent protect oak_log", "Protected `minecraft:oak_log`");
        // Marking an item throwaway after protecting it moves it between the lists. The status
        // then shows oak_log only under throwaway, and protected falls back to the defaults.
        host.type("/corecompanion action inventory_intent throwaway oak_log");
        String status = host.type("/corecompanion action inventory_intent");
        assertTrue(status.contains("protected=defaults only; throwaway=minecraft:oak_log;"), status);
        host.type("/corecompanion action inventory_intent clear");
        // After clear, the throwaway list is back to its defaults, dirt and cobblestone.
        host.shows("/corecompanion action inventory_intent status", "throwaway=minecraft:dirt, minecraft:cobblestone");
        host.shows("/corecompanion action inventory_intent protect no_such_item", "`no_such_item` is not a valid item id.");
    }

    static void refusals(InHost host) {
        CompanionEntity companion = emptied(host);
        // The first eat meets a backpack with no food at all. The 2 bread and 2 cobblestone added
        // next make each later refusal give a specific reason: not edible, not carried, or not a
        // valid id.
        host.shows("/corecompanion action eat", "Companion is not carrying any edible food.");
        companion.getBackpackInventory().method_5447(0, InHost.stack("bread", 2));
        companion.getBackpackInventory().method_5447(1, InHost.stack("cobblestone", 2));
        host.shows("/corecompanion action eat cobblestone", "Companion is not carrying edible `minecraft:cobblestone`.");
        host.shows("/corecompanion action give_item diamond", "Companion is not carrying `minecraft:diamond`.");
        host.shows("/corecompanion action drop_item no_such_item", "`no_such_item` is not a valid item id.");

        // Full and unhurt, she keeps her bread.
        companion.method_6033(companion.method_6063());
        // Full health alone is not enough for the refusal. If her hunger is below 20, she eats one
        // bread first and the test waits, so the final eat meets a companion who is both fed and
        // unhurt.
        if (companion.getCompanionHunger() < 20) {
            host.type("/corecompanion action eat bread");
            host.until(() -> !companion.getActionController().isBusy(), 2000);
        }
        // Counted after any top-up eat, so the final call must neither start eating nor change
        // this count.
        int bread = InHost.count(companion.getBackpackInventory(), "bread");
        host.type("/corecompanion action eat bread");
        assertFalse(companion.isEatingFood());
        assertEquals(bread, InHost.count(companion.getBackpackInventory(), "bread"));
    }
}
