// Stand-in for Baritone's BetterBlockPos, compile-only: a block position with plain x, y, z fields.
package baritone.api.utils;

import net.minecraft.class_2338;

public final class BetterBlockPos extends class_2338 {
    public final int x;
    public final int y;
    public final int z;

    public BetterBlockPos(int x, int y, int z) {
        super(x, y, z);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BetterBlockPos(double x, double y, double z) {
        this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public BetterBlockPos above() {
        return new BetterBlockPos(x, y + 1, z);
    }
}
