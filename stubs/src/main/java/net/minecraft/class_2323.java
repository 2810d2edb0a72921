// Stand-in for Minecraft's DoorBlock (intermediary class_2323).
package net.minecraft;

/**
 * Placing adds no upper half, unlike DoorBlock.
 */
public class class_2323 extends class_2248 {
    public class_2323(float hardness) {
        super(hardness, true);
        this.property(class_2741.field_12481, class_2350.field_11043);
        this.property(class_2741.field_12537, false);
        this.property(class_2741.field_12533, class_2756.field_12607);
    }
}
