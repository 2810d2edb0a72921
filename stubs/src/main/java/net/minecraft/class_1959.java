// Stand-in for Minecraft's Biome (intermediary class_1959): worlds hand out one entry, keyed plains by default.
package net.minecraft;

public class class_1959 {
    static final class_6880<class_1959> PLAINS = class_6880.of(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656("plains")), new class_1959());
}
