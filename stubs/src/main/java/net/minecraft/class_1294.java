// Stand-in for Minecraft's StatusEffects (intermediary class_1294): the effects the mod checks, as registry entries.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<class_1291> field_5898 = effect("fire_resistance");
    public static final class_6880<class_1291> field_5907 = effect("resistance");
    public static final class_6880<class_1291> field_5914 = effect("water_breathing");
    public static final class_6880<class_1291> field_5915 = effect("instant_health");
    public static final class_6880<class_1291> field_5918 = effect("absorption");
    public static final class_6880<class_1291> field_5924 = effect("regeneration");

    private class_1294() {
    }

    private static class_6880<class_1291> effect(String id) {
        return class_6880.of(class_5321.method_29179(class_5321.ofRegistry(class_2960.method_60656("mob_effect")), class_2960.method_60656(id)), new class_1291(id));
    }
}
