// Stand-in for Minecraft's PigEntity (intermediary class_1452): an animal bred with carrots.
package net.minecraft;

public class class_1452 extends class_1429 {
    public class_1452(class_1299<? extends class_1452> type, class_1937 world) {
        super(type, world);
        // One breeding item here; Minecraft's pigs take several foods.
        breedingItem = class_1802.field_8179;
    }
}
