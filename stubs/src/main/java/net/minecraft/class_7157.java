// Stand-in for Minecraft's CommandRegistryAccess (intermediary class_7157): registry lookups for argument types (none needed here).
package net.minecraft;

public interface class_7157 {
}
