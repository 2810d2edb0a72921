package com.rentaren.corecompanion.entity.goal;

import com.rentaren.corecompanion.action.CompanionPathBackend;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.mood.CompanionMoodStance;

import java.util.EnumSet;

import net.minecraft.class_1352;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class CompanionFollowOwnerGoal extends class_1352 {
    private static final float CATCH_UP_DISTANCE = 10.0f;
    private static final float CATCH_UP_RELEASE_DISTANCE = 6.5f;
    private static final int NORMAL_REPATH_TICKS = 14;
    private static final int CATCH_UP_REPATH_TICKS = 8;
    private static final double OWNER_TARGET_MOVE_THRESHOLD_SQUARED = 9.0;
    private static final double WALKING_OWNER_TARGET_MOVE_THRESHOLD_SQUARED = 0.5625;
    private static final double OWNER_MOVING_SPEED_SQUARED = 0.0001;
    // Distance behind the owner, opposite their travel direction, that the
    // companion paths to while following at normal pace.
    private static final double FOLLOW_TRAIL_DISTANCE = 1.5;

    private final CompanionEntity companion;
    private final double walkSpeed;
    private final float minDistance;
    private class_3222 owner;
    private int updateCountdown;
    private boolean inCatchUp;
    private class_243 lastOwnerTarget;

    public CompanionFollowOwnerGoal(CompanionEntity companion, double speed, float minDistance) {
        this.companion = companion;
        this.walkSpeed = speed;
        this.minDistance = minDistance;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    private CompanionPathBackend pathBackend() {
        return companion.getActionController().pathBackend();
    }

    /**
     * Mood shifts the follow distance, clamped to at most minDistance + 4 and never below 1.5;
     * e.g. minDistance 3 with delta -2 gives 1.5, with delta 6 gives 7.
     */
    private float effectiveMinDistance() {
        double delta = CompanionMoodStance.currentProfile(companion).followDistanceDelta();
        return (float) Math.max(1.5D, Math.min(minDistance + 4.0D, minDistance + delta));
    }

    private float effectiveStartDistance() {
        return effectiveMinDistance() + 2.0f;
    }

    /**
     * Stop distance sits 1 below the minimum and start distance 2 above, so the goal does not
     * flicker on and off at a single radius.
     */
    private float effectiveStopDistance() {
        return effectiveMinDistance() - 1.0f;
    }

    public boolean method_6264() {
        if (companion.isBusyWithAction()
                || companion.isHoldingHands()
                || companion.isShoulderCarried()
                || companion.isLeadingPlayer()
                || companion.isStaying()
                || companion.method_5765()) {
            return false;
        }
        class_3222 foundOwner = companion.getOwner();
        if (foundOwner == null || !foundOwner.method_5805()) {
            return false;
        }
        if (foundOwner.method_51469() != companion.method_37908()) {
            return false;
        }
        double distanceSquared = companion.method_5858(foundOwner);
        // A moving owner uses the smaller stop radius as the start threshold, so the companion
        // sets off sooner instead of waiting for the gap to open past the start radius.
        double startThreshold = ownerMoving(foundOwner)
                ? effectiveStopDistance()
                : effectiveStartDistance();
        if (distanceSquared <= startThreshold * startThreshold) {
            return false;
        }
        owner = foundOwner;
        return true;
    }

    public boolean method_6266() {
        if (owner == null
                || !owner.method_5805()
                || owner.method_51469() != companion.method_37908()
                || companion.isBusyWithAction()
                || companion.isHoldingHands()
                || companion.isShoulderCarried()
                || companion.isLeadingPlayer()
                || companion.isStaying()
                || companion.method_5765()) {
            return false;
        }
        double distanceSquared = companion.method_5858(owner);
        float stop = effectiveStopDistance();
        // Still outside the stop radius keeps following; inside it the goal only continues while
        // the owner keeps moving.
        if (distanceSquared > stop * stop) {
            return true;
        }
        return ownerMoving(owner);
    }

    public void method_6269() {
        updateCountdown = 0;
        inCatchUp = false;
        lastOwnerTarget = null;
        companion.method_5942().method_6340();
    }

    public void method_6270() {
        owner = null;
        lastOwnerTarget = null;
        inCatchUp = false;
        pathBackend().stop(companion);
        companion.method_5942().method_6340();
    }

    public void method_6268() {
        if (owner == null) {
            return;
        }

        double distanceSquared = companion.method_5858(owner);
        boolean pathIdle = pathBackend().isIdle(companion);
        float closeRange = effectiveMinDistance() + 1.0f;
        // Face the owner once close or while no path is running; during a long walk the path
        // direction is left to steer the head.
        if (pathIdle || distanceSquared <= closeRange * closeRange) {
            companion.method_5988().method_6226(owner, 20.0f, 20.0f);
        }

        updateCatchUpState(distanceSquared);
        // A walking owner at normal pace triggers a repath after 0.75 blocks of movement (0.5625
        // squared); otherwise 3 blocks (9.0 squared) is needed.
        double targetMoveThresholdSquared = !inCatchUp && ownerMoving(owner)
                ? WALKING_OWNER_TARGET_MOVE_THRESHOLD_SQUARED
                : OWNER_TARGET_MOVE_THRESHOLD_SQUARED;
        boolean ownerTargetMoved = lastOwnerTarget == null
                || owner.method_19538().method_1025(lastOwnerTarget) > targetMoveThresholdSquared;
        if (!pathIdle) {
            // While a path is running, repaths wait for the countdown; if the owner has not moved
            // far enough, retry in 4 ticks rather than the full interval.
            if (--updateCountdown > 0) {
                return;
            }
            if (!ownerTargetMoved) {
                updateCountdown = method_38847(4);
                return;
            }
        }

        // Catch-up repaths every 8 ticks instead of 14 so the companion reacts faster when far
        // behind.
        updateCountdown = method_38847(inCatchUp ? CATCH_UP_REPATH_TICKS : NORMAL_REPATH_TICKS);
        lastOwnerTarget = owner.method_19538();
        pathBackend().startMovingTo(companion, followTarget(distanceSquared), walkSpeed);
    }

    private class_2338 followTarget(double distanceSquared) {
        // When catching up or far away, head straight to the owner's block; otherwise
        // trail a little behind (opposite their travel direction) instead of stacking
        // on top of the player.
        float start = effectiveStartDistance();
        if (inCatchUp || distanceSquared > start * start) {
            return owner.method_24515();
        }
        class_243 vel = owner.method_18798();
        double horizontalSpeed = Math.sqrt(vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350);
        if (horizontalSpeed < 0.01) {
            return owner.method_24515();
        }
        // Unit travel direction times 1.5 blocks, subtracted from the owner's position; e.g.
        // moving +X puts the target 1.5 blocks on the -X side.
        double trailX = owner.method_23317() - (vel.field_1352 / horizontalSpeed) * FOLLOW_TRAIL_DISTANCE;
        double trailZ = owner.method_23321() - (vel.field_1350 / horizontalSpeed) * FOLLOW_TRAIL_DISTANCE;
        return class_2338.method_49637(trailX, owner.method_23318(), trailZ);
    }

    /**
     * Hysteresis: catch-up begins beyond 10 blocks (or beyond min + 1 when the owner sprints) and
     * only ends inside 6.5 blocks (or inside min while sprinting).
     */
    private void updateCatchUpState(double distanceSquared) {
        boolean ownerHurrying = owner.method_5624();
        float min = effectiveMinDistance();
        boolean shouldCatchUp;
        if (inCatchUp) {
            shouldCatchUp = distanceSquared > (CATCH_UP_RELEASE_DISTANCE * CATCH_UP_RELEASE_DISTANCE)
                    || (ownerHurrying && distanceSquared > min * min);
        } else {
            shouldCatchUp = distanceSquared > (CATCH_UP_DISTANCE * CATCH_UP_DISTANCE)
                    || (ownerHurrying && distanceSquared > (min + 1.0f) * (min + 1.0f));
        }
        inCatchUp = shouldCatchUp;
    }

    private static boolean ownerMoving(class_3222 owner) {
        class_243 vel = owner.method_18798();
        double horizontalSpeedSquared = vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350;
        // Horizontal speed above 0.01 blocks per tick (0.0001 squared) counts as moving; vertical
        // motion such as falling is ignored.
        return horizontalSpeedSquared > OWNER_MOVING_SPEED_SQUARED;
    }
}
