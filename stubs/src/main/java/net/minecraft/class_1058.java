// Stand-in for Minecraft's Sprite (intermediary class_1058): an atlas region; only its type is used.
package net.minecraft;

public class class_1058 {
}
