/*
 * Holds the state of one meal from start until it finishes or is undone. The final fields are set
 * by startEatingFoodSlot: where the item was taken from, the single reserved item, what goes back
 * in the hand, the food values and the healing worked out at start. foodsEaten and totalHealAmount
 * carry totals across chained items, while tickEatingProcess advances ticks and bites.
 */
package com.rentaren.corecompanion.entity;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_4174;

final class EatingProcess {
    final class_1263 sourceInventory;
    final int sourceSlot;
    final class_1799 reservedFood;
    final class_1799 restoreMainHand;
    final class_4174 food;
    final class_2960 itemId;
    final float healAmount;
    final class_2960 preferredItemId;
    final boolean playerRequested;
    int foodsEaten;
    float totalHealAmount;
    int ticks;
    int bites;

    EatingProcess(class_1263 sourceInventory, int sourceSlot, class_1799 reservedFood, class_1799 restoreMainHand, class_4174 food, class_2960 itemId, float healAmount, class_2960 preferredItemId, boolean playerRequested) {
        this.sourceInventory = sourceInventory;
        this.sourceSlot = sourceSlot;
        this.reservedFood = reservedFood;
        this.restoreMainHand = restoreMainHand;
        this.food = food;
        this.itemId = itemId;
        this.healAmount = healAmount;
        this.preferredItemId = preferredItemId;
        this.playerRequested = playerRequested;
    }
}
