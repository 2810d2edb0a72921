package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.minecraft.class_1304;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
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

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13320
    );
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13320
    );
    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13320
    );
    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13320
    );
    private static final class_2940<Boolean> HAND_HOLD_SPRINTING = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13323
    );
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13320
    );
    private static final class_2940<Integer> BED_CUDDLE_MODE = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Integer> COMPANION_HUNGER = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327
    );
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final class_2371<class_1799> equipmentSnapshot =
            class_2371.method_10213(6, class_1799.field_8037);
    private final class_2371<class_1799> backpackSnapshot =
            class_2371.method_10213(27, class_1799.field_8037);
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private String recentCompanionEvent = "";
    /**
     * Long.MIN_VALUE means no event has been recorded yet. recentCompanionEventForPrompt checks
     * for it before doing any age arithmetic.
     */
    private long recentCompanionEventTick = Long.MIN_VALUE;
    private int handholdPhaseTicks;
    private int handholdRecoveryTicks;
    private boolean handholdSpringActive;
    private Float smoothedHandholdYaw;
    private Float prevOwnerBodyYaw;
    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;
    private boolean suppressInventoryReactions;
    private boolean inventoryReactionPending;
    /**
     * All preconditions must hold: the owner is not a spectator, both are alive in the same world,
     * neither is asleep or riding, and the companion is not carried, cuddling or busy. Water
     * blocks this only when the persisted preference says so, both chunks must be loaded, and the
     * owner must be within 5 blocks (squared distance 25).
     */
    private boolean canStartHandhold(final class_3222 owner) {
        if (owner != null
            && !owner.method_14239()) {
            if (this.method_5805()
                && owner.method_5805()
                && owner.method_51469() == this.method_73183()
                && !this.method_30230()
                && !owner.method_30230()
                && !this.method_5765()
                && !owner.method_5765()
                && !this.isShoulderCarried()
                && !this.hasBedCuddleOwner()) {
                if (this.isBusyWithAction()) {
                    return false;
                }
                if (this.getPersistentBreakOnWater()
                    && (this.method_5799() || owner.method_5799())) {
                    return false;
                }
                if (this.isHandholdChunkUnsafe(owner)) {
                    return false;
                }
                return this.method_5858(owner) <= 25.0;
            }
            return false;
        }
        return false;
    }
    /**
     * A null owner or a client-side world counts as unsafe. Both the companion's chunk and the
     * owner's chunk must be loaded.
     */
    private boolean isHandholdChunkUnsafe(class_3222 owner) {
        if (this.method_73183() instanceof class_3218 world
            && (owner != null)) {
            return !world.method_37116(class_1923.method_37232(this.method_24515()))
                || !world.method_37116(class_1923.method_37232(owner.method_24515()));
        }
        return true;
    }
    private boolean wouldClip(class_243 proposed) {
        // Near-zero proposals, with squared length up to 1e-6, are never treated as clipping, so
        // there is no collision query for a standstill.
        if (proposed.method_1027() <= 0.000001) {
            return false;
        }
        class_238 sweep = this.method_5829().method_997(proposed);
        return !this.method_73183().method_8587(this, sweep);
    }
    /**
     * Falls back to breaking the hold when terrain recovery is disabled, the stable position is
     * null, the world is client-side, or the target chunk is not loaded.
     */
    private void enterRecovery(class_2338 stablePos) {
        if (!this.getPersistentRecoverOnTerrain()) {
            this.breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }
        if (stablePos == null
            || !(this.method_73183() instanceof class_3218 world)
            || !world.method_37116(class_1923.method_37232(stablePos))) {
            this.breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }
        this.handholdRecoveryTicks = 0;
        this.method_5841().method_12778(HAND_HOLD_RECOVERING, true);
        this.setHandholdPhase(HoldPhase.RECOVERING);
        this.actionController.tickHandholdControl(false, true);
    }
    private void tickShoulderCarry() {
        if (!this.isShoulderCarried()) {
            return;
        }
        if (this.hasBedCuddleOwner()) {
            this.stopShoulderCarry(null, false);
            return;
        }
        class_3222 owner = this.getOwner();
        if (owner == null
            || !owner.method_5805()
            || owner.method_51469() != this.method_73183()
            || this.getShoulderCarryOwnerId() != owner.method_5628()) {
            this.stopShoulderCarry(null, false);
            return;
        }
        this.updateShoulderSwimCarryPose(owner);
        this.moveToShoulder(owner);
    }
    BedCuddleMode getBedCuddleMode() {
        return BedCuddleMode.byId(this.method_5841().method_12789(BED_CUDDLE_MODE));
    }
    void setBedCuddleMode(BedCuddleMode mode) {
        // A null mode is stored as NORMAL. The ordinal is synced, so reordering BedCuddleMode
        // changes what byId returns for stored values.
        BedCuddleMode actual = mode == null ? BedCuddleMode.NORMAL : mode;
        this.method_5841().method_12778(BED_CUDDLE_MODE, actual.ordinal());
    }
    void setCompanionHunger(int hunger) {
        // Hunger is clamped to 0 to 20, so a value of 25 is stored as 20 and -3 as 0.
        this.method_5841().method_12778(COMPANION_HUNGER, Math.max(0, Math.min(20, hunger)));
    }
    void sendCompanionConsentMessage(class_3222 player, String message) {
        if (message == null
            || message.isBlank()) {
            return;
        }
        String labeled = this.method_5476().getString() + ": " + message;
        player.method_7353(class_2561.method_43470(labeled), false);
        CoreCompanionNetworking.sendCompanionSpeech(player, message);
    }
    static class_243 horizontalForward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new class_243(-Math.sin(radians), 0.0, Math.cos(radians)).method_1029();
    }
    private static double horizontalSpeed(class_243 velocity) {
        return Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
    }
    /**
     * Tries six horizontal offsets around the owner's facing, in order. Each is tried at four
     * heights before the next offset, and the first collision-free box wins. If none fits, the
     * companion is placed 1.45 blocks ahead at foot level without a check.
     */
    private class_243 findShoulderDropPos(class_3222 owner) {
        class_243 forward = horizontalForward(owner.method_73188());
        // Perpendicular to forward in the horizontal plane, e.g. forward (0,0,1) gives right
        // (1,0,0).
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        class_243[] offsets = {
            forward.method_1021(1.45),
            right.method_1021(1.25),
            right.method_1021(-1.25),
            forward.method_1021(-1.1),
            forward.method_1021(1.0).method_1019(right.method_1021(0.85)),
            forward.method_1021(1.0).method_1019(right.method_1021(-0.85))
        };
        double[] yOffsets = {0.0, 0.5, 1.0, -0.5};
        for (class_243 offset : offsets) {
            for (double yOffset : yOffsets) {
                class_243 target = new class_243(
                    owner.method_23317() + offset.field_1352,
                    owner.method_23318() + yOffset,
                    owner.method_23321() + offset.field_1350
                );
                if (this.isSafeShoulderDrop(target)) {
                    return target;
                }
            }
        }
        return new class_243(
            owner.method_23317() + forward.field_1352 * 1.45,
            owner.method_23318(),
            owner.method_23321() + forward.field_1350 * 1.45
        );
    }
    private boolean isSafeShoulderDrop(class_243 target) {
        if (this.method_73183() instanceof class_3218 world) {
            // The bounding box is translated by the difference between the target and the current
            // position, so the collision test uses the box at the candidate spot.
            class_238 box = this.method_5829().method_997(target.method_1020(this.method_73189()));
            return world.method_8587(this, box);
        }
        return true;
    }
    /**
     * Velocity is zeroed and the previous-tick rotations are copied from the current ones each
     * tick. This stops interpolation between frames from showing the companion lagging behind the
     * shoulder. Fall distance and air supply are reset while carried.
     */
    private void moveToShoulder(class_3222 owner) {
        class_243 target = this.getShoulderCarryPhysicsTarget(owner);
        boolean swimPose = this.isShoulderSwimCarryPose(owner);
        this.method_5875(true);
        this.field_5960 = true;
        this.method_5942().method_6340();
        float bodyYaw = this.shoulderCarryYaw(owner);
        // In the swim pose the owner's pitch is followed up to ±45°. Otherwise only 35% of it is
        // applied, capped at ±25°, e.g. an owner pitch of 60° gives 21°.
        float pitch = swimPose ? class_3532.method_15363(owner.method_36455(), -45.0f, 45.0f)
            : class_3532.method_15363(owner.method_36455() * 0.35f, -25.0f, 25.0f);
        this.method_18799(class_243.field_1353);
        this.method_5808(target.field_1352, target.field_1351, target.field_1350, bodyYaw, pitch);
        this.method_36456(bodyYaw);
        this.method_5636(bodyYaw);
        this.method_5847(bodyYaw);
        this.method_36457(pitch);
        this.field_5982 = this.method_36454();
        this.field_6220 = this.method_73188();
        this.field_6259 = this.method_5791();
        this.field_6004 = this.method_36455();
        this.field_6017 = 0.0;
        this.method_5855(this.method_5748());
        this.field_64356 = true;
    }
    private void faceHandHoldingJoint(class_1657 owner) {
        float yaw = owner.method_73188();
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
        this.method_36457(0.0f);
        this.field_5982 = yaw;
        this.field_6220 = yaw;
        this.field_6259 = yaw;
        this.field_6004 = 0.0f;
    }
    private void faceHandHoldingJoint(class_243 targetContact) {
        class_243 toJoint = targetContact.method_1020(this.method_73189());
        // Skips turning when the horizontal offset is under about 0.03 blocks, where atan2 would
        // give an unstable yaw.
        if (toJoint.method_61890().method_1027() < 0.001) {
            return;
        }
        // Yaw in degrees, with 0 facing +Z and 90 facing -X, matching horizontalForward.
        float yaw = (float) Math.toDegrees(Math.atan2(-toJoint.field_1352, toJoint.field_1350));
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
        this.method_36457(0.0f);
        this.field_5982 = yaw;
        this.field_6220 = yaw;
        this.field_6259 = yaw;
        this.field_6004 = this.method_36455();
    }
    void clearHandHolding() {
        this.breakHandhold(HoldBreakReason.USER, null, "", false);
    }
    private void clearHandHolding(class_3222 owner, String reason, boolean sendAiUpdate) {
        this.breakHandhold(HoldBreakReason.USER, owner, reason, sendAiUpdate);
    }
    private void breakHandhold(HoldBreakReason reason) {
        this.breakHandhold(reason, this.getOwner(), this.handholdBreakDetail(reason), true);
    }
    /**
     * When not holding, only a leftover non-NONE phase is reset, with no event, message or network
     * break sent. When holding, the teardown resets motion state, trackers and synced data before
     * the phase goes to BREAKING and the owner id to -1.
     */
    private void breakHandhold(HoldBreakReason reason, class_3222 notifyPlayer, String eventDetail, boolean sendMessage) {
        boolean wasHolding = this.isHoldingHands();
        if (!wasHolding) {
            if (this.getHandholdPhase() != HoldPhase.NONE) {
                this.setHandholdPhase(HoldPhase.NONE);
                this.actionController.exitHandholdControl(false);
            }
            return;
        }
        // The no-gravity and noClip flags are left untouched while shoulder carried, because
        // moveToShoulder relies on them.
        if (!this.isShoulderCarried()) {
            this.method_5875(false);
            this.field_5960 = false;
        }
        this.handholdSpringActive = false;
        this.method_5942().method_6340();
        this.method_18799(class_243.field_1353);
        this.field_64356 = true;
        this.method_5841().method_12778(HAND_HOLD_BREAK_REASON, reason.ordinal());
        this.method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
        this.method_5841().method_12778(HAND_HOLD_RECOVERING, false);
        this.setHandholdMotionState(0.0, 0.0, 0.0, false);
        this.smoothedHandholdYaw = null;
        this.prevOwnerBodyYaw = null;
        this.dragErrorTicks = 0;
        this.dragCalmTicks = 0;
        this.reacquireTicksRemaining = 0;
        this.method_5841().method_12778(HAND_HOLD_CONTACT_MODE, 0);
        this.method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0f);
        this.setHandholdPhase(HoldPhase.BREAKING);
        this.method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
        if (eventDetail != null
            && !eventDetail.isBlank()) {
            this.rememberCompanionEvent("HAND_HOLDING_RELEASED", eventDetail);
        } else {
            // Fallback text matches handholdBreakDetail, e.g. CHUNK_UNSAFE becomes "chunk unsafe".
            this.rememberCompanionEvent("HAND_HOLDING_RELEASED", "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
        }
        if (sendMessage
            && notifyPlayer != null
            && notifyPlayer.method_5805()) {
            PassiveReactionService.handHoldingStopped(this);
        }
        // Auto-resume applies only to user breaks that send a message. clearHandHolding() passes
        // false, so the no-argument form never resumes.
        this.actionController.exitHandholdControl(this.shouldResumeAfterHandhold(reason, sendMessage));
        CoreCompanionNetworking.sendHandholdBreak(this, notifyPlayer, reason);
    }
    /**
     * Resume is also refused while shoulder carried or bed cuddling, since those states own the
     * companion's movement.
     */
    private boolean shouldResumeAfterHandhold(HoldBreakReason reason, boolean sendMessage) {
        return sendMessage
            && reason == HoldBreakReason.USER
            && this.getPersistentAutoResume()
            && !this.isShoulderCarried()
            && !this.hasBedCuddleOwner();
    }
    private String handholdBreakDetail(HoldBreakReason reason) {
        return "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".";
    }
    /**
     * The synced phase is always written, but the tick counter reset, logging and the explicit
     * state packet happen only on an actual change, and the packet is sent only on the server.
     */
    private void setHandholdPhase(HoldPhase phase) {
        HoldPhase old = this.getHandholdPhase();
        this.method_5841().method_12778(HAND_HOLD_PHASE, phase.ordinal());
        if (old != phase) {
            this.handholdPhaseTicks = 0;
            CoreCompanionMod.LOGGER.debug("Companion handhold phase {} -> {}", old, phase);
            if (!this.method_73183().method_8608()) {
                CoreCompanionNetworking.sendHandholdState(this);
            }
        }
    }
    private void setHandholdTension(float tension) {
        // Tension is synced clamped to 0 to 32.
        this.method_5841().method_12778(HAND_HOLD_TENSION, Math.max(0.0f, Math.min(32.0f, tension)));
    }
    /**
     * Synced values are clamped: contact error to 0 to 32, stride speed to 0 to 4, and correction
     * strength to 0 to 1.
     */
    private void setHandholdMotionState(double contactError, double strideSpeed, double correctionStrength, boolean sprinting) {
        this.method_5841().method_12778(HAND_HOLD_CONTACT_ERROR, (float) Math.max(0.0, Math.min(32.0, contactError)));
        this.method_5841().method_12778(HAND_HOLD_STRIDE_SPEED, (float) Math.max(0.0, Math.min(4.0, strideSpeed)));
        this.method_5841().method_12778(HAND_HOLD_CORRECTION_STRENGTH, (float) Math.max(0.0, Math.min(1.0, correctionStrength)));
        this.method_5841().method_12778(HAND_HOLD_SPRINTING, sprinting);
    }
    private void setPersistentHandholdOwner(UUID owner) {
        ((AttachmentTarget) this).setAttached(CompanionHandholdAttachments.OWNER_UUID, owner == null ? "" : owner.toString());
    }
    private boolean getPersistentLeftHandPreference() {
        return ((AttachmentTarget) this).getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
    }
    private void setPersistentLeftHandPreference(boolean preferOffHand) {
        ((AttachmentTarget) this).setAttached(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE, preferOffHand);
    }
    private boolean getPersistentBreakOnWater() {
        return ((AttachmentTarget) this).getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
    }
    private boolean getPersistentAutoResume() {
        return ((AttachmentTarget) this).getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
    }
    private boolean getPersistentRecoverOnTerrain() {
        return ((AttachmentTarget) this).getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }
    /**
     * Touching each attachment with getAttachedOrCreate makes its default value exist on the
     * entity.
     */
    private void ensurePersistentHandholdPreferences() {
        AttachmentTarget target = this;
        target.getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
        target.getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
        target.getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
        target.getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }
    /**
     * Only runs on the server and only with non-blank type and detail. The in-memory copy is
     * trimmed, but the persistent memory receives the untrimmed strings.
     */
    void rememberCompanionEvent(String eventType, String detail) {
        if (eventType == null
            || eventType.isBlank()
            || detail == null
            || detail.isBlank()
            || this.method_73183().method_8608()) {
            return;
        }
        this.recentCompanionEvent = eventType.trim() + ": " + detail.trim();
        this.recentCompanionEventTick = this.method_73183().method_75260();
        CompanionPersistentMemory.rememberCompanionEvent(this, eventType, detail, companionEventPriority(eventType));
    }
    /**
     * Unknown event types get priority 35. Pull events rank highest at 82.
     */
    private int companionEventPriority(String eventType) {
        return switch (eventType) {
            case "SHOULDER_CARRY_STARTED", "HAND_HOLDING_STARTED" -> 60;
            case "SHOULDER_CARRY_STOPPED", "HAND_HOLDING_RELEASED" -> 45;
            case "BED_CUDDLE" -> 70;
            case "BED_CUDDLE_ENDED" -> 45;
            case "CHOKER_ATTACHED" -> 75;
            case "CHOKER_RELEASED" -> 55;
            case "PLAYER_LEAD_ATTACHED" -> 70;
            case "PLAYER_LEAD_PULL" -> 82;
            case "PLAYER_LEAD_REQUESTED", "PLAYER_LEAD_RELEASED" -> 50;
            case "SELF_CARE_EAT", "SELF_CARE_POTION", "SELF_CARE_ARMOR", "SELF_CARE_TOOL", "SELF_CARE_FOOD_REQUEST" -> 55;
            case "SELF_CARE_RETREAT" -> 72;
            default -> 35;
        };
    }

    public String recentCompanionEventForPrompt() {
        if (recentCompanionEvent == null
            || recentCompanionEvent.isBlank()
            || recentCompanionEventTick == Long.MIN_VALUE) {
            return "";
        }
        // Age is clamped at zero so a tick counter that moved backwards yields "0 seconds ago"
        // instead of a negative age. Events older than 2,400 ticks (2 minutes at 20 ticks per
        // second) are dropped from the prompt.
        long age = Math.max(0L, this.method_73183().method_75260() - recentCompanionEventTick);
        if (age > 2_400L) {
            return "";
        }
        // Ticks are converted to whole seconds at 20 per second, e.g. 130 ticks gives 6.5, which
        // rounds to 7 seconds.
        long seconds = Math.max(0L, Math.round(age / 20.0));
        return recentCompanionEvent + " (" + seconds + " seconds ago).";
    }

    private void syncEquipmentStacks() {
        // The six equipment slots map in order: 0 head, 1 chest, 2 legs, 3 feet, 4 main hand, 5
        // off hand.
        this.method_5673(class_1304.field_6169, this.equipmentInventory.method_5438(0));
        this.method_5673(class_1304.field_6174, this.equipmentInventory.method_5438(1));
        this.method_5673(class_1304.field_6172, this.equipmentInventory.method_5438(2));
        this.method_5673(class_1304.field_6166, this.equipmentInventory.method_5438(3));
        this.method_5673(class_1304.field_6173, this.equipmentInventory.method_5438(4));
        this.method_5673(class_1304.field_6171, this.equipmentInventory.method_5438(5));
    }

    /**
     * Runs the action with inventory reactions suppressed, then re-snapshots both inventories.
     * Changes the action made are then treated as the new baseline and never reported as gifts.
     * The previous flag value is restored, so nested calls do not turn suppression off early.
     */
    public boolean runWithoutInventoryReactions(BooleanSupplier action) {
        boolean previous = this.suppressInventoryReactions;
        this.suppressInventoryReactions = true;
        try {
            return action.getAsBoolean();
        } finally {
            this.updateInventorySnapshots();
            this.suppressInventoryReactions = previous;
        }
    }

    private void queueInventoryReactionCheck() {
        if (this.method_73183().method_8608()) {
            return;
        }
        // While suppressed, the baseline is moved forward to the current contents. This is skipped
        // when a check is already pending, so an earlier unsuppressed change is still diffed
        // against the older snapshot.
        if (this.suppressInventoryReactions) {
            if (!this.inventoryReactionPending) {
                this.updateInventorySnapshots();
            }
            return;
        }
        this.inventoryReactionPending = true;
    }

    private void processPendingInventoryReactions() {
        if (!this.inventoryReactionPending
            || this.method_73183().method_8608()) {
            return;
        }
        // The flag is cleared and the snapshot taken before the busy checks. A change seen while
        // busy is therefore absorbed silently rather than reported later.
        this.inventoryReactionPending = false;
        // The addition must be computed before updateInventorySnapshots, because it diffs the live
        // inventory against the old snapshot.
        InventoryAddition addition = this.findNetInventoryAddition();
        this.updateInventorySnapshots();
        if (addition == null
            || this.goalTaskExecutor.isRunning()
            || this.isBusyWithAction()
            || this.suppressInventoryReactions) {
            return;
        }
        PassiveReactionService.inventoryReceived(this, addition.stack(), addition.inventoryName());
        if (CompanionFoodPreferences.isFavoriteGift(this, addition.stack())) {
            class_3222 owner = this.getOwner();
            if (owner != null) {
                // A favourite gift adds 6 to the owner relationship only when an owner is present.
                // The general inventory reaction fires regardless.
                InteractionRelationshipTracker.recordInteraction(InteractionHandler.relationshipKeyFor(this, owner), "favourite gift", 6);
                this.setCatExpression(CompanionExpression.HAPPY);
            }
        }
    }

    /**
     * Equipment changes take precedence. The backpack is only examined when no net equipment
     * addition is found, so at most one addition is reported per check.
     */
    private InventoryAddition findNetInventoryAddition() {
        InventoryAddition equipmentAddition = this.findNetInventoryAddition(this.equipmentInventory, this.equipmentSnapshot, "equipment");
        if (equipmentAddition != null) {
            return equipmentAddition;
        }
        return this.findNetInventoryAddition(this.backpackInventory, this.backpackSnapshot, "backpack");
    }

}
