// Stand-in for Minecraft's BlockItem (intermediary class_1747): an item that places its block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }

    /** Puts the state the block gives for the context at its position, lets the block finish its placement, and uses
     *  up one item. */
    public class_1269 method_7712(class_1750 context) {
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        class_2680 state = world.method_8320(pos).method_45474() ? block.method_9605(context) : null;
        if (state == null) {
            return class_1269.field_5814;
        }
        world.method_8652(pos, state, 3);
        block.method_9567(world, pos, state, context.method_8036(), context.method_8041());
        // Uses up the item even in creative, unlike Minecraft.
        context.method_8041().method_7934(1);
        return class_1269.field_52422;
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        return method_7712(new class_1750(context));
    }
}
