/*
 * Computes a small corrective arm pose for a companion holding a player's hand on the client.
 * update estimates both hand positions from each entity's position, yaw and height. It turns the
 * gap between the hands into clamped pitch, yaw, roll and reach offsets, and eases the stored pose
 * toward that target; renderers then read it through poseFor. Poses live in a static concurrent
 * map keyed by companion entity id, so clear or clearAll must run when a companion leaves or the
 * world resets, or stale poses stay. geckoBone is a separate reflective helper that fetches a
 * named bone from a model object.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class HandHoldingAlignment {
    /**
     * Keyed by the companion's entity id; entries are removed only through clear or clearAll.
     */
    private static final Map<Integer, AlignmentPose> POSES = new ConcurrentHashMap<>();
    /**
     * Fraction of the remaining gap closed per update call; e.g. a pitch of 0 heading toward a
     * target of 0.2 becomes 0.02, then 0.038.
     */
    private static final float SMOOTHING = 0.10F;
    /**
     * Hand gap in blocks below which no correction is applied; it is also subtracted from the gap
     * when computing reach, so reach starts at zero at this distance.
     */
    private static final double VISUAL_DEADZONE = 0.16D;
    /**
     * Offsets are in blocks, and the HEIGHT values are fractions of the entity's height; the same
     * numbers are repeated in HandHoldingClientState.ownerLocalRenderTarget, so keep both in step.
     */
    private static final double PLAYER_HAND_SIDE_OFFSET = 0.36D;
    private static final double PLAYER_HAND_FORWARD_OFFSET = 0.05D;
    private static final double PLAYER_HAND_HEIGHT = 0.56D;
    private static final double COMPANION_HAND_SIDE_OFFSET = 0.34D;
    private static final double COMPANION_HAND_FORWARD_OFFSET = 0.04D;
    private static final double COMPANION_HAND_HEIGHT = 0.50D;

    private HandHoldingAlignment() {
    }

    public static void update(CompanionEntity companion, class_1657 player, boolean playerLeftHanded, float tickDelta) {
        // The companion offers the hand opposite the player's: a right-handed player is met by the
        // companion's left arm.
        boolean companionLeftArm = !playerLeftHanded;
        class_243 playerHand = samplePlayerHand(player, playerLeftHanded, tickDelta);
        class_243 companionHand = sampleCompanionHand(companion, companionLeftArm, tickDelta);
        // Vector from the companion's hand to the player's hand; its direction drives the angles
        // and its length drives reach.
        class_243 handError = playerHand.method_1020(companionHand);
        // Squared deadzone: hands closer than VISUAL_DEADZONE need no correction
        AlignmentPose targetPose = handError.method_1027() <= VISUAL_DEADZONE * VISUAL_DEADZONE
                ? AlignmentPose.EMPTY
                : solveCompanionPose(companion, companionLeftArm, handError);
        // Smoothing starts from EMPTY for a companion with no entry, so a new hold eases in;
        // inside the deadzone the pose decays back toward EMPTY at the same rate.
        AlignmentPose previous = POSES.getOrDefault(companion.method_5628(), AlignmentPose.EMPTY);
        POSES.put(companion.method_5628(), previous.lerpTo(targetPose, SMOOTHING));
    }

    public static void clear(int companionId) {
        POSES.remove(companionId);
    }

    public static void clearAll() {
        POSES.clear();
    }

    public static AlignmentPose poseFor(int companionId) {
        return POSES.getOrDefault(companionId, AlignmentPose.EMPTY);
    }

    public static class_243 samplePlayerHand(class_1657 player, boolean leftHand, float delta) {
        return sampleHand(player.method_73189(), player.method_73188(), player.method_17682(), leftHand, PLAYER_HAND_SIDE_OFFSET, PLAYER_HAND_FORWARD_OFFSET, PLAYER_HAND_HEIGHT);
    }

    public static class_243 sampleCompanionHand(CompanionEntity companion, boolean leftArm, float delta) {
        return sampleHand(companion.method_73189(), companion.method_73188(), companion.method_17682(), leftArm, COMPANION_HAND_SIDE_OFFSET, COMPANION_HAND_FORWARD_OFFSET, COMPANION_HAND_HEIGHT);
    }

    /**
     * Finds a public getBone(String) method by reflection, so any model type exposing one works;
     * an Optional result is unwrapped, anything else is wrapped, and a null or blank name, a
     * missing method or a failing call all give an empty Optional.
     */
    public static Optional<Object> geckoBone(Object geckoModel, String boneName) {
        if (geckoModel == null || boneName == null || boneName.isBlank()) {
            return Optional.empty();
        }
        try {
            Method getBone = geckoModel.getClass().getMethod("getBone", String.class);
            Object bone = getBone.invoke(geckoModel, boneName);
            if (bone instanceof Optional<?> optional) {
                return optional.map(value -> value);
            }
            return Optional.ofNullable(bone);
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Moves root by sideOffset along the body's right axis (negated for the left side), by
     * forwardOffset along its facing axis, and upward by height times heightFactor. At yaw 0 right
     * is (-1, 0) and forward is (0, 1) in x/z, so a player's right hand at height 1.8 lands at
     * root plus (-0.36, 1.008, 0.05).
     */
    private static class_243 sampleHand(class_243 root, float bodyYaw, float height, boolean leftSide, double sideOffset, double forwardOffset, double heightFactor) {
        double yawRadians = Math.toRadians(bodyYaw);
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double sideSign = leftSide ? -1.0D : 1.0D;
        return root.method_1031(
                rightX * sideOffset * sideSign + forwardX * forwardOffset,
                height * heightFactor,
                rightZ * sideOffset * sideSign + forwardZ * forwardOffset
        );
    }

    /**
     * Projects the horizontal error onto the companion's right and forward axes, then maps each
     * part to a clamped angle. At yaw 0 an error of (0.5, 0, 0) gives sideError -0.5, so yaw is
     * -0.08, roll for the left arm is -0.10 and pitch is 0. A positive vertical error lowers
     * pitch, and reach grows 0.14 per block beyond the deadzone, capped at 0.18.
     */
    private static AlignmentPose solveCompanionPose(CompanionEntity companion, boolean companionLeftArm, class_243 handError) {
        // Mirrors roll, so the same side error rolls the left and right arms in opposite
        // directions.
        float side = companionLeftArm ? 1.0F : -1.0F;
        double yawRadians = Math.toRadians(companion.method_73188());
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double sideError = handError.field_1352 * rightX + handError.field_1350 * rightZ;
        double forwardError = handError.field_1352 * forwardX + handError.field_1350 * forwardZ;
        float pitch = (float) class_3532.method_15350(-handError.field_1351 * 0.24D - forwardError * 0.07D, -0.26D, 0.26D);
        float yaw = (float) class_3532.method_15350(sideError * 0.16D, -0.18D, 0.18D);
        float roll = (float) class_3532.method_15350(side * sideError * 0.20D, -0.18D, 0.18D);
        float reach = (float) class_3532.method_15350((handError.method_1033() - VISUAL_DEADZONE) * 0.14D, 0.0D, 0.18D);
        return new AlignmentPose(pitch, yaw, roll, reach);
    }

    /**
     * EMPTY is the neutral pose returned for companions with no stored entry.
     */
    public record AlignmentPose(float pitchOffset, float yawOffset, float rollOffset, float reach) {
        public static final AlignmentPose EMPTY = new AlignmentPose(0.0F, 0.0F, 0.0F, 0.0F);

        /**
         * Interpolates each component linearly; delta 0 keeps this pose and 1 returns the target.
         */
        private AlignmentPose lerpTo(AlignmentPose target, float delta) {
            return new AlignmentPose(
                    class_3532.method_16439(delta, pitchOffset, target.pitchOffset),
                    class_3532.method_16439(delta, yawOffset, target.yawOffset),
                    class_3532.method_16439(delta, rollOffset, target.rollOffset),
                    class_3532.method_16439(delta, reach, target.reach)
            );
        }
    }
}
