// Stand-in for Minecraft's ItemGroups (intermediary class_7706): keys of the creative inventory tabs.
package net.minecraft;

public final class class_7706 {
    private static final class_5321<class_2378<class_1761>> REGISTRY = class_5321.ofRegistry(class_2960.method_60656("creative_mode_tab"));

    public static final class_5321<class_1761> field_41060 = class_5321.method_29179(REGISTRY, class_2960.method_60656("tools_and_utilities"));
    public static final class_5321<class_1761> field_40205 = class_5321.method_29179(REGISTRY, class_2960.method_60656("spawn_eggs"));

    private class_7706() {
    }
}
