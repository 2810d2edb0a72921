// Stand-in for Minecraft's VoxelShape (intermediary class_265): a block's shape, one box in block-local
// coordinates or empty.
package net.minecraft;

public class class_265 {
    static final class_265 EMPTY = new class_265(null);
    static final class_265 FULL = new class_265(new class_238(0, 0, 0, 1, 1, 1));

    private final class_238 box;

    private class_265(class_238 box) {
        this.box = box;
    }

    public boolean method_1110() {
        return this.box == null;
    }

    /** Highest coordinate of the shape along the axis. */
    public double method_1105(class_2350.class_2351 axis) {
        if (this.box == null) {
            return Double.NEGATIVE_INFINITY;
        }
        return switch (axis) {
            case field_11048 -> this.box.field_1320;
            case field_11052 -> this.box.field_1325;
            case field_11051 -> this.box.field_1324;
        };
    }
}
