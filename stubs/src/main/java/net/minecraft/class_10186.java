// Stand-in for Minecraft's EquipmentModel (intermediary class_10186): the equipment layer types.
package net.minecraft;

public final class class_10186 {
    private class_10186() {
    }

    /** Equipment layer types; only the wings layer is named by the project. */
    public enum class_10190 {
        field_54127
    }
}
