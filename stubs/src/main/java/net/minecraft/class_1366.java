// Stand-in for Minecraft's MeleeAttackGoal (intermediary class_1366): the mob walks to its target and, once within
// reach, hits it every 20 ticks.
package net.minecraft;

import java.util.EnumSet;

/**
 * Chases the target and hits it every 20 ticks once in reach; unlike the game's goal, it ignores
 * the idle-pause flag and needs no path to start.
 */
public class class_1366 extends class_1352 {
    protected final class_1314 mob;
    private final double speed;
    private int cooldown;

    public class_1366(class_1314 mob, double speed, boolean pauseWhenMobIdle) {
        this.mob = mob;
        this.speed = speed;
        method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        return mob.method_5968() != null && mob.method_5968().method_5805();
    }

    @Override
    public void method_6269() {
        cooldown = 0;
    }

    @Override
    public void method_6270() {
        mob.method_5942().method_6340();
    }

    @Override
    public void method_6268() {
        class_1309 target = mob.method_5968();
        mob.method_5988().method_35111(target);
        double reach = mob.type.width * 2.0F * mob.type.width * 2.0F + target.type.width;
        cooldown = Math.max(cooldown - 1, 0);
        if (mob.method_5858(target) > reach) {
            mob.method_5942().method_6335(target, speed);
        } else if (cooldown == 0 && mob.method_37908() instanceof class_3218 world) {
            mob.method_5942().method_6340();
            mob.method_6104(class_1268.field_5808);
            mob.method_6121(world, target);
            cooldown = 20;
        }
    }
}
