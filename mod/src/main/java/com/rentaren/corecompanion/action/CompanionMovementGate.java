/*
 * Combines path intents with per-assist enable flags into one tick's forward value and up, sprint
 * and down inputs; each intent only counts when its matching assist flag is on.
 */
package com.rentaren.corecompanion.action;

final class CompanionMovementGate {

    private CompanionMovementGate() {
    }

    record MovementInputs(float forward, boolean upInput, boolean sprintInput, boolean downInput) {
    }

    static MovementInputs computeMovementInputs(
            boolean climbUpIntent,
            boolean stepUpIntent,
            boolean gapJumpIntent,
            boolean climbDownIntent,
            boolean swimUp,
            boolean swimDown,
            boolean sprint,
            boolean bridgeForce,
            float rawForward,
            boolean moveBack,
            boolean assistClimbUp,
            boolean assistStepUp,
            boolean assistGapJump,
            boolean assistClimbDown) {
        float forward = rawForward;
        // Bridging forces full forward only when there is no forward input and back is not
        // pressed, so a back move is never overridden.
        if (bridgeForce && forward <= 0.0F && !moveBack) {
            forward = 1.0F;
        }
        boolean climbDownAssist = assistClimbDown && climbDownIntent;
        // Swim-up is ignored while the climb-down assist is active, so up and down are not both
        // driven by swimming.
        boolean upInput = (assistClimbUp && climbUpIntent)
                || (assistStepUp && stepUpIntent)
                || (assistGapJump && gapJumpIntent)
                || (swimUp && !climbDownAssist);
        // An enabled gap jump also turns sprint on, on top of raising upInput.
        boolean sprintInput = sprint || (assistGapJump && gapJumpIntent);
        boolean downInput = swimDown || climbDownAssist;
        return new MovementInputs(forward, upInput, sprintInput, downInput);
    }
}
