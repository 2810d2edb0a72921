// Stand-in for Minecraft's SheepEntity (intermediary class_1472): a sheared flag; bred with wheat.
package net.minecraft;

public class class_1472 extends class_1429 {
    public boolean sheared;

    public class_1472(class_1299<? extends class_1472> type, class_1937 world) {
        super(type, world);
        breedingItem = class_1802.field_8861;
    }

    public void method_6636(class_3218 world, class_3419 category, class_1799 shears) {
        // Drops no wool, unlike Minecraft.
        sheared = true;
    }

    public boolean method_6629() {
        return sheared;
    }
}
