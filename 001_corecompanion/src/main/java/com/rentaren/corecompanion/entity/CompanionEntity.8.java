/*
 * Handles a companion mob's hand-holding, shoulder carry, bed-cuddle mode, hunger and event
 * memory. Start and break checks decide whether a hold may begin or must end. Each hold ends
 * through the four-argument breakHandhold, which resets the synced keys and drag counters and then
 * tells the action controller and the network layer. Geometry helpers turn the owner's body yaw
 * into a hand anchor and a grounded root for the companion, while the shoulder carry pins the
 * companion to the owner each tick. State lives in keys read and written through method_5841, in
 * attachments that persist settings, and in a few plain tick counters.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Hold state is kept in keys registered on this class, so each value goes through method_5841;
 * only the counters and yaw smoothing live in plain fields.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    /**
     * Entity id of the holder; breakHandhold writes -1 into it.
     */
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    /**
     * Stores a HoldPhase ordinal, written only by setHandholdPhase.
     */
    private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Stores the HoldBreakReason ordinal of the most recent break.
     */
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_SPRINTING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    /**
     * BED_CUDDLE_MODE stores a BedCuddleMode ordinal, and COMPANION_HUNGER stores a value clamped
     * to 0..20.
     */
    private static final class_2940<Integer> BED_CUDDLE_MODE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> COMPANION_HUNGER = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Offsets for the companion's own hand, used to place its root. The height factor is a
     * fraction of the companion's height.
     */
    private static final double HAND_SIDE_OFFSET = 0.34;
    private static final double HAND_FORWARD_OFFSET = 0.04;
    private static final double HAND_HEIGHT_FACTOR = 0.5;
    /**
     * Offsets for the coarse anchor on the owner. They are slightly wider, further forward and
     * higher than the companion's hand offsets.
     */
    private static final double COARSE_SIDE_OFFSET = 0.36;
    private static final double COARSE_FORWARD_OFFSET = 0.05;
    private static final double COARSE_HEIGHT_FACTOR = 0.56;

    private final CompanionActionController actionController;
    private String recentCompanionEvent = "";
    /**
     * Long.MIN_VALUE marks that no event has been recorded yet.
     */
    private long recentCompanionEventTick = Long.MIN_VALUE;
    /**
     * Reset to 0 by setHandholdPhase whenever the phase actually changes.
     */
    private int handholdPhaseTicks;
    /**
     * Reset to 0 each time enterRecovery starts a recovery.
     */
    private int handholdRecoveryTicks;
    /** True while the spring constraint is stepping this companion. */
    private boolean handholdSpringActive;
    /** Smoothed owner body yaw for hand-holding rotation. Null = uninitialised. */
    private Float smoothedHandholdYaw;
    /** Owner body yaw from the previous tick. */
    private Float prevOwnerBodyYaw;
    /**
     * Drag counters and the reacquire countdown; breakHandhold zeroes all three.
     */
    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;

    /**
     * The root is the owner's coarse hand anchor minus the companion's hand offset, so the
     * companion's hand lands on the owner's hand. The vertical part is then replaced by a grounded
     * height.
     */
    private class_243 computeTargetRoot(class_1657 owner, float yaw) {
        boolean playerLeftHand = method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        class_243 playerHand = getCoarseHolderAnchor(owner, yaw);
        // The companion holds the player's hand with its opposite hand.
        class_243 companionHeldHandOffset = handOffset(yaw, method_17682(), !playerLeftHand,
                HAND_SIDE_OFFSET, HAND_FORWARD_OFFSET, HAND_HEIGHT_FACTOR);
        class_243 root = playerHand.method_1020(companionHeldHandOffset);
        // Grounding replaces the Y value but keeps X and Z.
        return groundHandholdRoot(owner, root);
    }

    /**
     * Searches heights around the owner's feet for a supported, collision-free spot;
     * falls back to the owner's height.
     */
    private class_243 groundHandholdRoot(class_1657 owner, class_243 root) {
        // When the world is not a class_3218, no search happens and the owner's Y is used
        // directly.
        if (!(method_37908() instanceof class_3218 world)) {
            return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
        }
        int baseY = class_3532.method_15357(owner.method_23318());
        // Heights are tried nearest-first, alternating up and down from the floored owner Y. For
        // owner Y 64.7 the order is 64, 65, 63, 66, 62, 67, 61, and the first safe one wins.
        int[] yOffsets = {0, 1, -1, 2, -2, 3, -3};
        for (int yOffset : yOffsets) {
            double candidateY = baseY + yOffset;
            class_243 candidate = new class_243(root.field_1352, candidateY, root.field_1350);
            if (isSafeHandholdRoot(world, candidate)) {
                return candidate;
            }
        }
        // Even when no height passes, the owner's unfloored Y is returned, so callers always get a
        // position.
        return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
    }

    private boolean isSafeHandholdRoot(class_3218 world, class_243 root) {
        // Checks run in this order: the block below must give support, the block states at the
        // feet and the block above must both pass method_15769, and the box must be free.
        class_2338 feetBlock = class_2338.method_49638(root);
        class_2338 belowBlock = feetBlock.method_10074();
        if (world.method_8320(belowBlock).method_26220(world, belowBlock).method_1110()) {
            return false;
        }
        if (!world.method_8316(feetBlock).method_15769() || !world.method_8316(feetBlock.method_10084()).method_15769()) {
            return false;
        }
        // Moves the current bounding box by (root minus current position), so the collision test
        // sees the box as if the companion already stood at root.
        class_238 candidateBox = method_5829().method_997(root.method_1020(method_19538()));
        return world.method_8587(this, candidateBox);
    }

    /**
     * Without a class_3218 world no terrain check is possible, so catching up is allowed.
     */
    private boolean canCatchUpToHandholdRoot(class_243 root) {
        if (!(method_37908() instanceof class_3218 world)) {
            return true;
        }
        return isSafeHandholdRoot(world, root);
    }

    /**
     * Anchor on the owner: the owner's position plus an offset scaled by the owner's height, on
     * the side named by the synced left-hand flag.
     */
    private class_243 getCoarseHolderAnchor(class_1657 owner, float bodyYaw) {
        return owner.method_19538()
                .method_1019(handOffset(bodyYaw, owner.method_17682(),
                        method_5841().method_12789(HAND_HOLD_LEFT_HAND),
                        COARSE_SIDE_OFFSET, COARSE_FORWARD_OFFSET, COARSE_HEIGHT_FACTOR));
    }

    /**
     * Rotates a right/forward offset by body yaw. For yaw 0, right is (-1, 0) and forward is (0,
     * 1). With the right hand (side +1) and the coarse values this gives (-0.36, height × 0.56,
     * 0.05); the left hand flips X to 0.36.
     */
    public static class_243 handOffset(float bodyYaw, double ownerHeight, boolean leftHand,
                                       double sideOffsetModifier, double forwardOffsetModifier, double heightFactor) {
        double yaw = Math.toRadians(bodyYaw);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double side = leftHand ? -1.0 : 1.0;
        return new class_243(
                rightX * sideOffsetModifier * side + forwardX * forwardOffsetModifier,
                ownerHeight * heightFactor,
                rightZ * sideOffsetModifier * side + forwardZ * forwardOffsetModifier
        );
    }

    /**
     * The first failing check decides the reason, so the order matters. A dead owner in another
     * world reports DEATH, not PORTAL. A null result means the hold may continue.
     */
    private HoldBreakReason handholdBreakReason(class_3222 owner) {
        if (owner == null || owner.method_14239() || method_37908() == null) {
            return HoldBreakReason.INVALID_OWNER;
        }
        if (!method_5805() || !owner.method_5805()) {
            return HoldBreakReason.DEATH;
        }
        if (owner.method_51469() != method_37908() || method_30230() || owner.method_30230()) {
            return HoldBreakReason.PORTAL;
        }
        if (method_5765() || owner.method_5765()) {
            return HoldBreakReason.VEHICLE;
        }
        if (getPersistentBreakOnWater() && (method_5799() || owner.method_5799())) {
            return HoldBreakReason.WATER;
        }
        if (isBusyWithAction()) {
            return HoldBreakReason.AI_OVERRIDE;
        }
        if (isHandholdChunkUnsafe(owner)) {
            return HoldBreakReason.CHUNK_UNSAFE;
        }
        // 400 is 20 squared, so the hold breaks once the two are more than 20 blocks apart.
        double distanceSq = method_5858(owner);
        if (distanceSq > 400.0) {
            return HoldBreakReason.TOO_FAR;
        }
        return null;
    }

    /**
     * Starting needs 5 blocks or less (25 is 5 squared), while breaking waits until past 20, so a
     * new hold is not dropped at once. Unlike the break check, it also refuses while the companion
     * is shoulder-carried or has a bed-cuddle owner.
     */
    private boolean canStartHandhold(class_3222 owner) {
        if (owner == null || owner.method_14239()) {
            return false;
        }
        if (!method_5805() || !owner.method_5805()) {
            return false;
        }
        if (owner.method_51469() != method_37908() || method_30230() || owner.method_30230()) {
            return false;
        }
        if (method_5765() || owner.method_5765()) {
            return false;
        }
        if (isShoulderCarried() || hasBedCuddleOwner() || isBusyWithAction()) {
            return false;
        }
        if (getPersistentBreakOnWater() && (method_5799() || owner.method_5799())) {
            return false;
        }
        if (isHandholdChunkUnsafe(owner)) {
            return false;
        }
        double distanceSq = method_5858(owner);
        return distanceSq <= 25.0;
    }

    /**
     * Counts as unsafe without a class_3218 world or an owner. Otherwise both the companion's
     * chunk and the owner's chunk must pass method_37116.
     */
    private boolean isHandholdChunkUnsafe(class_3222 owner) {
        if (!(method_37908() instanceof class_3218 serverWorld) || owner == null) {
            return true;
        }
        return !serverWorld.method_37116(class_1923.method_37232(method_24515()))
                || !serverWorld.method_37116(class_1923.method_37232(owner.method_24515()));
    }

    /**
     * Offsets with a squared length of 1e-6 or less never count as clipping. For example, (0.0005,
     * 0, 0) has a squared length of 2.5e-7 and returns false without a collision query.
     */
    private boolean wouldClip(class_243 offset) {
        return offset.method_1027() > 1.0E-6
                && !method_37908().method_8587(this, method_5829().method_997(offset));
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private void enterRecovery(class_2338 targetBlock) {
        // Recovery needs the persistent recover-on-terrain setting, a target block and a loaded
        // target chunk. When any of these is missing, the hold breaks as CHUNK_UNSAFE instead.
        if (!getPersistentRecoverOnTerrain()) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }
        if (targetBlock == null || !(method_37908() instanceof class_3218 serverWorld)) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }
        if (!serverWorld.method_37116(class_1923.method_37232(targetBlock))) {
            breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }
        // The counter is reset before the phase switch, so recovery time is measured from this
        // call.
        handholdRecoveryTicks = 0;
        method_5841().method_12778(HAND_HOLD_RECOVERING, true);
        setHandholdPhase(HoldPhase.RECOVERING);
        actionController.tickHandholdControl(false, true);
    }

    /**
     * Constrains the shoulder-carried companion to the player's shoulder position.
     */
    private void tickShoulderCarry() {
        // Bed cuddling wins over shoulder carry: having a bed-cuddle owner ends the carry first.
        if (!isShoulderCarried()) return;
        if (hasBedCuddleOwner()) {
            stopShoulderCarry(null, false);
            return;
        }
        class_3222 owner = getOwner();
        // The carry also ends when the owner is missing or dead, is in another world, or is not
        // the entity recorded as the carrier.
        if (owner == null || !owner.method_5805()
                || owner.method_51469() != method_37908()
                || getShoulderCarryOwnerId() != owner.method_5628()) {
            stopShoulderCarry(null, false);
            return;
        }

        // The pose is updated before moving because moveToShoulder reads the swim pose to choose
        // its pitch limits.
        updateShoulderSwimCarryPose(owner);
        moveToShoulder(owner);
    }

    BedCuddleMode getBedCuddleMode() {
        // Converts the stored ordinal back through BedCuddleMode.byId.
        return BedCuddleMode.byId(method_5841().method_12789(BED_CUDDLE_MODE));
    }

    void setBedCuddleMode(BedCuddleMode mode) {
        // A null mode is stored as NORMAL.
        method_5841().method_12778(BED_CUDDLE_MODE, (mode == null ? BedCuddleMode.NORMAL : mode).ordinal());
    }

    void setCompanionHunger(int hunger) {
        // Clamped to 0..20, so 25 is stored as 20 and -3 as 0.
        method_5841().method_12778(COMPANION_HUNGER, Math.max(0, Math.min(20, hunger)));
    }

    void sendCompanionConsentMessage(class_3222 player, String message) {
        // Null or blank messages send nothing. Otherwise the text goes out twice: as a chat line
        // prefixed with the companion's name, and as a speech packet.
        if (message == null || message.isBlank()) {
            return;
        }
        player.method_7353(class_2561.method_43470(method_5476().getString() + ": " + message), false);
        CoreCompanionNetworking.sendCompanionSpeech(player, message);
    }

    static class_243 horizontalForward(float yaw) {
        double rad = Math.toRadians(yaw);
        // Unit vector on the XZ plane. Yaw 0 gives (0, 0, 1) and yaw -90 gives (1, 0, 0), matching
        // the yaw that faceHandHoldingJoint derives.
        return new class_243(-Math.sin(rad), 0.0, Math.cos(rad)).method_1029();
    }

    private static double horizontalSpeed(class_243 velocity) {
        // Uses only X and Z, so falling or jumping speed does not count.
        return Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
    }

    private class_243 findShoulderDropPos(class_3222 owner) {
        class_243 forward = horizontalForward(owner.method_43078());
        // Right is forward rotated on the XZ plane; for forward (0, 0, 1) it is (1, 0, 0).
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        // Drop spots in order of preference: ahead, right, left, behind, then the two forward
        // diagonals.
        class_243[] candidates = {
                forward.method_1021(1.45),
                right.method_1021(1.25),
                right.method_1021(-1.25),
                forward.method_1021(-1.1),
                forward.method_1021(1.0).method_1019(right.method_1021(0.85)),
                forward.method_1021(1.0).method_1019(right.method_1021(-0.85))
        };
        // Each spot is tried at four heights, making 24 checks. The first one whose box is free is
        // returned.
        double[] yOffsets = {0.0, 0.5, 1.0, -0.5};
        for (class_243 offset : candidates) {
            for (double yOffset : yOffsets) {
                class_243 pos = new class_243(owner.method_23317() + offset.field_1352,
                        owner.method_23318() + yOffset, owner.method_23321() + offset.field_1350);
                if (isSafeShoulderDrop(pos)) {
                    return pos;
                }
            }
        }
        // When every candidate fails, the point 1.45 ahead at the owner's height is returned
        // unchecked.
        return new class_243(owner.method_23317() + forward.field_1352 * 1.45,
                owner.method_23318(), owner.method_23321() + forward.field_1350 * 1.45);
    }

    private boolean isSafeShoulderDrop(class_243 pos) {
        // Without a class_3218 world every spot passes, so the first candidate is taken.
        if (!(method_37908() instanceof class_3218 world)) {
            return true;
        }
        class_238 box = method_5829().method_997(pos.method_1020(method_19538()));
        return world.method_8587(this, box);
    }

    private void moveToShoulder(class_3222 owner) {
        class_243 target = getShoulderCarryPhysicsTarget(owner);
        boolean swimming = isShoulderSwimCarryPose(owner);

        // Sets method_5875 and field_5960 to true; breakHandhold resets them only when no shoulder
        // carry is active.
        method_5875(true);
        field_5960 = true;
        method_5942().method_6340();
        float yaw = shoulderCarryYaw(owner);
        // While swimming, the pitch follows the owner within ±45. Otherwise it is damped to 35%
        // within ±25, so an owner pitch of 90 gives 31.5, clamped to 25.
        float pitch = swimming
                ? class_3532.method_15363(owner.method_36455(), -45F, 45F)
                : class_3532.method_15363(owner.method_36455() * 0.35F, -25F, 25F);
        // Velocity is zeroed before placing, so no leftover motion carries the companion off the
        // shoulder.
        method_18799(class_243.field_1353);
        method_5808(target.field_1352, target.field_1351, target.field_1350, yaw, pitch);
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(pitch);
        // These fields are filled from the values just set, so they agree with the current
        // rotation.
        field_5982 = method_36454();
        field_6220 = method_43078();
        field_6259 = method_5791();
        field_6004 = method_36455();
        // field_6017 is reset to 0 each tick the companion is held on the shoulder.
        field_6017 = 0.0;
        method_5855(method_5748());
        field_6007 = true;
    }

    /**
     * Matches the owner's body yaw exactly, with pitch zero.
     */
    private void faceHandHoldingJoint(class_1657 owner) {
        float yaw = owner.method_43078();
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0F);
        field_5982 = yaw;
        field_6220 = yaw;
        field_6259 = yaw;
        field_6004 = 0.0F;
    }

    private void faceHandHoldingJoint(class_243 jointTarget) {
        class_243 toJoint = jointTarget.method_1020(method_19538());
        // Too close horizontally to derive a stable facing direction.
        if (toJoint.method_61890().method_1027() < 0.001) {
            return;
        }
        // atan2(-dx, dz) as degrees: a joint straight along +Z gives yaw 0, and one along +X gives
        // -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-toJoint.field_1352, toJoint.field_1350));
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0F);
        field_5982 = yaw;
        field_6220 = yaw;
        field_6259 = yaw;
        field_6004 = method_36455();
    }

    /**
     * Public release: a USER break with no actor and no reaction, so auto-resume never applies.
     */
    void clearHandHolding() {
        breakHandhold(HoldBreakReason.USER, null, "", false);
    }

    private void clearHandHolding(class_3222 actor, String description, boolean reaction) {
        breakHandhold(HoldBreakReason.USER, actor, description, reaction);
    }

    /**
     * Break caused by conditions: uses the current owner and the standard reason text, with the
     * reaction enabled.
     */
    private void breakHandhold(HoldBreakReason reason) {
        breakHandhold(reason, getOwner(), handholdBreakDetail(reason), true);
    }

    private void breakHandhold(HoldBreakReason reason, class_3222 holder, String description, boolean reaction) {
        // When no hold is active, only a phase that is not NONE is reset and control released, so
        // repeated calls stay cheap and do not send break packets.
        boolean wasHolding = isHoldingHands();
        if (!wasHolding) {
            if (getHandholdPhase() != HoldPhase.NONE) {
                setHandholdPhase(HoldPhase.NONE);
                actionController.exitHandholdControl(false);
            }
            return;
        }
        // A shoulder carry still needs the settings that moveToShoulder made, so they are kept in
        // that case.
        if (!isShoulderCarried()) {
            method_5875(false);
            field_5960 = false;
        }
        // Disable spring constraint and zero all motion before breakHandhold returns.
        handholdSpringActive = false;
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6007 = true;
        // Clean all handhold state on a single path
        method_5841().method_12778(HAND_HOLD_BREAK_REASON, reason.ordinal());
        method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
        // Reset motion-state synced fields
        method_5841().method_12778(HAND_HOLD_RECOVERING, false);
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        // Reset rotation smoothing and drag state
        smoothedHandholdYaw = null;
        prevOwnerBodyYaw = null;
        dragErrorTicks = 0;
        dragCalmTicks = 0;
        reacquireTicksRemaining = 0;
        // Reset synced fields
        method_5841().method_12778(HAND_HOLD_CONTACT_MODE, 0);
        method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0f);
        // The phase ends at BREAKING, not NONE. A later call while not holding moves it on to
        // NONE.
        setHandholdPhase(HoldPhase.BREAKING);
        // The owner id is cleared last among the synced keys.
        method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
        // A blank description falls back to text built from the reason. For TOO_FAR it reads "Hand
        // holding ended because too far."
        if (description == null || description.isBlank()) {
            rememberCompanionEvent("HAND_HOLDING_RELEASED", "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
        } else {
            rememberCompanionEvent("HAND_HOLDING_RELEASED", description);
        }

        // The passive reaction runs only when requested and the holder is still alive.
        if (reaction && holder != null && holder.method_5805()) {
            PassiveReactionService.handHoldingStopped(this);
        }
        // The controller is released before the break packet is sent, with resume decided by
        // shouldResumeAfterHandhold.
        actionController.exitHandholdControl(shouldResumeAfterHandhold(reason, reaction));
        CoreCompanionNetworking.sendHandholdBreak(this, holder, reason);
    }

    /**
     * Resume happens only for a USER break with a reaction, the auto-resume setting on, and
     * neither a shoulder carry nor a bed-cuddle owner active.
     */
    private boolean shouldResumeAfterHandhold(HoldBreakReason reason, boolean reaction) {
        return reaction
                && reason == HoldBreakReason.USER
                && getPersistentAutoResume()
                && !isShoulderCarried()
                && !hasBedCuddleOwner();
    }

    private String handholdBreakDetail(HoldBreakReason reason) {
        return "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".";
    }

    private void setHandholdPhase(HoldPhase phase) {
        HoldPhase previous = getHandholdPhase();
        // The value is written even when unchanged. The tick reset, the debug log and the state
        // packet happen only on a real change, and the packet is sent only when method_8608 is
        // false.
        method_5841().method_12778(HAND_HOLD_PHASE, phase.ordinal());
        if (previous != phase) {
            handholdPhaseTicks = 0;
            CoreCompanionMod.LOGGER.debug("Companion handhold phase {} -> {}", previous, phase);
            if (!method_37908().method_8608()) {
                CoreCompanionNetworking.sendHandholdState(this);
            }
        }
    }

    private void setHandholdTension(float tension) {
        // Tension is clamped to 0..32.
        method_5841().method_12778(HAND_HOLD_TENSION, Math.max(0.0f, Math.min(32.0f, tension)));
    }

    private void setHandholdMotionState(double contactError, double strideSpeed, double correctionStrength, boolean sprinting) {
        // Each value is clamped before it is stored as a float: error 0..32, stride speed 0..4 (so
        // 5.2 becomes 4), correction 0..1.
        method_5841().method_12778(HAND_HOLD_CONTACT_ERROR, (float) Math.max(0.0, Math.min(32.0, contactError)));
        method_5841().method_12778(HAND_HOLD_STRIDE_SPEED, (float) Math.max(0.0, Math.min(4.0, strideSpeed)));
        method_5841().method_12778(HAND_HOLD_CORRECTION_STRENGTH, (float) Math.max(0.0, Math.min(1.0, correctionStrength)));
        method_5841().method_12778(HAND_HOLD_SPRINTING, sprinting);
    }

    private void setPersistentHandholdOwner(UUID ownerUuid) {
        // A null UUID is stored as an empty string.
        setAttached(CompanionHandholdAttachments.OWNER_UUID, ownerUuid == null ? "" : ownerUuid.toString());
    }

    private boolean getPersistentLeftHandPreference() {
        return getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
    }

    private void setPersistentLeftHandPreference(boolean leftHand) {
        setAttached(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE, leftHand);
    }

    private boolean getPersistentBreakOnWater() {
        return getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
    }

    private boolean getPersistentAutoResume() {
        return getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
    }

    private boolean getPersistentRecoverOnTerrain() {
        return getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }

    private void ensurePersistentHandholdPreferences() {
        // Each of the four settings is fetched through getAttachedOrCreate and the results are
        // discarded, so every one gets a value before later reads.
        getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
        getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
        getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
        getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }

    void rememberCompanionEvent(String type, String detail) {
        // Blank input is ignored, as is any call when method_8608 is true, so nothing is stored in
        // that case.
        if (type == null || type.isBlank() || detail == null || detail.isBlank() || method_37908().method_8608()) {
            return;
        }
        // The local copy is trimmed. The memory store and the priority lookup get the untrimmed
        // type, which must match a case exactly.
        recentCompanionEvent = type.trim() + ": " + detail.trim();
        recentCompanionEventTick = method_37908().method_8510();
        CompanionPersistentMemory.rememberCompanionEvent(this, type, detail, companionEventPriority(type));
    }

    /**
     * Higher numbers mark events the memory store should weigh more; for example, a lead pull gets
     * 82. Any type without a case gets 35.
     */
    private int companionEventPriority(String type) {
        return switch (type) {
            case "PLAYER_LEAD_PULL" -> 82;
            case "PLAYER_LEAD_ATTACHED" -> 70;
            case "PLAYER_LEAD_REQUESTED", "PLAYER_LEAD_RELEASED" -> 50;
            case "CHOKER_ATTACHED" -> 75;
            case "CHOKER_RELEASED" -> 55;
            case "SELF_CARE_EAT", "SELF_CARE_POTION", "SELF_CARE_ARMOR", "SELF_CARE_TOOL", "SELF_CARE_FOOD_REQUEST" -> 55;
            case "SELF_CARE_RETREAT" -> 72;
            case "HAND_HOLDING_STARTED", "SHOULDER_CARRY_STARTED" -> 60;
            case "HAND_HOLDING_RELEASED", "SHOULDER_CARRY_STOPPED" -> 45;
            case "BED_CUDDLE" -> 70;
            case "BED_CUDDLE_ENDED" -> 45;
            default -> 35;
        };
    }
}
