// Stand-in for Minecraft's LookAtEntityGoal (intermediary class_1361): looks at the nearest entity of a class within range.
package net.minecraft;

import java.util.Comparator;
import java.util.EnumSet;

/**
 * Looks at the nearest live entity of the class in range; the game's random start roll and look
 * timer are left out.
 */
public class class_1361 extends class_1352 {
    protected final class_1308 mob;
    protected final Class<? extends class_1309> targetType;
    protected final float range;
    protected class_1297 target;

    public class_1361(class_1308 mob, Class<? extends class_1309> targetType, float range) {
        this.mob = mob;
        this.targetType = targetType;
        this.range = range;
        method_6265(EnumSet.of(class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        class_238 box = mob.method_5829().method_1014(range);
        target = mob.method_37908().method_8390(targetType, box, e -> e != mob && e.method_5805()).stream()
            .min(Comparator.comparingDouble(e -> e.method_5858(mob))).orElse(null);
        return target != null;
    }

    @Override
    public boolean method_6266() {
        return target != null && target.method_5805() && mob.method_5858(target) <= range * range;
    }

    @Override
    public void method_6270() {
        target = null;
    }

    @Override
    public void method_6268() {
        if (target != null) {
            mob.method_5988().method_6226(target, 10.0F, 10.0F);
        }
    }
}
