// Stand-in for Minecraft's InputUtil (intermediary class_3675): the input types.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    /** Input types; only the keyboard key type is named by the project. */
    public enum class_307 {
        field_1668
    }
}
