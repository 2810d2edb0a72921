/*
 * Runs two owner interactions for one companion: a crouch-to-kiss exchange and bed cuddling.
 * tickKissProximity counts the owner's crouch taps while they stand close and face the companion.
 * After three taps, each within KISS_CROUCH_SPAM_WINDOW_TICKS of the last, it asks
 * AffectionConsentService for consent. An accepted answer starts a delayed crouch-spam reply that
 * ends with heart particles and PassiveReactionService.kissed. startBedCuddle records the owner,
 * the bed position and a BedCuddleMode, and tickBedCuddle then holds the companion in its cuddle
 * pose and spawns hearts until the owner checks fail. Kiss cooldowns only fall in tickCooldowns,
 * and clearForOwnerUnavailable and clearForRemoval unwind whatever state is active.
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
 * Each instance belongs to the CompanionEntity passed at construction, and all counters are
 * instance fields, so every companion keeps its own kiss and cuddle state.
 */
final class AffectionController {
	private static final int KISS_CROUCH_SPAM_WINDOW_TICKS = 40;
	private static final int KISS_REQUIRED_CROUCHES = 3;
	private static final int KISS_RESPONSE_DELAY_TICKS = 20;
	private static final int KISS_RESPONSE_SPAM_INTERVAL_TICKS = 4;
	private static final int KISS_RESPONSE_CROUCH_TICKS = 24;
	private static final int KISS_COOLDOWN_TICKS = 80;
	private static final int KISS_DENIED_COOLDOWN_TICKS = 400;
	/**
	 * The distance bounds are stored squared because isKissPromptPosition compares them with
	 * distanceSquared, so no square root is taken.
	 */
	private static final double KISS_MAX_DISTANCE_SQUARED = 1.8225000000000002D;
	private static final double KISS_MIN_DISTANCE_SQUARED = 0.12249999999999998D;
	private static final double KISS_MAX_VERTICAL_DISTANCE = 1.2D;
	/**
	 * Thresholds for the dot products in isKissPromptPosition and isKissProximity; a larger value
	 * demands closer alignment, so the player must face the companion more squarely than the
	 * companion must face the player.
	 */
	private static final double KISS_PLAYER_FACING_DOT = 0.65D;
	private static final double KISS_COMPANION_FACING_DOT = 0.25D;

	private final CompanionEntity companion;
	/**
	 * Ticks left in which another crouch tap still adds to kissCrouchCount; once it reaches zero,
	 * the count is cleared on the following tick.
	 */
	private int kissCrouchSpamTicks;
	private int kissCrouchCount;
	private int kissResponseDelayTicks;
	private int kissResponseCrouchTicks;
	private int kissCooldownTicks;
	private int kissConsentCooldownTicks;
	/**
	 * Set while a consent request is outstanding, and it blocks new prompts until the callback or
	 * a clear method resets it.
	 */
	private boolean kissConsentPending;
	/**
	 * The owner's sneaking state from the previous prompt tick, so that holding sneak counts as
	 * one tap, not one per tick.
	 */
	private boolean wasOwnerSneakingForKiss;
	/**
	 * Non-null while the companion performs its reply after consent; tickKissProximity does
	 * nothing else while it is set.
	 */
	private UUID kissResponseOwnerUuid;
	private UUID bedCuddleOwnerUuid;
	private class_2338 bedCuddlePos;
	/**
	 * Countdown to the next heart burst during a cuddle.
	 */
	private int bedCuddleHeartTicks;

	AffectionController(CompanionEntity companion) {
		this.companion = companion;
	}

	boolean hasBedCuddleOwner() {
		return bedCuddleOwnerUuid != null;
	}

	boolean isBedCuddlingWith(class_3222 player) {
		return player != null && player.method_5667().equals(bedCuddleOwnerUuid);
	}

	/**
	 * These are the only decrements of the two kiss cooldowns, and both stop at zero; until this
	 * has run enough times, tickKissProximity keeps resetting the prompt.
	 */
	void tickCooldowns() {
		if (this.kissCooldownTicks > 0) {
			this.kissCooldownTicks--;
		}
		if (this.kissConsentCooldownTicks > 0) {
			this.kissConsentCooldownTicks--;
		}
	}

