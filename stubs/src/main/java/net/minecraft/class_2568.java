// Stand-in for Minecraft's HoverEvent (intermediary class_2568): what hovering a chat text shows.
package net.minecraft;

public interface class_2568 {
    /** Show a text. */
    record class_10613(class_2561 value) implements class_2568 {
    }
}
