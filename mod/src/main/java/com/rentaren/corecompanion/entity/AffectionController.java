/*
 * Drives two companion interactions from per-tick calls: a kiss sequence and a bed cuddle. The
 * kiss path runs from tickKissProximity, which counts the owner's crouch taps while
 * isKissPromptPosition holds, to requestKissConsent, whose decision callback starts a timed crouch
 * response that tickKissResponseCrouch steps and finishKissResponse ends with hearts or a long
 * cooldown. The bed path starts in startBedCuddle, is held in place each tick by tickBedCuddle and
 * ends in stopBedCuddle. Both paths share the counters that tickCooldowns decrements, an active
 * cuddle blocks the kiss prompt, and the two clear methods tear down whatever is in flight.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.affection.AffectionConsentService;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

/**
 * Owns the companion's romantic/affection micro-interactions: kissing, bed
 * cuddling, spawning kiss hearts, and proximity checks for the kiss prompt.
 */
final class AffectionController {
    /**
     * Each crouch tap refills this window; when it runs out, tickKissProximity zeroes the tap
     * count, so each of the three taps must land within about 40 ticks of the one before.
     */
    private static final int KISS_CROUCH_SPAM_WINDOW_TICKS = 40;
    private static final int KISS_REQUIRED_CROUCHES = 3;
    /**
     * Ticks the companion waits, facing the owner, after consent before it starts crouching back.
     */
    private static final int KISS_RESPONSE_DELAY_TICKS = 20;
    /**
     * Length of each crouch or stand phase; with 24 crouch ticks this gives six alternating 4-tick
     * phases, starting crouched.
     */
    private static final int KISS_RESPONSE_SPAM_INTERVAL_TICKS = 4;
    private static final int KISS_RESPONSE_CROUCH_TICKS = 24;
    /**
     * Added on top of the response length in beginKissResponse, so the prompt reopens this many
     * ticks after a response finishes.
     */
    private static final int KISS_COOLDOWN_TICKS = 80;
    /**
     * Applied after a denial, a cancelled request or an interrupted response, through
     * kissConsentCooldownTicks.
     */
    private static final int KISS_DENIED_COOLDOWN_TICKS = 400;
    /**
     * Both bounds are compared with the squared 3D length of the vector between the two positions,
     * so no square root is taken.
     */
    private static final double KISS_MAX_DISTANCE_SQUARED = 1.8225000000000002;
    private static final double KISS_MIN_DISTANCE_SQUARED = 0.12249999999999998;
    private static final double KISS_MAX_VERTICAL_DISTANCE = 1.2;
    /**
     * Minimum dot product between the player's horizontal forward vector and the unit direction
     * from the player to the companion.
     */
    private static final double KISS_PLAYER_FACING_DOT = 0.65;
    private static final double KISS_COMPANION_FACING_DOT = 0.25;

    private final CompanionEntity companion;

    private int kissCrouchSpamTicks;
    private int kissCrouchCount;
    private int kissResponseDelayTicks;
    private int kissResponseCrouchTicks;
    private int kissCooldownTicks;
    private int kissConsentCooldownTicks;
    /**
     * True from requestKissConsent until its callback runs; while set, tickKissProximity resets
     * the prompt instead of counting taps.
     */
    private boolean kissConsentPending;
    private boolean wasOwnerSneakingForKiss;
    /**
     * Non-null while a crouch response runs; tickKissProximity returns before the prompt logic
     * while it is set.
     */
    private UUID kissResponseOwnerUuid;

    /**
     * Non-null while a cuddle is active, which also keeps the kiss prompt closed.
     */
    private UUID bedCuddleOwnerUuid;
    private class_2338 bedCuddlePos;
    /**
     * Countdown to the next heart burst in tickBedCuddle; refilled to 80 after each burst.
     */
    private int bedCuddleHeartTicks;

    AffectionController(CompanionEntity companion) {
        this.companion = companion;
    }

    // ----- Public API -----

    boolean hasBedCuddleOwner() {
        return this.bedCuddleOwnerUuid != null;
    }

    boolean isBedCuddlingWith(class_3222 player) {
        // Also false while no cuddle is active, because equals against a null field returns false.
        return player != null && player.method_5667().equals(this.bedCuddleOwnerUuid);
    }

