// Stand-in for Minecraft's ShulkerBoxBlock (intermediary class_2480).
package net.minecraft;

public class class_2480 extends class_2248 {
    public class_2480(float hardness, boolean collides) {
        super(hardness, collides);
    }
}
