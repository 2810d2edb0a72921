// Stand-in for Minecraft's Enchantments (intermediary class_1893): the enchantment keys the mod looks for.
package net.minecraft;

/**
 * Declares just three keys; the game's Enchantments declares every vanilla one.
 */
public final class class_1893 {
    private static final class_5321<class_2378<class_1887>> REGISTRY = class_5321.ofRegistry(class_2960.method_60656("enchantment"));

    public static final class_5321<class_1887> field_9131 = class_5321.method_29179(REGISTRY, class_2960.method_60656("efficiency"));
    public static final class_5321<class_1887> field_9122 = class_5321.method_29179(REGISTRY, class_2960.method_60656("frost_walker"));
    public static final class_5321<class_1887> field_9128 = class_5321.method_29179(REGISTRY, class_2960.method_60656("depth_strider"));

    private class_1893() {
    }
}
