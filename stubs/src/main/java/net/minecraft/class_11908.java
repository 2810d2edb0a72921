// Stand-in for Minecraft's KeyInput (intermediary class_11908): a key code, scan code and modifiers.
package net.minecraft;

public record class_11908(int comp_4795, int scancode, int comp_4797) {
}
