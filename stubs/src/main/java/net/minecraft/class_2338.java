// Stand-in for Minecraft's BlockPos (intermediary class_2338): integer block position.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    /** Packs x (26 bits), z (26 bits) and y (12 bits) into one long. */
    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Every position of the box between the two corners. */
    public static Iterable<class_2338> method_10097(class_2338 from, class_2338 to) {
        // Builds fresh positions, where Minecraft yields one mutable position it keeps changing;
        // here they may be kept without method_10062.
        List<class_2338> out = new ArrayList<>();
        for (int y = Math.min(from.method_10264(), to.method_10264()); y <= Math.max(from.method_10264(), to.method_10264()); y++) {
            for (int z = Math.min(from.method_10260(), to.method_10260()); z <= Math.max(from.method_10260(), to.method_10260()); z++) {
                for (int x = Math.min(from.method_10263(), to.method_10263()); x <= Math.max(from.method_10263(), to.method_10263()); x++) {
                    out.add(new class_2338(x, y, z));
                }
            }
        }
        return out;
    }

    /** Block containing the point. */
    public static class_2338 method_49638(class_243 pos) {
        return method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    /** Positions in the box around center, nearest (by block steps) first. */
    public static Iterable<class_2338> method_25996(class_2338 center, int rangeX, int rangeY, int rangeZ) {
        // Fresh positions sorted by block steps; the stable sort keeps ties in dx, dy, dz loop
        // order, where Minecraft yields one reused mutable position.
        List<class_2338> out = new ArrayList<>();
        for (int dx = -rangeX; dx <= rangeX; dx++) {
            for (int dy = -rangeY; dy <= rangeY; dy++) {
                for (int dz = -rangeZ; dz <= rangeZ; dz++) {
                    out.add(center.method_10069(dx, dy, dz));
                }
            }
        }
        out.sort(Comparator.comparingInt(p -> Math.abs(p.method_10263() - center.method_10263())
                + Math.abs(p.method_10264() - center.method_10264()) + Math.abs(p.method_10260() - center.method_10260())));
        return out;
    }

    public class_2338 method_10062() {
        return this;
    }

    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(this.method_10263() + dx, this.method_10264() + dy, this.method_10260() + dz);
    }

    public class_2338 method_10081(class_2382 other) {
        return this.method_10069(other.method_10263(), other.method_10264(), other.method_10260());
    }

    public class_2338 method_10084() {
        return this.method_10069(0, 1, 0);
    }

    public class_2338 method_10074() {
        return this.method_10069(0, -1, 0);
    }

    public class_2338 method_10093(class_2350 direction) {
        return this.method_10079(direction, 1);
    }

    public class_2338 method_10079(class_2350 direction, int distance) {
        return this.method_10069(direction.method_10148() * distance, direction.method_10164() * distance, direction.method_10165() * distance);
    }

    /** Center of the block. */
    public class_243 method_46558() {
        return class_243.method_24953(this);
    }
}