	/**
	 * Any failed precondition (method_8608 on the world, a null player or bed, method_5805 false,
	 * no owner, or a different owner) returns with nothing changed. After that, hand-holding,
	 * shoulder carry and navigation are stopped before the cuddle is recorded.
	 */
	void startBedCuddle(class_3222 player, class_2338 companionBedHead, boolean sharedBed) {
		if (this.companion.method_37908().method_8608() || player == null || companionBedHead == null || !this.companion.method_5805()) {
			return;
		}
		if (this.companion.getOwnerUuid() == null) {
			return;
		}
		if (!this.companion.isOwnedBy(player.method_5667())) {
			return;
		}
		this.companion.getActionController().enterHandholdControl();
		this.companion.method_5942().method_6340();
		this.companion.clearHandHolding();
		this.companion.stopShoulderCarry(player, false);
		this.companion.method_5875(false);
		this.companion.setNoClip(false);

		BedCuddleMode previousMode = this.companion.getBedCuddleMode();
		// Example: a sharedBed call while the mode is CLOSE_SIDE counts as new, but a repeated
		// non-shared call from the same owner at a recorded position does not, so it keeps its
		// earlier random mode.
		boolean startingNewCuddle = this.bedCuddleOwnerUuid == null
				|| !player.method_5667().equals(this.bedCuddleOwnerUuid)
				|| this.bedCuddlePos == null
				|| (sharedBed && previousMode != BedCuddleMode.SHARED_BED)
				|| (!sharedBed && previousMode == BedCuddleMode.SHARED_BED);

		this.bedCuddleOwnerUuid = player.method_5667();
		this.bedCuddlePos = companionBedHead.method_10062();
		// A shared bed always forces SHARED_BED. Otherwise a random mode is drawn only for a new
		// cuddle, so repeated calls do not reshuffle the pose.
		if (sharedBed) {
			this.companion.setBedCuddleMode(BedCuddleMode.SHARED_BED);
		} else if (startingNewCuddle) {
			this.companion.setBedCuddleMode(chooseBedCuddleMode());
		}
		// This caps the heart timer without resetting it: a leftover 80 drops to 10 so hearts
		// appear soon, while 0 stays 0.
		this.bedCuddleHeartTicks = Math.min(this.bedCuddleHeartTicks, 10);

		// (Re)start sleeping unless already asleep in the cuddle bed
		if (!this.companion.method_6113() || this.companion.method_18398().map(pos -> !pos.equals(this.bedCuddlePos)).orElse(true)) {
			if (this.companion.method_6113()) {
				this.companion.method_18400();
			}
			this.companion.method_18403(this.bedCuddlePos);
			moveToBedCuddlePose(player);
			this.companion.rememberCompanionEvent("BED_CUDDLE", bedCuddleEventDetail());
		}
	}

