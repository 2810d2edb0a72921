// Stand-in for Minecraft's SlotActionType (intermediary class_1713): how a slot of a screen handler is clicked.
package net.minecraft;

/**
 * Two kinds only; Minecraft also has swap, clone, throw and more.
 */
public enum class_1713 {
    /** A plain click: picks the slot's stack up onto the cursor, or puts the cursor's stack down. */
    field_7790,
    /** A shift-click: moves the slot's stack to the handler's other part. */
    field_7794
}
