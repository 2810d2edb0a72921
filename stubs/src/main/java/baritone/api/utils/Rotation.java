// Stand-in for Baritone's Rotation, compile-only: a yaw and a pitch in degrees.
package baritone.api.utils;

public final class Rotation {
    private final float yaw;
    private final float pitch;

    public Rotation(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
