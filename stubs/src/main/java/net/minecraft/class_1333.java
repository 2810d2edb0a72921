// Stand-in for Minecraft's LookControl (intermediary class_1333): turns the mob's head and pitch toward a point each tick.
package net.minecraft;

public class class_1333 {
    private final class_1308 mob;
    private class_1297 entity;
    private class_243 point;

    public class_1333(class_1308 mob) {
        this.mob = mob;
    }

    /**
     * The turn limits are ignored, whereas the game turns by at most these each tick.
     */
    public void method_6226(class_1297 entity, float maxYawChange, float maxPitchChange) {
        this.entity = entity;
        this.point = null;
    }

    public void method_35111(class_1297 entity) {
        method_6226(entity, 10.0F, 10.0F);
    }

    public void method_20248(double x, double y, double z) {
        this.point = new class_243(x, y, z);
        this.entity = null;
    }

    // Faces the requested entity (its eyes) or point once, then forgets the request.
    public void tick() {
        class_243 at = entity != null ? entity.method_33571() : point;
        if (at == null) {
            return;
        }
        double dx = at.field_1352 - mob.method_23317();
        double dy = at.field_1351 - mob.method_33571().field_1351;
        double dz = at.field_1350 - mob.method_23321();
        float yaw = (float) Math.IEEEremainder(Math.toDegrees(Math.atan2(dz, dx)) - 90.0, 360.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        mob.method_5847(yaw);
        mob.method_36457(pitch);
        entity = null;
        point = null;
    }
}
