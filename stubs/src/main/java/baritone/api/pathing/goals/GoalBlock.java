// Stand-in for Baritone's GoalBlock, compile-only: end exactly on one block.
package baritone.api.pathing.goals;

import net.minecraft.class_2338;

public final class GoalBlock implements Goal {
    public final class_2338 pos;

    public GoalBlock(class_2338 pos) {
        this.pos = pos;
    }
}
