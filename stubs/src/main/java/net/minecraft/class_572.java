// Stand-in for Minecraft's BipedEntityModel (intermediary class_572): the humanoid model and its named parts.
package net.minecraft;

public class class_572<T extends class_10034> extends class_3879<T> {
    public final class_630 field_3398;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3392;
    public final class_630 field_3397;

    public class_572(class_630 root) {
        super(root, texture -> new class_1921("entity_cutout " + texture));
        this.field_3398 = root.method_32086("head");
        this.field_3391 = root.method_32086("body");
        this.field_3401 = root.method_32086("right_arm");
        this.field_27433 = root.method_32086("left_arm");
        this.field_3392 = root.method_32086("right_leg");
        this.field_3397 = root.method_32086("left_leg");
    }
}
