package com.rentaren.corecompanion.entity;

/**
 * One tick of smooth turning toward an aim target: the head turns toward the target yaw at a
 * limited rate, the body follows the head so it never trails it by more than a neck's turn, and
 * the pitch moves toward the target pitch at its own limited rate. Yaw differences are wrapped so
 * a turn across the ±180 seam takes the short way round.
 */
public final class CompanionAimSmoothing {
    /** Most degrees the head turns per tick. */
    private static final float MAX_HEAD_STEP = 20.0f;
    /** Most degrees the pitch changes per tick. */
    private static final float MAX_PITCH_STEP = 15.0f;
    /** Most degrees the body may trail the head. */
    private static final float MAX_NECK_TWIST = 45.0f;
    /** Most degrees the body turns per tick toward the head when within the neck's range. */
    private static final float MAX_BODY_STEP = 10.0f;

    private CompanionAimSmoothing() {}

    public record Result(float bodyYaw, float headYaw, float pitch) {}

    public static Result step(float headYaw, float bodyYaw, float pitch, float targetYaw, float targetPitch) {
        // Head at 170 aiming at -170: the wrapped difference is 20, so the head turns to -170
        // through the seam rather than 340 degrees back.
        float head = wrap(headYaw + clamp(wrap(targetYaw - headYaw), MAX_HEAD_STEP));
        // The body steps toward the new head position, not the old one.
        float body = wrap(bodyYaw + clamp(wrap(head - bodyYaw), MAX_BODY_STEP));
        float twist = wrap(head - body);
        // A fast head turn can outrun the 10-degree body step. With a twist of 40, the head turns
        // 20 and the body 10, leaving 50, so the body is pulled to exactly 45 behind.
        if (Math.abs(twist) > MAX_NECK_TWIST) {
            body = wrap(head - Math.copySign(MAX_NECK_TWIST, twist));
        }
        // Pitch is not wrapped, since it is not circular, and no range limit is applied here.
        float newPitch = pitch + clamp(targetPitch - pitch, MAX_PITCH_STEP);
        return new Result(body, head, newPitch);
    }

    private static float clamp(float delta, float limit) {
        return Math.max(-limit, Math.min(limit, delta));
    }

    private static float wrap(float degrees) {
        // Java's % keeps the dividend's sign, so -190 gives -190, which becomes 170. Results lie
        // in [-180, 180).
        float d = degrees % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }
}
