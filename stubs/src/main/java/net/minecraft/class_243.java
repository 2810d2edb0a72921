// Stand-in for Minecraft's Vec3d (intermediary class_243): plain double vector.
package net.minecraft;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);

    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    /** Center of the block. */
    public static class_243 method_24953(class_2382 pos) {
        return new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5);
    }

    /** Center of the block's bottom face. */
    public static class_243 method_24955(class_2382 pos) {
        return new class_243(pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
    }

    public class_243 method_1019(class_243 other) {
        return this.method_1031(other.field_1352, other.field_1351, other.field_1350);
    }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(this.field_1352 + x, this.field_1351 + y, this.field_1350 + z);
    }

    public class_243 method_1020(class_243 other) {
        return this.method_1031(-other.field_1352, -other.field_1351, -other.field_1350);
    }

    public class_243 method_1021(double factor) {
        return new class_243(this.field_1352 * factor, this.field_1351 * factor, this.field_1350 * factor);
    }

    public class_243 method_22882() {
        return this.method_1021(-1.0);
    }

    public double method_1026(class_243 other) {
        return this.field_1352 * other.field_1352 + this.field_1351 * other.field_1351 + this.field_1350 * other.field_1350;
    }

    public double method_1027() {
        return this.method_1026(this);
    }

    public double method_1033() {
        return Math.sqrt(this.method_1027());
    }

    public class_243 method_1029() {
        double length = this.method_1033();
        return length < 1.0E-5 ? field_1353 : this.method_1021(1.0 / length);
    }

    public double method_1025(class_243 other) {
        return this.method_1020(other).method_1027();
    }

    public double method_1022(class_243 other) {
        return Math.sqrt(this.method_1025(other));
    }

    /** Point between this (delta 0) and to (delta 1). */
    public class_243 method_35590(class_243 to, double delta) {
        return new class_243(this.field_1352 + (to.field_1352 - this.field_1352) * delta,
                this.field_1351 + (to.field_1351 - this.field_1351) * delta,
                this.field_1350 + (to.field_1350 - this.field_1350) * delta);
    }

    public double method_37268() {
        return this.field_1352 * this.field_1352 + this.field_1350 * this.field_1350;
    }

    /** The same vector with the axis' coordinate replaced. */
    public class_243 method_38499(class_2350.class_2351 axis, double value) {
        return switch (axis) {
            case field_11048 -> new class_243(value, this.field_1351, this.field_1350);
            case field_11052 -> new class_243(this.field_1352, value, this.field_1350);
            case field_11051 -> new class_243(this.field_1352, this.field_1351, value);
        };
    }

    /** The same vector with y set to 0. */
    public class_243 method_61890() {
        return new class_243(this.field_1352, 0.0, this.field_1350);
    }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, so 0.0 equals -0.0 and NaN never equals itself; the game's class
        // compares each coordinate with Double.compare, where the reverse holds in both cases.
        return o instanceof class_243 v && v.field_1352 == this.field_1352 && v.field_1351 == this.field_1351 && v.field_1350 == this.field_1350;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.field_1352) * 961 + Double.hashCode(this.field_1351) * 31 + Double.hashCode(this.field_1350);
    }

    @Override
    public String toString() {
        return "(" + this.field_1352 + ", " + this.field_1351 + ", " + this.field_1350 + ")";
    }
}
