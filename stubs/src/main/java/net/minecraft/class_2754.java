// Stand-in for Minecraft's EnumProperty (intermediary class_2754): a property whose values are an enum's constants.
package net.minecraft;

public final class class_2754<T extends Enum<T>> extends class_2769<T> {
    class_2754(String name) {
        super(name);
    }
}
