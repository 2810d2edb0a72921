/*
 * Runs two per-tick server behaviours for the companion: a lead on a player and hand-holding with
 * its owner. For the lead, the companion first walks to the owner while playerLeadAttachPending is
 * set, then spends one lead from its inventories. After that it follows the leashed player, tugs
 * them back past 4 blocks, alerts past 6 and snaps the lead past 28. Hand-holding runs a phase
 * machine (ATTACHING, HOLDING, RECOVERING, BREAKING) plus a synced contact mode (0 normal, 1 drag,
 * 2 reacquire), springing the companion toward an anchor beside the owner. Smoothed yaw, turn
 * rate, tension and the hysteresis counters change on each call, so calling a tick method twice in
 * one tick speeds them up.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionPathBackend;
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

/**
 * The companion entity, with equipment and backpack inventories.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    /**
     * Synced entity id of the leashed player; tickPlayerLead writes -1 here to clear it, and any
     * negative value means no active lead.
     */
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327);
    /**
     * Synced side flag that computeSlotTarget passes to handOffset to pick which side of the owner
     * the slot anchor sits on.
     */
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13323);
    /**
     * Synced recovery flag; tickHandholdRecovery clears it when the gap closes back within 2.75
     * blocks.
     */
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13323);
    /**
     * Synced contact mode read and written by updateContactMode: 0 normal, 1 drag, 2 reacquire.
     */
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13327);
    /**
     * Synced tension scalar kept in [0,1] by updateSmoothedTensionScalar.
     */
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(
            CompanionEntity.class,
            class_2943.field_13320);
    /**
     * The six equipment slots are searched for a lead before the 27 backpack slots.
     */
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    /**
     * While true, tickPlayerLead only runs the attach approach and skips all follow and pull
     * logic.
     */
    private boolean playerLeadAttachPending;
    /**
     * Kept when the synced id is cleared, so a player who leaves and rejoins is found again by
     * UUID even though their entity id changes.
     */
    private UUID playerLeadOwnerUuid;
    /**
     * Counts ticks in hand-holding; tickHandhold uses it to leave ATTACHING after 10 ticks.
     */
    private int handholdPhaseTicks;
    /**
     * Counts recovery ticks; more than 20 breaks the hold.
     */
    private int handholdRecoveryTicks;
    private boolean handholdSpringActive;
    /**
     * Null until the first hand-hold tick seeds it with the owner's raw yaw.
     */
    private Float smoothedHandholdYaw;
    /**
     * Null until the first turn-rate sample, so the first tick reports a rate of 0.
     */
    private Float prevOwnerBodyYaw;
    /**
     * Consecutive high-stress ticks seen in normal mode; 4 are needed to enter drag.
     */
    private int dragErrorTicks;
    /**
     * Consecutive calm ticks seen in drag; 6 are needed to move on to reacquire.
     */
    private int dragCalmTicks;
    /**
     * Ticks left in reacquire; it starts at 8 and sets the blend between the slot anchor and the
     * normal anchor.
     */
    private int reacquireTicksRemaining;
    /**
     * One countdown shared by the attach approach and the lead follow; each re-issues movement at
     * most every 10 ticks unless idle.
     */
    private int playerLeadRepathTicks;
    /**
     * Ticks until the next pull alert may fire; set to 200 after each alert.
     */
    private int playerLeadPullAlertCooldownTicks;
    /**
     * Starts true so the first time the player moves past 4 blocks counts as a yank.
     */
    private boolean playerLeadWasInsideSoftRange = true;
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();

    /**
     * Called each tick; returns at once off the server or when no lead is active or pending.
     */
    private void tickPlayerLead() {
        if (!(this.method_37908() instanceof class_3218 serverLevel)) {
            return;
        }

        class_3222 owner = this.getOwner();
        if (this.playerLeadAttachPending) {
            this.tickPlayerLeadAttach(owner, serverLevel);
            return;
        }

        int currentPlayerOwnerId = this.getPlayerLeadOwnerId();
        // A negative id alone is not enough to stop: if the UUID is still set, the lead is dormant
        // and is looked up again below.
        if (currentPlayerOwnerId < 0 && this.playerLeadOwnerUuid == null) {
            return;
        }
        // The cooldown counts down on every tick the lead is active or dormant, even when no alert
        // is possible.
        if (this.playerLeadPullAlertCooldownTicks > 0) {
            this.playerLeadPullAlertCooldownTicks--;
        }

        class_3222 leashedPlayer = this.playerLeadTarget(owner, currentPlayerOwnerId);
        // The synced id is cleared and movement stops, but the UUID stays, so the lead resumes
        // once the player is found again in this level.
        if (leashedPlayer == null
                || leashedPlayer.method_14239()
                || leashedPlayer.method_51469() != serverLevel) {
            this.method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
            this.method_5942().method_6340();
            this.actionController.pathBackend().stop(this);
            return;
        }
        if (!leashedPlayer.method_5805() || !this.method_5805()) {
            this.releasePlayerLead(leashedPlayer, true);
            return;
        }
        // Happens after a rejoin gives the player a new entity id; the id is re-synced and
        // soft-range tracking restarts so no yank is recorded at once.
        if (this.getPlayerLeadOwnerId() != leashedPlayer.method_5628()) {
            this.method_5841().method_12778(PLAYER_LEAD_OWNER_ID, leashedPlayer.method_5628());
            this.playerLeadWasInsideSoftRange = true;
            this.rememberCompanionEvent("PLAYER_LEAD_REATTACHED", "The player rejoined and the companion still has the lead/choker attached.");
            leashedPlayer.method_7353(class_2561.method_43470(this.method_5476().getString() + " still has the lead clipped onto you."), true);
        }
        this.playerLeadOwnerUuid = leashedPlayer.method_5667();
        this.maybeFirePraise(leashedPlayer);

        double distanceSq = this.method_5858(leashedPlayer);
        // Squared distances are compared, so 28 blocks means 784; beyond that the lead breaks and
        // counts as a snap attempt.
        if (distanceSq > 28.0 * 28.0) {
            leashedPlayer.method_7353(class_2561.method_43470(this.method_5476().getString() + "'s lead snapped because you got too far away."), true);
            this.recordEscapeAttempt(EscapeAttemptTracker.Kind.SNAP, leashedPlayer);
            this.releasePlayerLead(leashedPlayer, false);
            return;
        }

        this.method_5988().method_35111(leashedPlayer);
        double distance = Math.sqrt(distanceSq);
        this.tickPlayerLeadFollow(leashedPlayer, distance);

        // A yank is recorded only on the tick the player crosses from inside 4 blocks to outside.
        // For distances 3.8, 4.3, 5.0 it fires once, at 4.3.
        boolean insideSoftLead = distance <= 4.0;
        if (distance > 4.0) {
            if (this.playerLeadWasInsideSoftRange) {
                this.recordEscapeAttempt(EscapeAttemptTracker.Kind.YANK, leashedPlayer);
            }
            this.pullPlayerTowardCompanion(leashedPlayer, distance);
        }
        this.playerLeadWasInsideSoftRange = insideSoftLead;

        // Past 6 blocks an alert is requested every tick, but alertPlayerLeadPull lets at most one
        // through per 200 ticks.
        boolean hardLeadTension = distance > 6.0;
        if (hardLeadTension) {
            this.alertPlayerLeadPull(leashedPlayer, distance);
        }
    }

    /**
     * Decides each tick whether the companion follows the leashed player or stands still next to
     * them.
     */
    private void tickPlayerLeadFollow(class_3222 leashedPlayer, double distance) {
        CompanionPathBackend pathBackend = this.actionController.pathBackend();
        boolean playerMoving = horizontalSpeed(leashedPlayer.method_18798()) > 0.025;
        // The countdown drops on every call, including calls that take the early stop branch.
        boolean repathDue = --this.playerLeadRepathTicks <= 0;

        // Close (2.25 blocks or less) to a player standing still: movement stops, and the
        // countdown is zeroed so the next move re-paths at once.
        if (distance <= 2.25 && !playerMoving) {
            if (!pathBackend.isIdle(this)) {
                pathBackend.stop(this);
            }
            this.playerLeadRepathTicks = 0;
            return;
        }

        // A new path goes out every 10 ticks, or sooner if the backend has gone idle.
        if (repathDue || pathBackend.isIdle(this)) {
            this.playerLeadRepathTicks = 10;
            pathBackend.startMovingTo(this, playerLeadFollowTarget(leashedPlayer, distance), 1.15);
        }
    }

    /**
     * Beyond 4 blocks, or when the player is nearly still, the target is the player's own block;
     * otherwise it is a point trailing behind them.
     */
    private class_2338 playerLeadFollowTarget(class_3222 leashedPlayer, double distance) {
        if (distance > 4.0) {
            return leashedPlayer.method_24515();
        }

        class_243 playerVelocity = leashedPlayer.method_18798();
        double speed = horizontalSpeed(playerVelocity);
        if (speed < 0.025) {
            return leashedPlayer.method_24515();
        }

        // The point sits 1.35 blocks back along the player's horizontal direction of travel. With
        // velocity (0.2, 0, 0) the speed is 0.2, so followX is the player's x minus 1.35 and
        // followZ equals the player's z.
        double trailDistance = 1.35;
        double followX = leashedPlayer.method_23317() - playerVelocity.field_1352 / speed * trailDistance;
        double followZ = leashedPlayer.method_23321() - playerVelocity.field_1350 / speed * trailDistance;
        return class_2338.method_49637(followX, leashedPlayer.method_23318(), followZ);
    }

    /**
     * Approach phase of attaching: runs each tick while playerLeadAttachPending is set, until the
     * owner is in reach or the attempt is abandoned.
     */
    private void tickPlayerLeadAttach(class_3222 owner, class_3218 serverLevel) {
        // A missing, dead or cross-level owner, or a dead companion, drops the pending attach
        // quietly.
        if (owner == null || !owner.method_5805() || owner.method_51469() != this.method_37908() || !this.method_5805()) {
            this.playerLeadAttachPending = false;
            this.method_5942().method_6340();
            return;
        }

        InventorySlot leadSlot = this.findLeadSlot();
        if (leadSlot == null) {
            this.playerLeadAttachPending = false;
            this.method_5942().method_6340();
            owner.method_7353(
                    class_2561.method_43470(this.method_5476().getString() + " cannot put the lead on you because she is not carrying one anymore."),
                    true);
            return;
        }

        this.method_5988().method_35111(owner);
        // The reach is 2.15 blocks, compared squared; outside it the move toward the owner is
        // re-issued every 10 ticks or sooner.
        if (this.method_5858(owner) > 2.15 * 2.15) {
            if (--this.playerLeadRepathTicks <= 0 || this.method_5942().method_6357()) {
                this.playerLeadRepathTicks = 10;
                this.method_5942().method_6335(owner, 1.15);
            }
            return;
        }

        this.attachPlayerLead(owner, serverLevel);
    }

    /**
     * Searches for the lead again, because this method can be reached on its own and the slot may
     * have emptied since the last check.
     */
    private void attachPlayerLead(class_3222 owner, class_3218 serverLevel) {
        InventorySlot leadSlot = this.findLeadSlot();
        if (leadSlot == null) {
            this.playerLeadAttachPending = false;
            owner.method_7353(
                    class_2561.method_43470(this.method_5476().getString() + " needs a lead in her inventory first."),
                    true);
            return;
        }

        // One lead is used from the slot found; the follow, alert and soft-range state is then
        // reset so the new lead starts clean.
        this.consumeOneFromSlot(leadSlot, class_1799.field_8037, serverLevel);
        this.playerLeadAttachPending = false;
        this.playerLeadOwnerUuid = owner.method_5667();
        this.playerLeadRepathTicks = 0;
        this.playerLeadPullAlertCooldownTicks = 0;
        this.playerLeadWasInsideSoftRange = true;
        // Compliance is timed in wall-clock milliseconds, not game ticks.
        this.escapeAttempts.beginComplianceWindow(System.currentTimeMillis());
        this.method_5942().method_6340();
        this.method_5841().method_12778(PLAYER_LEAD_OWNER_ID, owner.method_5628());
        this.rememberCompanionEvent("PLAYER_LEAD_ATTACHED", "The companion put a lead/choker on the player and is holding the other end.");
        owner.method_7353(
                class_2561.method_43470(this.method_5476().getString() + " clips the lead onto you."),
                true);
        this.method_6104(class_1268.field_5808);
    }

    /**
     * Resolves the leashed player. The stored UUID comes first (the owner when it matches, else
     * the server's player list). Without a UUID, the entity id is used.
     */
    private class_3222 playerLeadTarget(class_3222 owner, int playerId) {
        if (this.playerLeadOwnerUuid != null) {
            if (owner != null && this.playerLeadOwnerUuid.equals(owner.method_5667())) {
                return owner;
            }
            if (!(this.method_37908() instanceof class_3218 serverLevel)) {
                return null;
            }
            // Returns null if that UUID is not among the server's players, which makes
            // tickPlayerLead park the lead.
            return serverLevel.method_8503().method_3760().method_14602(this.playerLeadOwnerUuid);
        }
        if (owner != null && owner.method_5628() == playerId) {
            return owner;
        }
        // If the id does not resolve to a server player, this falls back to the owner, who may
        // itself be null.
        return this.method_37908().method_8469(playerId) instanceof class_3222 candidate ? candidate : owner;
    }

    /**
     * Nudges the player horizontally toward the companion, harder the further beyond 4 blocks they
     * are.
     */
    private void pullPlayerTowardCompanion(class_3222 player, double distance) {
        class_243 toCompanion = this.method_19538().method_1020(player.method_19538());
        class_243 horizontal = new class_243(toCompanion.field_1352, 0.0, toCompanion.field_1350);
        double horizontalLength = horizontal.method_1033();
        // When the two stand almost on the same vertical line, no direction can be normalised, so
        // nothing is pulled.
        if (horizontalLength < 0.001) {
            return;
        }

        double excess = distance - 4.0;
        // The strength is clamp(excess * 0.08, 0.05, 0.42). At 6 blocks it is 0.16; at 4.2 the raw
        // 0.016 rises to 0.05; at 10 the raw 0.48 is capped at 0.42.
        double pullStrength = class_3532.method_15350(excess * 0.08, 0.05, 0.42);
        class_243 pull = horizontal.method_1029().method_1021(pullStrength);
        // A small upward lift is added only when the companion stands more than 0.75 blocks above
        // the player.
        double verticalPull = toCompanion.field_1351 > 0.75 ? 0.08 : 0.0;
        // The position the player would reach after this pull is checked first, and the pull is
        // skipped entirely if it is hazardous.
        if (this.method_37908() instanceof class_3218 serverLevel
                && isUnsafePlayerLeadPullTarget(serverLevel, player.method_19538().method_1031(pull.field_1352, verticalPull, pull.field_1350))) {
            return;
        }
        player.method_5762(pull.field_1352, verticalPull, pull.field_1350);
        player.field_6037 = true;
    }

    /**
     * Rounds the predicted position to a block and checks the feet block plus two blocks next to
     * it; any hazard among the three blocks the pull.
     */
    private boolean isUnsafePlayerLeadPullTarget(class_3218 serverLevel, class_243 position) {
        class_2338 feet = class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350);
        return isPlayerLeadHazard(serverLevel.method_8320(feet))
                || isPlayerLeadHazard(serverLevel.method_8320(feet.method_10084()))
                || isPlayerLeadHazard(serverLevel.method_8320(feet.method_10074()));
    }

    /**
     * Lists nine block types; a state matching any one of them counts as a hazard.
     */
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
     * Rate-limited: at most one alert per 200 ticks. It records an event and passes the distance
     * to the reaction service.
     */
    private void alertPlayerLeadPull(class_3222 player, double distance) {
        if (this.playerLeadPullAlertCooldownTicks > 0) {
            return;
        }
        this.playerLeadPullAlertCooldownTicks = 200;
        // Locale.ROOT keeps a dot as the decimal separator, so 6.27 becomes "6.3" whatever the
        // server's locale.
        String distanceText = String.format(Locale.ROOT, "%.1f", distance);
        String detail = "The player moved " + distanceText
                + " blocks away while wearing the lead/choker the companion put on them. "
                + "The companion tugged the lead to pull them back. The tug should not damage the player; "
                + "if the player complains, she should understand she caused the tug and should ease up or release them.";
        this.rememberCompanionEvent("PLAYER_LEAD_PULL", detail);
        PassiveReactionService.playerLeadPulledOwner(this, player, distance);
    }

    /**
     * Returns the first lead found, checking equipment before the backpack, or null when neither
     * holds one.
     */
    private InventorySlot findLeadSlot() {
        InventorySlot equipmentLead = findLeadSlot(this.equipmentInventory);
        if (equipmentLead != null) {
            return equipmentLead;
        }
        return findLeadSlot(this.backpackInventory);
    }

    /**
     * Scans slots in order and returns the first non-empty lead stack with its inventory, index
     * and a stack taken from it.
     */
    private static InventorySlot findLeadSlot(class_1263 inventory) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && stack.method_31574(class_1802.field_8719)) {
                return new InventorySlot(inventory, slot, stack.method_7972());
            }
        }
        return null;
    }

    /**
     * Per-tick server driver for hand-holding: breaks the hold when it can no
     * longer continue, otherwise runs the owner-hold loop.
     */
    private void tickHandHolding() {
        // With no active hold, a leftover BREAKING phase settles to NONE here.
        if (!this.isHoldingHands()) {
            if (this.getHandholdPhase() == HoldPhase.BREAKING) {
                this.setHandholdPhase(HoldPhase.NONE);
            }
            return;
        }
        // The overrides are checked in a fixed order: shoulder carry and bed cuddle count as AI
        // overrides, and a disabled config counts as a user break.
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
        // Any other reason to break comes from handholdBreakReason; null means the hold may go on.
        HoldBreakReason breakReason = this.handholdBreakReason(owner);
        if (breakReason != null) {
            this.breakHandhold(breakReason);
            return;
        }
        this.tickHandhold(owner);
    }

    /**
     * Owner-hold loop. Springs the companion toward the hand-holding root each
     * tick, switching between normal, drag and reacquire contact, and falls
     * back to recovery when the step would clip or the gap grows too large.
     */
    public void tickHandhold(class_3222 owner) {
        // The spring flag is set false first and only turned back on once a spring step is
        // actually applied.
        this.handholdPhaseTicks++;
        this.handholdSpringActive = false;
        HoldPhase phase = this.getHandholdPhase();
        // A hold that starts from NONE or BREAKING restarts in ATTACHING.
        if (phase == HoldPhase.NONE || phase == HoldPhase.BREAKING) {
            this.setHandholdPhase(HoldPhase.ATTACHING);
            phase = HoldPhase.ATTACHING;
        }

        // Smooth the owner's body yaw before using it as the anchor direction.
        float rawOwnerYaw = owner.method_43078();
        float effectiveYaw = advanceSmoothedYaw(rawOwnerYaw);
        // The owner's turn rate feeds drag detection.
        float ownerTurnRate = computeOwnerTurnRate(rawOwnerYaw);

        // Recovery uses the same smoothed anchor but skips contact modes and the spring entirely.
        if (phase == HoldPhase.RECOVERING) {
            class_243 anchor = this.computeTargetRoot(owner, effectiveYaw);
            this.tickHandholdRecovery(owner, anchor);
            return;
        }

        this.actionController.tickHandholdControl(false, true);

        boolean ownerSprinting = owner.method_5624();
        class_243 anchor = this.computeTargetRoot(owner, effectiveYaw);
        // Squared distance to the normal anchor. It drives contact-mode stress, and its square
        // root becomes the tension.
        double error = anchor.method_1025(this.method_19538());

        // Update the contact mode before positioning the companion.
        int contactMode = this.updateContactMode(ownerSprinting, ownerTurnRate, error);

        // Pick the anchor to spring toward based on the current contact mode.
        class_243 effectiveAnchor;
        switch (contactMode) {
            case 1 -> effectiveAnchor = computeSlotTarget(owner, effectiveYaw, true);
            case 2 -> {
                // Lerp from the slot anchor back toward the normal anchor as
                // reacquireTicksRemaining counts down to zero.
                class_243 slotAnchor = computeSlotTarget(owner, effectiveYaw, false);
                // The mode update runs first and sets 8 on the entry tick, so t is 0 then; it
                // rises to 0.125 at 7 and 0.5 at 4, reaching the normal anchor at 0.
                float t = 1.0F - (float) reacquireTicksRemaining / 8.0F;
                effectiveAnchor = slotAnchor.method_35590(anchor, class_3532.method_15363(t, 0.0F, 1.0F));
            }
            default -> effectiveAnchor = anchor;
        }

        class_243 correction = effectiveAnchor.method_1020(this.method_19538());
        // Drag contact: stiffer spring.
        double stiffness = switch (contactMode) {
            case 1 -> 0.62;
            case 2 -> 0.50;
            default -> 0.50;
        };
        class_243 desiredStep = correction.method_1021(stiffness);
        // If the full step would clip, the vertical part is dropped; if the flat step also clips
        // or is negligible (squared length 1e-6 or less), recovery starts instead.
        if (this.wouldClip(desiredStep)) {
            class_243 horizontalStep = new class_243(desiredStep.field_1352, 0.0, desiredStep.field_1350);
            if (this.wouldClip(horizontalStep) || horizontalStep.method_1027() <= 1.0E-6) {
                this.enterRecovery(class_2338.method_49638(effectiveAnchor));
                return;
            }
            desiredStep = horizontalStep;
        }

        this.handholdSpringActive = true;
        this.method_5875(true);
        this.field_5960 = false;
        this.method_5942().method_6340();
        // The position is measured before and after the move because the move can be cut short.
        // actualMove is what really happened, and residual is the gap still left.
        class_243 beforeSpring = this.method_19538();
        this.method_5784(class_1313.field_6308, desiredStep);
        class_243 afterSpring = this.method_19538();
        class_243 actualMove = afterSpring.method_1020(beforeSpring);
        class_243 residual = effectiveAnchor.method_1020(this.method_19538());

        // Snap to the anchor when the spring falls too far behind and the root is reachable.
        if (residual.method_1027() > 1.70 * 1.70 && this.canCatchUpToHandholdRoot(effectiveAnchor)) {
            this.method_5814(effectiveAnchor.field_1352, effectiveAnchor.field_1351, effectiveAnchor.field_1350);
            // After the snap, velocity uses the snapped distance and the residual becomes zero, so
            // the recovery check below cannot fire.
            actualMove = residual;
            this.field_6017 = 0.0;
            residual = class_243.field_1353;
        }

        // Enter recovery when the remaining gap is still too large.
        if (residual.method_1027() > 2.75 * 2.75) {
            this.enterRecovery(class_2338.method_49638(effectiveAnchor));
            return;
        }

        // Velocity is set to the actual movement delta.
        this.method_18799(actualMove);
        this.field_6007 = true;
        // Maximum yaw change per tick depends on the contact mode.
        float yawTolerance = switch (contactMode) {
            case 1 -> 18.0F;
            case 2 -> 22.0F;
            default -> 14.0F;
        };
        // Every yaw field gets the same clamped value and pitch is zeroed, so body, head and
        // current facing stay in line.
        float targetYaw = rotateYawToward(this.method_43078(), effectiveYaw, yawTolerance);
        this.method_36456(targetYaw);
        this.method_5636(targetYaw);
        this.method_5847(targetYaw);
        this.method_36457(0.0F);
        this.field_5982 = targetYaw;
        this.field_6220 = targetYaw;
        this.field_6259 = targetYaw;
        this.field_6004 = 0.0F;

        double horizontalMove = horizontalSpeed(actualMove);
        // Tension is measured to the normal anchor, not to the drag or reacquire anchor the spring
        // actually used.
        double rawTension = Math.sqrt(error);
        this.setHandholdTension((float) rawTension);
        this.updateSmoothedTensionScalar(rawTension, ownerSprinting);
        this.setHandholdMotionState(rawTension, horizontalMove, 0.0, ownerSprinting);
        // ATTACHING turns into HOLDING after 10 ticks, or sooner once within 2.75 blocks of the
        // anchor.
        if (phase == HoldPhase.ATTACHING && (this.handholdPhaseTicks >= 10 || error <= 2.75 * 2.75)) {
            this.setHandholdPhase(HoldPhase.HOLDING);
        }
    }

    /**
     * Updates contactMode with hysteresis to prevent rapid oscillation:
     * - drag requires 4 consecutive high-stress ticks to enter
     * - drag requires 6 consecutive calm ticks to exit
     * - reacquire is a fixed 8-tick state after drag clears, then returns to normal
     */
    private int updateContactMode(boolean ownerSprinting, float ownerTurnRate,
                                   double errorSq) {
        // Starts from the synced value, so the mode survives between ticks and is shared with
        // clients.
        int mode = this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE);
        // Enter drag on high error, sprint, or a high owner turn rate.
        boolean highStress = errorSq > 0.55 * 0.55
                || ownerSprinting
                || ownerTurnRate > 9.0F;

        switch (mode) {
            case 1 -> {
                if (highStress) {
                    dragCalmTicks = 0;
                } else {
                    dragCalmTicks++;
                    if (dragCalmTicks >= 6) {
                        mode = 2;
                        reacquireTicksRemaining = 8;
                        dragCalmTicks = 0;
                    }
                }
            }
            case 2 -> {
                if (highStress) {
                    // Strained again: jump straight back to drag.
                    mode = 1;
                    // Leaving drag this way keeps dragErrorTicks at 4. Once reacquire later ends,
                    // a single stressed tick in normal mode reaches 5 and enters drag at once.
                    dragErrorTicks = 4;
                    reacquireTicksRemaining = 0;
                } else {
                    reacquireTicksRemaining--;
                    if (reacquireTicksRemaining <= 0) {
                        mode = 0;
                        reacquireTicksRemaining = 0;
                    }
                }
            }
            default -> {
                if (highStress) {
                    dragErrorTicks++;
                    if (dragErrorTicks >= 4) {
                        mode = 1;
                        dragErrorTicks = 0;
                    }
                } else {
                    dragErrorTicks = 0;
                }
            }
        }
        // The synced value is written only when the mode actually changed.
        if (this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE) != mode) {
            this.method_5841().method_12778(HAND_HOLD_CONTACT_MODE, mode);
        }
        return mode;
    }

    /**
     * Tracks owner body-yaw turn rate in degrees per tick, used to detect
     * sharp turns that trigger drag contact.
     */
    private float computeOwnerTurnRate(float currentOwnerYaw) {
        if (prevOwnerBodyYaw == null) {
            prevOwnerBodyYaw = currentOwnerYaw;
            return 0.0F;
        }
        // The wrapped difference counts a crossing of the ±180 seam as a small turn: 179 to -179
        // gives a raw -358, which wraps to 2.
        float diff = Math.abs(class_3532.method_15393(currentOwnerYaw - prevOwnerBodyYaw));
        prevOwnerBodyYaw = currentOwnerYaw;
        return diff;
    }

    /**
     * Rotates the companion's yaw toward targetYaw by at most maxDegPerTick,
     * along the shortest arc.
     */
    private static float rotateYawToward(float current, float target, float maxDegPerTick) {
        // Example: from 10 toward 40 with a 14-degree limit, the diff of 30 is clamped to 14,
        // giving 24.
        float diff = class_3532.method_15393(target - current);
        diff = class_3532.method_15363(diff, -maxDegPerTick, maxDegPerTick);
        return class_3532.method_15393(current + diff);
    }

    /**
     * Computes the hand-slot root beside the owner, used in drag and
     * reacquire contact.
     */
    private class_243 computeSlotTarget(class_1657 owner, float smoothYawDeg, boolean firm) {
        boolean leftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        // Drag contact uses a larger negative forward offset.
        double forwardNudge = firm ? -0.32 : -0.05;
        class_243 offset = handOffset(smoothYawDeg, owner.method_17682(), leftHand,
                0.7, forwardNudge, 0.0);
        class_243 slot = owner.method_19538().method_1019(offset);
        // The raw slot beside the owner goes through groundHandholdRoot before use, the same as
        // other roots.
        return groundHandholdRoot(owner, slot);
    }

    /**
     * Advances the smoothed owner body-yaw by one tick using wrap-safe delta.
     * Returns the smoothed value to use as the spring anchor.
     */
    private float advanceSmoothedYaw(float rawBodyYaw) {
        if (smoothedHandholdYaw == null) {
            smoothedHandholdYaw = rawBodyYaw;
            return rawBodyYaw;
        }
        // Each tick closes 60% of the wrapped gap: from 0 toward 100, the value goes 60, then 84,
        // then 93.6.
        float diff = class_3532.method_15393(rawBodyYaw - smoothedHandholdYaw);
        smoothedHandholdYaw = class_3532.method_15393(smoothedHandholdYaw + diff * 0.6F);
        return smoothedHandholdYaw;
    }

    /**
     * Updates the synced smoothed tension scalar. The scalar eases toward a raw
     * target in [0,1] derived from the contact error, more slowly while the
     * owner sprints.
     */
    private void updateSmoothedTensionScalar(double tensionDistance, boolean sprinting) {
        double softStart = 0.05;
        double maxRange = 0.22;
        // Tension up to 0.05 maps to 0 and tension of 0.27 or more maps to 1. A tension of 0.16
        // gives 0.11 / 0.22 = 0.5.
        double excess = Math.max(0.0, tensionDistance - softStart);
        float rawTarget = (float) class_3532.method_15350(excess / maxRange, 0.0, 1.0);
        float current = this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION);
        // With a target of 0.5 from 0, one tick reaches 0.09 when walking but only 0.04 when
        // sprinting.
        float lerpFactor = sprinting ? 0.08F : 0.18F;
        float smoothed = current + (rawTarget - current) * lerpFactor;
        this.method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, class_3532.method_15363(smoothed, 0.0F, 1.0F));
    }

    /**
     * Moves the companion toward the anchor in small steps capped in length, and ends recovery
     * either by returning to HOLDING or by breaking the hold.
     */
    private void tickHandholdRecovery(class_3222 owner, class_243 anchor) {
        this.handholdRecoveryTicks++;
        this.setHandholdTension((float) anchor.method_1022(this.method_19538()));
        this.method_5988().method_6226(owner, 30.0F, 30.0F);
        this.actionController.tickHandholdControl(false, true);

        // A sprinting owner allows a longer recovery step.
        boolean fastOwner = owner.method_5624();
        double recoveryLimit = fastOwner ? 1.10 : 0.55;

        // The step is 38% of the gap, capped at 0.55 blocks (1.10 with a sprinting owner). A
        // 2-block gap gives 0.76, which is capped to 0.55 when walking.
        class_243 correction = clampVecLength(anchor.method_1020(this.method_19538()).method_1021(0.38), recoveryLimit);
        boolean safeToMove = !this.wouldClip(correction);
        if (safeToMove) {
            this.method_5875(false);
            this.field_5960 = false;
            this.method_5784(class_1313.field_6308, correction);
            // Velocity is set to 60% of the step taken.
            this.method_18799(correction.method_1021(0.6));
            // Face the hand-holding joint while recovering.
            this.faceHandHoldingJoint(owner);
            this.field_6007 = true;
            this.setHandholdMotionState(anchor.method_1022(this.method_19538()),
                    horizontalSpeed(correction), 1.0, owner.method_5624());
        }

        // Success needs both a step taken this tick and a gap of 2.75 blocks or less.
        if (safeToMove && anchor.method_1025(this.method_19538()) <= 2.75 * 2.75) {
            this.method_5942().method_6340();
            this.method_5841().method_12778(HAND_HOLD_RECOVERING, false);
            this.setHandholdPhase(HoldPhase.HOLDING);
            return;
        }
        // Past 20 recovery ticks without success, the hold breaks, even on ticks where a step was
        // taken.
        if (this.handholdRecoveryTicks > 20) {
            this.breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
        }
    }

    /**
     * Scales a vector down to maxLen, keeping its direction. Length 2 with max 0.55 is scaled by
     * 0.275; near-zero vectors come back unchanged, so no division by zero occurs.
     */
    private static class_243 clampVecLength(class_243 vec, double maxLen) {
        double len = vec.method_1033();
        if (len <= maxLen || len < 1.0E-6) {
            return vec;
        }
        return vec.method_1021(maxLen / len);
    }

}