    /**
     * Can be called again during an ongoing cuddle: the pose mode is re-rolled only when the
     * owner, bed or shared-bed flag changed, and sleep is re-entered only when the companion is
     * not already sleeping at bedCuddlePos.
     */
    void startBedCuddle(class_3222 player, class_2338 companionBedHead, boolean sharedBed) {
        if (this.companion.method_73183().method_8608() || player == null || companionBedHead == null || !this.companion.method_5805()) {
            return;
        }
        if (this.companion.getOwnerUuid() == null) {
            return;
        }
        if (!this.companion.isOwnedBy(player.method_5667())) {
            return;
        }

        // Ends handhold control, hand holding and shoulder carry and calls method_6340 before
        // posing, so no other control state keeps acting on the companion while it lies down.
        this.companion.getActionController().enterHandholdControl();
        this.companion.method_5942().method_6340();
        this.companion.clearHandHolding();
        this.companion.stopShoulderCarry(player, false);
        this.companion.method_5875(false);
        this.companion.setNoClip(false);
        BedCuddleMode previousBedCuddleMode = this.companion.getBedCuddleMode();
        // Computed before the fields are overwritten below, since it compares against the previous
        // owner, bed and mode. Example: the same owner moving from a separate bed into a shared
        // one had CLOSE_SIDE or NORMAL, so this is true; a repeat call with identical arguments
        // gives false.
        boolean startingNewCuddle = this.bedCuddleOwnerUuid == null
                || !player.method_5667().equals(this.bedCuddleOwnerUuid)
                || this.bedCuddlePos == null
                || (sharedBed && previousBedCuddleMode != BedCuddleMode.SHARED_BED)
                || (!sharedBed && previousBedCuddleMode == BedCuddleMode.SHARED_BED);
        this.bedCuddleOwnerUuid = player.method_5667();
        this.bedCuddlePos = companionBedHead.method_10062();
        // A shared bed always forces SHARED_BED; a separate bed re-rolls between CLOSE_SIDE and
        // NORMAL only on a new cuddle, so the random pick stays stable across repeated calls.
        if (sharedBed) {
            this.companion.setBedCuddleMode(BedCuddleMode.SHARED_BED);
        } else if (startingNewCuddle) {
            this.companion.setBedCuddleMode(this.chooseBedCuddleMode());
        }
        // Caps the heart countdown at 10 so the first burst comes within about 10 ticks of
        // starting, without delaying a burst that was already sooner.
        this.bedCuddleHeartTicks = Math.min(this.bedCuddleHeartTicks, 10);
        // An empty method_18398 result counts as a different position. If method_6113 is already
        // true elsewhere, method_18400 runs first; the BED_CUDDLE event is recorded only here, so
        // repeated calls for the same spot log nothing new.
        if (!this.companion.method_6113()
                || this.companion.method_18398().map(pos -> !pos.equals(this.bedCuddlePos)).orElse(true)) {
            if (this.companion.method_6113()) {
                this.companion.method_18400();
            }
            this.companion.method_18403(this.bedCuddlePos);
            this.moveToBedCuddlePose(player);
            this.companion.rememberCompanionEvent("BED_CUDDLE", this.bedCuddleEventDetail());
        }
    }

    /**
     * Can be called with nothing active: the mode still returns to NORMAL and sleep is ended, but
     * BED_CUDDLE_ENDED is logged only when an owner or position was set.
     */
    void stopBedCuddle() {
        if (this.companion.method_73183().method_8608()) {
            return;
        }
        // Captured before the fields are cleared, since afterwards the check would always be
        // false.
        boolean wasCuddling = this.bedCuddleOwnerUuid != null || this.bedCuddlePos != null;
        this.bedCuddleOwnerUuid = null;
        this.bedCuddlePos = null;
        this.bedCuddleHeartTicks = 0;
        this.companion.setBedCuddleMode(BedCuddleMode.NORMAL);
        if (this.companion.method_6113()) {
            this.companion.method_18400();
        }
        if (wasCuddling) {
            this.companion.rememberCompanionEvent("BED_CUDDLE_ENDED", "The companion got up from cuddling beside the player.");
        }
    }

