// Stand-in for Minecraft's Registries (intermediary class_7923): the registries the mod looks things up in.
// The block, item and entity-type registries load the Blocks, Items and EntityType stand-ins on their first lookup.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_2960.method_60656("air"), "net.minecraft.class_2246");
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_2960.method_60656("air"), "net.minecraft.class_1802");
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(null, "net.minecraft.class_1299");
    public static final class_2378<class_3917<?>> field_41187 = new class_2378<>(null, null);

    private class_7923() {
    }
}
