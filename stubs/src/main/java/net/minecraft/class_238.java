// Stand-in for Minecraft's Box (intermediary class_238): axis-aligned box.
package net.minecraft;

public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238(class_243 from, class_243 to) {
        this(from.field_1352, from.field_1351, from.field_1350, to.field_1352, to.field_1351, to.field_1350);
    }

    /** The unit box of one block. */
    public class_238(class_2338 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260(), pos.method_10263() + 1, pos.method_10264() + 1, pos.method_10260() + 1);
    }

    public class_238 method_989(double x, double y, double z) {
        return new class_238(this.field_1323 + x, this.field_1322 + y, this.field_1321 + z, this.field_1320 + x, this.field_1325 + y, this.field_1324 + z);
    }

    public class_238 method_997(class_243 offset) {
        return this.method_989(offset.field_1352, offset.field_1351, offset.field_1350);
    }

    /** Grown by value on every side. */
    public class_238 method_1014(double value) {
        return this.method_1009(value, value, value);
    }

    public class_238 method_1009(double x, double y, double z) {
        return new class_238(this.field_1323 - x, this.field_1322 - y, this.field_1321 - z, this.field_1320 + x, this.field_1325 + y, this.field_1324 + z);
    }

    public boolean method_994(class_238 other) {
        return this.field_1323 < other.field_1320 && this.field_1320 > other.field_1323
                && this.field_1322 < other.field_1325 && this.field_1325 > other.field_1322
                && this.field_1321 < other.field_1324 && this.field_1324 > other.field_1321;
    }
}
