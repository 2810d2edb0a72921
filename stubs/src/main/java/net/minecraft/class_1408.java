// Stand-in for Minecraft's EntityNavigation (intermediary class_1408): walks the mob in a straight line toward
// its target a small step each tick and stops when it gets there; idle when it has no target.
package net.minecraft;

public class class_1408 {
    // Blocks per tick at speed 1.0 and movement speed attribute 0.25 (scaled by the mob's attribute).
    private static final double STEP = 0.2;
    protected final class_1308 mob;
    protected final class_1937 world;
    private class_243 target;
    private class_1297 targetEntity;
    private double speed;

    public class_1408(class_1308 mob, class_1937 world) {
        this.mob = mob;
        this.world = world;
    }

    /**
     * Always true here; Minecraft returns false when no path to the point exists.
     */
    public boolean method_6337(double x, double y, double z, double speed) {
        this.target = new class_243(x, y, z);
        this.targetEntity = null;
        this.speed = speed;
        return true;
    }

    public boolean method_6335(class_1297 entity, double speed) {
        this.targetEntity = entity;
        this.target = null;
        this.speed = speed;
        return true;
    }

    public void method_6340() {
        target = null;
        targetEntity = null;
    }

    public boolean method_6357() {
        return target == null && targetEntity == null;
    }

    // One step toward the target; the mob faces where it walks.
    public void tick() {
        class_243 goal = targetEntity != null ? targetEntity.method_19538() : target;
        if (goal == null) {
            return;
        }
        if (targetEntity != null && !targetEntity.method_5805()) {
            method_6340();
            return;
        }
        double dx = goal.field_1352 - mob.method_23317();
        double dy = goal.field_1351 - mob.method_23318();
        double dz = goal.field_1350 - mob.method_23321();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = STEP * speed * mob.attributeValue(class_5134.field_23719) / 0.25;
        if (dist <= Math.max(step, 0.5)) {
            mob.method_5784(class_1313.field_6308, new class_243(dx, dy, dz));
            method_6340();
            return;
        }
        float yaw = (float) Math.IEEEremainder(Math.toDegrees(Math.atan2(dz, dx)) - 90.0, 360.0);
        mob.method_36456(yaw);
        mob.method_5636(yaw);
        mob.method_5784(class_1313.field_6308, new class_243(dx / dist * step, dy / dist * step, dz / dist * step));
    }
}
