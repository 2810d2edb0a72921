/*
 * Turns the companion's hand-hold phase into one movement command per tick for the companion
 * controller. HOLDING pauses the path backend, and BREAKING stops it and resets. RECOVERING finds
 * a standable block near the hand-holding target. It repaths only when the goal moves, the last
 * path failed, or the cooldown ends while the backend is idle. A missing owner or world, no
 * standable block, or too many failed paths breaks the hold. The last command, reason, goal and
 * retry count feed status() and the log deduplication.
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

public final class HandHoldProcess {
    private static final int RECOVERY_SEARCH_HORIZONTAL_RADIUS = 4;
    private static final int RECOVERY_SEARCH_VERTICAL_RADIUS = 2;
    /**
     * Ticks between idle-triggered revalidations; goal changes and failed paths bypass it.
     */
    private static final int RECOVERY_REVALIDATION_COOLDOWN_TICKS = 10;
    /**
     * The hold breaks on the ninth counted failure, since the count must exceed 8.
     */
    private static final int MAX_RECOVERY_RETRIES = 8;
    /**
     * Compared against squared distance, so a move to an adjacent block (1.0) is not a change but
     * a diagonal step (2.0) is.
     */
    private static final double MEANINGFUL_GOAL_CHANGE_SQUARED = 1.0;
    private static final double RECOVERY_SPEED = 1.15;

    private final CompanionEntity companion;
    private final CompanionPathBackend pathBackend;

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
     * Called once per tick; the cooldown drains first, in every phase.
     */
    public ControlSnapshot tickForCompanionController(boolean calcFailed, boolean isSafeToCancel) {
        if (revalidationCooldownTicks > 0) {
            revalidationCooldownTicks--;
        }
        HoldPhase phase = companion.getHandholdPhase();
        if (phase == HoldPhase.HOLDING) {
            // Holding clears the recovery goal and retry count, so a later RECOVERING starts with
            // a fresh goal and budget.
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
            // Recovery memory is cleared after the backend stops, so the next hold starts fresh.
            reset();
            return command("DEFER", "none", "BREAKING yields movement back after clean release.");
        }
        return command("DEFER", "none", "Hand-hold process is inactive.");
    }

    /**
     * Also sets lastReason to "reset" without logging, so the next command logs even if unchanged.
     */
    public void reset() {
        lastRecoveryGoal = null;
        recoveryRetryCount = 0;
        revalidationCooldownTicks = 0;
        lastCommandType = "DEFER";
        lastReason = "reset";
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

    private ControlSnapshot recoveryCommand(boolean calcFailed, boolean isSafeToCancel) {
        class_3222 owner = companion.getOwner();
        // The pattern both checks the world type and binds it for the goal search.
        if (owner == null || !(companion.method_73183() instanceof class_3218 world)) {
            companion.breakHandholdForMovementControl(HoldBreakReason.INVALID_OWNER);
            return command("DEFER", "none", "RECOVERING has no valid owner/world, so hand-hold breaks and yields.");
        }

        class_2338 recoveryGoal = findRecoveryGoal(world, owner);
        if (recoveryGoal == null) {
            companion.breakHandholdForMovementControl(HoldBreakReason.CHUNK_UNSAFE);
            return command("DEFER", "none", "RECOVERING could not find a bounded loaded support position.");
        }

        // A null previous goal counts as a change, so the first RECOVERING tick always repaths.
        boolean goalChanged = lastRecoveryGoal == null || lastRecoveryGoal.method_10262(recoveryGoal) > MEANINGFUL_GOAL_CHANGE_SQUARED;
        boolean shouldRevalidate = goalChanged
                || calcFailed
                || (revalidationCooldownTicks <= 0 && pathBackend.isIdle(companion));
        // Keeping the current path still requests a pause and reports the last goal.
        if (!shouldRevalidate) {
            return command("REQUEST_PAUSE", format(lastRecoveryGoal), "RECOVERING keeps the current bounded recovery path; side position did not meaningfully change.");
        }

        // Only failed path calculations use up the retry budget; goal changes and idle refreshes
        // do not.
        if (calcFailed) {
            recoveryRetryCount++;
        }
        if (recoveryRetryCount > MAX_RECOVERY_RETRIES) {
            companion.breakHandholdForMovementControl(HoldBreakReason.CHUNK_UNSAFE);
            return command("DEFER", "none", "RECOVERING exceeded retry budget and broke the hold.");
        }

        // The goal and a fresh 10-tick cooldown are stored before the path starts, so the next
        // ticks compare against this goal.
        lastRecoveryGoal = recoveryGoal;
        revalidationCooldownTicks = RECOVERY_REVALIDATION_COOLDOWN_TICKS;
        pathBackend.startMovingTo(companion, recoveryGoal, RECOVERY_SPEED);
        return command("REVALIDATE_GOAL_AND_PATH", format(recoveryGoal), "RECOVERING revalidated because " + revalidationReason(goalChanged, calcFailed, isSafeToCancel) + ".");
    }

    /**
     * Uses the block under the hand-holding target when standable. Otherwise it takes the first
     * standable block in a box of ±4 horizontally and ±2 vertically, in method_25996 iteration
     * order, and returns null if none is found.
     */
    private class_2338 findRecoveryGoal(class_3218 world, class_3222 owner) {
        class_2338 desired = class_2338.method_49638(companion.getHandHoldingTarget(owner));
        if (isStandable(world, desired)) {
            return desired;
        }
        for (class_2338 pos : class_2338.method_25996(desired, RECOVERY_SEARCH_HORIZONTAL_RADIUS, RECOVERY_SEARCH_VERTICAL_RADIUS, RECOVERY_SEARCH_HORIZONTAL_RADIUS)) {
            class_2338 candidate = pos.method_10062();
            if (isStandable(world, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    // Standable means empty feet and head space above a floor with collision, all in loaded chunks.
    private static boolean isStandable(class_3218 world, class_2338 feet) {
        // Each of feet, head and floor must pass the position check before its state is read.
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
     * Logs at debug only when the type or reason differs from the previous command, so a goal
     * change alone is not logged.
     */
    private ControlSnapshot command(String type, String goal, String reason) {
        if (!type.equals(lastCommandType) || !reason.equals(lastReason)) {
            CoreCompanionMod.LOGGER.debug("HandHoldProcess command={} goal={} retries={} reason={}", type, goal, recoveryRetryCount, reason);
        }
        lastCommandType = type;
        lastReason = reason;
        return new ControlSnapshot("companion_hand_hold", type, goal, reason, recoveryRetryCount);
    }

    /**
     * A failed path outranks a goal change, which outranks the idle case; isSafeToCancel only
     * changes the wording.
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

    /**
     * Prints x y z separated by spaces, or "none" for null.
     */
    private static String format(class_2338 pos) {
        if (pos == null) {
            return "none";
        }
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    /**
     * Per-tick result; processName is always companion_hand_hold here and retryCount is the count
     * at the time of the command.
     */
    public record ControlSnapshot(String processName, String commandType, String goal, String reason, int retryCount) {
    }
}
