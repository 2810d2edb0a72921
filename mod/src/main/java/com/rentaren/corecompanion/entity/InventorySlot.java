/*
 * Names a slot by inventory and index together with a stack; EatingController keeps a copy there
 * as a snapshot of the slot.
 */
package com.rentaren.corecompanion.entity;

import net.minecraft.class_1263;
import net.minecraft.class_1799;

record InventorySlot(class_1263 inventory, int slot, class_1799 stack) {
}
