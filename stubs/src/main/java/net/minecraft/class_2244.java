// Stand-in for Minecraft's BedBlock (intermediary class_2244): two halves, the foot where it is placed and the head
// one block on in the placer's facing; a player who uses it (either half) tries to sleep in it, and is told why not.
package net.minecraft;

public class class_2244 extends class_2383 {
    public static final class_2754<class_2742> field_9967 = class_2741.field_12483;
    public static final class_2746 field_9968 = class_2741.field_12528;

    public class_2244() {
        super(0.2F, true);
        this.property(field_9967, class_2742.field_12557);
        this.property(field_9968, false);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        class_2350 facing = context.method_8042();
        class_2338 head = context.method_8037().method_10093(facing);
        return context.method_8045().method_8320(head).method_45474() ? this.method_9564().method_11657(field_11177, facing) : null;
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        world.method_8652(pos.method_10093(state.method_11654(field_11177)), state.method_11657(field_9967, class_2742.field_12560), 3);
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        if (state.method_11654(field_9967) != class_2742.field_12560) {
            pos = pos.method_10093(state.method_11654(field_11177));
            if (!world.method_8320(pos).method_27852(this)) {
                return class_1269.field_5812;
            }
        }
        // Unlike the game, every world lets the player try; a bed never explodes here.
        if (!world.method_8608()) {
            player.method_7269(pos).ifPresent(reason -> player.method_7353(reason, true));
        }
        return class_1269.field_52422;
    }
}
