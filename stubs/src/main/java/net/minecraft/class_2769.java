// Stand-in for Minecraft's Property (intermediary class_2769): a named block state property.
package net.minecraft;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    class_2769(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
