// Stand-in for Minecraft's DamageType (intermediary class_8110): a named kind of damage.
package net.minecraft;

public record class_8110(String name) {
}
