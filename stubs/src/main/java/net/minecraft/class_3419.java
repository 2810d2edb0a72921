// Stand-in for Minecraft's SoundCategory (intermediary class_3419).
package net.minecraft;

/**
 * Only three of the game's sound categories exist here.
 */
public enum class_3419 {
    field_15245,
    field_15251,
    field_15254
}