    /**
     * Spawns one burst above the companion, one above the player and one above the higher of the
     * two at their horizontal midpoint. Example: intensity 50 gives 6, 4 and 3 particles;
     * intensity 100 gives 12, 8 and 6; an intensity of 0 or below spawns nothing.
     */
    void spawnKissHearts(class_3218 level, class_3222 player) {
        int intensity = CoreCompanionMod.config().affectionIntensityValue();
        if (intensity <= 0) {
            return;
        }
        double companionHeartY = this.companion.method_23318() + this.companion.method_17682() + 0.25;
        double playerHeartY = player.method_23318() + player.method_17682() + 0.25;
        double middleX = (this.companion.method_23317() + player.method_23317()) * 0.5;
        double middleY = Math.max(companionHeartY, playerHeartY) + 0.1;
        double middleZ = (this.companion.method_23321() + player.method_23321()) * 0.5;
        level.method_65096(
                class_2398.field_11201,
                this.companion.method_23317(),
                companionHeartY,
                this.companion.method_23321(),
                this.affectionParticleCount(6, intensity),
                0.28,
                0.25,
                0.28,
                0.03
        );
        level.method_65096(
                class_2398.field_11201,
                player.method_23317(),
                playerHeartY,
                player.method_23321(),
                this.affectionParticleCount(4, intensity),
                0.22,
                0.2,
                0.22,
                0.02
        );
        level.method_65096(
                class_2398.field_11201,
                middleX,
                middleY,
                middleZ,
                this.affectionParticleCount(3, intensity),
                0.12,
                0.12,
                0.12,
                0.015
        );
    }

    // ----- Tick entry points -----

    void tickCooldowns() {
        // Runs separately from tickKissProximity; both counters stop at zero and never go
        // negative.
        if (this.kissCooldownTicks > 0) {
            this.kissCooldownTicks--;
        }
        if (this.kissConsentCooldownTicks > 0) {
            this.kissConsentCooldownTicks--;
        }
    }

    /**
     * Response handling runs first, so an active response both advances and suppresses the tap
     * prompt in the same tick.
     */
    void tickKissProximity() {
        // Off a class_3218 level the tap state is cleared and nothing else happens.
        if (!(this.companion.method_73183() instanceof class_3218 level)) {
            this.resetKissCrouchPrompt();
            return;
        }
        this.tickKissResponseCrouch(level);
        if (this.kissResponseOwnerUuid != null) {
            return;
        }
        // Any blocking state clears the tap streak, so taps made while blocked never count toward
        // the three.
        if (this.bedCuddleOwnerUuid != null
                || !CoreCompanionMod.config().kissingEnabled()
                || this.kissCooldownTicks > 0
                || this.kissConsentCooldownTicks > 0
                || this.kissConsentPending
                || this.companion.isHoldingHands()
                || this.companion.isShoulderCarried()
                || this.companion.isBusyWithAction()) {
            this.resetKissCrouchPrompt();
            return;
        }
        class_3222 owner = this.companion.getOwner();
        if (owner == null || !owner.method_5805() || !this.isKissPromptPosition(owner)) {
            this.resetKissCrouchPrompt();
            return;
        }
        // The companion turns its head toward the owner on every tick the owner stands in prompt
        // position.
        this.companion.method_5988().method_6226(owner, 30.0F, 30.0F);
        if (this.kissCrouchSpamTicks > 0) {
            this.kissCrouchSpamTicks--;
        } else {
            this.kissCrouchCount = 0;
        }
        // Only a rising edge counts, so holding sneak is one tap. Example: sneak states false,
        // true, true, false, true over five ticks give two taps.
        boolean ownerSneaking = owner.method_5715();
        boolean crouchTapped = ownerSneaking && !this.wasOwnerSneakingForKiss;
        this.wasOwnerSneakingForKiss = ownerSneaking;
        if (!crouchTapped) {
            return;
        }
        // Example: taps at ticks 0, 30 and 60 reach three because each refills the window; a gap
        // of more than 40 ticks zeroes the count before the next tap.
        this.kissCrouchSpamTicks = KISS_CROUCH_SPAM_WINDOW_TICKS;
        this.kissCrouchCount++;
        if (this.kissCrouchCount < KISS_REQUIRED_CROUCHES) {
            return;
        }
        // Tap state is cleared before the request; from here kissConsentPending keeps new taps
        // from counting.
        this.resetKissCrouchPrompt();
        this.requestKissConsent(level, owner);
    }

