// Stand-in for Minecraft's CowEntity (intermediary class_1430): a milkable animal bred with wheat.
package net.minecraft;

public class class_1430 extends class_10730 {
    public class_1430(class_1299<? extends class_1430> type, class_1937 world) {
        super(type, world);
        breedingItem = class_1802.field_8861;
    }
}
