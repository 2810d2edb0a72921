// Stand-in for Minecraft's ChickenEntity (intermediary class_1428): an animal bred with seeds.
package net.minecraft;

public class class_1428 extends class_1429 {
    public class_1428(class_1299<? extends class_1428> type, class_1937 world) {
        super(type, world);
        // One breeding item here; Minecraft accepts several seeds.
        breedingItem = class_1802.field_8317;
    }
}