    void tickBedCuddle() {
        if (this.bedCuddleOwnerUuid == null) {
            return;
        }
        class_3222 owner = this.companion.getOwner();
        // Ends the cuddle as soon as the owner is missing, fails method_5805 or method_6113, is a
        // different player than bedCuddleOwnerUuid, or no bed position is stored.
        if (owner == null
                || !owner.method_5805()
                || !owner.method_6113()
                || !this.bedCuddleOwnerUuid.equals(owner.method_5667())
                || this.bedCuddlePos == null) {
            this.stopBedCuddle();
            return;
        }
        // Every tick stops actions and navigation and zeroes velocity so the companion stays
        // pinned to its pose; method_18403 is re-applied if the sleep state was lost.
        this.companion.getActionController().stop();
        this.companion.method_5942().method_6340();
        this.companion.method_18799(class_243.field_1353);
        this.companion.markVelocityDirty();
        if (!this.companion.method_6113()) {
            this.companion.method_18403(this.bedCuddlePos);
        }
        this.moveToBedCuddlePose(owner);
        if (this.companion.method_73183() instanceof class_3218 level) {
            // One burst every 81 ticks: the counter runs from 80 down to 0, then the burst tick
            // refills it.
            if (this.bedCuddleHeartTicks > 0) {
                this.bedCuddleHeartTicks--;
            } else {
                this.bedCuddleHeartTicks = 80;
                double x = (this.companion.method_23317() + owner.method_23317()) * 0.5;
                // Hearts appear 0.9 above the higher of the two y values, at the horizontal
                // midpoint.
                double y = Math.max(this.companion.method_23318(), owner.method_23318()) + 0.9;
                double z = (this.companion.method_23321() + owner.method_23321()) * 0.5;
                level.method_65096(
                        class_2398.field_11201,
                        x,
                        y,
                        z,
                        this.affectionParticleCount(2, CoreCompanionMod.config().affectionIntensityValue()),
                        0.2,
                        0.1,
                        0.2,
                        0.01
                );
            }
        }
    }

    // ----- Reset helpers -----

    /**
     * Reset/cancel in-flight affection state when the owner becomes unavailable.
     * {@code ownerMatches} controls whether a pending kiss consent and the kiss
     * crouch-spam prompt are reset as well.
     */
    void clearForOwnerUnavailable(class_3222 player, boolean ownerMatches) {
        // Cuddle and response teardown apply to the given player whatever ownerMatches is; only
        // the pending consent and tap state depend on it.
        if (this.isBedCuddlingWith(player)) {
            this.stopBedCuddle();
        }
        // player must be non-null here whenever a response is running, since method_5667 is called
        // on it.
        if (this.kissResponseOwnerUuid != null && this.kissResponseOwnerUuid.equals(player.method_5667())) {
            // On a class_3218 level finishKissResponse cancels with the 400-tick cooldown;
            // otherwise the response fields are cleared directly and no cooldown is set.
            if (this.companion.method_73183() instanceof class_3218 responseLevel) {
                this.finishKissResponse(false, responseLevel, player);
            } else {
                this.companion.method_5660(false);
                this.kissResponseOwnerUuid = null;
                this.kissResponseDelayTicks = 0;
                this.kissResponseCrouchTicks = 0;
            }
        }
        // A pending consent counts as a denial, so the prompt stays closed for 400 ticks.
        if (ownerMatches && this.kissConsentPending) {
            this.kissConsentPending = false;
            this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
        }
        if (ownerMatches) {
            this.resetKissCrouchPrompt();
        }
    }

    /**
     * Full teardown when the companion is removed.
     */
    void clearForRemoval() {
        // Unlike clearForOwnerUnavailable, this clears state for any owner, and the response is
        // dropped directly without finishKissResponse, so no hearts and no cooldown come from it.
        if (this.bedCuddleOwnerUuid != null || this.bedCuddlePos != null) {
            this.stopBedCuddle();
        }
        if (this.kissResponseOwnerUuid != null) {
            this.companion.method_5660(false);
            this.kissResponseOwnerUuid = null;
            this.kissResponseDelayTicks = 0;
            this.kissResponseCrouchTicks = 0;
        }
        if (this.kissConsentPending) {
            this.kissConsentPending = false;
            this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
        }
        this.resetKissCrouchPrompt();
    }

    // ----- Private helpers -----

