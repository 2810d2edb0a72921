// Stand-in for Minecraft's HorizontalFacingBlock (intermediary class_2383).
package net.minecraft;

public class class_2383 extends class_2248 {
    public static final class_2754<class_2350> field_11177 = class_2741.field_12481;

    public class_2383(float hardness, boolean collides) {
        super(hardness, collides);
        // Unlike the game's class, this stub adds facing itself, defaulting to north.
        this.property(field_11177, class_2350.field_11043);
    }
}
