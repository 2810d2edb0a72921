package com.rentaren.corecompanion.entity;

/**
 * Pure (Minecraft-free) helpers for companion jump-gap timing.
 */
final class CompanionJumpMath {
    /**
     * Per-tick vertical acceleration, taken off before drag.
     */
    static final double GRAVITY = 0.08;
    /** Y-velocity drag applied per airborne tick. */
    static final double Y_DRAG = 0.98;
    /** Horizontal drag applied per airborne tick. */
    static final double AIR_XZ_DRAG = 0.91;
    /** Extra horizontal speed a sprint jump contributes at takeoff. */
    static final double SPRINT_KICK = 0.2;
    /** Per-tick forward input while airborne. */
    static final double AIR_INPUT = 0.02;

    private CompanionJumpMath() {}

    // --- Jump-hold edge gate ---------------------------------------------------------------

    /**
     * Decides whether a held jump request may assert jump input this tick, allowing only one
     * jump per request. The gate re-arms once no request is held.
     *
     * @return {@link JumpGate#assertJump()} = drive jump input this tick; {@link JumpGate#armed()} =
     *         the one-jump flag the caller should store.
     */
    static JumpGate gateGroundJump(boolean heldRequest, boolean onGround, boolean armedPrev) {
        // With no request held the gate re-arms, so the next request may jump once.
        if (!heldRequest) {
            return new JumpGate(false, true);
        }
        // While airborne nothing fires, and the gate stays disarmed until the request is let go.
        if (!onGround) {
            return new JumpGate(false, false);
        }
        // On the ground a jump fires only if armed; firing spends the flag, so it stays cleared
        // until the request is let go.
        return new JumpGate(armedPrev, false);
    }

    record JumpGate(boolean assertJump, boolean armed) {
    }

    // --- Jump reach model ------------------------------------------------------------------

    /**
     * Horizontal blocks covered by one jump arc from {@code takeoffSpeed} (horizontal blocks/tick
     * at release), simulated until the arc rises above and falls back to {@code landingDY}
     * (at most 200 ticks).
     */
    static double airborneReach(double takeoffSpeed, double jumpVelocity, double airInputPerTick, double landingDY) {
        double d = 0.0;
        double y = 0.0;
        double v = takeoffSpeed;
        double vy = jumpVelocity;
        boolean apex = false;
        for (int tick = 0; tick < 200; tick++) {
            d += v;
            y += vy;
            v = v * AIR_XZ_DRAG + airInputPerTick;
            vy = (vy - GRAVITY) * Y_DRAG;
            // The arc must rise above the landing height before a drop back to it counts, so the
            // takeoff tick isn't taken as a landing.
            if (y > landingDY) apex = true;
            if (apex && y <= landingDY) break;
        }
        return d;
    }

    /** Minimum takeoff speed whose jump reaches at least {@code blocks} (monotone bisection). */
    static double requiredTakeoffSpeed(double blocks, double jumpVelocity, double airInputPerTick, double landingDY) {
        double lo = 0.0;
        double hi = 2.0;
        // 60 halvings of the 0-2 range give precision far below 1e-15; targets beyond 2's reach
        // end at about 2.
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) * 0.5;
            if (airborneReach(mid, jumpVelocity, airInputPerTick, landingDY) < blocks) lo = mid;
            else hi = mid;
        }
        return (lo + hi) * 0.5;
    }

    /** Forward input (blocks/tick) that accelerates from {@code currentForwardSpeed} to the required takeoff speed. */
    static double forwardKick(double currentForwardSpeed, double targetTakeoffSpeed) {
        return Math.max(0.0, targetTakeoffSpeed - currentForwardSpeed);
    }

    // --- Gap axis --------------------------------------------------------------------------

    record Axis(double x, double z) {
    }

    /** Unit vector along ({@code dx}, {@code dz}); a degenerate (zero) gap yields NaN components. */
    static Axis gapAxis(double dx, double dz) {
        double len = Math.sqrt(dx * dx + dz * dz);
        // Written as a negated greater-than so a NaN length also gives the NaN axis.
        if (!(len > 1.0e-6)) {
            return new Axis(Double.NaN, Double.NaN);
        }
        return new Axis(dx / len, dz / len);
    }

    static boolean gapAxisFinite(double axisX, double axisZ) {
        return Double.isFinite(axisX) && Double.isFinite(axisZ);
    }

    /** Yaw (degrees) facing along a horizontal movement axis. */
    static float axisYaw(double axisX, double axisZ) {
        // Example: axis (0, 1) gives 0 degrees and (1, 0) gives -90, matching the angles used by
        // yawForSleepingDirection.
        return (float) Math.toDegrees(Math.atan2(-axisX, axisZ));
    }

    // --- Yaw clamping ----------------------------------------------------------------------

    /** Clamp {@code headYaw} to within {@code limit} degrees of {@code bodyYaw} (wrap-safe). */
    static float clampYawAround(float bodyYaw, float headYaw, float limit) {
        float delta = wrapDegrees(headYaw - bodyYaw);
        if (delta > limit) delta = limit;
        else if (delta < -limit) delta = -limit;
        return bodyYaw + delta;
    }

    static float wrapDegrees(float degrees) {
        // Java's % keeps the sign, so results are moved into [-180, 180).
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }
}