    private void requestKissConsent(class_3218 level, class_3222 owner) {
        // Set before the request goes out so tickKissProximity stops counting taps while a
        // decision is awaited.
        this.kissConsentPending = true;
        owner.method_7353(class_2561.method_43470("You lean close to " + this.companion.method_5476().getString() + "."), true);
        AffectionConsentService.request(
                owner,
                this.companion,
                AffectionConsentService.AffectionKind.KISS,
                decision -> {
                    // The flag is cleared on every decision before the checks; if the companion or
                    // owner fails method_5805, the level changed or ownership changed, nothing
                    // else happens and no cooldown is set.
                    this.kissConsentPending = false;
                    if (!this.companion.method_5805()
                            || !owner.method_5805()
                            || this.companion.method_73183() != level
                            || !this.companion.isOwnedBy(owner.method_5667())) {
                        return;
                    }
                    this.companion.sendCompanionConsentMessage(owner, decision.message());
                    // Acceptance still rechecks the config, busy states and position at decision
                    // time; a refusal or any failed check sets the 400-tick cooldown instead.
                    if (decision.accepted()
                            && CoreCompanionMod.config().kissingEnabled()
                            && !this.companion.isHoldingHands()
                            && !this.companion.isShoulderCarried()
                            && !this.companion.isBusyWithAction()
                            && this.isKissPromptPosition(owner)) {
                        // After consent, the companion crouch-spams back before
                        // the hearts confirm the kiss.
                        this.beginKissResponse(owner);
                    } else {
                        this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
                    }
                }
        );
    }

    private void tickKissResponseCrouch(class_3218 level) {
        if (this.kissResponseOwnerUuid == null) {
            return;
        }
        class_3222 owner = this.companion.getOwner();
        // Any broken condition cancels the response with completed false, which sets the denial
        // cooldown.
        if (owner == null
                || !owner.method_5805()
                || !this.kissResponseOwnerUuid.equals(owner.method_5667())
                || this.companion.method_73183() != level
                || !CoreCompanionMod.config().kissingEnabled()
                || this.companion.isHoldingHands()
                || this.companion.isShoulderCarried()
                || this.companion.isBusyWithAction()
                || !this.isKissPromptPosition(owner)) {
            this.finishKissResponse(false, level, owner);
            return;
        }
        this.companion.method_5988().method_6226(owner, 30.0F, 30.0F);
        // The first 20 ticks only wait while facing the owner.
        if (this.kissResponseDelayTicks > 0) {
            this.kissResponseDelayTicks--;
            return;
        }
        if (this.kissResponseCrouchTicks > 0) {
            // Example: with the counter at 24, elapsed ticks 0 to 3 crouch, 4 to 7 stand, and so
            // on until 20 to 23 stand; the counter then reaches 0 and the next tick finishes.
            int elapsedTicks = KISS_RESPONSE_CROUCH_TICKS - this.kissResponseCrouchTicks;
            boolean crouching = (elapsedTicks / KISS_RESPONSE_SPAM_INTERVAL_TICKS) % 2 == 0;
            this.companion.method_5660(crouching);
            this.kissResponseCrouchTicks--;
            return;
        }
        // Total from acceptance: 20 delay ticks, 24 crouch ticks, then this one finishing tick.
        this.finishKissResponse(true, level, owner);
    }

    private void beginKissResponse(class_3222 owner) {
        this.kissResponseOwnerUuid = owner.method_5667();
        this.kissResponseDelayTicks = KISS_RESPONSE_DELAY_TICKS;
        this.kissResponseCrouchTicks = KISS_RESPONSE_CROUCH_TICKS;
        // Example: 20 + 24 + 80 = 124 ticks, covering the whole response plus the gap after it.
        this.kissCooldownTicks = KISS_RESPONSE_DELAY_TICKS + KISS_RESPONSE_CROUCH_TICKS + KISS_COOLDOWN_TICKS;
        owner.method_7353(class_2561.method_43470(this.companion.method_5476().getString() + " crouch-spams back after a second."), true);
    }

