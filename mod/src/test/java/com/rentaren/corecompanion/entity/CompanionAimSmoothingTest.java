/*
 * Tests the aim-smoothing step on its own, with no host. Feeding each result back in, as a tick
 * would, the head must close the yaw gap toward a target across the 180/-180 seam without ever
 * widening it. The body must stay within 45 degrees of the head, pitch must never pass its target,
 * and all three must settle within 30 steps. A single step toward a 120-degree turn must move only
 * part of the way.
 */
package com.rentaren.corecompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CompanionAimSmoothingTest {
    /**
     * Gives the shortest angle between two yaws: the remainder is folded into -180..180 before the
     * absolute value. gap(170, -170) takes 340, folds it to -20 and returns 20.
     */
    private static float gap(float a, float b) {
        float d = (a - b) % 360f;
        if (d > 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return Math.abs(d);
    }

    @Test
    void turnsTheShortWayAcrossTheSeamAndSettlesWithoutOvershoot() {
        float head = 170f, body = 170f, pitch = 0f;
        float lastGap = gap(head, -170f);
        for (int tick = 0; tick < 30; tick++) {
            CompanionAimSmoothing.Result r = CompanionAimSmoothing.step(head, body, pitch, -170f, 30f);
            float g = gap(r.headYaw(), -170f);
            // The short way is 20 degrees through 180, so the gap never grows and never passes the target.
            assertTrue(g <= lastGap + 1e-3f, "head moved away at tick " + tick);
            assertTrue(r.pitch() <= 30f + 1e-3f, "pitch overshot");
            assertTrue(gap(r.headYaw(), r.bodyYaw()) <= 45f + 1e-3f, "body trails too far");
            head = r.headYaw(); body = r.bodyYaw(); pitch = r.pitch(); lastGap = g;
        }
        // After 30 steps, head and body must both sit on the target within 0.001 degrees.
        assertEquals(0f, gap(head, -170f), 1e-3f);
        assertEquals(0f, gap(body, -170f), 1e-3f);
        assertEquals(30f, pitch, 1e-3f);
    }

    @Test
    void aLargeTurnIsSpreadOverSeveralTicks() {
        CompanionAimSmoothing.Result r = CompanionAimSmoothing.step(0f, 0f, 0f, 120f, 0f);
        // Strictly between start and target shows the turn is split over ticks rather than done at
        // once or not at all.
        assertTrue(r.headYaw() > 0f && r.headYaw() < 120f);
    }
}
