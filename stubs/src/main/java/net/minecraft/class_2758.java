// Stand-in for Minecraft's IntProperty (intermediary class_2758): an integer property from 0 to max.
package net.minecraft;

public final class class_2758 extends class_2769<Integer> {
    final int max;

    class_2758(String name, int max) {
        super(name);
        this.max = max;
    }
}