    /**
     * Response state is cleared first in every case. A completed response that fails the final
     * checks gets neither hearts nor the denial cooldown, only the cooldown set in
     * beginKissResponse.
     */
    private void finishKissResponse(boolean completed, class_3218 level, class_3222 owner) {
        this.companion.method_5660(false);
        this.kissResponseOwnerUuid = null;
        this.kissResponseDelayTicks = 0;
        this.kissResponseCrouchTicks = 0;
        if (completed && owner != null && this.companion.method_5805() && owner.method_5805()
                && this.companion.method_73183() == level && this.isKissPromptPosition(owner)) {
            this.spawnKissHearts(level, owner);
            PassiveReactionService.kissed(this.companion);
        } else if (!completed) {
            this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
        }
    }

    /**
     * Clearing wasOwnerSneakingForKiss means an owner already holding sneak when the prompt
     * reopens registers a tap on the next tick.
     */
    private void resetKissCrouchPrompt() {
        this.kissCrouchSpamTicks = 0;
        this.kissCrouchCount = 0;
        this.wasOwnerSneakingForKiss = false;
    }

    /**
     * Picks CLOSE_SIDE or NORMAL from the boolean returned by method_43056 on the companion's
     * method_59922.
     */
    private BedCuddleMode chooseBedCuddleMode() {
        return this.companion.method_59922().method_43056()
                ? BedCuddleMode.CLOSE_SIDE
                : BedCuddleMode.NORMAL;
    }

    private void moveToBedCuddlePose(class_3222 owner) {
        BedCuddleMode mode = this.companion.getBedCuddleMode();
        // NORMAL applies no cuddle pose here.
        if (mode == BedCuddleMode.NORMAL || this.bedCuddlePos == null) {
            return;
        }

        class_243 target = mode == BedCuddleMode.SHARED_BED
                ? this.sharedBedCuddleTarget(owner)
                : this.bedCuddleTarget(owner, mode);
        // Yaw comes from the owner's method_18401 when set, else the owner's method_73188; in a
        // shared bed it is turned 180 degrees and wrapped by class_3532.method_15393.
        float yaw = owner.method_18401() == null
                ? owner.method_73188()
                : yawForSleepingDirection(owner.method_18401());
        if (mode == BedCuddleMode.SHARED_BED) {
            yaw = class_3532.method_15393(yaw + 180.0F);
        }
        this.companion.applyCuddlePose(target.field_1352, target.field_1351, target.field_1350, yaw);
    }

    /**
     * Starts from class_243.method_24953 of bedCuddlePos, moves 0.34 against companionSide, which
     * points from the owner's bed toward the companion's, so toward the owner, plus 0.08 toward
     * the feet and 0.12 up. The owner's bed falls back to method_24515 and the direction to
     * method_5735.
     */
    private class_243 bedCuddleTarget(class_3222 owner, BedCuddleMode mode) {
        class_2338 ownerBedPos = owner.method_18398().orElse(owner.method_24515());
        class_2350 sleepingDirection = owner.method_18401();
        if (sleepingDirection == null) {
            sleepingDirection = owner.method_5735();
        }

        class_2350 towardFeet = sleepingDirection.method_10153();
        class_2350 companionSide = this.companionBedSide(ownerBedPos, sleepingDirection);
        double sideOffset = 0.34;
        double footOffset = 0.08;
        class_243 companionBedCenter = class_243.method_24953(this.bedCuddlePos);
        return companionBedCenter
                .method_1031(
                        -companionSide.method_10148() * sideOffset + towardFeet.method_10148() * footOffset,
                        0.12,
                        -companionSide.method_10165() * sideOffset + towardFeet.method_10165() * footOffset
                );
    }

    /**
     * Shifts 0.30 toward the method_10170 side of the sleeping direction and 0.10 toward the feet,
     * 0.14 up, inside the one bed both share.
     */
    private class_243 sharedBedCuddleTarget(class_3222 owner) {
        class_2350 sleepingDirection = owner.method_18401();
        if (sleepingDirection == null) {
            sleepingDirection = owner.method_5735();
        }

        class_2350 towardFeet = sleepingDirection.method_10153();
        class_2350 companionSide = sleepingDirection.method_10170();
        double sideOffset = 0.30;
        double footOffset = 0.10;
        class_243 sharedBedCenter = class_243.method_24953(this.bedCuddlePos);
        return sharedBedCenter
                .method_1031(
                        companionSide.method_10148() * sideOffset + towardFeet.method_10148() * footOffset,
                        0.14,
                        companionSide.method_10165() * sideOffset + towardFeet.method_10165() * footOffset
                );
    }

