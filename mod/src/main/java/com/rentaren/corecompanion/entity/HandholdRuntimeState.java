/*
 * Immutable snapshot of hand-holding state; leftHanded mirrors leftHand, and active is true only
 * for the ATTACHING, HOLDING and RECOVERING phases.
 */
package com.rentaren.corecompanion.entity;

public record HandholdRuntimeState(HoldPhase phase, HoldBreakReason breakReason, float tension, boolean leftHand, boolean recovering, float contactError, float strideSpeed, float correctionStrength, boolean sprinting, int contactMode, float smoothedTension) {
    public boolean leftHanded() {
        return this.leftHand;
    }

    public boolean active() {
        return this.phase == HoldPhase.ATTACHING || this.phase == HoldPhase.HOLDING || this.phase == HoldPhase.RECOVERING;
    }
}
