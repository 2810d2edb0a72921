// Stand-in for Minecraft's ItemPlacementContext (intermediary class_1750): a usage context whose position
// is where a block would go (the hit block when it can be replaced, else the block beside the hit face).
package net.minecraft;

public class class_1750 extends class_1838 {
    public class_1750(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        super(world, player, hand, stack, hit);
    }

    public class_1750(class_1838 context) {
        this(context.method_8045(), context.method_8036(), context.hand(), context.method_8041(), context.hit());
    }

    @Override
    public class_2338 method_8037() {
        class_2338 hitPos = super.method_8037();
        return method_8045().method_8320(hitPos).method_45474() ? hitPos : hitPos.method_10093(method_8038());
    }

    public class_2350 method_7715() {
        return method_8042();
    }

    public class_2350 method_32760() {
        // Always down here; Minecraft picks up or down by the player's pitch.
        return class_2350.field_11033;
    }

    public class_2350[] method_7718() {
        return new class_2350[] {method_7715(), method_32760()};
    }
}
