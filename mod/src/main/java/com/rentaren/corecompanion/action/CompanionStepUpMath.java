/*
 * Accepts a step-up offset only within sqrt(2.5) blocks, not diagonal (both axes beyond 0.35), and
 * approached faster than 0.03 or nearly still.
 */
package com.rentaren.corecompanion.action;

final class CompanionStepUpMath {

    private CompanionStepUpMath() {
    }

    static boolean stepUpEnvelopeAccepts(double dx, double dz, double velX, double velZ, double horizSpeedSq) {
        double distSq = dx * dx + dz * dz;
        if (distSq > 2.5) {
            return false;
        }
        if (Math.abs(dx) > 0.35 && Math.abs(dz) > 0.35) {
            return false;
        }
        double dist = Math.sqrt(distSq);
        double towardSpeed = dist < 0.0001 ? 0.0 : (velX * dx + velZ * dz) / dist;
        return towardSpeed > 0.03 || horizSpeedSq <= 0.01;
    }
}
