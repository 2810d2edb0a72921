// Stand-in for Minecraft's ConsumableComponent (intermediary class_10124): what happens when an item is eaten or drunk.
package net.minecraft;

import java.util.List;

public record class_10124(List<Object> comp_3089) {
}
