/*
 * Runs the companion mob's server-side logic for hand-holding, saving and loading its state,
 * dropping items when it dies or is removed, and a periodic self-care routine. Hand-holding state
 * is kept in tracked data entries (the class_2940 keys) so clients can see it. The start paths
 * converge on startHandHolding, and the release paths on breakHandhold. Saving writes owner,
 * village, skin, emote, lead and inventory data. Loading reads that data back but resets every
 * hold, carry and lead tracked value to "none", so none of those states outlives a reload.
 * tickSelfCare decrements its cooldowns on every call and runs its checks in a fixed priority
 * order.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionCareModeService;
import com.rentaren.corecompanion.action.CompanionCombatPolicyService;
import com.rentaren.corecompanion.action.CompanionInventoryIntentService;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.item.ModItems;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1262;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
	/**
	 * Network id of the player holding hands, or -1 when nobody is. The start methods compare it
	 * with player.method_5628() to decide whether a hold belongs to that player.
	 */
	private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13327);
	/**
	 * Network id for a shoulder carry; load resets it to -1.
	 */
	private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13327);
	/**
	 * Network id for a player lead; load resets it to -1. The persisted UUID lives separately in
	 * playerLeadOwnerUuid.
	 */
	private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13327);
	/**
	 * Stores a HoldPhase ordinal. Start sets it to ATTACHING and load sets it to NONE.
	 */
	private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13327);
	/**
	 * Stores a HoldBreakReason ordinal. Both a new hold and a load reset it to USER.
	 */
	private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13327);
	private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13320);
	/**
	 * Which hand the hold uses. On load it is restored from the persistent left-hand preference,
	 * not from saved tracked data.
	 */
	private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13323);
	private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13323);
	private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13327);
	private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13320);
	/**
	 * Eating flag; written only through setEatingVisual.
	 */
	private static final class_2940<Boolean> IS_EATING_FOOD = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13323);
	/**
	 * Bite index, which setEatingVisual keeps within the bounds of EATING_BITE_TICKS.
	 */
	private static final class_2940<Integer> EATING_BITE_INDEX = class_2945.method_12791(CompanionEntity.class,
		class_2943.field_13327);
	/**
	 * Three entries, so valid bite indices run from 0 to 2.
	 */
	static final int[] EATING_BITE_TICKS = {10, 24, 38};
	/**
	 * Six slots, saved under the "Equipment" key. Its contents drop in method_6099 and on removal.
	 */
	private final CompanionInventory equipmentInventory = new CompanionInventory(6);
	/**
	 * Twenty-seven slots, saved under the "Backpack" key. Its contents drop in method_16078 and on
	 * removal.
	 */
	private final CompanionInventory backpackInventory = new CompanionInventory(27);
	private final CompanionActionController actionController;
	private final GoalTaskExecutor goalTaskExecutor;
	private final CompanionEmoteController emoteController;
	/**
	 * Package-visible; load calls its resetSleepState so sleep never resumes from a save.
	 */
	final VillageBehavior villageBehavior;
	private final EatingController eatingController;

	/* ---- Persistence fields ---- */

	private UUID ownerUuid;

	/**
	 * Both village flags are written only when true, so a missing key loads as false.
	 */
	private boolean villageSpawned;
	private boolean villageMet;
	/**
	 * Never null after load, since it defaults to "". It is saved only when non-blank.
	 */
	private String villageRole = "";
	/**
	 * When true, load forces the "sit" emote and tickSelfCare skips auto-guard.
	 */
	private boolean staying;
	/**
	 * Cleared when a physical hold starts successfully.
	 */
	private boolean handHoldingConsentPending;
	private boolean playerLeadAttachPending;
	/**
	 * Persisted lead owner. When it is null, save tries to recover a UUID from the tracked lead
	 * id.
	 */
	private UUID playerLeadOwnerUuid;
	/**
	 * Always written on save, whatever its value.
	 */
	private boolean chokerKnownAttached;

	/* ---- Runtime state ---- */

	private int selfCareCheckTicks;
	/**
	 * Each of these cooldowns drops by one per tickSelfCare call and is set only after its action
	 * succeeds. The inline second counts assume 20 ticks per second, for example 160 ticks equals
	 * 8 s.
	 */
	private int foodCooldownTicks;
	private int potionCooldownTicks;
	private int armorCheckTicks;
	private int foodRequestCooldownTicks;
	private int retreatCooldownTicks;
	private int autoGuardCooldownTicks;
	private int handholdPhaseTicks;
	private int handholdRecoveryTicks;
	/**
	 * Seeded from the player's method_43078 when a hold starts, so smoothing begins at the
	 * player's heading instead of a stale value.
	 */
	private Float smoothedHandholdYaw;
	private Float prevOwnerBodyYaw;
	/**
	 * Drag and reacquire counters restart at zero with every new hold.
	 */
	private int dragErrorTicks;
	private int dragCalmTicks;
	private int reacquireTicksRemaining;
	private int playerLeadRepathTicks;

	/**
	 * Returns true only when an existing hold is actually broken. A null player is treated as a
	 * system release, and getOwner() is passed to breakHandhold in its place.
	 */
	public boolean releaseHandHolding(class_3222 player, HoldBreakReason reason, boolean react) {
		// Like the other hand-holding entry points, this does nothing while
		// method_37908().method_8608() is true.
		if (method_37908().method_8608()) {
			return false;
		}

		// Not holding hands: still send a fresh state packet so a client that shows a hold resyncs.
		if (!isHoldingHands()) {
			CoreCompanionNetworking.sendHandholdState(this);
			return false;
		}

		// A non-owner gets a message and the hold is left intact.
		if (player != null && !isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can let go."), true);
			return false;
		}

		class_3222 owner = player != null ? player : getOwner();
		breakHandhold(reason, owner, handholdBreakDetail(reason), react);
		return true;
	}

	/**
	 * Judges success by the resulting tracked state, not by startHandHolding's return value. It
	 * returns true only if a hold now exists and belongs to this player's id. Ownership and config
	 * failures are rejected silently inside startHandHolding.
	 */
	public boolean startAiHandholding(class_3222 player, Boolean preferLeftHand, String detail) {
		if (method_37908().method_8608() || player == null) {
			return false;
		}

		// An explicit preference wins; a null preference falls back to the stored left-hand
		// choice.
		final boolean left = preferLeftHand != null ? preferLeftHand : getPersistentLeftHandPreference();
		if (!canStartHandhold(player)) {
			return false;
		}

		// Same path as a physical owner hold, without the player-facing refusal messages.
		startHandHolding(player, left);
		if (isHoldingHands() && detail != null && !detail.isBlank()) {
			// This adds a second HAND_HOLDING_STARTED event carrying the caller's detail,
			// alongside the one startHandHolding records itself.
			rememberCompanionEvent("HAND_HOLDING_STARTED", detail);
		}
		return isHoldingHands() && getHandHoldingOwnerId() == player.method_5628();
	}

	/**
	 * Does no ownership check. A null reason becomes AI_OVERRIDE, the companion always reacts, and
	 * the result reports whether the hold is gone.
	 */
	public boolean releaseAiHandholding(class_3222 player, HoldBreakReason reason, String detail) {
		if (method_37908().method_8608() || !isHoldingHands()) {
			return false;
		}

		breakHandhold(reason != null ? reason : HoldBreakReason.AI_OVERRIDE, player, detail, true);
		return !isHoldingHands();
	}

	/**
	 * Checks run in order: config, any owner at all, this player as owner, an existing hold, then
	 * position. Each failure except the existing-hold case sends the player a message.
	 */
	public boolean startPhysicalHandHolding(class_3222 player, boolean preferLeftHand) {
		if (method_37908().method_8608() || player == null) {
			return false;
		}

		if (!CoreCompanionMod.config().handHoldingEnabled()) {
			player.method_7353(class_2561.method_43470("Hand holding is disabled in CoreCompanion config."), true);
			return false;
		}
		if (ownerUuid == null) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
			return false;
		}
		if (!isOwnedBy(player.method_5667())) {
			player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can hold hands with her."), true);
			return false;
		}
		if (isHoldingHands()) {
			// Re-grabbing an existing hold is a silent success only for the player who already
			// holds it.
			return getHandHoldingOwnerId() == player.method_5628();
		}
		if (!canStartHandhold(player)) {
			player.method_7353(class_2561.method_43470(method_5476().getString() + " can't hold hands safely from here."), true);
			return false;
		}

		handHoldingConsentPending = false;
		return startHandHolding(player, preferLeftHand);
	}

	private boolean startHandHolding(class_3222 player) {
		return startHandHolding(player, getPersistentLeftHandPreference());
	}

	/**
	 * Repeats the config, existing-hold and ownership checks silently, so no caller can start an
	 * invalid hold.
	 */
	private boolean startHandHolding(class_3222 player, boolean preferLeftHand) {
		if (!CoreCompanionMod.config().handHoldingEnabled() || isHoldingHands() || !isOwnedBy(player.method_5667())) {
			return false;
		}
		if (!canStartHandhold(player)) {
			return false;
		}
		// A shoulder carry is ended first, so the companion is never carried and hand-held at
		// once.
		if (isShoulderCarried()) {
			stopShoulderCarry(player, true);
		}

		// Handhold control and the method_6340 navigation call come before any tracked value is
		// written, so the new state is not overwritten by running movement.
		actionController.enterHandholdControl();
		method_5942().method_6340();
		method_5875(false);
		field_5960 = false;
		setPersistentLeftHandPreference(preferLeftHand);
		method_5841().method_12778(HAND_HOLDING_OWNER_ID, player.method_5628());
		method_5841().method_12778(HAND_HOLD_LEFT_HAND, preferLeftHand);
		method_5841().method_12778(HAND_HOLD_TENSION, 0.0F);
		method_5841().method_12778(HAND_HOLD_RECOVERING, false);
		setHandholdMotionState(0.0D, 0.0D, 0.0D, false);
		// The break reason is reset so it does not carry over from a previous release.
		method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
		smoothedHandholdYaw = player.method_43078();
		prevOwnerBodyYaw = player.method_43078();
		dragErrorTicks = 0;
		dragCalmTicks = 0;
		reacquireTicksRemaining = 0;
		method_5841().method_12778(HAND_HOLD_CONTACT_MODE, 0);
		method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0F);
		// The phase moves to ATTACHING only after all tension and motion values are zeroed.
		setHandholdPhase(HoldPhase.ATTACHING);
		ensurePersistentHandholdPreferences();
		setPersistentHandholdOwner(player.method_5667());
		rememberCompanionEvent("HAND_HOLDING_STARTED", "The player started holding the companion's hand.");
		player.method_7353(class_2561.method_43470("You hold " + method_5476().getString() + "'s hand."), true);
		PassiveReactionService.handHoldingStarted(this);
		// The state packet goes out last so it carries the fully initialised hold.
		CoreCompanionNetworking.sendHandholdState(this);
		return true;
	}

	@Override
	public boolean method_71002(class_1297 entity) {
		// Players other than the owner always get false. The owner and any non-player entity defer
		// to the superclass.
		if (entity instanceof class_1657 player && !isOwnedBy(player.method_5667())) {
			return false;
		}

		return super.method_71002(entity);
	}

	@Override
	protected void method_5652(class_11372 view) {
		// Optional keys are written only when they hold something, and load supplies the defaults
		// for missing keys.
		super.method_5652(view);

		if (ownerUuid != null) {
			view.method_71469("Owner", ownerUuid.toString());
		}
		if (villageSpawned) {
			view.method_71472("VillageSpawned", true);
		}
		if (villageMet) {
			view.method_71472("VillageMet", true);
		}
		if (villageRole != null && !villageRole.isBlank()) {
			view.method_71469("VillageRole", villageRole);
		}
		String skinVariant = getSkinVariant();
		if (!skinVariant.isBlank()) {
			view.method_71469("SkinVariant", skinVariant);
		}
		view.method_71465("CompanionHunger", getCompanionHunger());
		String builderPalette = getSelectedBuildBlocksData();
		if (!builderPalette.isEmpty()) {
			view.method_71469("SelectedBuildBlocks", builderPalette);
		}
		String gatherTargets = getGatherTargetsData();
		if (!gatherTargets.isEmpty()) {
			view.method_71469("GatherTargets", gatherTargets);
		}
		view.method_71469("CatExpression", getCatExpression().serializedName());
		view.method_71472("ChokerAttached", chokerKnownAttached);
		if (isStaying()) {
			view.method_71472("Staying", true);
		}
		// Only the "sit" emote is persisted. With no end tick the remaining time is saved as -1;
		// otherwise it is at least 1, so an expired emote (end 999 at tick 1000) saves as 1
		// instead of 0, which load would treat as no emote.
		if (isEmoting() && "sit".equals(getEmoteId())) {
			view.method_71469("EmoteId", getEmoteId());
			view.method_71465("EmoteRemainingTicks", emoteController.emoteEndTick() < 0
				? -1
				: Math.max(1, (int) (emoteController.emoteEndTick() - method_37908().method_8510())));
		}
		// Without a persisted UUID, the online player behind the tracked lead id is resolved
		// through playerLeadTarget. If that also fails, no lead key is written.
		UUID playerLeadOwner = playerLeadOwnerUuid;
		if (playerLeadOwner == null && getPlayerLeadOwnerId() >= 0) {
			class_3222 owner = playerLeadTarget(getOwner(), getPlayerLeadOwnerId());
			if (owner != null) {
				playerLeadOwner = owner.method_5667();
			}
		}
		if (playerLeadOwner != null) {
			view.method_71469("PlayerLeadOwner", playerLeadOwner.toString());
		}
		CompanionInventoryIntentService.write(this, view);

		// Both inventories are written as stack lists under their own child views.
		class_1262.method_5426(view.method_71461("Backpack"), backpackInventory.getHeldStacks());
		class_1262.method_5426(view.method_71461("Equipment"), equipmentInventory.getHeldStacks());
	}

	@Override
	protected void method_5749(class_11368 view) {
		super.method_5749(view);

		// A missing or malformed owner string both leave the companion unowned.
		Optional<String> savedOwnerUuid = view.method_71441("Owner");
		if (savedOwnerUuid.isPresent()) {
			try {
				assignOwnerUuid(UUID.fromString(savedOwnerUuid.get()));
			} catch (IllegalArgumentException ignored) {
				assignOwnerUuid(null);
			}
		} else {
			assignOwnerUuid(null);
		}

		villageSpawned = view.method_71433("VillageSpawned", false);
		villageMet = view.method_71433("VillageMet", false);
		setVillageRole(view.method_71441("VillageRole").orElse(""));
		setSkinVariant(view.method_71441("SkinVariant").orElse(""));
		// If "SelectedBuildBlocks" is absent, the singular "SelectedBuildBlock" key is read
		// instead.
		setSelectedBuildBlocksData(view.method_71441("SelectedBuildBlocks")
			.orElseGet(() -> view.method_71441("SelectedBuildBlock").orElse("")));
		setGatherTargetsData(view.method_71441("GatherTargets").orElse(""));
		playerLeadOwnerUuid = null;
		view.method_71441("PlayerLeadOwner").ifPresent(playerLeadOwner -> {
			try {
				playerLeadOwnerUuid = UUID.fromString(playerLeadOwner);
			} catch (IllegalArgumentException ignored) {
				playerLeadOwnerUuid = null;
			}
		});
		// Transient hold, carry and lead states are cleared rather than restored. Only the
		// persistent preferences and the lead owner UUID remain.
		method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
		method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
		method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
		method_5841().method_12778(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
		method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
		method_5841().method_12778(HAND_HOLD_TENSION, 0.0F);
		method_5841().method_12778(HAND_HOLD_RECOVERING, false);
		method_5841().method_12778(HAND_HOLD_LEFT_HAND, getPersistentLeftHandPreference());
		setHandholdMotionState(0.0D, 0.0D, 0.0D, false);
		villageBehavior.resetSleepState();
		// Hunger defaults to 20 when the key is absent.
		setCompanionHunger(view.method_71439("CompanionHunger").orElse(20));
		staying = view.method_71433("Staying", false);
		String savedEmoteId = view.method_71441("EmoteId").orElse("");
		int savedRemaining = view.method_71439("EmoteRemainingTicks").orElse(0);
		// A negative remaining time restores an endless emote, and a positive one sets end =
		// current tick + remaining (saved 40 at tick 5000 gives 5040). Zero or a missing id clears
		// the emote.
		if (!savedEmoteId.isEmpty() && savedRemaining < 0) {
			setEmoteId(savedEmoteId);
			emoteController.setEmoteEndTick(-1L); // negative: the emote has no end tick
		} else if (!savedEmoteId.isEmpty() && savedRemaining > 0) {
			setEmoteId(savedEmoteId);
			emoteController.setEmoteEndTick(method_37908().method_8510() + savedRemaining);
		} else {
			setEmoteId("");
			emoteController.setEmoteEndTick(-1L);
		}
		// A staying companion sits whatever emote was saved.
		if (staying && !"sit".equals(getEmoteId())) {
			setEmoteId("sit");
			emoteController.setEmoteEndTick(-1L);
		}
		chokerKnownAttached = view.method_71433("ChokerAttached", false);
		setBedCuddleMode(BedCuddleMode.NORMAL);
		handholdPhaseTicks = 0;
		handholdRecoveryTicks = 0;
		playerLeadAttachPending = false;
		playerLeadRepathTicks = 0;
		method_5875(false);
		field_5960 = false;
		// An unknown expression string leaves the current expression unchanged.
		CompanionExpression.parse(view.method_71441("CatExpression").orElse("neutral"))
			.ifPresent(this::setCatExpression);
		CompanionInventoryIntentService.read(this, view);

		class_1262.method_5429(view.method_71434("Backpack"), backpackInventory.getHeldStacks());
		class_1262.method_5429(view.method_71434("Equipment"), equipmentInventory.getHeldStacks());
		// Runs after both inventories are filled, so the equipment view and the snapshots reflect
		// the loaded stacks.
		syncEquipmentStacks();
		updateInventorySnapshots();
	}

	@Override
	protected void method_16078(class_3218 serverWorld) {
		super.method_16078(serverWorld);

		// Drops only the backpack here; equipment is dropped in method_6099.
		for (class_1799 stack : backpackInventory.clearToList()) {
			if (!stack.method_7960()) {
				method_5775(serverWorld, stack);
			}
		}
		dropRecoveryKeepsake(serverWorld);
	}

	/**
	 * Drops every non-empty backpack and equipment stack, then resyncs equipment and inventory snapshots.
	 */
	public void dropCarriedInventoryForRemoval(class_3218 serverWorld) {
		// Unlike method_16078, this clears equipment as well as the backpack and drops no keepsake
		// egg.
		for (class_1799 stack : backpackInventory.clearToList()) {
			if (!stack.method_7960()) {
				method_5775(serverWorld, stack);
			}
		}
		for (class_1799 stack : equipmentInventory.clearToList()) {
			if (!stack.method_7960()) {
				method_5775(serverWorld, stack);
			}
		}
		syncEquipmentStacks();
		updateInventorySnapshots();
	}

	private void dropRecoveryKeepsake(class_3218 serverWorld) {
		// Only an owned companion leaves a keepsake egg behind.
		if (getOwnerUuid() == null) {
			return;
		}

		method_5775(serverWorld, new class_1799(ModItems.BONDED_COMPANION_SPAWN_EGG));

		// Final words: the companion's last line to an online owner.
		class_3222 ownerPlayer = getOwner();
		// Final words are generated only when getOwner() resolves a player; otherwise the egg
		// drops silently.
		if (ownerPlayer != null) {
			CompanionLineGenerator.generateDyingWords(ownerPlayer, this,
				"You have just been struck down and are dying. As you fall you leave behind a keepsake egg at this very spot. "
					+ "With your last breath, tell them not to grieve \u2014 they can return to where you fell, pick up the keepsake egg, "
					+ "and use it to bring you back. These are your final words before everything goes dark.");
		}
	}

	protected void method_6099(class_3218 serverWorld, class_1282 damageSource, boolean causedByPlayer) {
		// Empty stacks are skipped, and the equipment view is resynced after clearing.
		for (class_1799 stack : equipmentInventory.clearToList()) {
			if (!stack.method_7960()) {
				method_5775(serverWorld, stack);
			}
		}
		syncEquipmentStacks();
	}

	/**
	 * Self-care tick. Counts down the cooldowns on every call and runs the actual checks once every 20 ticks.
	 */
	private void tickSelfCare(class_3218 serverWorld) {
		// Cooldown timers count down even while the companion is eating.
		if (selfCareCheckTicks > 0) {
			selfCareCheckTicks--;
		}
		if (foodCooldownTicks > 0) {
			foodCooldownTicks--;
		}
		if (potionCooldownTicks > 0) {
			potionCooldownTicks--;
		}
		if (armorCheckTicks > 0) {
			armorCheckTicks--;
		}
		if (foodRequestCooldownTicks > 0) {
			foodRequestCooldownTicks--;
		}
		if (retreatCooldownTicks > 0) {
			retreatCooldownTicks--;
		}
		if (autoGuardCooldownTicks > 0) {
			autoGuardCooldownTicks--;
		}

		// Armor and offhand are checked every 100 ticks on their own timer, separate from the
		// 20-tick gate, and this also runs during a meal.
		if (armorCheckTicks <= 0) {
			armorCheckTicks = 100;
			autoEquipBestArmor();
			autoEquipSurvivalOffhand();
			// The main hand is left alone while eating, running a goal task or busy beyond following.
			if (!eatingController.hasActiveProcess() && !goalTaskExecutor.isRunning() && !actionController.isBusyBeyondFollowing()) {
				autoEquipBestMainHand();
			}
		}

		// Hunger ticks before the eating gate below, so it keeps ticking during a meal.
		eatingController.tickHunger();

		// An active meal runs to completion before any other self-care.
		if (eatingController.hasActiveProcess()) {
			return;
		}

		if (selfCareCheckTicks > 0) {
			return;
		}
		// The gate resets before the state checks, so a dead, carried or sleeping companion still
		// waits 20 ticks before trying again.
		selfCareCheckTicks = 20;

		// No self-care while dead, shoulder-carried, sleeping or bed-cuddling.
		if (!method_5805() || isShoulderCarried() || method_6113() || hasBedCuddleOwner()) {
			return;
		}

		updateShieldStance(serverWorld);

		// Guard against division by zero.
		float maxHp = method_6063();
		// Dividing by a zero maximum would make healthRatio infinite or NaN.
		if (maxHp <= 0.0F) {
			return;
		}
		// For example, 9 health out of 20 gives 0.45, which qualifies for the potion branch below.
		float healthRatio = method_6032() / maxHp;

		// ---- 1a. Health at or below 45%: try a helpful potion first. ----
		if (healthRatio <= 0.45F && potionCooldownTicks <= 0 && drinkHelpfulPotion(serverWorld)) {
			potionCooldownTicks = 160; // 8 s between attempts
			// After drinking, eating waits at least one second.
			foodCooldownTicks = Math.max(foodCooldownTicks, 20);
			return; // priority: one self-care intervention per check
		}

		// ---- 1b. Low health: retreat from nearby threats below the mood-adjusted threshold. ----
		float retreatThresholdRatio = moodAdjustedRetreatRatio(
			CompanionCareModeService.retreatHealthRatio(this, 0.3F)
		);
		if (healthRatio <= retreatThresholdRatio && retreatCooldownTicks <= 0) {
			// The cooldown is set only on a successful retreat, so a failed attempt retries at the
			// next check.
			if (retreatFromNearbyThreats(serverWorld)) {
				retreatCooldownTicks = 300; // retry after 15 s
				return;
			}
		}

		// ---- 2. Eat when hurt or hungry. ----
		if ((healthRatio <= 0.72F || getCompanionHunger() <= 7) && foodCooldownTicks <= 0
			&& eatingController.eatBestFood(serverWorld)) {
			foodCooldownTicks = 80; // 4 s between foods
			return;
		}
		// Hungry with nothing edible in the backpack: ask the owner for food.
		if (getCompanionHunger() <= 10
			&& foodRequestCooldownTicks <= 0
			&& !eatingController.hasFoodAvailable()) {
			eatingController.requestFoodFromOwner("you are hungry and have no food in your backpack, so you are asking them for something to eat");
			foodRequestCooldownTicks = 900; // don't nag — retry every 45 s
		}

		class_3222 owner = getOwner();
		boolean explicitGuard = CompanionCareModeService.shouldAutoGuard(this) || isInProtectiveMood();
		RelationshipLevel autoGuardRelationship = owner == null ? null
			: InteractionHandler.relationshipLevelFor(this, owner);
		// Bond-driven guarding needs at least FRIEND and permission from the combat policy.
		boolean bondGuard = autoGuardRelationship != null
			&& autoGuardRelationship.isAtLeast(RelationshipLevel.FRIEND)
			&& CompanionCombatPolicyService.allowsAutoDefend(this);
		// Staying, being busy with an action, or an active guard cooldown all block guarding, even
		// when it is explicitly requested.
		if (!(explicitGuard || bondGuard) || autoGuardCooldownTicks > 0 || isBusyWithAction() || staying) {
			return;
		}
		// Explicit guarding guarantees a radius of at least 14 but can take a larger bond radius.
		// Explicit at BONDED gives max(14, 20) = 20; bond-only at FRIEND gives 12.
		int guardRadius = Math.max(
			explicitGuard ? 14 : 0,
			autoGuardBondRadius(autoGuardRelationship)
		);
		if (guardRadius > 0 && ownerHasNearbyThreats(serverWorld, guardRadius)) {
			if (explicitGuard) {
				// Explicit guard request or protective mood: real guard mode.
				actionController.startDefend(guardRadius);
			} else {
				// Bond-driven guard: a temporary defend.
				actionController.startTemporaryDefend(guardRadius);
			}
			autoGuardCooldownTicks = 240; // 12 s between auto-guard re-engages
			setCatExpression(CompanionExpression.ALERT);
			rememberCompanionEvent("SELF_CARE_GUARD", "The companion moved to fight off hostiles threatening the player.");
		}
	}

	/** Auto-defend engagement radius for a bond level; zero below FRIEND. */
	private static int autoGuardBondRadius(RelationshipLevel level) {
		if (level == null) {
			return 0;
		}
		// Levels are tested from highest to lowest, so a BONDED level gets 20 rather than the
		// FRIEND radius.
		if (level.isAtLeast(RelationshipLevel.BONDED)) {
			return 20;
		}
		if (level.isAtLeast(RelationshipLevel.CLOSE)) {
			return 16;
		}
		if (level.isAtLeast(RelationshipLevel.FRIEND)) {
			return 12;
		}
		return 0;
	}

	/** Sets the synced eating flag and the bite index, clamped to the known bite ticks. */
	void setEatingVisual(boolean eating, int biteIndex) {
		// For example, eating with bite index 5 is clamped to 2, and not eating always stores 0.
		method_5841().method_12778(IS_EATING_FOOD, eating);
		method_5841().method_12778(EATING_BITE_INDEX, eating
			? class_3532.method_15340(biteIndex, 0, EATING_BITE_TICKS.length - 1) : 0);
	}
}
