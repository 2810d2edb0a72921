// Stand-in for Minecraft's SpawnReason (intermediary class_3730).
package net.minecraft;

public enum class_3730 {
    field_16462, field_16465,
    // Made from saved data (the host's world load).
    LOAD
}
