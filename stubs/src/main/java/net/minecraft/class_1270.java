// Stand-in for Minecraft's ScreenHandlerFactory (intermediary class_1270): builds the screen handler a player opens.
package net.minecraft;

public interface class_1270 {
    class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player);
}
