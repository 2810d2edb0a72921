// Stand-in for Minecraft's EnderChestInventory (intermediary class_1730): a player's 27 ender chest slots.
package net.minecraft;

public class class_1730 extends class_1277 {
    public class_1730() {
        super(27);
    }
}
