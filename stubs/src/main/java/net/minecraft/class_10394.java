// Stand-in for Minecraft's EquipmentAsset (intermediary class_10394): only a registry-key type for an item's worn look.
package net.minecraft;

public interface class_10394 {
}
