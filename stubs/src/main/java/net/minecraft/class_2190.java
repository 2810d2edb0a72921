// Stand-in for Minecraft's AbstractSkullBlock (intermediary class_2190).
package net.minecraft;

public class class_2190 extends class_2248 {
    public class_2190(float hardness, boolean collides) {
        super(hardness, collides);
    }
}
