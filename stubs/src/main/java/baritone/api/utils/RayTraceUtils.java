// Stand-in for Baritone's RayTraceUtils, compile-only: what an entity looking along a rotation would hit.
package baritone.api.utils;

import net.minecraft.class_1297;
import net.minecraft.class_239;

public final class RayTraceUtils {
    private RayTraceUtils() {
    }

    /**
     * Always throws here; Baritone's traces the ray and returns what it hits.
     */
    public static class_239 rayTraceTowards(class_1297 entity, Rotation rotation, double blockReachDistance) {
        throw new UnsupportedOperationException("Baritone is not available in this host");
    }
}
