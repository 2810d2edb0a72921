/*
 * Counts, hands over and crafts a companion's supplies, working across two inventories that are
 * always searched backpack first and equipment second. The predicate methods sort stacks into
 * kinds, and the count methods add up the stack sizes of a kind. The give methods remove matching
 * stacks and insert copies into the player's inventory, dropping whatever does not fit just above
 * the player. When a torch, plank or pickaxe request falls short, the code crafts the rest from
 * logs, planks, sticks, coal and cobblestone, returning surplus to the backpack or dropping it.
 * Every method is static and holds no state between calls.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_9334;

public final class PlannerInventory {
    private PlannerInventory() {}

    public static int countLogs(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isLogStack);
    }

    /**
     * Only block items can match: the default state of the item's block is tested against a block
     * tag, so null, empty and non-block stacks are false.
     */
    public static boolean isLogStack(class_1799 stack) {
        if (stack == null || stack.method_7960() || !(stack.method_7909() instanceof class_1747 blockItem)) {
            return false;
        }
        class_2680 state = blockItem.method_7711().method_9564();
        return state.method_26164(class_3481.field_15475);
    }

    /**
     * Each log counts as four planks, matching the four planks one log yields in
     * craftAndGivePlanks and craftPlanksFromWood; for example 3 planks and 2 logs give 3 + 2 * 4 =
     * 11.
     */
    public static int countWoodUnits(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isPlankStack) + countLogs(companion) * 4;
    }

    /**
     * The twelve items accepted here are exactly the twelve outputs plankItem can return, so
     * crafted planks are always counted as planks.
     */
    public static boolean isPlankStack(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && (stack.method_31574(class_1802.field_8118)
                || stack.method_31574(class_1802.field_8113)
                || stack.method_31574(class_1802.field_8191)
                || stack.method_31574(class_1802.field_8842)
                || stack.method_31574(class_1802.field_8651)
                || stack.method_31574(class_1802.field_8404)
                || stack.method_31574(class_1802.field_37507)
                || stack.method_31574(class_1802.field_42687)
                || stack.method_31574(class_1802.field_54601)
                || stack.method_31574(class_1802.field_40213)
                || stack.method_31574(class_1802.field_22031)
                || stack.method_31574(class_1802.field_22032));
    }

    public static int countFood(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isFoodStack);
    }

    /**
     * Food is recognised by a non-null value of one data component rather than by an item list, so
     * any item carrying that component counts.
     */
    public static boolean isFoodStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_58694(class_9334.field_50075) != null;
    }

    public static int countMelonSlices(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isMelonSliceStack);
    }

    public static boolean isMelonSliceStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31574(class_1802.field_8497);
    }

    public static int countTorches(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isTorchStack);
    }

    public static boolean isTorchStack(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && (stack.method_31574(class_1802.field_8810) || stack.method_31574(class_1802.field_22001));
    }

    public static int countCoal(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isCoalStack);
    }

    public static boolean isCoalStack(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && (stack.method_31574(class_1802.field_8713) || stack.method_31574(class_1802.field_8665));
    }

    /**
     * Coal stacks plus ten further listed items count as loot.
     */
    public static boolean isMiningLootStack(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && (isCoalStack(stack)
                || stack.method_31574(class_1802.field_33400)
                || stack.method_31574(class_1802.field_33401)
                || stack.method_31574(class_1802.field_33402)
                || stack.method_31574(class_1802.field_8620)
                || stack.method_31574(class_1802.field_27022)
                || stack.method_31574(class_1802.field_8695)
                || stack.method_31574(class_1802.field_8725)
                || stack.method_31574(class_1802.field_8759)
                || stack.method_31574(class_1802.field_8477)
                || stack.method_31574(class_1802.field_8687));
    }

    public static int countSticks(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isStickStack);
    }

    public static int countCobblestone(CompanionEntity companion) {
        return countMatching(companion, PlannerInventory::isCobblestoneStack);
    }

    public static boolean isStickStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31574(class_1802.field_8600);
    }

    public static boolean isCobblestoneStack(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31574(class_1802.field_20412);
    }

    /**
     * The six listed items include both items the stone and wooden crafting paths produce, so a
     * crafted pickaxe counts as a pickaxe afterwards.
     */
    public static boolean isPickaxeStack(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && (stack.method_31574(class_1802.field_8647)
                || stack.method_31574(class_1802.field_8387)
                || stack.method_31574(class_1802.field_8403)
                || stack.method_31574(class_1802.field_8335)
                || stack.method_31574(class_1802.field_8377)
                || stack.method_31574(class_1802.field_22024));
    }

    /**
     * Returns a total item count over both inventories, not a number of slots.
     */
    public static int countMatching(CompanionEntity companion, Predicate<class_1799> predicate) {
        return countMatching(companion.getBackpackInventory(), predicate)
                + countMatching(companion.getEquipmentInventory(), predicate);
    }

    public static int giveLogsToPlayer(CompanionEntity companion, class_3222 player, int amount) {
        return giveMatchingToPlayer(companion, player, PlannerInventory::isLogStack, amount);
    }

    /**
     * Ready planks go first, then logs are split into planks, backpack before equipment. Example:
     * amount 10 with 3 planks held moves 3, then two logs give 4 and 3 planks, and the 1 spare
     * plank goes back to the backpack, so 10 is returned.
     */
    public static int giveWoodToPlayer(CompanionEntity companion, class_3222 player, int amount) {
        int moved = giveMatchingToPlayer(companion, player, PlannerInventory::isPlankStack, amount);
        int remaining = amount - moved;
        if (remaining > 0) {
            moved += craftAndGivePlanks(companion.getBackpackInventory(), player, companion, remaining);
            // Recomputed so the equipment pass only makes up what the backpack's logs could not.
            remaining = amount - moved;
        }
        if (remaining > 0) {
            moved += craftAndGivePlanks(companion.getEquipmentInventory(), player, companion, remaining);
        }
        player.field_7512.method_7623();
        return moved;
    }

    public static int giveFoodToPlayer(CompanionEntity companion, class_3222 player, int amount) {
        return giveMatchingToPlayer(companion, player, PlannerInventory::isFoodStack, amount);
    }

    public static int giveMelonSlicesToPlayer(CompanionEntity companion, class_3222 player, int amount) {
        return giveMatchingToPlayer(companion, player, PlannerInventory::isMelonSliceStack, amount);
    }

    /**
     * Existing torches are handed over first, and only the shortfall is crafted from coal and
     * sticks.
     */
    public static int giveTorchesToPlayer(CompanionEntity companion, class_3222 player, int amount) {
        int moved = giveMatchingToPlayer(companion, player, PlannerInventory::isTorchStack, amount);
        int remaining = amount - moved;
        if (remaining > 0) {
            moved += craftAndGiveTorches(companion, player, remaining);
        }
        player.field_7512.method_7623();
        return moved;
    }

    /**
     * Returns 1 or 0. An existing pickaxe is preferred, then a stone one needing 3 cobblestone and
     * 2 sticks, then a wooden one needing 3 planks and 2 sticks.
     */
    public static int givePickaxeToPlayer(CompanionEntity companion, class_3222 player) {
        int moved = giveMatchingToPlayer(companion, player, PlannerInventory::isPickaxeStack, 1);
        if (moved > 0) {
            return moved;
        }
        if (craftAndGiveStonePickaxe(companion, player)) {
            return 1;
        }
        return craftAndGiveWoodenPickaxe(companion, player) ? 1 : 0;
    }

    /**
     * The equipment inventory is only touched for the shortfall left by the backpack. The result
     * can be below amount, and an amount of zero or less moves nothing and returns 0.
     */
    public static int giveMatchingToPlayer(
            CompanionEntity companion,
            class_3222 player,
            Predicate<class_1799> predicate,
            int amount
    ) {
        int moved = giveFromInventory(companion.getBackpackInventory(), player, companion, predicate, amount);
        int remaining = amount - moved;
        if (remaining > 0) {
            moved += giveFromInventory(companion.getEquipmentInventory(), player, companion, predicate, remaining);
        }
        player.field_7512.method_7623();
        return moved;
    }

    /**
     * Returns the number of planks given, not logs used. Logs are split one at a time into four
     * planks of the kind plankItem maps them to, and at most one log per call leaves spare planks,
     * since a spare only arises when fewer than four are still needed.
     */
    private static int craftAndGivePlanks(
            class_1263 inventory,
            class_3222 player,
            CompanionEntity companion,
            int amount
    ) {
        int moved = 0;
        int remaining = amount;
        for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            class_1792 plank = plankItem(stack);
            // plankItem also returns a plank for plank stacks themselves, so a slot is split only
            // if it passes isLogStack as well.
            if (plank == null || !isLogStack(stack)) {
                continue;
            }
            while (remaining > 0) {
                // One item is taken per round; once the slot runs dry the removal comes back empty
                // and the loop moves on to the next slot.
                class_1799 removed = inventory.method_5434(slot, 1);
                if (removed.method_7960()) {
                    break;
                }
                int give = Math.min(4, remaining);
                giveStackToPlayer(companion, player, new class_1799(plank, give));
                moved += give;
                remaining -= give;
                int leftover = 4 - give;
                if (leftover > 0) {
                    // Spare planks always go to the backpack, even when the log came from the
                    // equipment inventory; anything the backpack cannot hold is dropped at the
                    // player.
                    class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(plank, leftover));
                    if (!remainder.method_7960()) {
                        dropAtPlayer(companion, player, remainder);
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Sums the stack sizes of matching non-empty slots in one inventory.
     */
    private static int countMatching(class_1263 inventory, Predicate<class_1799> predicate) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && predicate.test(stack)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * Each round uses one stick and one coal for four torches. Example: amount 6 gives 4 in the
     * first round, then 2 in the second, with 2 torches returned to the backpack. Coal and sticks
     * are recounted each round, and sticks are crafted from wood when none are left.
     */
    private static int craftAndGiveTorches(CompanionEntity companion, class_3222 player, int amount) {
        int moved = 0;
        int remaining = amount;
        while (remaining > 0 && countCoal(companion) > 0 && (countSticks(companion) > 0 || craftSticksFromWood(companion, player))) {
            // Stops before any torches are given unless both a stick and a coal were actually
            // taken.
            if (!consumeOne(companion, PlannerInventory::isStickStack) || !consumeOne(companion, PlannerInventory::isCoalStack)) {
                break;
            }
            int give = Math.min(4, remaining);
            giveStackToPlayer(companion, player, new class_1799(class_1802.field_8810, give));
            moved += give;
            remaining -= give;
            int leftover = 4 - give;
            if (leftover > 0) {
                class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8810, leftover));
                if (!remainder.method_7960()) {
                    dropAtPlayer(companion, player, remainder);
                }
            }
        }
        return moved;
    }

    private static boolean craftSticksFromWood(CompanionEntity companion, class_3222 player) {
        // This can also succeed when the two inventories together hold 2 planks. A lone plank is
        // first topped up by turning a log into planks, so it is not wasted.
        int planks = countMatching(companion, PlannerInventory::isPlankStack);
        if (planks == 1 && craftPlanksFromWood(companion, player)) {
            planks = countMatching(companion, PlannerInventory::isPlankStack);
        }
        // Two planks become four sticks; with no plank at all this branch is skipped and a log is
        // used instead.
        if (planks >= 2 && consumeMatching(companion, PlannerInventory::isPlankStack, 2)) {
            class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8600, 4));
            if (!remainder.method_7960()) {
                dropAtPlayer(companion, player, remainder);
            }
            return true;
        }
        // A whole log becomes eight sticks directly, so false is returned only when neither two
        // planks nor a log are available.
        if (consumeOne(companion, PlannerInventory::isLogStack)) {
            class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8600, 8));
            if (!remainder.method_7960()) {
                dropAtPlayer(companion, player, remainder);
            }
            return true;
        }
        return false;
    }

    /**
     * Uses only the first log found, backpack first. If that log has no plank mapping, false is
     * returned without trying any other log; otherwise one log becomes four planks in the
     * backpack.
     */
    private static boolean craftPlanksFromWood(CompanionEntity companion, class_3222 player) {
        InventorySlot logSlot = findFirstMatching(companion, PlannerInventory::isLogStack);
        if (logSlot == null) {
            return false;
        }
        class_1792 plank = plankItem(logSlot.stack());
        if (plank == null) {
            return false;
        }
        class_1799 removed = logSlot.inventory().method_5434(logSlot.slot(), 1);
        if (removed.method_7960()) {
            return false;
        }
        class_1799 remainder = companion.getBackpackInventory().addStack(new class_1799(plank, 4));
        if (!remainder.method_7960()) {
            dropAtPlayer(companion, player, remainder);
        }
        return true;
    }

    /**
     * Cobblestone is checked before ensureSticks so that no wood is turned into sticks when stone
     * is short. Sticks crafted by ensureSticks stay in the inventories even if a later consume
     * fails.
     */
    private static boolean craftAndGiveStonePickaxe(CompanionEntity companion, class_3222 player) {
        if (countCobblestone(companion) < 3 || !ensureSticks(companion, player, 2)) {
            return false;
        }
        if (!consumeMatching(companion, PlannerInventory::isCobblestoneStack, 3)
                || !consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
            return false;
        }
        giveStackToPlayer(companion, player, new class_1799(class_1802.field_8387, 1));
        player.field_7512.method_7623();
        return true;
    }

    /**
     * The precheck passes with 2 sticks already held, or with 5 wood units, which covers 2 planks
     * for sticks and 3 for the pickaxe. Example: 1 log and 1 plank make 5 units; ensureSticks
     * turns the log into planks (5 planks), uses 2 of them for 4 sticks, and leaves 3 planks.
     */
    private static boolean craftAndGiveWoodenPickaxe(CompanionEntity companion, class_3222 player) {
        if (countSticks(companion) < 2 && countWoodUnits(companion) < 5) {
            return false;
        }
        if (!ensureSticks(companion, player, 2) || !ensurePlanks(companion, player, 3)) {
            return false;
        }
        if (!consumeMatching(companion, PlannerInventory::isPlankStack, 3)
                || !consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
            return false;
        }
        giveStackToPlayer(companion, player, new class_1799(class_1802.field_8647, 1));
        player.field_7512.method_7623();
        return true;
    }

    /**
     * Uses the same stone-then-wooden order and recipes as givePickaxeToPlayer, but the pickaxe
     * goes into the companion's backpack, and is dropped at the owner only if the backpack cannot
     * hold it. The short-circuit chain means materials crafted by the ensure calls are kept even
     * when a later step fails.
     */
    public static boolean craftReplacementPickaxe(CompanionEntity companion, class_3222 owner) {
        class_1799 pickaxe = null;
        if (countCobblestone(companion) >= 3
                && ensureSticks(companion, owner, 2)
                && consumeMatching(companion, PlannerInventory::isCobblestoneStack, 3)
                && consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
            pickaxe = new class_1799(class_1802.field_8387, 1);
        }
        if (pickaxe == null
                && (countSticks(companion) >= 2 || countWoodUnits(companion) >= 5)
                && ensureSticks(companion, owner, 2)
                && ensurePlanks(companion, owner, 3)
                && consumeMatching(companion, PlannerInventory::isPlankStack, 3)
                && consumeMatching(companion, PlannerInventory::isStickStack, 2)) {
            pickaxe = new class_1799(class_1802.field_8647, 1);
        }
        if (pickaxe == null) {
            return false;
        }
        class_1799 remainder = companion.getBackpackInventory().addStack(pickaxe);
        if (!remainder.method_7960()) {
            dropAtPlayer(companion, owner, remainder);
        }
        return true;
    }

    /**
     * Each round crafts sticks from planks or a log and recounts, returning false as soon as no
     * wood is left to turn into sticks.
     */
    private static boolean ensureSticks(CompanionEntity companion, class_3222 player, int amount) {
        while (countSticks(companion) < amount) {
            if (!craftSticksFromWood(companion, player)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each round splits one log into planks and recounts, failing once no usable log remains.
     */
    private static boolean ensurePlanks(CompanionEntity companion, class_3222 player, int amount) {
        while (countMatching(companion, PlannerInventory::isPlankStack) < amount) {
            if (!craftPlanksFromWood(companion, player)) {
                return false;
            }
        }
        return true;
    }

    private static boolean consumeOne(CompanionEntity companion, Predicate<class_1799> predicate) {
        return consumeMatching(companion, predicate, 1);
    }

    /**
     * True only if the full amount was removed across both inventories. A partial removal is not
     * put back when the total falls short.
     */
    private static boolean consumeMatching(CompanionEntity companion, Predicate<class_1799> predicate, int amount) {
        int remaining = consumeMatching(companion.getBackpackInventory(), predicate, amount);
        if (remaining <= 0) {
            return true;
        }
        remaining = consumeMatching(companion.getEquipmentInventory(), predicate, remaining);
        return remaining <= 0;
    }

    /**
     * Returns how many items are still left to remove, which is 0 or less once the request is met.
     */
    private static int consumeMatching(class_1263 inventory, Predicate<class_1799> predicate, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960() || !predicate.test(stack)) {
                continue;
            }
            int take = Math.min(remaining, stack.method_7947());
            class_1799 removed = inventory.method_5434(slot, take);
            if (!removed.method_7960()) {
                remaining -= removed.method_7947();
            }
        }
        return remaining;
    }

    /**
     * Moves up to amount matching items from one inventory to the player, slot by slot, and
     * returns the number actually moved.
     */
    private static int giveFromInventory(
            class_1263 inventory,
            class_3222 player,
            CompanionEntity companion,
            Predicate<class_1799> predicate,
            int amount
    ) {
        int moved = 0;
        int remaining = amount;
        for (int slot = 0; slot < inventory.method_5439() && remaining > 0; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960() || !predicate.test(stack)) {
                continue;
            }
            int take = Math.min(remaining, stack.method_7947());
            class_1799 removed = inventory.method_5434(slot, take);
            if (removed.method_7960()) {
                continue;
            }
            moved += removed.method_7947();
            remaining -= removed.method_7947();
            giveStackToPlayer(companion, player, removed);
        }
        return moved;
    }

    /**
     * A match in the backpack wins over one in the equipment inventory; null means neither holds
     * one.
     */
    private static InventorySlot findFirstMatching(CompanionEntity companion, Predicate<class_1799> predicate) {
        InventorySlot backpackSlot = findFirstMatching(companion.getBackpackInventory(), predicate);
        return backpackSlot != null ? backpackSlot : findFirstMatching(companion.getEquipmentInventory(), predicate);
    }

    /**
     * Returns the first non-empty matching slot together with the stack seen there, or null.
     */
    private static InventorySlot findFirstMatching(class_1263 inventory, Predicate<class_1799> predicate) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && predicate.test(stack)) {
                return new InventorySlot(inventory, slot, stack);
            }
        }
        return null;
    }

    /**
     * The player's inventory receives a copy. Whatever is still left in that copy after insertion
     * is dropped at the player, so the items are never lost.
     */
    private static void giveStackToPlayer(CompanionEntity companion, class_3222 player, class_1799 stack) {
        class_1799 leftover = stack.method_7972();
        player.method_31548().method_7394(leftover);
        if (!leftover.method_7960()) {
            dropAtPlayer(companion, player, leftover);
        }
    }

    // Maps a wood item to the plank item it crafts into, or null if it is not one.
    private static class_1792 plankItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        // Each group lists one plank item followed by the items that split into it, and every
        // group's first entry maps to itself. All groups hold five items except one, which holds
        // three.
        if (stack.method_31574(class_1802.field_8118) || stack.method_31574(class_1802.field_8583)
                || stack.method_31574(class_1802.field_8415) || stack.method_31574(class_1802.field_8888)
                || stack.method_31574(class_1802.field_8248)) {
            return class_1802.field_8118;
        }
        if (stack.method_31574(class_1802.field_8113) || stack.method_31574(class_1802.field_8684)
                || stack.method_31574(class_1802.field_8624) || stack.method_31574(class_1802.field_8210)
                || stack.method_31574(class_1802.field_8362)) {
            return class_1802.field_8113;
        }
        if (stack.method_31574(class_1802.field_8191) || stack.method_31574(class_1802.field_8170)
                || stack.method_31574(class_1802.field_8767) || stack.method_31574(class_1802.field_8201)
                || stack.method_31574(class_1802.field_8472)) {
            return class_1802.field_8191;
        }
        if (stack.method_31574(class_1802.field_8842) || stack.method_31574(class_1802.field_8125)
                || stack.method_31574(class_1802.field_8334) || stack.method_31574(class_1802.field_8439)
                || stack.method_31574(class_1802.field_8785)) {
            return class_1802.field_8842;
        }
        if (stack.method_31574(class_1802.field_8651) || stack.method_31574(class_1802.field_8820)
                || stack.method_31574(class_1802.field_8072) || stack.method_31574(class_1802.field_8587)
                || stack.method_31574(class_1802.field_8284)) {
            return class_1802.field_8651;
        }
        if (stack.method_31574(class_1802.field_8404) || stack.method_31574(class_1802.field_8652)
                || stack.method_31574(class_1802.field_8808) || stack.method_31574(class_1802.field_8458)
                || stack.method_31574(class_1802.field_8219)) {
            return class_1802.field_8404;
        }
        if (stack.method_31574(class_1802.field_37507) || stack.method_31574(class_1802.field_37512)
                || stack.method_31574(class_1802.field_37515) || stack.method_31574(class_1802.field_37510)
                || stack.method_31574(class_1802.field_37509)) {
            return class_1802.field_37507;
        }
        if (stack.method_31574(class_1802.field_42687) || stack.method_31574(class_1802.field_42692)
                || stack.method_31574(class_1802.field_42693) || stack.method_31574(class_1802.field_42691)
                || stack.method_31574(class_1802.field_42690)) {
            return class_1802.field_42687;
        }
        if (stack.method_31574(class_1802.field_54601) || stack.method_31574(class_1802.field_54603)
                || stack.method_31574(class_1802.field_54604) || stack.method_31574(class_1802.field_54607)
                || stack.method_31574(class_1802.field_54606)) {
            return class_1802.field_54601;
        }
        if (stack.method_31574(class_1802.field_40213) || stack.method_31574(class_1802.field_41066)
                || stack.method_31574(class_1802.field_41065)) {
            return class_1802.field_40213;
        }
        if (stack.method_31574(class_1802.field_22031) || stack.method_31574(class_1802.field_21981)
                || stack.method_31574(class_1802.field_21983) || stack.method_31574(class_1802.field_22489)
                || stack.method_31574(class_1802.field_22487)) {
            return class_1802.field_22031;
        }
        if (stack.method_31574(class_1802.field_22032) || stack.method_31574(class_1802.field_21982)
                || stack.method_31574(class_1802.field_21984) || stack.method_31574(class_1802.field_22490)
                || stack.method_31574(class_1802.field_22488)) {
            return class_1802.field_22032;
        }
        return null;
    }

    /**
     * Spawns a copy of the stack as an item entity in the companion's world, 0.4 blocks above the
     * player's position; empty stacks are ignored.
     */
    private static void dropAtPlayer(CompanionEntity companion, class_3222 player, class_1799 stack) {
        if (stack.method_7960()) {
            return;
        }
        class_243 pos = player.method_19538().method_1031(0.0, 0.4, 0.0);
        class_1542 itemEntity = new class_1542(companion.method_37908(), pos.field_1352, pos.field_1351, pos.field_1350,
                stack.method_7972());
        itemEntity.method_6982(10);
        companion.method_37908().method_8649(itemEntity);
    }

    /**
     * Keeps the inventory and slot index together so a caller can remove items from the exact slot
     * that matched.
     */
    private record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {
    }
}
