// Stand-in for Minecraft's FenceGateBlock (intermediary class_2349).
package net.minecraft;

public class class_2349 extends class_2383 {
    public class_2349(float hardness, boolean collides) {
        super(hardness, collides);
    }
}
