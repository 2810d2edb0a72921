// Stand-in for Minecraft's Enchantment (intermediary class_1887): an enchantment kind; levels live on the stack.
package net.minecraft;

public final class class_1887 {
}
