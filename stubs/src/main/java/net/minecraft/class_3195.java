// Stand-in for Minecraft's Structure (intermediary class_3195): only named as the type of structure tags.
package net.minecraft;

public abstract class class_3195 {
}
