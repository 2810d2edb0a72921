// Stand-in for Minecraft's Rarity (intermediary class_1814): how rare an item looks (name colour only).
package net.minecraft;

public enum class_1814 {
    /**
     * One value only; Minecraft's Rarity has four.
     */
    field_8907
}
