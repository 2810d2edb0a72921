// Stand-in for Minecraft's SpawnGroup (intermediary class_1311): monsters, creatures (animals and the like), misc.
package net.minecraft;

public enum class_1311 {
    /**
     * Three groups only; the game's enum has more.
     */
    field_6302, field_6294, MISC
}
