// Stand-in for Minecraft's LookAroundGoal (intermediary class_1376): glances in a random direction for a short while.
package net.minecraft;

import java.util.EnumSet;

/**
 * Sets the yaw once at the start, while the game's goal turns the head each tick.
 */
public class class_1376 extends class_1352 {
    private final class_1308 mob;
    private int lookTime;

    public class_1376(class_1308 mob) {
        this.mob = mob;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        return mob.random.method_43057() < 0.02F;
    }

    @Override
    public boolean method_6266() {
        return lookTime >= 0;
    }

    @Override
    public void method_6269() {
        lookTime = 20 + mob.random.method_43048(20);
        mob.method_36456(mob.random.method_43057() * 360.0F - 180.0F);
    }

    @Override
    public void method_6268() {
        lookTime--;
    }
}
