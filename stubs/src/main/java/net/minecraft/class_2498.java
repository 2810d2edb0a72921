// Stand-in for Minecraft's BlockSoundGroup (intermediary class_2498): the sounds of a block; playing does nothing.
package net.minecraft;

public class class_2498 {
    public static final class_2498 field_11544 = new class_2498(new class_3414(class_2960.method_60656("block.stone.place")));

    private final class_3414 placeSound;

    class_2498(class_3414 placeSound) {
        this.placeSound = placeSound;
    }

    public float method_10597() {
        return 1.0F;
    }

    public float method_10599() {
        return 1.0F;
    }

    public class_3414 method_10598() {
        return this.placeSound;
    }
}
