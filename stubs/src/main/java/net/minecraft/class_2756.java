// Stand-in for Minecraft's DoubleBlockHalf (intermediary class_2756): upper or lower half of a door.
package net.minecraft;

public enum class_2756 {
    field_12609,
    field_12607
}
