// Stand-in for Minecraft's CropBlock (intermediary class_2302): grows through AGE 0..7, by random ticks under open sky
// (one age at a time, with the chance a crop on dry farmland alone has: 1 in 13) or by bone meal (2 to 5 ages).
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

    @Override
    protected boolean method_9542(class_2680 state) {
        return !this.method_9825(state);
    }

    @Override
    protected void method_9514(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        // Fixed chance and sky light only; Minecraft also counts block light, moisture and
        // neighbouring crops.
        if (world.method_8314(class_1944.field_9284, pos.method_10084()) >= 9 && !this.method_9825(state) && random.method_43048(13) == 0) {
            world.method_8652(pos, this.method_9828(state.method_11654(class_2741.field_12556) + 1), 2);
        }
    }

    /** Bone meal's growth: 2 to 5 ages, up to ripe. */
    public void method_9826(class_1937 world, class_2338 pos, class_2680 state) {
        int age = state.method_11654(class_2741.field_12556) + 2 + world.method_8409().method_43048(4);
        world.method_8652(pos, this.method_9828(Math.min(age, this.method_9827())), 2);
    }
}