    /**
     * Projects the offset from the owner's bed to the companion's bed onto both sideways
     * directions and returns the larger; ties, including dx = dz = 0, go to clockwise. Example: dx
     * 1, dz 0 with a clockwise x step of 1 scores 1 against -1.
     */
    private class_2350 companionBedSide(class_2338 ownerBedPos, class_2350 sleepingDirection) {
        class_2350 clockwise = sleepingDirection.method_10170();
        class_2350 counterClockwise = sleepingDirection.method_10160();
        int dx = this.bedCuddlePos.method_10263() - ownerBedPos.method_10263();
        int dz = this.bedCuddlePos.method_10260() - ownerBedPos.method_10260();
        int clockwiseScore = dx * clockwise.method_10148() + dz * clockwise.method_10165();
        int counterScore = dx * counterClockwise.method_10148() + dz * counterClockwise.method_10165();
        return clockwiseScore >= counterScore ? clockwise : counterClockwise;
    }

    /**
     * Maps the four matched constants to yaws 90 degrees apart; any other value gives 0.
     */
    private static float yawForSleepingDirection(class_2350 bedOrientation) {
        return switch (bedOrientation) {
            case field_11035 -> 0.0F;
            case field_11039 -> 90.0F;
            case field_11043 -> 180.0F;
            case field_11034 -> -90.0F;
            default -> 0.0F;
        };
    }

    /**
     * The text depends on the mode already set, so startBedCuddle calls this only after
     * setBedCuddleMode.
     */
    private String bedCuddleEventDetail() {
        return switch (this.companion.getBedCuddleMode()) {
            case NORMAL -> "The companion cuddled beside the player in her normal adjacent bed spot.";
            case CLOSE_SIDE -> "The companion cuddled closer beside the player while sleeping.";
            case SHARED_BED -> "The companion shared the player's one bed from the opposite side.";
        };
    }

    /**
     * Tests only the player's side: squared distance bounds, height gap, then whether the player's
     * horizontal forward points at the companion; the companion's own facing is not checked here.
     */
    private boolean isKissPromptPosition(class_3222 player) {
        class_243 toPlayer = player.method_73189().method_1020(this.companion.method_73189());
        double distanceSquared = toPlayer.method_1027();
        if (distanceSquared > KISS_MAX_DISTANCE_SQUARED || distanceSquared < KISS_MIN_DISTANCE_SQUARED) {
            return false;
        }
        if (Math.abs(player.method_23318() - this.companion.method_23318()) > KISS_MAX_VERTICAL_DISTANCE) {
            return false;
        }
        // Near-stacked positions have no usable horizontal direction, so anything under 1.0E-3
        // squared is rejected before normalising.
        class_243 horizontalToPlayer = toPlayer.method_61890();
        if (horizontalToPlayer.method_1027() < 1.0E-3) {
            return false;
        }
        class_243 companionToPlayer = horizontalToPlayer.method_1029();
        class_243 playerToCompanion = companionToPlayer.method_22882();
        // Example: looking straight at the companion gives 1.0, turned 45 degrees gives about 0.71
        // and passes, turned 60 degrees gives 0.5 and fails.
        double playerFacing = CompanionEntity.horizontalForward(player.method_73188()).method_1026(playerToCompanion);
        return playerFacing >= KISS_PLAYER_FACING_DOT;
    }

    private boolean isKissProximity(class_3222 player) {
        if (!this.isKissPromptPosition(player)) {
            return false;
        }
        class_243 companionToPlayer = player.method_73189()
                .method_1020(this.companion.method_73189())
                .method_61890()
                .method_1029();
        double companionFacing = CompanionEntity.horizontalForward(this.companion.method_5791())
                .method_1026(companionToPlayer);
        return companionFacing >= KISS_COMPANION_FACING_DOT;
    }

    /**
     * Scale a base particle count by the affection intensity, where an intensity
     * of 50 keeps the base count. Never returns fewer than one particle.
     */
    private static int affectionParticleCount(int baseCount, int intensity) {
        // Example: base 6 at intensity 100 gives 12, at 25 gives 3, and at 1 gives 0.12, which
        // rounds to 0 and is raised to 1.
        return Math.max(1, Math.round(baseCount * intensity / 50.0F));
    }
}
