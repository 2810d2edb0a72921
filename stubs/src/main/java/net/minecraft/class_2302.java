// Stand-in for Minecraft's CropBlock (intermediary class_2302): grows through AGE 0..7.
package net.minecraft;

public class class_2302 extends class_2248 {
    public class_2302() {
        super(0.0F, false);
        this.property(class_2741.field_12556, 0);
    }

    public int method_9827() {
        return class_2741.field_12556.max;
    }

    public class_2680 method_9828(int age) {
        return this.method_9564().method_11657(class_2741.field_12556, age);
    }

    public boolean method_9825(class_2680 state) {
        return state.method_11654(class_2741.field_12556) >= this.method_9827();
    }
}
