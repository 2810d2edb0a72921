// Stand-in for Minecraft's SoundEvents (intermediary class_3417): the sound constants the mod names.
package net.minecraft;

public final class class_3417 {
    public static final class_6880<class_3414> field_20614 = entry("entity.generic.eat");

    private class_3417() {
    }

    private static class_6880<class_3414> entry(String id) {
        class_2960 identifier = class_2960.method_60656(id);
        return class_6880.of(class_5321.method_29179(class_7924.field_41225, identifier), new class_3414(identifier));
    }
}
