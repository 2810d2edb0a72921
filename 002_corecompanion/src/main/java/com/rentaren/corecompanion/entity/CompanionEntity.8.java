package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);

    private final CompanionActionController actionController;

    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private int handholdPhaseTicks;
    private int handholdRecoveryTicks;
    private boolean handholdSpringActive;
    private Float smoothedHandholdYaw;

    private Float prevOwnerBodyYaw;
    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;

    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    private boolean playerLeadWasInsideSoftRange = true;
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();

    private void attachPlayerLead(class_3222 player, class_3218 world) {
        InventorySlot leadSlot = findLeadSlot();
        if (leadSlot == null) {
            playerLeadAttachPending = false;
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return;
        }

        // The lead is taken before the owner is recorded, so a successful attach always costs
        // exactly one lead item.
        consumeOneFromSlot(leadSlot, class_1799.field_8037, world);
        playerLeadAttachPending = false;
        playerLeadOwnerUuid = player.method_5667();
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        // Starting inside the soft range means the first out-of-range tick counts as a fresh
        // departure rather than a continuation.
        playerLeadWasInsideSoftRange = true;
        escapeAttempts.beginComplianceWindow(System.currentTimeMillis());
        method_5942().method_6340();
        // The entity id is synced to clients; the UUID stays server-side and is what
        // playerLeadTarget prefers.
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
        rememberCompanionEvent(
                "PLAYER_LEAD_ATTACHED",
                "The companion put a lead/choker on the player and is holding the other end."
        );
        player.method_7353(class_2561.method_43470(method_5476().getString() + " clips the lead onto you."), true);
        method_6104(class_1268.field_5808);
    }

    /**
     * Resolves the leashed player by UUID when one is stored; otherwise by entity id,
     * falling back to the owner.
     */
    private class_3222 playerLeadTarget(class_3222 owner, int playerId) {
        if (playerLeadOwnerUuid != null) {
            // A stored UUID takes priority over the synced entity id, and the player is looked up
            // server-wide so the lead survives the entity id changing.
            if (owner != null && playerLeadOwnerUuid.equals(owner.method_5667())) return owner;
            if (this.method_73183() instanceof class_3218 world) {
                return world.method_8503().method_3760().method_14602(playerLeadOwnerUuid);
            }
            return null;
        }

        if (owner != null && owner.method_5628() == playerId) return owner;
        if (this.method_73183().method_8469(playerId) instanceof class_3222 player) return player;
        // Without a UUID, an unmatched id falls back to the owner, so this can return the owner
        // even when the id names someone else.
        return owner;
    }

    /**
     * Drags the leashed player toward the companion. Strength scales with how far past
     * a small slack the player is, so a mild lag does not snap them forward but a
     * runaway player gets dragged back. No pull happens if it would land the player
     * in a hazard.
     */
    private void pullPlayerTowardCompanion(class_3222 player, double distance) {
        class_243 toCompanion = this.method_73189().method_1020(player.method_73189());
        class_243 horizontal = new class_243(toCompanion.field_1352, 0.0D, toCompanion.field_1350);
        double horizontalLength = horizontal.method_1033();
        // With almost no horizontal separation the direction cannot be normalized, so no pull is
        // applied.
        if (horizontalLength < 0.001D) {
            return;
        }

        // Pull strength grows with distance beyond 4 blocks: 0.08 per extra block, clamped to
        // 0.05..0.42. At 6 blocks it is 0.16; at 10 blocks it reaches 0.42; at or under about 4.6
        // blocks the 0.05 floor applies.
        double excess = distance - 4.0D;
        double strength = class_3532.method_15350(excess * 0.08D, 0.05D, 0.42D);
        class_243 pull = horizontal.method_1029().method_1021(strength);
        // A small upward nudge is added only when the companion is more than 0.75 blocks above the
        // player, so a pull can help them up a step but never lifts them otherwise.
        double inward = toCompanion.field_1351 > 0.75D ? 0.08D : 0.0D;

        // The hazard test uses the position after this tick's push, not the companion's position,
        // so a pull is skipped entirely rather than shortened when its landing spot is bad.
        if (this.method_73183() instanceof class_3218 world && isUnsafePlayerLeadPullTarget(world, player.method_73189().method_1031(pull.field_1352, inward, pull.field_1350))) {
            return;
        }

        player.method_5762(pull.field_1352, inward, pull.field_1350);
    }

    private boolean isUnsafePlayerLeadPullTarget(class_3218 world, class_243 position) {
        // Checks the block at the feet, the one above (head) and the one below (ground), so a pull
        // is refused if any of the three is a hazard.
        class_2338 feet = class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350);
        return isPlayerLeadHazard(world.method_8320(feet))
                || isPlayerLeadHazard(world.method_8320(feet.method_10084()))
                || isPlayerLeadHazard(world.method_8320(feet.method_10074()));
    }

    private static boolean isPlayerLeadHazard(class_2680 state) {
        return state.method_27852(class_2246.field_10164)
                || state.method_27852(class_2246.field_10036)
                || state.method_27852(class_2246.field_22089)
                || state.method_27852(class_2246.field_10092)
                || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_17350)
                || state.method_27852(class_2246.field_23860)
                || state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_27879);
    }

    /**
     * The companion tugged the lead she is holding. Records the event and lets her react
     * to it, at most once per cooldown. The tug does not damage the player.
     */
    private void alertPlayerLeadPull(class_3222 player, double distance) {
        if (playerLeadPullAlertCooldownTicks > 0) {
            return;
        }

        // 200 ticks between alerts keeps the event log and the reaction service from firing every
        // tick while the player stays out of range.
        playerLeadPullAlertCooldownTicks = 200;
        // Locale.ROOT keeps the decimal separator a dot regardless of server locale, e.g. "6.3".
        String distanceText = String.format(Locale.ROOT, "%.1f", distance);
        String detail = "The player moved " + distanceText + " blocks away while wearing the lead/choker the companion put on them. The companion tugged the lead to pull them back. The tug should not damage the player; if the player complains, she should understand she caused the tug and should ease up or release them.";
        rememberCompanionEvent("PLAYER_LEAD_PULL", detail);
        PassiveReactionService.playerLeadPulledOwner(this, player, distance);
    }

    private InventorySlot findLeadSlot() {
        // Equipment slots are searched before the backpack, and only the first matching stack is
        // used.
        InventorySlot equipmentSlot = findLeadSlot(equipmentInventory);
        return equipmentSlot != null ? equipmentSlot : findLeadSlot(backpackInventory);
    }

    private static InventorySlot findLeadSlot(class_1263 inventory) {
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (!stack.method_7960() && stack.method_31574(class_1802.field_8719)) {
                // The stack is copied so the returned slot carries a snapshot of what was found.
                return new InventorySlot(inventory, i, stack.method_7972());
            }
        }
        return null;
    }

    private void tickHandHolding() {
        if (!this.isHoldingHands()) {
            // BREAKING is cleared one tick after hands are released, so the break state is visible
            // for at least that tick.
            if (this.getHandholdPhase() == HoldPhase.BREAKING) {
                this.setHandholdPhase(HoldPhase.NONE);
            }
            return;
        }

        // Being shoulder-carried or bed-cuddled outranks hand holding, and is checked before the
        // config so those breaks report AI_OVERRIDE.
        if (this.isShoulderCarried()) {
            this.breakHandhold(HoldBreakReason.AI_OVERRIDE);
            return;
        }

        if (this.hasBedCuddleOwner()) {
            this.breakHandhold(HoldBreakReason.AI_OVERRIDE);
            return;
        }
        if (!CoreCompanionMod.config().handHoldingEnabled()) {
            this.breakHandhold(HoldBreakReason.USER);
            return;
        }

        class_3222 owner = this.getOwner();
        HoldBreakReason breakReason = this.handholdBreakReason(owner);
        if (breakReason != null) {
            this.breakHandhold(breakReason);
            return;
        }

        this.tickHandhold(owner);
    }

    /**
     * Keeps the companion springing toward her hand-holding spot beside the owner each
     * tick, switching between direct contact, being dragged and reacquiring contact,
     * and falling back to recovery when the move would clip or fall too far behind.
     */
    public void tickHandhold(class_3222 owner) {
        this.handholdPhaseTicks++;
        // Reset every tick and set true only once a spring step is actually taken, so any early
        // return leaves it false.
        this.handholdSpringActive = false;

        HoldPhase phase = this.getHandholdPhase();
        // A fresh or just-broken hold always restarts through ATTACHING.
        if (phase == HoldPhase.NONE || phase == HoldPhase.BREAKING) {
            this.setHandholdPhase(HoldPhase.ATTACHING);
            phase = HoldPhase.ATTACHING;
        }

        float rawOwnerYaw = owner.method_73188();
        // The turn rate uses the raw yaw, while positioning uses the smoothed yaw, so a sharp turn
        // can trigger drag mode before the slot itself has swung round.
        float effectiveYaw = this.advanceSmoothedYaw(rawOwnerYaw);
        float ownerTurnRate = this.computeOwnerTurnRate(rawOwnerYaw);

        if (phase == HoldPhase.RECOVERING) {
            class_243 recoveryTarget = this.computeTargetRoot(owner, effectiveYaw);
            this.tickHandholdRecovery(owner, recoveryTarget);
            return;
        }

        actionController.tickHandholdControl(false, true);

        boolean sprinting = owner.method_5624();
        class_243 contactTarget = this.computeTargetRoot(owner, effectiveYaw);
        double contactErrorSquared = contactTarget.method_1025(this.method_73189());
        int contactMode = this.updateContactMode(sprinting, ownerTurnRate, contactErrorSquared);

        class_243 targetRoot;
        switch (contactMode) {
            case 1 -> targetRoot = this.computeSlotTarget(owner, effectiveYaw, true);
            case 2 -> {
                class_243 slot = this.computeSlotTarget(owner, effectiveYaw, false);
                // During reacquire the target blends from the relaxed slot back to the contact
                // point over 8 ticks: with 8 ticks left blend is 0, with 4 left it is 0.5, with 0
                // left it is the full contact target.
                float blend = 1.0F - reacquireTicksRemaining / 8.0F;
                targetRoot = slot.method_35590(contactTarget, class_3532.method_15363(blend, 0.0F, 1.0F));
            }
            default -> targetRoot = contactTarget;
        }

        class_243 gap = targetRoot.method_1020(this.method_73189());
        // Dragging springs harder (62% of the gap per tick versus 50%) so the companion keeps up
        // while being pulled.
        double springFactor = contactMode == 1 ? 0.62 : 0.50;
        class_243 step = gap.method_1021(springFactor);
        // If the full step would collide, a horizontal-only step is tried; if that also collides
        // or is essentially zero, the hold drops into recovery instead of sticking.
        if (this.wouldClip(step)) {
            class_243 horizontalStep = new class_243(step.field_1352, 0.0, step.field_1350);
            if (this.wouldClip(horizontalStep) || !(horizontalStep.method_1027() > 1.0e-6)) {
                this.enterRecovery(class_2338.method_49638(targetRoot));
                return;
            }
            step = horizontalStep;
        }

        this.handholdSpringActive = true;
        this.method_5875(true);
        this.field_5960 = false;

        this.method_5942().method_6340();
        class_243 posBeforeMove = this.method_73189();
        this.method_5784(class_1313.field_6308, step);

        class_243 actualMoved = this.method_73189().method_1020(posBeforeMove);
        class_243 residual = targetRoot.method_1020(this.method_73189());
        // A leftover gap over 1.7 blocks is closed by teleporting to the target, but only when
        // that spot is safe; fall distance is reset so the snap cannot cause fall damage.
        if (residual.method_1027() > 1.7 * 1.7 && this.canCatchUpToHandholdRoot(targetRoot)) {
            this.method_5814(targetRoot.field_1352, targetRoot.field_1351, targetRoot.field_1350);
            actualMoved = residual;
            this.field_6017 = 0.0;
            residual = class_243.field_1353;
        }

        // A gap still over 2.75 blocks after moving (and after any snap) means the companion fell
        // behind, so recovery takes over.
        if (residual.method_1027() > 2.75 * 2.75) {
            this.enterRecovery(class_2338.method_49638(targetRoot));
            return;
        }

        // Velocity is set to the distance actually moved, not the requested step, so client motion
        // matches where she ended up.
        this.method_18799(actualMoved);
        this.field_64356 = true;

        // Body turning is capped per tick and is fastest while reacquiring, then while dragged,
        // slowest in contact.
        float maxYawPerTick = switch (contactMode) {
            case 1 -> 18.0F;
            case 2 -> 22.0F;
            default -> 14.0F;
        };
        float newBodyYaw = rotateYawToward(this.method_73188(), effectiveYaw, maxYawPerTick);
        this.method_36456(newBodyYaw);
        this.method_5636(newBodyYaw);
        this.method_5847(newBodyYaw);
        this.method_36457(0.0F);

        // Previous-tick yaw fields are set equal to the new yaw so clients do not interpolate a
        // spin between ticks.
        this.field_5982 = newBodyYaw;

        this.field_6220 = newBodyYaw;
        this.field_6259 = newBodyYaw;

        this.field_6004 = 0.0F;

        double strideSpeed = horizontalSpeed(actualMoved);
        double rawError = Math.sqrt(contactErrorSquared);
        this.setHandholdTension((float) rawError);
        this.updateSmoothedTensionScalar(rawError, sprinting);
        this.setHandholdMotionState(rawError, strideSpeed, 0.0D, sprinting);

        // ATTACHING becomes HOLDING after 10 ticks or once the contact error is within 2.75 blocks
        // (7.5625 is 2.75 squared), whichever comes first.
        if (phase == HoldPhase.ATTACHING
                && (handholdPhaseTicks >= 10 || contactErrorSquared <= 7.5625)) {
            this.setHandholdPhase(HoldPhase.HOLDING);
        }
    }

    /** Contact modes: 0 = direct contact, 1 = being dragged, 2 = reacquiring contact. */
    private int updateContactMode(boolean sprinting, float ownerTurnRate, double contactErrorSquared) {
        int mode = this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE);

        // 0.3025 is 0.55 squared, so contact counts as strained beyond 0.55 blocks of error.
        boolean errorHigh = contactErrorSquared > 0.30250000000000005;
        boolean turningHard = ownerTurnRate > 9.0F;
        boolean tugging = errorHigh || sprinting || turningHard;

        // Hysteresis: contact needs 4 consecutive strained ticks to start dragging, dragging needs
        // 6 calm ticks to start reacquiring, and any strain during reacquire jumps straight back
        // to dragging.
        switch (mode) {
            case 1 -> {
                if (tugging) {
                    dragCalmTicks = 0;
                } else if (++dragCalmTicks >= 6) {
                    mode = 2;
                    reacquireTicksRemaining = 8;
                    dragCalmTicks = 0;
                }
            }
            case 2 -> {
                if (tugging) {
                    mode = 1;
                    // Setting the counter to 4 here keeps it from being reset to zero on the way
                    // back into drag mode, where this counter is not used.
                    dragErrorTicks = 4;
                    reacquireTicksRemaining = 0;
                } else if (--reacquireTicksRemaining <= 0) {
                    mode = 0;
                    reacquireTicksRemaining = 0;
                }
            }
            default -> {
                if (tugging) {
                    if (++dragErrorTicks >= 4) {
                        mode = 1;
                        dragErrorTicks = 0;
                    }
                } else {
                    dragErrorTicks = 0;
                }
            }
        }

        // The tracked value is written only on change, to avoid marking it dirty every tick.
        if (this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE) != mode) {
            this.method_5841().method_12778(HAND_HOLD_CONTACT_MODE, mode);
        }
        return mode;
    }

    private float computeOwnerTurnRate(float currentOwnerYaw) {
        // The first call has no previous yaw and reports no turn.
        if (prevOwnerBodyYaw == null) {
            prevOwnerBodyYaw = currentOwnerYaw;
            return 0.0F;
        }
        float delta = Math.abs(class_3532.method_15393(currentOwnerYaw - prevOwnerBodyYaw));
        prevOwnerBodyYaw = currentOwnerYaw;
        return delta;
    }

    private static float rotateYawToward(float current, float target, float maxStep) {
        // Yaw differences are wrapped to -180..180 so the shortest direction is taken, e.g. from
        // 170 to -170 is +20, not -340.
        float delta = class_3532.method_15393(target - current);
        if (delta > maxStep) delta = maxStep;
        else if (delta < -maxStep) delta = -maxStep;
        return class_3532.method_15393(current + delta);
    }

    private class_243 computeSlotTarget(class_1657 owner, float yaw, boolean drag) {
        boolean playerLeftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        double forwardOffset = drag ? -0.32 : -0.05;
        class_243 root = owner.method_73189().method_1019(handOffset(
                yaw,
                owner.method_17682(),
                playerLeftHand,
                0.70,
                forwardOffset,
                0.0
        ));
        return this.groundHandholdRoot(owner, root);
    }

    /** Low-passes the owner's body yaw so a single-tick snap doesn't slam the hold instantly. */
    private float advanceSmoothedYaw(float currentYaw) {
        if (smoothedHandholdYaw == null) {
            smoothedHandholdYaw = currentYaw;
            return currentYaw;
        }
        float delta = class_3532.method_15393(currentYaw - smoothedHandholdYaw);
        // Each tick moves 60% of the wrapped remaining angle: a 90 degree snap becomes 54, then
        // about 75.6, then about 84.2.
        smoothedHandholdYaw = class_3532.method_15393(smoothedHandholdYaw + delta * 0.60f);
        return smoothedHandholdYaw;
    }

    private void updateSmoothedTensionScalar(double rawError, boolean sprinting) {
        // Errors up to 0.05 blocks read as zero tension; the scalar reaches 1 at 0.27 blocks (0.05
        // + 0.22).
        double excess = Math.max(0.0D, rawError - 0.05D);
        float rawScalar = (float) class_3532.method_15350(excess / 0.22D, 0.0D, 1.0D);

        float current = this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION);
        // Sprinting smooths more slowly, so tension responds less to the jitter of fast movement.
        float alpha = sprinting ? 0.08f : 0.18f;
        float next = current + (rawScalar - current) * alpha;
        this.method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, class_3532.method_15363(next, 0.0F, 1.0F));
    }

    private void tickHandholdRecovery(class_3222 owner, class_243 targetRoot) {
        this.handholdRecoveryTicks++;
        this.setHandholdTension((float) targetRoot.method_1022(this.method_73189()));
        this.method_5988().method_6226(owner, 30.0F, 30.0F);
        actionController.tickHandholdControl(false, true);

        // The step is 38% of the gap, capped at 0.55 blocks per tick walking or 1.10 sprinting.
        double recoveryStepLimit = owner.method_5624() ? 1.10 : 0.55;
        class_243 directStep = clampVecLength(targetRoot.method_1020(this.method_73189()).method_1021(0.38), recoveryStepLimit);

        boolean directStepClear = !this.wouldClip(directStep);
        if (directStepClear) {
            this.method_5875(false);
            this.field_5960 = false;
            this.method_5784(class_1313.field_6308, directStep);
            this.method_18799(directStep.method_1021(0.60));
            this.faceHandHoldingJoint(owner);
            this.field_64356 = true;

            this.setHandholdMotionState(
                    targetRoot.method_1022(this.method_73189()),
                    horizontalSpeed(directStep),
                    1.0D,
                    owner.method_5624());
        }

        // Recovery ends only after a clear step lands within 2.75 blocks; after 20 ticks without
        // that the hold breaks as CHUNK_UNSAFE.
        if (directStepClear && targetRoot.method_1025(this.method_73189()) <= 7.5625) {
            this.method_5942().method_6340();
            this.method_5841().method_12778(HAND_HOLD_RECOVERING, false);
            this.setHandholdPhase(HoldPhase.HOLDING);
        } else if (this.handholdRecoveryTicks > 20) {
            this.breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
        }
    }

    private static class_243 clampVecLength(class_243 vector, double maxLength) {
        double length = vector.method_1033();
        // Near-zero vectors are returned unchanged to avoid dividing by a tiny length.
        if (length <= maxLength || length < 1.0e-6) return vector;
        return vector.method_1021(maxLength / length);
    }

    private class_243 computeTargetRoot(class_1657 owner, float yaw) {
        boolean playerLeftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        class_243 playerHand = this.getCoarseHolderAnchor(owner, yaw);
        class_243 companionHeldHandOffset = handOffset(
                yaw,
                this.method_17682(),
                !playerLeftHand,
                0.34,
                0.04,
                0.50
        );
        class_243 root = playerHand.method_1020(companionHeldHandOffset);
        return this.groundHandholdRoot(owner, root);
    }

    private class_243 groundHandholdRoot(class_1657 owner, class_243 root) {
        if (this.method_73183() instanceof class_3218 world) {
            int baseY = class_3532.method_15357(owner.method_23318());
            // Heights are tried nearest first, alternating up and down to 3 blocks, around the
            // owner's feet.
            int[] yOffsets = {0, 1, -1, 2, -2, 3, -3};
            for (int yOffset : yOffsets) {
                double candidateY = baseY + yOffset;
                class_243 candidate = new class_243(root.field_1352, candidateY, root.field_1350);
                if (this.isSafeHandholdRoot(world, candidate)) {
                    return candidate;
                }
            }
            // With no safe height found, the owner's exact Y is used anyway; callers then rely on
            // clip and safety checks to reject it.
            return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
        }

        return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
    }

    private boolean isSafeHandholdRoot(class_3218 world, class_243 root) {
        class_2338 feetBlock = class_2338.method_49638(root);
        class_2338 belowBlock = feetBlock.method_10074();
        // Safe means solid ground below, no fluid at feet or head height, and the companion's box
        // fits without collision at that spot.
        if (world.method_8320(belowBlock).method_26220(world, belowBlock).method_1110()) {
            return false;
        }
        if (!world.method_8316(feetBlock).method_15769() || !world.method_8316(feetBlock.method_10084()).method_15769()) {
            return false;
        }

        class_238 candidateBox = this.method_5829().method_997(root.method_1020(this.method_73189()));
        return world.method_8587(this, candidateBox);
    }

    private boolean canCatchUpToHandholdRoot(class_243 root) {
        if (this.method_73183() instanceof class_3218 world) {
            return this.isSafeHandholdRoot(world, root);
        }
        // Off the server there is no world to check, so catching up is allowed.
        return true;
    }

    private class_243 getCoarseHolderAnchor(class_1657 owner, float yaw) {
        return owner.method_73189().method_1019(handOffset(
                yaw,
                owner.method_17682(),
                this.method_5841().method_12789(HAND_HOLD_LEFT_HAND),
                0.36,
                0.05,
                0.56
        ));
    }

    public static class_243 handOffset(
            float bodyYaw,
            double height,
            boolean leftSide,
            double sideOffset,
            double forwardOffset,
            double heightFactor
    ) {
        double yawRadians = Math.toRadians(bodyYaw);
        // These vectors follow Minecraft's yaw convention, where yaw 0 faces +Z: forward is (-sin,
        // cos) and the right vector is (-cos, -sin); leftSide flips the side offset.
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double sideSign = leftSide ? -1.0 : 1.0;

        return new class_243(
                rightX * sideOffset * sideSign + forwardX * forwardOffset,
                height * heightFactor,
                rightZ * sideOffset * sideSign + forwardZ * forwardOffset
        );
    }

    private HoldBreakReason handholdBreakReason(class_3222 owner) {
        // Checks run from most to least fundamental, so the first matching reason is the one
        // reported.
        if (owner == null || owner.method_14239() || this.method_73183() == null) {
            return HoldBreakReason.INVALID_OWNER;
        }
        if (!this.method_5805() || !owner.method_5805()) {
            return HoldBreakReason.DEATH;
        }
        if (owner.method_51469() != this.method_73183() || this.method_30230() || owner.method_30230()) {
            return HoldBreakReason.PORTAL;
        }
        if (this.method_5765() || owner.method_5765()) {
            return HoldBreakReason.VEHICLE;
        }
        if (this.getPersistentBreakOnWater() && (this.method_5799() || owner.method_5799())) {
            return HoldBreakReason.WATER;
        }
        if (this.isBusyWithAction()) {
            return HoldBreakReason.AI_OVERRIDE;
        }
        if (this.isHandholdChunkUnsafe(owner)) {
            return HoldBreakReason.CHUNK_UNSAFE;
        }
        // 400 is 20 squared, so the hold breaks when the owner is more than 20 blocks away.
        if (this.method_5858(owner) > 400.0) {
            return HoldBreakReason.TOO_FAR;
        }
        return null;
    }

}
