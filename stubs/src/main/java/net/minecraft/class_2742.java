// Stand-in for Minecraft's BedPart (intermediary class_2742): head or foot of a bed.
package net.minecraft;

public enum class_2742 {
    field_12560,
    field_12557
}
