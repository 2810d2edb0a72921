/*
 * Decides, each controller tick, what the path backend may do during a hand-hold. HOLDING stops
 * the backend and requests a pause. RECOVERING searches a bounded box around the owner's
 * hand-holding target for a loaded spot to stand and restarts the backend toward it when needed.
 * BREAKING stops and resets. Retries, the last goal and a revalidation cooldown persist between
 * ticks. Every result passes through command, which records and logs it.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.HoldBreakReason;
import com.rentaren.corecompanion.entity.HoldPhase;

import java.util.Locale;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

// Hand-hold owns movement while HOLDING and RECOVERING; execution backends only execute requested commands.
public final class HandHoldProcess {
    private static final int RECOVERY_SEARCH_HORIZONTAL_RADIUS = 4;
    private static final int RECOVERY_SEARCH_VERTICAL_RADIUS = 2;
    /**
     * After a path restart, an idle backend alone cannot trigger another restart for this many
     * ticks.
     */
    private static final int RECOVERY_REVALIDATION_COOLDOWN_TICKS = 10;
    /**
     * The hold breaks once failed path calculations exceed this count, so the ninth failure since
     * the last reset breaks it.
     */
    private static final int MAX_RECOVERY_RETRIES = 8;
    /**
     * Squared block distance: a goal one block straight away (1.0) counts as unchanged; a diagonal
     * step (2.0) counts as changed.
     */
    private static final double MEANINGFUL_GOAL_CHANGE_SQUARED = 1.0D;
    private static final double RECOVERY_SPEED = 1.15D;

    private final CompanionEntity companion;
    private final CompanionPathBackend pathBackend;

    /**
     * Last command type and reason, kept for status() and so identical consecutive commands are
     * logged only once.
     */
    private String lastCommandType = "DEFER";
    private String lastReason = "not yet ticked";
    private class_2338 lastRecoveryGoal;
    private int revalidationCooldownTicks;
    private int recoveryRetryCount;

    public HandHoldProcess(CompanionEntity companion, CompanionPathBackend pathBackend) {
        this.companion = companion;
        this.pathBackend = pathBackend;
    }

    public boolean isActive() {
        HoldPhase phase = companion.getHandholdPhase();
        return phase == HoldPhase.HOLDING || phase == HoldPhase.RECOVERING;
    }

    /**
     * The cooldown is decremented on every call, whatever the phase, so it keeps running down
     * while HOLDING.
     */
    public ControlSnapshot tickForCompanionController(boolean calcFailed, boolean isSafeToCancel) {
        if (this.revalidationCooldownTicks > 0) {
            this.revalidationCooldownTicks--;
        }

        HoldPhase phase = companion.getHandholdPhase();
        if (phase == HoldPhase.HOLDING) {
            // Entering or staying in HOLDING clears any recovery goal and the retry budget, but
            // not the cooldown.
            lastRecoveryGoal = null;
            recoveryRetryCount = 0;
            pathBackend.stop(companion);
            return command("REQUEST_PAUSE", "none", "HOLDING uses authoritative spring movement, so path execution is paused.");
        }

        if (phase == HoldPhase.RECOVERING) {
            return recoveryCommand(calcFailed, isSafeToCancel);
        }

        if (phase == HoldPhase.BREAKING) {
            pathBackend.stop(companion);
            reset();
            return command("DEFER", "none", "BREAKING yields movement back after clean release.");
        }

        return command("DEFER", "none", "Hand-hold process is inactive.");
    }

    public void reset() {
        this.lastRecoveryGoal = null;
        this.recoveryRetryCount = 0;
        this.revalidationCooldownTicks = 0;
        this.lastCommandType = "DEFER";
        this.lastReason = "reset";
    }

    public String status() {
        String goal = lastRecoveryGoal == null ? "none" : format(lastRecoveryGoal);
        return "HandHoldProcess active=" + isActive()
                + ", phase=" + companion.getHandholdPhase().name().toLowerCase(Locale.ROOT)
                + ", lastCommand=" + lastCommandType
                + ", recoveryGoal=" + goal
                + ", retries=" + recoveryRetryCount
                + ", reason=" + lastReason;
    }

    /**
     * Breaks the hold when the owner is missing, the entity is not on a class_3218 world, no spot
     * is found or retries run out. Otherwise it keeps the current path or restarts it toward the
     * new goal.
     */
    private ControlSnapshot recoveryCommand(boolean calcFailed, boolean isSafeToCancel) {
        class_3222 owner = companion.getOwner();
        if (owner == null || !(companion.method_37908() instanceof class_3218 world)) {
            companion.breakHandholdForMovementControl(HoldBreakReason.INVALID_OWNER);
            return command("DEFER", "none", "RECOVERING has no valid owner/world, so hand-hold breaks and yields.");
        }

        class_2338 recoveryGoal = findRecoveryGoal(world, owner);
        if (recoveryGoal == null) {
            companion.breakHandholdForMovementControl(HoldBreakReason.CHUNK_UNSAFE);
            return command("DEFER", "none", "RECOVERING could not find a bounded loaded support position.");
        }

        // The first recovery tick has no previous goal, so it always revalidates.
        boolean goalChanged = lastRecoveryGoal == null || lastRecoveryGoal.method_10262(recoveryGoal) > MEANINGFUL_GOAL_CHANGE_SQUARED;
        boolean shouldRevalidate = goalChanged
                || calcFailed
                || (revalidationCooldownTicks <= 0 && pathBackend.isIdle(companion));
        if (!shouldRevalidate) {
            // Without a trigger nothing is sent to the backend; the current movement continues.
            return command("REQUEST_PAUSE", format(lastRecoveryGoal), "RECOVERING keeps the current bounded recovery path; side position did not meaningfully change.");
        }

        // Retries count only failed calculations, not goal changes or idle refreshes.
        if (calcFailed) {
            recoveryRetryCount++;
        }

        if (recoveryRetryCount > MAX_RECOVERY_RETRIES) {
            companion.breakHandholdForMovementControl(HoldBreakReason.CHUNK_UNSAFE);
            return command("DEFER", "none", "RECOVERING exceeded retry budget and broke the hold.");
        }

        lastRecoveryGoal = recoveryGoal;
        // Goal and cooldown are updated before the backend is told to move at 1.15 speed.
        revalidationCooldownTicks = RECOVERY_REVALIDATION_COOLDOWN_TICKS;
        pathBackend.startMovingTo(companion, recoveryGoal, RECOVERY_SPEED);
        return command("REVALIDATE_GOAL_AND_PATH", format(recoveryGoal),
                "RECOVERING revalidated because " + revalidationReason(goalChanged, calcFailed, isSafeToCancel) + ".");
    }

    /**
     * Tries the exact target first, then a box reaching 4 blocks horizontally and 2 vertically
     * around it. Returns null when nothing in that box qualifies.
     */
    private class_2338 findRecoveryGoal(class_3218 world, class_3222 owner) {
        class_2338 desired = class_2338.method_49638(companion.getHandHoldingTarget(owner));
        if (isStandable(world, desired)) {
            return desired;
        }

        // Search outward from the desired spot so the nearest standable position wins.
        for (class_2338 pos : class_2338.method_25996(
                desired,
                RECOVERY_SEARCH_HORIZONTAL_RADIUS,
                RECOVERY_SEARCH_VERTICAL_RADIUS,
                RECOVERY_SEARCH_HORIZONTAL_RADIUS)) {
            class_2338 candidate = pos.method_10062();
            if (isStandable(world, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Needs the feet, head and floor positions to pass method_24794 and the chunk check. Feet and
     * head must pass the collision-shape method_1110 test, and the floor must fail it.
     */
    private static boolean isStandable(class_3218 world, class_2338 feet) {
        if (!world.method_24794(feet) || !world.method_24794(feet.method_10084()) || !world.method_24794(feet.method_10074())) {
            return false;
        }
        if (!world.method_37116(class_1923.method_37232(feet))) {
            return false;
        }

        class_2680 feetState = world.method_8320(feet);
        class_2680 headState = world.method_8320(feet.method_10084());
        class_2680 floorState = world.method_8320(feet.method_10074());
        return feetState.method_26220(world, feet).method_1110()
                && headState.method_26220(world, feet.method_10084()).method_1110()
                && !floorState.method_26220(world, feet.method_10074()).method_1110();
    }

    /**
     * Logs at debug level only when the type or the reason differs from the previous command, then
     * stores both for the next comparison.
     */
    private ControlSnapshot command(String type, String goal, String reason) {
        if (!type.equals(lastCommandType) || !reason.equals(lastReason)) {
            CoreCompanionMod.LOGGER.debug("HandHoldProcess command={} goal={} retries={} reason={}", type, goal, recoveryRetryCount, reason);
        }
        this.lastCommandType = type;
        this.lastReason = reason;
        return new ControlSnapshot("companion_hand_hold", type, goal, reason, recoveryRetryCount);
    }

    /**
     * A failed calculation takes priority over a goal change when both are true.
     */
    private static String revalidationReason(boolean goalChanged, boolean calcFailed, boolean isSafeToCancel) {
        if (calcFailed) {
            return "the previous recovery path failed";
        }
        if (goalChanged) {
            return "the owner's side position changed enough";
        }
        if (isSafeToCancel) {
            return "the recovery path is idle and safe to refresh";
        }
        return "the recovery path is idle";
    }

    private static String format(class_2338 pos) {
        if (pos == null) {
            return "none";
        }
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    /**
     * Returned to the controller; retryCount is the value at the time the command was issued.
     */
    public record ControlSnapshot(String processName, String commandType, String goal, String reason, int retryCount) {
    }
}