	/**
	 * The mode is always set back to NORMAL, even when nothing was active. The ended event is
	 * recorded only when an owner or position was set, so a second call logs nothing.
	 */
	void stopBedCuddle() {
		if (this.companion.method_37908().method_8608()) {
			return;
		}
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
	 * Spawns three bursts: above the companion, above the player, and halfway between them
	 * horizontally at 0.1 above the higher heart height. An intensity of zero or below spawns
	 * nothing; at intensity 100 the bursts hold 12, 8 and 6 particles.
	 */
	void spawnKissHearts(class_3218 world, class_3222 player) {
		int intensity = CoreCompanionMod.config().affectionIntensityValue();
		if (intensity <= 0) {
			return;
		}
		double companionHeartY = this.companion.method_23318() + this.companion.method_17682() + 0.25D;
		double playerHeartY = player.method_23318() + player.method_17682() + 0.25D;
		double middleX = (this.companion.method_23317() + player.method_23317()) * 0.5D;
		double middleY = Math.max(companionHeartY, playerHeartY) + 0.1D;
		double middleZ = (this.companion.method_23321() + player.method_23321()) * 0.5D;
		world.method_65096(class_2398.field_11201, this.companion.method_23317(), companionHeartY, this.companion.method_23321(), affectionParticleCount(6, intensity), 0.28D, 0.25D, 0.28D, 0.03D);
		world.method_65096(class_2398.field_11201, player.method_23317(), playerHeartY, player.method_23321(), affectionParticleCount(4, intensity), 0.22D, 0.20D, 0.22D, 0.02D);
		world.method_65096(class_2398.field_11201, middleX, middleY, middleZ, affectionParticleCount(3, intensity), 0.12D, 0.12D, 0.12D, 0.015D);
	}

	/**
	 * If the world is not a class_3218, only the tap state is reset. Otherwise a running reply is
	 * advanced first, and prompting is skipped while it exists. Any blocker listed below, or an
	 * owner out of position, resets the tap count, so all three taps must happen with nothing in
	 * the way.
	 */
	void tickKissProximity() {
		if (!(this.companion.method_37908() instanceof class_3218 serverWorld)) {
			resetKissCrouchPrompt();
			return;
		}
		tickKissResponseCrouch(serverWorld);
		if (this.kissResponseOwnerUuid != null) {
			return;
		}
		if (this.bedCuddleOwnerUuid != null
				|| !CoreCompanionMod.config().kissingEnabled()
				|| this.kissCooldownTicks > 0
				|| this.kissConsentCooldownTicks > 0
				|| this.kissConsentPending
				|| this.companion.isHoldingHands()
				|| this.companion.isShoulderCarried()
				|| this.companion.isBusyWithAction()) {
			resetKissCrouchPrompt();
			return;
		}
		class_3222 owner = this.companion.getOwner();
		if (owner == null || !owner.method_5805() || !isKissPromptPosition(owner)) {
			resetKissCrouchPrompt();
			return;
		}
		this.companion.method_5988().method_6226(owner, 30.0f, 30.0f);
		// The window counts down before the tap check. Taps at ticks 0, 30 and 60 reach three, but
		// taps at 0 and 50 leave the count at 1, because it was cleared at tick 41.
		if (this.kissCrouchSpamTicks > 0) {
			this.kissCrouchSpamTicks--;
		} else {
			this.kissCrouchCount = 0;
		}
		// Count only the transition into sneaking as one crouch tap
		boolean ownerSneaking = owner.method_5715();
		boolean crouchTapped = ownerSneaking && !this.wasOwnerSneakingForKiss;
		this.wasOwnerSneakingForKiss = ownerSneaking;
		if (!crouchTapped) {
			return;
		}
		this.kissCrouchSpamTicks = KISS_CROUCH_SPAM_WINDOW_TICKS;
		this.kissCrouchCount++;
		if (this.kissCrouchCount < KISS_REQUIRED_CROUCHES) {
			return;
		}
		// Tap state is cleared before asking, so any later prompt needs three fresh taps.
		resetKissCrouchPrompt();
		requestKissConsent(serverWorld, owner);
	}

	/**
	 * The pending flag is set before the request so prompting stops while waiting. The callback
	 * can run later, so it clears the flag and re-checks liveness, the world and ownership. If any
	 * check fails, it drops the answer without a cooldown. An accepted answer still needs every
	 * prompt condition to hold at that moment; a refusal or a failed condition sets the 400-tick
	 * denial cooldown.
	 */
	private void requestKissConsent(class_3218 serverWorld, class_3222 owner) {
		this.kissConsentPending = true;
		owner.method_7353(class_2561.method_43470("You lean close to " + this.companion.method_5476().getString() + "."), true);
		AffectionConsentService.request(owner, this.companion, AffectionConsentService.AffectionKind.KISS, decision -> {
			this.kissConsentPending = false;
			if (!this.companion.method_5805() || !owner.method_5805() || this.companion.method_37908() != serverWorld || !this.companion.isOwnedBy(owner.method_5667())) {
				return;
			}
			this.companion.sendCompanionConsentMessage(owner, decision.message());
			if (decision.accepted()
					&& CoreCompanionMod.config().kissingEnabled()
					&& !this.companion.isHoldingHands()
					&& !this.companion.isShoulderCarried()
					&& !this.companion.isBusyWithAction()
					&& isKissPromptPosition(owner)) {
				beginKissResponse(owner);
			} else {
				this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
			}
		});
	}

	/**
	 * Any failed check aborts the reply as not completed, which applies the denial cooldown.
	 * Otherwise the companion keeps looking at the owner, waits 20 ticks, alternates method_5660
	 * for 24 ticks, and then finishes as completed.
	 */
	private void tickKissResponseCrouch(class_3218 serverWorld) {
		if (this.kissResponseOwnerUuid == null) {
			return;
		}
		class_3222 owner = this.companion.getOwner();
		if (owner == null
				|| !owner.method_5805()
				|| !this.kissResponseOwnerUuid.equals(owner.method_5667())
				|| this.companion.method_37908() != serverWorld
				|| !CoreCompanionMod.config().kissingEnabled()
				|| this.companion.isHoldingHands()
				|| this.companion.isShoulderCarried()
				|| this.companion.isBusyWithAction()
				|| !isKissPromptPosition(owner)) {
			finishKissResponse(false, serverWorld, owner);
			return;
		}
		this.companion.method_5988().method_6226(owner, 30.0f, 30.0f);
		if (this.kissResponseDelayTicks > 0) {
			this.kissResponseDelayTicks--;
			return;
		}
		if (this.kissResponseCrouchTicks > 0) {
			// Alternate sneaking on and off every few ticks
			int elapsedTicks = KISS_RESPONSE_CROUCH_TICKS - this.kissResponseCrouchTicks;
			boolean crouching = (elapsedTicks / KISS_RESPONSE_SPAM_INTERVAL_TICKS) % 2 == 0;
			this.companion.method_5660(crouching);
			this.kissResponseCrouchTicks--;
			return;
		}
		finishKissResponse(true, serverWorld, owner);
	}

	private void beginKissResponse(class_3222 owner) {
		this.kissResponseOwnerUuid = owner.method_5667();
		this.kissResponseDelayTicks = KISS_RESPONSE_DELAY_TICKS;
		this.kissResponseCrouchTicks = KISS_RESPONSE_CROUCH_TICKS;
		// 20 + 24 + 80 = 124 ticks, set now so that the cooldown covers the whole 44-tick reply
		// plus 80 ticks after it.
		this.kissCooldownTicks = KISS_RESPONSE_DELAY_TICKS + KISS_RESPONSE_CROUCH_TICKS + 80;
		owner.method_7353(class_2561.method_43470(this.companion.method_5476().getString() + " crouch-spams back after a second."), true);
	}

	/**
	 * The companion always stands up and the reply state is cleared. A completed reply rewards
	 * only if the conditions still hold; if they fail it gets neither hearts nor cooldown. An
	 * aborted reply gets the 400-tick denial cooldown.
	 */
	private void finishKissResponse(boolean completed, class_3218 serverWorld, class_3222 owner) {
		this.companion.method_5660(false);
		this.kissResponseOwnerUuid = null;
		this.kissResponseDelayTicks = 0;
		this.kissResponseCrouchTicks = 0;
		if (completed && owner != null && this.companion.method_5805() && owner.method_5805() && this.companion.method_37908() == serverWorld && isKissPromptPosition(owner)) {
			spawnKissHearts(serverWorld, owner);
			PassiveReactionService.kissed(this.companion);
		} else if (!completed) {
			this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
		}
	}

	private void resetKissCrouchPrompt() {
		this.kissCrouchSpamTicks = 0;
		this.kissCrouchCount = 0;
		this.wasOwnerSneakingForKiss = false;
	}

	/**
	 * The cuddle ends when the owner is missing, fails method_5805 or method_6113, has another
	 * UUID, or no position is stored. Otherwise, every tick stops actions and navigation, zeroes
	 * velocity, re-enters the bed if needed and re-applies the pose, so the companion stays in
	 * place.
	 */
	void tickBedCuddle() {
		if (this.bedCuddleOwnerUuid == null) {
			return;
		}
		class_3222 owner = this.companion.getOwner();
		if (owner == null || !owner.method_5805() || !owner.method_6113() || !this.bedCuddleOwnerUuid.equals(owner.method_5667()) || this.bedCuddlePos == null) {
			stopBedCuddle();
			return;
		}
		this.companion.getActionController().stop();
		this.companion.method_5942().method_6340();
		this.companion.method_18799(class_243.field_1353);
		this.companion.markVelocityDirty();
		if (!this.companion.method_6113()) {
			this.companion.method_18403(this.bedCuddlePos);
		}
		moveToBedCuddlePose(owner);
		if (this.companion.method_37908() instanceof class_3218 serverWorld) {
			// The counter runs down from 80 between bursts, so hearts appear once every 81 ticks
			// while the cuddle lasts.
			if (this.bedCuddleHeartTicks > 0) {
				this.bedCuddleHeartTicks--;
				return;
			}
			this.bedCuddleHeartTicks = 80;
			double x = (this.companion.method_23317() + owner.method_23317()) * 0.5D;
			double y = Math.max(this.companion.method_23318(), owner.method_23318()) + 0.9D;
			double z = (this.companion.method_23321() + owner.method_23321()) * 0.5D;
			serverWorld.method_65096(class_2398.field_11201, x, y, z, affectionParticleCount(2, CoreCompanionMod.config().affectionIntensityValue()), 0.20D, 0.10D, 0.20D, 0.01D);
		}
	}

	private BedCuddleMode chooseBedCuddleMode() {
		return this.companion.method_59922().method_43056() ? BedCuddleMode.CLOSE_SIDE : BedCuddleMode.NORMAL;
	}

	/**
	 * NORMAL leaves the companion where the bed placed it, and the other modes move it to an
	 * offset spot. Yaw follows the owner's method_18401 direction, or the owner's own method_43078
	 * angle when that is null. In a shared bed the yaw is turned 180 degrees and wrapped by
	 * method_15393.
	 */
	private void moveToBedCuddlePose(class_3222 owner) {
		BedCuddleMode mode = this.companion.getBedCuddleMode();
		if (mode == BedCuddleMode.NORMAL || this.bedCuddlePos == null) {
			return;
		}
		class_243 target = mode == BedCuddleMode.SHARED_BED
				? sharedBedCuddleTarget(owner)
				: bedCuddleTarget(owner, mode);
		float yaw = owner.method_18401() == null
				? owner.method_43078()
				: yawForSleepingDirection(owner.method_18401());
		if (mode == BedCuddleMode.SHARED_BED) {
			yaw = class_3532.method_15393(yaw + 180.0f);
		}
		this.companion.applyCuddlePose(target.field_1352, target.field_1351, target.field_1350, yaw);
	}

	/**
	 * The owner's bed falls back to method_24515 and the direction falls back to method_5735. The
	 * target starts at the centre of the companion's bed, shifts 0.34 back toward the owner's side
	 * and 0.08 toward the feet, and rises 0.12. For example, a side step of x 1, z 0 and a feet
	 * step of x 0, z 1 give an offset of x -0.34, y 0.12, z 0.08.
	 */
	private class_243 bedCuddleTarget(class_3222 owner, BedCuddleMode mode) {
		class_2338 ownerBedPos = owner.method_18398().orElseGet(owner::method_24515);
		class_2350 sleepingDirection = owner.method_18401();
		if (sleepingDirection == null) {
			sleepingDirection = owner.method_5735();
		}
		class_2350 towardFeet = sleepingDirection.method_10153();
		class_2350 companionSide = companionBedSide(ownerBedPos, sleepingDirection);
		class_243 companionBedCenter = class_243.method_24953(this.bedCuddlePos);
		return companionBedCenter.method_1031(
				companionSide.method_10148() * -0.34D + towardFeet.method_10148() * 0.08D,
				0.12D,
				companionSide.method_10165() * -0.34D + towardFeet.method_10165() * 0.08D);
	}

	/**
	 * Here both occupy the owner's bed, so the offset is measured from that bed's centre: 0.30
	 * along the clockwise side, 0.10 toward the feet, raised 0.14.
	 */
	private class_243 sharedBedCuddleTarget(class_3222 owner) {
		class_2350 sleepingDirection = owner.method_18401();
		if (sleepingDirection == null) {
			sleepingDirection = owner.method_5735();
		}
		class_2350 towardFeet = sleepingDirection.method_10153();
		class_2350 companionSide = sleepingDirection.method_10170();
		class_243 sharedBedCenter = class_243.method_24953(this.bedCuddlePos);
		return sharedBedCenter.method_1031(
				companionSide.method_10148() * 0.30D + towardFeet.method_10148() * 0.10D,
				0.14D,
				companionSide.method_10165() * 0.30D + towardFeet.method_10165() * 0.10D);
	}

	// Picks the side of the owner's bed that the companion's bed lies on
	private class_2350 companionBedSide(class_2338 ownerBedPos, class_2350 sleepingDirection) {
		// Each perpendicular side scores the bed-to-bed offset projected onto it, and the higher
		// score wins. Ties go to clockwise, including beds that share x and z. Example: dx 1 and
		// dz 0 with a clockwise step of x 1 scores 1 against -1.
		class_2350 clockwise = sleepingDirection.method_10170();
		class_2350 counterClockwise = sleepingDirection.method_10160();
		int dx = this.bedCuddlePos.method_10263() - ownerBedPos.method_10263();
		int dz = this.bedCuddlePos.method_10260() - ownerBedPos.method_10260();
		int clockwiseScore = dx * clockwise.method_10148() + dz * clockwise.method_10165();
		int counterScore = dx * counterClockwise.method_10148() + dz * counterClockwise.method_10165();
		return clockwiseScore >= counterScore ? clockwise : counterClockwise;
	}

	/**
	 * Directions not listed fall back to 0.
	 */
	private static float yawForSleepingDirection(class_2350 direction) {
		return switch (direction) {
			case field_11035 -> 0.0f;
			case field_11039 -> 90.0f;
			case field_11043 -> 180.0f;
			case field_11034 -> -90.0f;
			default -> 0.0f;
		};
	}

	private String bedCuddleEventDetail() {
		return switch (this.companion.getBedCuddleMode()) {
			case NORMAL -> "The companion cuddled beside the player in her normal adjacent bed spot.";
			case CLOSE_SIDE -> "The companion cuddled closer beside the player while sleeping.";
			case SHARED_BED -> "The companion shared the player's one bed from the opposite side.";
		};
	}

	/**
	 * Requires the squared distance within the band, a vertical gap of at most 1.2, and a
	 * horizontal offset of at least 0.001 squared so that normalising has a direction. It also
	 * requires the player's forward vector dotted with the direction to the companion to be at
	 * least 0.65. Only the player's facing is tested here.
	 */
	private boolean isKissPromptPosition(class_3222 player) {
		class_243 toPlayer = player.method_19538().method_1020(this.companion.method_19538());
		double distanceSquared = toPlayer.method_1027();
		if (distanceSquared > KISS_MAX_DISTANCE_SQUARED || distanceSquared < KISS_MIN_DISTANCE_SQUARED) {
			return false;
		}
		if (Math.abs(player.method_23318() - this.companion.method_23318()) > KISS_MAX_VERTICAL_DISTANCE) {
			return false;
		}
		class_243 horizontalToPlayer = toPlayer.method_61890();
		if (horizontalToPlayer.method_1027() < 0.001D) {
			return false;
		}
		class_243 companionToPlayer = horizontalToPlayer.method_1029();
		class_243 playerToCompanion = companionToPlayer.method_22882();
		double playerFacing = CompanionEntity.horizontalForward(player.method_43078()).method_1026(playerToCompanion);
		return playerFacing >= KISS_PLAYER_FACING_DOT;
	}

	/**
	 * Adds the companion's own facing test on top of the prompt position, using its method_5791
	 * angle and the looser 0.25 threshold.
	 */
	private boolean isKissProximity(class_3222 player) {
		if (!isKissPromptPosition(player)) {
			return false;
		}
		class_243 companionToPlayer = player.method_19538().method_1020(this.companion.method_19538()).method_61890().method_1029();
		double companionFacing = CompanionEntity.horizontalForward(this.companion.method_5791()).method_1026(companionToPlayer);
		return companionFacing >= KISS_COMPANION_FACING_DOT;
	}

	// Scales a base particle count by intensity, where 50 is the baseline
	private static int affectionParticleCount(int baseCount, int intensity) {
		// The product is divided as a float, rounded, and floored at 1. Example: base 2 at
		// intensity 10 gives 0.4, which rounds to 0 and is raised to 1.
		return Math.max(1, Math.round(baseCount * intensity / 50.0f));
	}

	/**
	 * player must be non-null whenever a reply is running, since its UUID is read. Outside a
	 * server world, the reply is cleared directly with no cooldown. Pending consent and tap state
	 * are touched only when ownerMatches, and a pending consent becomes a 400-tick denial
	 * cooldown.
	 */
	void clearForOwnerUnavailable(class_3222 player, boolean ownerMatches) {
		if (isBedCuddlingWith(player)) {
			stopBedCuddle();
		}
		if (this.kissResponseOwnerUuid != null && this.kissResponseOwnerUuid.equals(player.method_5667())) {
			if (this.companion.method_37908() instanceof class_3218 serverWorld) {
				finishKissResponse(false, serverWorld, player);
			} else {
				this.companion.method_5660(false);
				this.kissResponseOwnerUuid = null;
				this.kissResponseDelayTicks = 0;
				this.kissResponseCrouchTicks = 0;
			}
		}
		if (ownerMatches && this.kissConsentPending) {
			this.kissConsentPending = false;
			this.kissConsentCooldownTicks = KISS_DENIED_COOLDOWN_TICKS;
		}
		if (ownerMatches) {
			resetKissCrouchPrompt();
		}
	}

	/**
	 * Clears every state regardless of owner. A running reply is dropped without hearts or
	 * cooldown, while a pending consent still leaves the denial cooldown.
	 */
	void clearForRemoval() {
		if (this.bedCuddleOwnerUuid != null || this.bedCuddlePos != null) {
			stopBedCuddle();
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
		resetKissCrouchPrompt();
	}
}
