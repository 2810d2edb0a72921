// Stand-in for Baritone's GoalNear, compile-only: end within a range of a block.
package baritone.api.pathing.goals;

import net.minecraft.class_2338;

public final class GoalNear implements Goal {
    public final class_2338 pos;
    public final int range;

    public GoalNear(class_2338 pos, int range) {
        this.pos = pos;
        this.range = range;
    }
}
