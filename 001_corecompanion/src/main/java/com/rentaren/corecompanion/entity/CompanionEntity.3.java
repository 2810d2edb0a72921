/*
 * Holds a companion mob's gather-target list, owner identity, shoulder-carry, handhold and
 * player-lead state, escape and retaliation timing, and damage handling. Most of this state lives
 * in keyed values registered with class_2945.method_12791 and read or written through
 * method_5841(). Teardown goes through stopOwnerBoundInteractions for one player or
 * stopTransientInteractionsForRemoval for everything. Both end emotes, carry, handhold and lead in
 * a fixed order, then hand the rest of the cleanup to the AffectionController. Ownership has two
 * sources, the ownerUuid field and its string mirror OWNER_UUID_SYNC, and method_8608() decides
 * which one is read. Shoulder-carry anchors all come from one offset routine that combines the
 * owner's position, height and yaw, with different constants for each pose.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.reaction.AngerReactionService;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_7923;
import net.minecraft.class_8111;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
	/**
	 * Each key is registered once for this class with a value type from class_2943. The integer
	 * owner-id keys use a negative value for none, which is what the >= 0 checks in
	 * isHoldingHands, isShoulderCarried and isLeadingPlayer rely on.
	 */
	private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
	);
	private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	/**
	 * Owner UUID in string form, where an empty string means no owner. getOwnerUuid parses it back
	 * and returns null on a malformed value.
	 */
	private static final class_2940<String> OWNER_UUID_SYNC = class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
	private static final class_2940<Integer> CAT_EXPRESSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13327
	);
	private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13320
	);
	private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13323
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
	/**
	 * Semicolon-joined block ids edited by toggleGatherTarget and emptied by clearGatherTargets.
	 */
	private static final class_2940<String> GATHER_TARGETS = class_2945.method_12791(
		CompanionEntity.class,
		class_2943.field_13326
	);
	private static final class_2940<Boolean> IS_MINING_BLOCK = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	/**
	 * Set to 8 by markPlacedBlock. isPlacingBlock treats any positive value as placing, and
	 * getPlacingProgress divides it by 8.
	 */
	private static final class_2940<Integer> PLACING_TICKS = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

	private final CompanionActionController actionController;
	private final AffectionController affection;
	/**
	 * Read by getOwnerUuid only when method_8608() is false, while getOwner always uses it.
	 * assignOwnerUuid keeps it in step with OWNER_UUID_SYNC.
	 */
	private UUID ownerUuid;

	// Age until which a just-placed block counts as freshly placed.
	private long throwawayHotUntilAge = Long.MIN_VALUE;

	// Interaction state.
	private boolean shoulderCarryConsentPending;
	/**
	 * Number of ticks the swim carry pose is kept after the owner leaves the swim pose but keeps
	 * moving in water. updateShoulderSwimCarryPose refills it to 14.
	 */
	private int shoulderSwimCarryGraceTicks;
	/**
	 * Set while a lead request waits for attachment. isLeadingPlayer already counts this as
	 * leading.
	 */
	private boolean playerLeadAttachPending;
	/**
	 * Player UUID kept while a lead is suspended, so isPlayerLeadAttachedTo can still match that
	 * player after the synced id has been reset to -1.
	 */
	private UUID playerLeadOwnerUuid;

	/**
	 * Null means no smoothed yaw, and currentHandholdYaw then falls back to the owner's yaw.
	 */
	private Float smoothedHandholdYaw;
	private int playerLeadRepathTicks;
	private int playerLeadPullAlertCooldownTicks;
	/**
	 * Starts true, and pausePlayerLeadForUnavailablePlayer resets it to true.
	 */
	private boolean playerLeadWasInsideSoftRange = true;

	// ── Escape/reaction tracker ──
	private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();

	// Cooldown for retaliation reactions (millis).
	private long retaliationCooldownExpiresMillis = 0L;

	/**
	 * Resolves each stored id against class_7923.field_41175. Ids that fail to parse or are not
	 * registered are skipped, so the result can be shorter than the stored list.
	 */
	public List<class_2248> getGatherTargetBlocks() {
		List<class_2248> blocks = new ArrayList<class_2248>();
		for (String id : getGatherTargetIds()) {
			class_2960 ident = class_2960.method_12829(id);
			if (ident != null && class_7923.field_41175.method_10250(ident)) {
				blocks.add(class_7923.field_41175.method_63535(ident));
			}
		}
		return blocks;
	}

	/**
	 * Adds the id if it is absent and removes it if present. Blank, unparseable, unregistered and
	 * non-block-item ids are ignored. The entry is stored as id.toString(), so two spellings that
	 * parse to the same id toggle the same entry.
	 */
	public void toggleGatherTarget(String blockId) {
		if (blockId == null || blockId.isBlank()) return;
		class_2960 id = class_2960.method_12829(blockId.trim());
		if (id == null || !class_7923.field_41175.method_10250(id)) return;

		class_2248 block = class_7923.field_41175.method_63535(id);
		
		// Only blocks whose item form is a block item can be targeted.
		if (!(block.method_8389() instanceof class_1747)) return;

		String key = id.toString();
		java.util.List<String> ids = new java.util.ArrayList<String>(getGatherTargetIds());
		// remove returns false when the key was absent, which is the add case. Example: with
		// stored "a;b", toggling b leaves "a" and toggling c gives "a;b;c".
		if (!ids.remove(key)) {
			ids.add(key);
		}
		// The list is left unchanged if the joined string would exceed 30000 characters.
		String joined = String.join(";", ids);
		if (joined.length() <= 30000) {
			method_5841().method_12778(GATHER_TARGETS, joined);
		}
	}

	public void clearGatherTargets() {
		method_5841().method_12778(GATHER_TARGETS, "");
	}

	public boolean isOwnedBy(UUID playerUuid) {
		// equals is called on the argument, so a null playerUuid throws here, and a null owner
		// never matches.
		return playerUuid.equals(getOwnerUuid());
	}

	public UUID getOwnerUuid() {
		// When method_8608() is true the ownerUuid field is ignored and only the synced string is
		// read. Empty or malformed strings yield null instead of throwing.
		if (method_37908() != null && method_37908().method_8608()) {
			String synced = method_5841().method_12789(OWNER_UUID_SYNC);
			if (synced == null || synced.isEmpty()) return null;
			try {
				return UUID.fromString(synced);
			} catch (IllegalArgumentException ignored) {
				return null;
			}
		}
		return ownerUuid;
	}

	/**
	 * Always sets the field, but writes the synced string only when method_8608() is false. A null
	 * uuid is written as the empty string.
	 */
	private void assignOwnerUuid(UUID uuid) {
		this.ownerUuid = uuid;
		if (method_37908() != null && !method_37908().method_8608()) {
			method_5841().method_12778(OWNER_UUID_SYNC, uuid == null ? "" : uuid.toString());
		}
	}

	public class_3222 getOwner() {
		if (ownerUuid == null) return null;
		// The lookup happens only when the world is a class_3218; any other world gives null.
		if (method_37908() instanceof class_3218 serverWorld) {
			return serverWorld.method_8503().method_3760().method_14602(ownerUuid);
		}
		return null;
	}

	public boolean isHoldingHands() {
		return getHandHoldingOwnerId() >= 0;
	}

	/** Entity id of the player carrying this companion on the shoulder, or a negative id. */
	public int getShoulderCarryOwnerId() {
		return method_5841().method_12789(SHOULDER_CARRY_OWNER_ID);
	}

	/** Entity id of the player this companion is leading, or a negative id. */
	public int getPlayerLeadOwnerId() {
		return method_5841().method_12789(PLAYER_LEAD_OWNER_ID);
	}

	public boolean isLeadingPlayer() {
		// Also true while a request is pending or a suspended lead still remembers a UUID, so a
		// paused lead keeps counting as leading.
		return getPlayerLeadOwnerId() >= 0 || playerLeadAttachPending || playerLeadOwnerUuid != null;
	}

	public boolean isPlayerLeadAttachedTo(class_3222 player) {
		// Matches either the synced entity id of an active lead or the remembered UUID of a paused
		// one.
		return player != null
			&& (getPlayerLeadOwnerId() == player.method_5628()
				|| (playerLeadOwnerUuid != null && playerLeadOwnerUuid.equals(player.method_5667())));
	}

	public void stopOwnerBoundInteractions(class_3222 player, String reason) {
		stopOwnerBoundInteractions(player, reason, false);
	}

	public void stopOwnerBoundInteractions(class_3222 player, String reason, boolean preservePlayerLead) {
		// Does nothing when method_8608() is true or player is null.
		if (method_37908().method_8608() || player == null) return;

		boolean ownerMatches = isOwnedBy(player.method_5667());
		String detail = reason == null || reason.isBlank()
			? "The owner became unavailable, so the companion stopped the interaction."
			: reason;
		// This player's paired emote locks are released first, whether or not the player owns the
		// companion.
		PairedEmoteLock.stopForPlayer(player);

		if (ownerMatches && isEmoting()) {
			stopEmote();
		}
		// Carry and handhold end only when this exact player holds them, compared by entity id
		// rather than by ownership.
		if (isShoulderCarried() && getShoulderCarryOwnerId() == player.method_5628()) {
			stopShoulderCarry(null, false);
		}
		if (isHoldingHands() && getHandHoldingOwnerId() == player.method_5628()) {
			breakHandhold(HoldBreakReason.INVALID_OWNER, player, detail, false);
		}
		// A pending request stores no player, so it is cancelled only when the caller is the
		// owner.
		if (isPlayerLeadAttachedTo(player) || (ownerMatches && playerLeadAttachPending)) {
			if (preservePlayerLead) {
				pausePlayerLeadForUnavailablePlayer(player);
			} else {
				releasePlayerLead(null, true);
			}
		}
		affection.clearForOwnerUnavailable(player, ownerMatches);
		if (ownerMatches) {
			this.shoulderCarryConsentPending = false;
		}
	}

	private void pausePlayerLeadForUnavailablePlayer(class_3222 player) {
		// Both flags are captured before the resets below, because setting PLAYER_LEAD_OWNER_ID to
		// -1 would make the attached check fail.
		boolean wasAttached = isPlayerLeadAttachedTo(player);
		boolean wasPending = playerLeadAttachPending && player != null && isOwnedBy(player.method_5667());
		if (!wasAttached && !wasPending) {
			return;
		}

		playerLeadAttachPending = false;
		playerLeadRepathTicks = 0;
		playerLeadPullAlertCooldownTicks = 0;
		playerLeadWasInsideSoftRange = true;
		// Drops the synced lead and stops navigation through both method_5942() and the action
		// controller's path backend.
		method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
		method_5942().method_6340();
		actionController.pathBackend().stop(this);

		// An attached lead keeps the player's UUID so it can be matched again later. A request
		// that was only pending is discarded, and each outcome records its own event.
		if (wasAttached) {
			playerLeadOwnerUuid = player.method_5667();
			rememberCompanionEvent(
				"PLAYER_LEAD_SUSPENDED",
				"The player became temporarily unavailable while the companion kept the lead/choker attached."
			);
		} else {
			playerLeadOwnerUuid = null;
			rememberCompanionEvent(
				"PLAYER_LEAD_REQUEST_CANCELLED",
				"The lead/choker request stopped before attachment because the player became unavailable."
			);
		}
	}

	/**
	 * Ends every interaction no matter which player holds it. Unlike the owner-bound path, it also
	 * runs when no owner is found.
	 */
	public void stopTransientInteractionsForRemoval(String reason) {
		if (method_37908().method_8608()) return;

		class_3222 owner = getOwner();
		String detail = reason == null || reason.isBlank()
			? "The companion body became unavailable, so the interaction stopped."
			: reason;
		if (owner != null) {
			PairedEmoteLock.stopForPlayer(owner);
		}
		// Locks tied to this companion are released even when getOwner returned null.
		PairedEmoteLock.stopForCompanion(this);

		if (isEmoting()) {
			stopEmote();
		}
		if (isShoulderCarried()) {
			stopShoulderCarry(null, false);
		}
		if (isHoldingHands()) {
			// owner may be null here, for example when no owner is set or the lookup found nobody.
			breakHandhold(HoldBreakReason.INVALID_OWNER, owner, detail, false);
		}
		if (isLeadingPlayer()) {
			releasePlayerLead(null, false);
		}
		affection.clearForRemoval();
		shoulderCarryConsentPending = false;
	}

	// ── Escape / reaction state ────────────────────────────────────────────

	public EscapeAttemptTracker getEscapeAttempts() {
		return escapeAttempts;
	}

	/**
	 * The check is strict, so the cooldown is over at exactly the expiry millisecond. The initial
	 * 0 means no cooldown for any positive clock.
	 */
	public boolean isRetaliationOnCooldown(long nowMillis) {
		return nowMillis < retaliationCooldownExpiresMillis;
	}

	public void startRetaliationCooldown(long nowMillis, long durationMillis) {
		// Overwrites any running cooldown rather than extending it. Example: now 1000 with
		// duration 5000 gives an expiry of 6000.
		this.retaliationCooldownExpiresMillis = nowMillis + durationMillis;
	}

	public void recordEscapeAttempt(EscapeAttemptTracker.Kind kind, class_3222 player) {
		// Uses the wall clock, the same time base the retaliation and praise checks use.
		long now = System.currentTimeMillis();
		escapeAttempts.recordAttempt(kind, now);
		AngerReactionService.escapeAttemptRecorded(this, player, kind);
	}

	/**
	 * 300000 ms serves both as the minimum compliance window length and as the lookback passed to
	 * countWithinWindow.
	 */
	private static final long PRAISE_COMPLIANCE_THRESHOLD = 300_000L;
	/**
	 * Praise needs an active compliance window that has lasted at least the threshold and a zero
	 * count from countWithinWindow(now, threshold). The window is cleared before the praise is
	 * sent, so one window produces at most one praise.
	 */
	private void maybeFirePraise(class_3222 player) {
		if (!escapeAttempts.hasActiveComplianceWindow()) return;
		long now = System.currentTimeMillis();
		if (escapeAttempts.complianceWindowDurationMillis(now) < PRAISE_COMPLIANCE_THRESHOLD) return;
		if (escapeAttempts.countWithinWindow(now, PRAISE_COMPLIANCE_THRESHOLD) > 0) return;
		escapeAttempts.clearComplianceWindow();
		AngerReactionService.compliancePraise(
			this, player, PRAISE_COMPLIANCE_THRESHOLD);
	}

	public boolean isShoulderCarried() {
		return getShoulderCarryOwnerId() >= 0;
	}

	public boolean isMiningBlock() {
		return method_5841().method_12789(IS_MINING_BLOCK);
	}

	public void setMiningBlock(boolean mining) {
		method_5841().method_12778(IS_MINING_BLOCK, mining);
	}

	public boolean isPlacingBlock() {
		return method_5841().method_12789(PLACING_TICKS) > 0;
	}

	public float getPlacingProgress() {
		// Example: PLACING_TICKS 4 gives 4 / 8 = 0.5, which method_15363 receives together with
		// the bounds 0 and 1.
		return class_3532.method_15363((float) method_5841().method_12789(PLACING_TICKS) / 8.0F, 0.0F, 1.0F);
	}

	public void markPlacedBlock() {
		// Only acts when method_8608() is false. The hot age is set 4 past the current field_6012.
		if (!method_37908().method_8608()) {
			method_5841().method_12778(PLACING_TICKS, 8);
			this.throwawayHotUntilAge = this.field_6012 + 4;
		}
	}

	@Override
	public boolean method_5810() {
		// This override and the three below return false or skip the super call while the
		// companion is shoulder-carried, and otherwise defer to the parent.
		return !isShoulderCarried() && super.method_5810();
	}

	@Override
	public void method_5697(class_1297 entity) {
		if (!isShoulderCarried()) {
			super.method_5697(entity);
		}
	}

	@Override
	public boolean method_30948(class_1297 other) {
		return !isShoulderCarried() && super.method_30948(other);
	}

	@Override
	public boolean method_30949(class_1297 other) {
		return !isShoulderCarried() && super.method_30949(other);
	}

	public boolean isBedCuddlingWith(class_3222 player) {
		return affection.isBedCuddlingWith(player);
	}

	public String getBedCuddleModeName() {
		return getBedCuddleMode().displayName();
	}

	public boolean isChestCuddleMode() {
		// Always false. Only the shared-bed mode is told apart through getBedCuddleMode.
		return false;
	}

	public boolean isSharedBedCuddleMode() {
		return getBedCuddleMode() == BedCuddleMode.SHARED_BED;
	}

	public void startBedCuddle(class_3222 player, class_2338 companionBedHead) {
		affection.startBedCuddle(player, companionBedHead, false);
	}

	public void startBedCuddle(class_3222 player, class_2338 companionBedHead, boolean sharedBed) {
		affection.startBedCuddle(player, companionBedHead, sharedBed);
	}

	public void stopBedCuddle() {
		affection.stopBedCuddle();
	}

	/**
	 * Package-private, so other classes in this package can place the body. It writes the same yaw
	 * through every yaw setter and field listed, writes 0 through method_36457 and field_6004,
	 * then sets field_6007 as markVelocityDirty does.
	 */
	void applyCuddlePose(double x, double y, double z, float yaw) {
		method_5814(x, y, z);
		method_36456(yaw);
		method_5636(yaw);
		method_5847(yaw);
		method_36457(0.0f);
		this.field_5982 = yaw;
		this.field_6220 = yaw;
		this.field_6259 = yaw;
		this.field_6004 = 0.0f;
		method_18799(class_243.field_1353);
		this.field_6007 = true;
	}

	void markVelocityDirty() {
		this.field_6007 = true;
	}

	void setNoClip(boolean noClip) {
		this.field_5960 = noClip;
	}

	public CompanionExpression getCatExpression() {
		return CompanionExpression.byId(method_5841().method_12789(CAT_EXPRESSION));
	}

	public void setCatExpression(CompanionExpression expression) {
		// Ignored for null and when method_8608() is true. With cat features disabled in the
		// config, any non-neutral expression is stored as NEUTRAL instead.
		if (expression == null || method_37908().method_8608()) {
			return;
		}
		if (!CoreCompanionMod.config().catFeaturesEnabled() && expression != CompanionExpression.NEUTRAL) {
			method_5841().method_12778(CAT_EXPRESSION, CompanionExpression.NEUTRAL.id());
			return;
		}
		method_5841().method_12778(CAT_EXPRESSION, expression.id());
	}

	public boolean method_29920() {
		return true;
	}

	public class_243 method_29919() {
		// The offset sits at 0.84 of the height returned by method_17682.
		return new class_243(0.0, this.method_17682() * 0.84, 0.0);
	}

	@Override
	public boolean method_64397(class_3218 world, class_1282 source, float amount) {
		// With companion creative mode on, damage from every source is refused except the two
		// exempted types.
		if (CoreCompanionMod.config().companionCreativeModeEnabled()
			&& !source.method_49708(class_8111.field_42347)
			&& !source.method_49708(class_8111.field_44869)) {
			return false;
		}
		// Sources of type field_42342 are also refused, but first method_5855 is called with
		// method_5748().
		if (source.method_49708(class_8111.field_42342)) {
			this.method_5855(this.method_5748());
			return false;
		}
		boolean damaged = super.method_64397(world, source, amount);
		// The passive reaction fires only when damage was applied, the amount is positive and
		// method_5805() still holds.
		if (damaged && amount > 0.0F && this.method_5805()) {
			PassiveReactionService.damaged(this, source, amount);
		}
		return damaged;
	}

	public int getHandHoldingOwnerId() {
		return method_5841().method_12789(HAND_HOLDING_OWNER_ID);
	}

	public HoldPhase getHandholdPhase() {
		return HoldPhase.byId(method_5841().method_12789(HAND_HOLD_PHASE));
	}

	public HoldBreakReason getLastHandholdBreakReason() {
		return HoldBreakReason.byId(method_5841().method_12789(HAND_HOLD_BREAK_REASON));
	}

	public HandholdRuntimeState getHandholdRuntimeState() {
		// Every synced handhold value is read at this call, so the returned record holds a
		// snapshot of these values.
		return new HandholdRuntimeState(
			getHandholdPhase(),
			getLastHandholdBreakReason(),
			method_5841().method_12789(HAND_HOLD_TENSION),
			method_5841().method_12789(HAND_HOLD_LEFT_HAND),
			method_5841().method_12789(HAND_HOLD_RECOVERING),
			method_5841().method_12789(HAND_HOLD_CONTACT_ERROR),
			method_5841().method_12789(HAND_HOLD_STRIDE_SPEED),
			method_5841().method_12789(HAND_HOLD_CORRECTION_STRENGTH),
			method_5841().method_12789(HAND_HOLD_SPRINTING),
			method_5841().method_12789(HAND_HOLD_CONTACT_MODE),
			method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION)
		);
	}

	public int getHandholdContactMode() {
		return method_5841().method_12789(HAND_HOLD_CONTACT_MODE);
	}

	public float getSmoothedHandholdTension() {
		return method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION);
	}

	public class_243 getHandHoldingTarget(class_1657 owner) {
		// Both anchors use the same yaw that getHandholdYawForAnchor reports, so offsets resolved
		// by callers match these targets.
		return computeTargetRoot(owner, currentHandholdYaw(owner));
	}

	public class_243 getHandHoldingCoarseAnchor(class_1657 owner) {
		return getCoarseHolderAnchor(owner, currentHandholdYaw(owner));
	}

	/** Yaw used to resolve the handhold offsets. Returns the smoothed yaw if set, otherwise the owner's yaw. */
	public float getHandholdYawForAnchor(class_1657 owner) {
		return currentHandholdYaw(owner);
	}

	/**
	 * The handhold reference yaw: smoothedHandholdYaw if set,
	 * otherwise the owner's yaw.
	 */
	private float currentHandholdYaw(class_1657 owner) {
		return smoothedHandholdYaw != null ? smoothedHandholdYaw : owner.method_43078();
	}

	/**
	 * Shoulder-carry anchor from the owner's current position and
	 * {@code owner.method_5791()}.
	 */
	public class_243 getShoulderCarryTarget(class_1657 owner) {
		// shoulderCarryYaw only returns method_5791, so this equals the three-argument form with
		// the owner's current position.
		return this.getShoulderCarryTarget(owner, owner.method_19538(), this.shoulderCarryYaw(owner));
	}

	/** Shoulder-carry anchor for a given owner position and yaw. */
	public class_243 getShoulderCarryTarget(class_1657 owner, class_243 ownerPos, float yaw) {
		if (isShoulderSwimCarryPose(owner)) {
			// The swim pose places the body further back and higher (back 1.05, height factor 1.1,
			// +0.26). The normal pose uses back 0.3, factor 0.56 and -1/6.
			return this.shoulderCarryTarget(owner, 0.0, 1.05, 1.1, 0.26, ownerPos, yaw);
		}
		return this.shoulderCarryTarget(owner, 0.0, 0.3, 0.56, -10.0 / 60.0, ownerPos, yaw);
	}

	/** Anchor used for the shoulder-carry physics. */
	private class_243 getShoulderCarryPhysicsTarget(class_1657 owner) {
		if (isShoulderSwimCarryPose(owner)) {
			// The physics anchor differs from the visual one. When standing it uses method_43078
			// as yaw, no back offset and factor 1.18, while the swim case keeps method_5791.
			return this.shoulderCarryTarget(owner, 0.0, 0.85, 1.18, 0.28, owner.method_19538(), this.shoulderCarryYaw(owner));
		}
		return this.shoulderCarryTarget(owner, 0.0, 0.0, 1.18, 0.0, owner.method_19538(), owner.method_43078());
	}

	public boolean isShoulderSwimCarryPose(class_1657 owner) {
		return this.isShoulderCarried()
			&& owner != null
			&& this.method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE);
	}

	private void updateShoulderSwimCarryPose(class_1657 owner) {
		if (owner == null || !this.isShoulderCarried()) {
			this.shoulderSwimCarryGraceTicks = 0;
			this.setShoulderSwimCarryPose(false);
			return;
		}
		// Enters the swim pose when method_37268 of the owner's velocity exceeds 0.003 and the
		// owner is in pose field_18079 or method_5681 holds. Example: the owner leaves that pose
		// but keeps moving while method_5799 or method_5869 holds, so the pose stays for 14 ticks
		// as grace counts down to 0, then clears.
		boolean horizontalMotion = owner.method_18798().method_37268() > 0.003;
		boolean swimPose = owner.method_18376() == class_4050.field_18079 || owner.method_5681();
		if (swimPose && horizontalMotion) {
			this.shoulderSwimCarryGraceTicks = 14;
			this.setShoulderSwimCarryPose(true);
			return;
		}
		if (horizontalMotion && (owner.method_5799() || owner.method_5869())
			&& this.shoulderSwimCarryGraceTicks > 0) {
			this.shoulderSwimCarryGraceTicks--;
			this.setShoulderSwimCarryPose(true);
			return;
		}
		this.shoulderSwimCarryGraceTicks = 0;
		this.setShoulderSwimCarryPose(false);
	}

	private void setShoulderSwimCarryPose(boolean active) {
		// Writes only when the value changes, so an unchanged pose causes no set call.
		if (this.method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE) != active) {
			this.method_5841().method_12778(SHOULDER_SWIM_CARRY_POSE, active);
		}
	}

	private float shoulderCarryYaw(class_1657 owner) {
		return owner.method_5791();
	}

	/**
	 * Builds right and back unit vectors from the yaw in degrees and offsets ownerPos by them. The
	 * lift is owner height times heightFactor plus verticalOffset. Example: yaw 0 gives right (-1,
	 * 0) and back (0, -1) in x and z. Back 0.3 then moves the anchor 0.3 toward negative z, and a
	 * height of 1.8 with factor 0.56 lifts it 1.008 - 0.167 ≈ 0.841.
	 */
	private class_243 shoulderCarryTarget(class_1657 owner, double sideOffset, double backOffset, double heightFactor, double verticalOffset, class_243 ownerPos, float yaw) {
		double yawRadians = Math.toRadians(yaw);
		double rightX = -Math.cos(yawRadians);
		double rightZ = -Math.sin(yawRadians);
		double backX = Math.sin(yawRadians);
		double backZ = -Math.cos(yawRadians);
		return ownerPos.method_1031(
			rightX * sideOffset + backX * backOffset,
			owner.method_17682() * heightFactor + verticalOffset,
			rightZ * sideOffset + backZ * backOffset
		);
	}
}
