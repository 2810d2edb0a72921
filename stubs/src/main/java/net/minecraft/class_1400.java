// Stand-in for Minecraft's ActiveTargetGoal (intermediary class_1400): targets the nearest living entity of a class.
package net.minecraft;

import java.util.Comparator;
import java.util.EnumSet;

/**
 * Targets the nearest live entity of the class within 16 blocks, ignoring the visibility flag and
 * the follow-range attribute that the game's goal uses.
 */
public class class_1400<T extends class_1309> extends class_1352 {
    private static final double RANGE = 16.0;
    protected final class_1308 mob;
    protected final Class<T> targetClass;
    protected class_1309 candidate;

    public class_1400(class_1308 mob, Class<T> targetClass, boolean checkVisibility) {
        this.mob = mob;
        this.targetClass = targetClass;
        method_6265(EnumSet.of(class_1352.class_4134.TARGET));
    }

    @Override
    public boolean method_6264() {
        class_238 box = mob.method_5829().method_1014(RANGE);
        candidate = mob.method_37908().method_8390(targetClass, box, e -> e != mob && e.method_5805()).stream()
            .min(Comparator.comparingDouble(e -> e.method_5858(mob))).orElse(null);
        return candidate != null;
    }

    @Override
    public boolean method_6266() {
        class_1309 target = mob.method_5968();
        return target != null && target.method_5805() && mob.method_5858(target) <= RANGE * RANGE;
    }

    @Override
    public void method_6269() {
        mob.setTarget(candidate);
    }

    @Override
    public void method_6270() {
        mob.setTarget(null);
        candidate = null;
    }
}
