/*
 * Pairs a stack with the name of an inventory as one value.
 */
package com.rentaren.corecompanion.entity;

import net.minecraft.class_1799;

record InventoryAddition(class_1799 stack, String inventoryName) {
}
