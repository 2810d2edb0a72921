/*
 * Runs the companion's eating on the server. It picks a food item from the equipment or backpack
 * inventory, takes one item out into equipment slot 4 while it is eaten, plays bites over the
 * ticks of the meal, and puts everything back afterwards. beginEatingFood and eatBestFood start an
 * EatingProcess through startEatingFoodSlot. Each tickEatingProcess call advances it, and
 * finishEatingProcess applies healing and hunger and may chain straight into another item.
 * cancelEatingFood and abortEatingForInventoryAccess undo a meal, the result is left for one read
 * through takeLastEatingResult, and tickHunger lowers hunger on its own countdown.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.Locale;

import net.minecraft.class_10124;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4174;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

final class EatingController {
    private final CompanionEntity companion;
    /**
     * Non-null only while a meal runs. Cancel, abort and finish all set it to null before touching
     * inventories, so finishEatingProcess can install a chained process in its place.
     */
    private EatingProcess eatingProcess;
    /**
     * Result of the last finished or cancelled meal. takeLastEatingResult consumes it and resets
     * it to null and true, and a new start also clears it.
     */
    private String lastEatingResultMessage;
    private boolean lastEatingResultSuccessful = true;
    /**
     * Countdown between hunger decay steps. It starts at 0, so the first tickHunger call outside
     * creative mode decays hunger at once.
     */
    private int hungerDecayTicks;

    EatingController(CompanionEntity companion) {
        this.companion = companion;
    }

    boolean hasActiveProcess() {
        return eatingProcess != null;
    }

    boolean hasFoodAvailable() {
        return this.findBestFoodSlot() != null;
    }

    /**
     * Uses the same lookup as beginEatingFood but returns a copy of the chosen stack, or the empty
     * stack, so callers can show it without changing any inventory.
     */
    class_1799 carriedFoodPreview(class_2960 preferredItemId) {
        InventorySlot foodSlot = preferredItemId == null ? this.findBestFoodSlot() : this.findFoodSlot(preferredItemId);
        return foodSlot == null ? class_1799.field_8037 : foodSlot.stack().method_7972();
    }

    /**
     * Same as beginEatingFood with playerRequested true, which only changes the reply when the
     * companion is full and the remembered event text.
     */
    EatResult eatFoodNow(class_2960 preferredItemId) {
        return this.beginEatingFood(preferredItemId, true);
    }

    /**
     * Checks return a readable failure in turn. Nothing is reserved until startEatingFoodSlot
     * runs, so every earlier failure leaves the inventories untouched.
     */
    EatResult beginEatingFood(class_2960 preferredItemId, boolean playerRequested) {
        if (!(this.companion.method_37908() instanceof class_3218)) {
            return EatResult.failure("Companion can only eat on the server.");
        }
        class_3218 world = (class_3218)this.companion.method_37908();
        if (this.eatingProcess != null) {
            return EatResult.failure(this.companion.method_5476().getString() + " is already eating.");
        }
        if (!this.companion.method_5805()) {
            return EatResult.failure(this.companion.method_5476().getString() + " cannot eat right now.");
        }
        if (this.companion.method_6113() || this.companion.hasBedCuddleOwner()) {
            return EatResult.failure(this.companion.method_5476().getString() + " is resting right now.");
        }
        if (this.companion.isShoulderCarried()) {
            return EatResult.failure(this.companion.method_5476().getString() + " needs to be off your shoulders before eating.");
        }
        // A non-null id must exist in the item registry, so a typo reports an unknown id rather
        // than "not carrying".
        if (preferredItemId != null && !class_7923.field_41178.method_10250(preferredItemId)) {
            return EatResult.failure("Unknown item id `" + String.valueOf(preferredItemId) + "`.");
        }
        // With no preferred id the highest foodScore wins; with one, the first matching edible
        // slot is used, equipment before backpack.
        InventorySlot foodSlot = preferredItemId == null ? this.findBestFoodSlot() : this.findFoodSlot(preferredItemId);
        if (foodSlot == null) {
            return preferredItemId == null
                    ? EatResult.failure(this.companion.method_5476().getString() + " is not carrying any edible food.")
                    : EatResult.failure(this.companion.method_5476().getString() + " is not carrying edible `" + String.valueOf(preferredItemId) + "`.");
        }
        // 0 and 0.0f start a fresh chain count and healing total.
        return this.startEatingFoodSlot(world, foodSlot, preferredItemId, playerRequested, 0, 0.0f);
    }

    /**
     * Returns false off the server or when nothing is being eaten. Slot 4 is restored before the
     * reserved item is returned, so when the food came from slot 4 the returned item merges back
     * into it: four left in the hand plus the reserved one gives five.
     */
    boolean cancelEatingFood(String reason) {
        if (!(this.companion.method_37908() instanceof class_3218)) {
            return false;
        }
        class_3218 world = (class_3218)this.companion.method_37908();
        if (this.eatingProcess == null) {
            return false;
        }
        EatingProcess process = this.eatingProcess;
        this.eatingProcess = null;
        this.companion.setEatingVisual(false, 0);
        this.restoreMainHandAfterEating(process);
        this.returnReservedFood(process, world);
        this.lastEatingResultSuccessful = false;
        // A null or blank reason gives the short message.
        this.lastEatingResultMessage = reason == null || reason.isBlank() ? this.companion.method_5476().getString() + " stopped eating." : this.companion.method_5476().getString() + " stopped eating: " + reason + ".";
        return true;
    }

    String takeLastEatingResultMessage() {
        EatingCompletion completion = this.takeLastEatingResult();
        return completion.message();
    }

    /**
     * Read-and-reset: a second call with no new meal in between returns a null message and success
     * true.
     */
    EatingCompletion takeLastEatingResult() {
        String message = this.lastEatingResultMessage;
        boolean successful = this.lastEatingResultSuccessful;
        this.lastEatingResultMessage = null;
        this.lastEatingResultSuccessful = true;
        return new EatingCompletion(successful, message);
    }

    /**
     * Creative mode tops hunger up to 20 and skips the countdown entirely. Otherwise hunger drops
     * by one every 1801 calls: the call that finds the counter at 0 resets it to 1800, and the
     * next 1800 calls only count down. If the companion is not alive, is shoulder-carried or
     * method_6113 is true, that step passes with no loss.
     */
    void tickHunger() {
        if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
            if (this.companion.getCompanionHunger() < 20) {
                this.companion.setCompanionHunger(20);
            }
            return;
        }
        if (this.hungerDecayTicks > 0) {
            --this.hungerDecayTicks;
            return;
        }
        this.hungerDecayTicks = 1800;
        if (this.companion.method_5805() && !this.companion.isShoulderCarried() && !this.companion.method_6113()) {
            int nextHunger = this.companion.getCompanionHunger() - 1;
            this.companion.setCompanionHunger(nextHunger);
            // Every decay step that lands at 7 or below fires the hungry reaction again, with the
            // maximum of 20 and whether any edible item is carried.
            if (nextHunger <= 7) {
                PassiveReactionService.companionHungry(this.companion, this.companion.getCompanionHunger(), 20, this.findBestFoodSlot() != null);
            }
        }
    }

    /**
     * Autonomous path: it does nothing while the owner has the companion's inventory open and
     * reports only success as a boolean.
     */
    boolean eatBestFood(class_3218 world) {
        if (this.companion.isOwnerInventoryOpen()) {
            return false;
        }
        InventorySlot foodSlot = this.findBestFoodSlot();
        if (foodSlot == null) {
            return false;
        }
        return this.startEatingFoodSlot(world, foodSlot, null, false, 0, 0.0f).success();
    }

    /**
     * Same undo as cancelEatingFood but leaves the last result alone, so opening the inventory
     * produces no "stopped eating" message.
     */
    void abortEatingForInventoryAccess() {
        if (!(this.companion.method_37908() instanceof class_3218)) {
            return;
        }
        class_3218 world = (class_3218)this.companion.method_37908();
        if (this.eatingProcess == null) {
            return;
        }
        EatingProcess process = this.eatingProcess;
        this.eatingProcess = null;
        this.companion.setEatingVisual(false, 0);
        this.restoreMainHandAfterEating(process);
        this.returnReservedFood(process, world);
    }

    /**
     * foodsEaten and totalHealAmount carry the running totals when finishEatingProcess chains into
     * another item.
     */
    private EatResult startEatingFoodSlot(class_3218 world, InventorySlot foodSlot, class_2960 preferredItemId, boolean playerRequested, int foodsEaten, float totalHealAmount) {
        class_4174 food = foodSlot.stack().method_58694(class_9334.field_50075);
        if (food == null) {
            return EatResult.failure("That item is not edible.");
        }
        // Healing is comp_2491 * 0.75 + comp_2492 with a floor of 1, capped by the missing health.
        // Example: 10 missing with values 6 and 7.2 gives 11.7, capped to 10; at full health it is
        // 0 whatever the food.
        float missingHealth = Math.max(0.0f, this.companion.method_6063() - this.companion.method_6032());
        float healAmount = Math.min(missingHealth, Math.max(1.0f, food.comp_2491() * 0.75f + food.comp_2492()));
        // Refused only when there is nothing to heal and hunger is already 20 or more; either need
        // alone is enough to go ahead.
        if (healAmount <= 0.0f && this.companion.getCompanionHunger() >= 20) {
            if (playerRequested) {
                boolean reactionQueued = PassiveReactionService.companionFullEatRequest(this.companion, foodSlot.stack(), this.companion.getCompanionHunger(), 20);
                // When a reaction was queued it speaks instead, so the failure carries an empty
                // message.
                EatResult eatResult = reactionQueued ? EatResult.failure("") : EatResult.failure(this.companion.method_5476().getString() + " is already full.");
                return eatResult;
            }
            return EatResult.failure(this.companion.method_5476().getString() + " is already full.");
        }
        class_2960 itemId = class_7923.field_41178.method_10221(foodSlot.stack().method_7909());
        CompanionInventory equipmentInventory = this.companion.getEquipmentInventory();
        // Reactions are muted while stacks move; the finally block turns them back on for every
        // exit, including the returns inside the try.
        this.companion.setSuppressInventoryReactions(true);
        class_1799 reservedFood;
        class_1799 restoreMainHand;
        try {
            // If a tool or throwaway item is borrowed into the hand it is put back first. The
            // source slot is then compared with the snapshot taken by foodCandidate, and the start
            // fails with an empty message if it no longer matches.
            if (this.companion.getBaritoneToolBorrowSlot() >= 0 || this.companion.getBaritoneThrowawayBorrowSlot() >= 0) {
                this.companion.restoreBaritoneMainHandBorrows();
                if (!class_1799.method_31577(foodSlot.inventory().method_5438(foodSlot.slot()), foodSlot.stack())) {
                    EatResult eatResult = EatResult.failure("");
                    return eatResult;
                }
            }
            // Copied before removal so it still holds the old hand contents when the food comes
            // from another slot.
            class_1799 previousMainHand = equipmentInventory.method_5438(4).method_7972();
            // Takes one item from the live slot; an empty result means the slot was emptied after
            // the snapshot.
            reservedFood = foodSlot.inventory().method_5434(foodSlot.slot(), 1);
            if (reservedFood.method_7960()) {
                EatResult eatResult = EatResult.failure(this.companion.method_5476().getString() + " could not reach the food item anymore.");
                return eatResult;
            }
            // Forces a count of one so the reserved stack is exactly the item being eaten.
            reservedFood = reservedFood.method_46651(1);
            // When the food came from slot 4 itself, what goes back after the meal is the rest of
            // that food stack, read after removal; otherwise it is the earlier hand contents.
            restoreMainHand = foodSlot.inventory() == equipmentInventory && foodSlot.slot() == 4 ? equipmentInventory.method_5438(4).method_7972() : previousMainHand;
            // Slot 4 now holds a copy of the reserved item, which restoreMainHandAfterEating uses
            // later to tell whether the hand was changed during the meal.
            equipmentInventory.method_5447(4, reservedFood.method_7972());
        }
        finally {
            this.companion.setSuppressInventoryReactions(false);
        }
        // Creating the process makes hasActiveProcess true, and clearing the result means
        // takeLastEatingResult reports nothing until this meal ends.
        this.eatingProcess = new EatingProcess(foodSlot.inventory(), foodSlot.slot(), reservedFood, restoreMainHand, food, itemId, healAmount, preferredItemId, playerRequested);
        this.eatingProcess.foodsEaten = foodsEaten;
        this.eatingProcess.totalHealAmount = totalHealAmount;
        this.lastEatingResultSuccessful = true;
        this.lastEatingResultMessage = null;
        this.companion.setEatingVisual(true, 0);
        this.companion.method_6104(class_1268.field_5808);
        this.companion.extendSelfCareForEating();
        return EatResult.success(this.companion.method_5476().getString() + " is eating " + String.valueOf(itemId) + ".");
    }

    /**
     * The conditions that block a start also cancel a running meal with the reason "interrupted".
     * ticks counts calls, the loop moves bites past every threshold in EATING_BITE_TICKS that
     * ticks has reached, each with its own visual stage and sound, and the meal finishes at 48
     * ticks.
     */
    void tickEatingProcess(class_3218 world) {
        if (this.eatingProcess == null) {
            return;
        }
        if (!this.companion.method_5805() || this.companion.method_6113() || this.companion.isShoulderCarried() || this.companion.hasBedCuddleOwner()) {
            this.cancelEatingFood("interrupted");
            return;
        }
        EatingProcess process = this.eatingProcess;
        ++process.ticks;
        while (process.bites < CompanionEntity.EATING_BITE_TICKS.length && process.ticks >= CompanionEntity.EATING_BITE_TICKS[process.bites]) {
            ++process.bites;
            this.companion.setEatingVisual(true, process.bites);
            this.playEatingBite(world, process);
        }
        if (process.ticks >= 48) {
            this.finishEatingProcess(world, process);
        }
    }

    /**
     * Swings the hand, plays a sound with a pitch from 0.92 up to 1.10, and spawns five particles
     * of the reserved item at 0.78 of the companion's height.
     */
    private void playEatingBite(class_3218 world, EatingProcess process) {
        this.companion.method_6104(class_1268.field_5808);
        world.method_8465(null, this.companion.method_23317(), this.companion.method_23318(), this.companion.method_23321(), class_3417.field_20614, class_3419.field_15254, 0.42f, 0.92f + this.companion.method_59922().method_43057() * 0.18f, this.companion.method_59922().method_43055());
        world.method_65096(new class_2392(class_2398.field_11218, process.reservedFood), this.companion.method_23317(), this.companion.method_23318() + (double)this.companion.method_17682() * 0.78, this.companion.method_23321(), 5, 0.12, 0.08, 0.12, 0.025);
    }

    /**
     * The process is cleared first, the item is consumed to get any remainder, slot 4 is restored,
     * and only then is the remainder stored. When the food was the last item in slot 4, the
     * emptied hand can then take the remainder.
     */
    private void finishEatingProcess(class_3218 world, EatingProcess process) {
        this.eatingProcess = null;
        this.companion.setEatingVisual(false, 0);
        class_1799 remainder = this.consumeReservedFood(world, process);
        this.restoreMainHandAfterEating(process);
        this.storeEatingRemainder(process, world, remainder);
        int foodsEaten = process.foodsEaten + 1;
        float totalHealAmount = process.totalHealAmount;
        // healAmount was fixed at start from the health missing then.
        if (process.healAmount > 0.0f) {
            this.companion.method_6025(process.healAmount);
            totalHealAmount += process.healAmount;
        }
        // Hunger rises by the full comp_2491 value, and this method applies no cap to the sum.
        this.companion.setCompanionHunger(this.companion.getCompanionHunger() + process.food.comp_2491());
        // A chained meal needs the companion still able to eat, some need left and a next item
        // that can meet it; a preferred id also limits the next item.
        InventorySlot nextFoodSlot = this.shouldContinueEatingAfter(process) ? this.findNextFoodSlot(process.preferredItemId) : null;
        if (nextFoodSlot != null) {
            // On success the new process inherits the totals, and no result message is written
            // until the chain ends.
            EatResult nextResult = this.startEatingFoodSlot(world, nextFoodSlot, process.preferredItemId, process.playerRequested, foodsEaten, totalHealAmount);
            if (nextResult.success()) {
                this.companion.extendSelfCareForEating();
                return;
            }
        }
        // Reached when nothing more is eaten or the chained start failed; only here are the
        // cooldown, particles, memory entry and final message produced.
        this.companion.markEatingFinishedCooldown();
        world.method_65096(class_2398.field_11201, this.companion.method_23317(), this.companion.method_23318() + (double)this.companion.method_17682() + 0.2, this.companion.method_23321(), 3, 0.25, 0.2, 0.25, 0.02);
        this.companion.rememberCompanionEvent("SELF_CARE_EAT", process.playerRequested ? "The companion ate " + this.eatingSummary(process, foodsEaten) + " because the player asked." : "The companion ate " + this.eatingSummary(process, foodsEaten) + " to recover health or hunger.");
        // Example: heals of 4 and 2.5 give " and recovered 6.5 health"; Locale.ROOT keeps the
        // decimal point independent of the system locale.
        String recovery = totalHealAmount > 0.0f ? " and recovered " + String.format(Locale.ROOT, "%.1f", Float.valueOf(totalHealAmount)) + " health" : "";
        this.lastEatingResultSuccessful = true;
        this.lastEatingResultMessage = this.companion.method_5476().getString() + " ate " + this.eatingSummary(process, foodsEaten) + recovery + ". Hunger is " + this.companion.getCompanionHunger() + "/20.";
    }

    /**
     * Health counts as full within 0.001 to absorb float rounding.
     */
    private boolean shouldContinueEatingAfter(EatingProcess process) {
        if (!this.companion.method_5805() || this.companion.method_6113() || this.companion.isShoulderCarried() || this.companion.hasBedCuddleOwner()) {
            return false;
        }
        return this.companion.getCompanionHunger() < 20 || this.companion.method_6032() < this.companion.method_6063() - 0.001f;
    }

    private InventorySlot findNextFoodSlot(class_2960 preferredItemId) {
        InventorySlot foodSlot = preferredItemId == null ? this.findBestFoodSlot() : this.findFoodSlot(preferredItemId);
        if (foodSlot == null) {
            return null;
        }
        return this.canFoodImproveCurrentNeed(foodSlot.stack()) ? foodSlot : null;
    }

    /**
     * Missing health makes any edible item useful; otherwise the food must add hunger and hunger
     * must be under 20.
     */
    private boolean canFoodImproveCurrentNeed(class_1799 stack) {
        class_4174 food = stack.method_58694(class_9334.field_50075);
        if (food == null) {
            return false;
        }
        if (this.companion.method_6032() < this.companion.method_6063() - 0.001f) {
            return true;
        }
        return this.companion.getCompanionHunger() < 20 && food.comp_2491() > 0;
    }

    /**
     * Example: three chained items with no preferred id read "3 food items"; with a preferred id
     * they read "3 " followed by that id.
     */
    private String eatingSummary(EatingProcess process, int foodsEaten) {
        if (foodsEaten == 1) {
            return process.itemId.toString();
        }
        return process.preferredItemId == null ? foodsEaten + " food items" : foodsEaten + " " + String.valueOf(process.preferredItemId);
    }

    /**
     * Items without the field_53964 component leave no remainder. Otherwise a copy is consumed
     * through method_7910, and a result equal to the reserved item counts as nothing left, so the
     * eaten item itself is never stored back.
     */
    private class_1799 consumeReservedFood(class_3218 world, EatingProcess process) {
        class_1799 consumed = process.reservedFood.method_7972();
        if (consumed.method_58694(class_9334.field_53964) == null) {
            return class_1799.field_8037;
        }
        class_1799 remainder = consumed.method_7910(world, this.companion);
        return class_1799.method_7973(remainder, process.reservedFood) ? class_1799.field_8037 : remainder;
    }

    /**
     * If slot 4 is empty or still holds the same kind of item as the reserved food, it is
     * overwritten with the saved hand contents, which also discards the reserved copy. If
     * something else was put in the hand meanwhile, it stays, and the saved contents go to the
     * backpack, with any overflow dropped only on the server.
     */
    private void restoreMainHandAfterEating(EatingProcess process) {
        this.companion.setSuppressInventoryReactions(true);
        try {
            CompanionInventory equipment = this.companion.getEquipmentInventory();
            class_1799 live = equipment.method_5438(4);
            if (live.method_7960() || class_1799.method_31577(live, process.reservedFood)) {
                equipment.method_5447(4, process.restoreMainHand.method_7972());
                return;
            }
            if (!process.restoreMainHand.method_7960()) {
                class_1799 overflow = this.companion.getBackpackInventory().addStack(process.restoreMainHand.method_7972());
                if (!overflow.method_7960() && this.companion.method_37908() instanceof class_3218) {
                    class_3218 world = (class_3218)this.companion.method_37908();
                    this.companion.dropEatenStack(world, overflow);
                }
            }
        }
        finally {
            this.companion.setSuppressInventoryReactions(false);
        }
    }

    /**
     * Puts the remainder into the source slot if that is empty, merges it if the slot holds
     * matching items with room, sends the rest to the backpack, and drops whatever is still left
     * after reactions are turned back on.
     */
    private void storeEatingRemainder(EatingProcess process, class_3218 world, class_1799 remainder) {
        if (remainder.method_7960()) {
            return;
        }
        this.companion.setSuppressInventoryReactions(true);
        try {
            class_1799 current = process.sourceInventory.method_5438(process.sourceSlot);
            if (current.method_7960()) {
                process.sourceInventory.method_5447(process.sourceSlot, remainder);
                remainder = class_1799.field_8037;
            } else if (class_1799.method_31577(current, remainder)) {
                // Room is the smaller of the stack's and the inventory's limits minus the current
                // count: with both at 64 and 63 present, one item fits.
                int space = Math.min(current.method_7914(), process.sourceInventory.method_58350(current)) - current.method_7947();
                if (space > 0) {
                    int moved = Math.min(space, remainder.method_7947());
                    current.method_7933(moved);
                    remainder.method_7934(moved);
                    process.sourceInventory.method_5431();
                }
            }
            if (!remainder.method_7960()) {
                remainder = this.companion.getBackpackInventory().addStack(remainder);
            }
        }
        finally {
            this.companion.setSuppressInventoryReactions(false);
        }
        if (!remainder.method_7960()) {
            this.companion.dropEatenStack(world, remainder);
        }
    }

    /**
     * Same placement rules as storeEatingRemainder, applied to a copy of the reserved item when a
     * meal is undone.
     */
    private void returnReservedFood(EatingProcess process, class_3218 world) {
        class_1799 remaining = process.reservedFood.method_7972();
        this.companion.setSuppressInventoryReactions(true);
        try {
            class_1799 current = process.sourceInventory.method_5438(process.sourceSlot);
            if (current.method_7960()) {
                process.sourceInventory.method_5447(process.sourceSlot, remaining);
                remaining = class_1799.field_8037;
            } else if (class_1799.method_31577(current, remaining)) {
                int space = Math.min(current.method_7914(), process.sourceInventory.method_58350(current)) - current.method_7947();
                if (space > 0) {
                    int moved = Math.min(space, remaining.method_7947());
                    current.method_7933(moved);
                    remaining.method_7934(moved);
                    process.sourceInventory.method_5431();
                }
            }
            if (!remaining.method_7960()) {
                remaining = this.companion.getBackpackInventory().addStack(remaining);
            }
        }
        finally {
            this.companion.setSuppressInventoryReactions(false);
        }
        if (!remaining.method_7960()) {
            this.companion.dropEatenStack(world, remaining);
        }
    }

    /**
     * Skipped when there is no owner, when method_14239 is true for the owner, or when the owner
     * is in another world; otherwise a line is spoken for the given meaning and the request is
     * remembered.
     */
    void requestFoodFromOwner(String meaning) {
        class_3222 owner = this.companion.getOwner();
        if (owner == null || owner.method_14239() || owner.method_51469() != this.companion.method_37908()) {
            return;
        }
        CompanionLineGenerator.speakIntent(owner, this.companion, meaning);
        this.companion.rememberCompanionEvent("SELF_CARE_FOOD_REQUEST", "The companion asked the player for food.");
    }

    /**
     * Scans equipment, then the backpack. Because the comparison is strictly greater, the first
     * slot found keeps a tie, so equipment wins. Scores are at least 0.05, so any edible item
     * beats the starting 0.
     */
    private InventorySlot findBestFoodSlot() {
        CompanionInventory equipmentInventory = this.companion.getEquipmentInventory();
        CompanionInventory backpackInventory = this.companion.getBackpackInventory();
        InventorySlot bestSlot = null;
        double bestScore = 0.0;
        for (int slot = 0; slot < equipmentInventory.method_5439(); ++slot) {
            InventorySlot candidate = this.foodCandidate(equipmentInventory, slot);
            if (candidate == null) continue;
            double score = EatingController.foodScore(candidate.stack());
            if (!(score > bestScore)) continue;
            bestScore = score;
            bestSlot = candidate;
        }
        for (int slot = 0; slot < backpackInventory.method_5439(); ++slot) {
            InventorySlot candidate = this.foodCandidate(backpackInventory, slot);
            if (candidate == null) continue;
            double score = EatingController.foodScore(candidate.stack());
            if (!(score > bestScore)) continue;
            bestScore = score;
            bestSlot = candidate;
        }
        return bestSlot;
    }

    /**
     * Null for empty or non-food stacks. The stack is copied, so the result is a snapshot that
     * startEatingFoodSlot checks against the live slot before taking from it.
     */
    private InventorySlot foodCandidate(class_1263 inventory, int slot) {
        class_1799 stack = inventory.method_5438(slot);
        if (stack.method_7960() || stack.method_58694(class_9334.field_50075) == null) {
            return null;
        }
        return new InventorySlot(inventory, slot, stack.method_7972());
    }

    /**
     * Returns the first edible slot whose registry id equals itemId, equipment before backpack,
     * ignoring score.
     */
    private InventorySlot findFoodSlot(class_2960 itemId) {
        CompanionInventory equipmentInventory = this.companion.getEquipmentInventory();
        CompanionInventory backpackInventory = this.companion.getBackpackInventory();
        for (int slot = 0; slot < equipmentInventory.method_5439(); ++slot) {
            InventorySlot candidate = this.foodCandidate(equipmentInventory, slot);
            if (candidate == null || !class_7923.field_41178.method_10221(candidate.stack().method_7909()).equals(itemId)) continue;
            return candidate;
        }
        for (int slot = 0; slot < backpackInventory.method_5439(); ++slot) {
            InventorySlot candidate = this.foodCandidate(backpackInventory, slot);
            if (candidate == null || !class_7923.field_41178.method_10221(candidate.stack().method_7909()).equals(itemId)) continue;
            return candidate;
        }
        return null;
    }

    /**
     * Starts from comp_2491 + comp_2492, takes 8 off when the consumable component lists consume
     * effects and 1.5 when comp_2493 is true, then floors at 0.05. Example: 6 and 7.2 with effects
     * gives 5.2.
     */
    private static double foodScore(class_1799 stack) {
        class_4174 food = stack.method_58694(class_9334.field_50075);
        if (food == null) {
            return 0.0;
        }
        double score = food.comp_2491() + food.comp_2492();
        class_10124 consumable = stack.method_58694(class_9334.field_53964);
        if (consumable != null && !consumable.comp_3089().isEmpty()) {
            score -= 8.0;
        }
        if (food.comp_2493()) {
            score -= 1.5;
        }
        return Math.max(0.05, score);
    }

}
