/*
 * Defines a GeckoLib-animated companion mob whose state lives in tracked values registered once
 * with defaults and then read and written through typed getters and setters. Each call to
 * method_5773 first runs level-bound work (eating, self-care, sleep and ambient behaviour), then a
 * fixed-order chain of ticks for physics, affection, emotes, water, boat, lead, shoulder carry and
 * handholding. method_5958 receives the server level: it counts down placing ticks, cancels
 * planned work while the companion is shoulder-carried, and otherwise drives the action
 * controller, goal executor and role service before turning the body toward its velocity.
 * Build-block and gather-target selections are stored as semicolon-joined strings capped at 30000
 * characters.
 */
package com.rentaren.corecompanion.entity;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.companion.CompanionLostTeleportService;
import com.rentaren.corecompanion.entity.goal.BusyAwareLookAroundGoal;
import com.rentaren.corecompanion.entity.goal.BusyAwareLookAtEntityGoal;
import com.rentaren.corecompanion.entity.goal.CompanionFollowOwnerGoal;
import com.rentaren.corecompanion.entity.goal.VillageWanderGoal;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.role.CompanionRoleService;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_10255;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.RawAnimation;

public final class CompanionEntity extends class_1314 implements GeoEntity {
	/**
	 * Animation handles for movement states and emotes; each one is built by loop, so every one of
	 * them repeats until it is replaced.
	 */
	private static final RawAnimation IDLE_ANIMATION = loop("idle");
	private static final RawAnimation WALK_ANIMATION = loop("walk");
	private static final RawAnimation SPRINT_ANIMATION = loop("sprint");
	private static final RawAnimation SWIM_ANIMATION = loop("swim");
	private static final RawAnimation WAVE_EMOTE_ANIMATION = loop("emote.wave");
	private static final RawAnimation HIGH_FIVE_EMOTE_ANIMATION = loop("emote.high_five");
	private static final RawAnimation HUG_EMOTE_ANIMATION = loop("emote.hug");
	private static final RawAnimation KISS_EMOTE_ANIMATION = loop("emote.kiss");
	private static final RawAnimation SPIN_EMOTE_ANIMATION = loop("emote.spin");
	/**
	 * Tracked values registered against this class; the integer owner ids use -1 as their "none"
	 * default, set in method_5693.
	 */
	private static final class_2940<Integer> HAND_HOLDING_OWNER_ID =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	/**
	 * Owner UUID carried as a string, empty until it is set.
	 */
	private static final class_2940<String> OWNER_UUID_SYNC =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
	private static final class_2940<Integer> CAT_EXPRESSION =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	/**
	 * Phase and break reason are stored as enum ordinals, so reordering HoldPhase or
	 * HoldBreakReason changes what the synced numbers mean.
	 */
	private static final class_2940<Integer> HAND_HOLD_PHASE =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> HAND_HOLD_BREAK_REASON =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Float> HAND_HOLD_TENSION =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
	private static final class_2940<Integer> ATTACK_SWING_TICK =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> HAND_HOLD_RECOVERING =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
	private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
	private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
	private static final class_2940<Boolean> HAND_HOLD_SPRINTING =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
	private static final class_2940<Integer> BED_CUDDLE_MODE =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	/**
	 * Hunger on a 0..20 scale that starts full; readers clamp it through getCompanionHunger.
	 */
	private static final class_2940<Integer> COMPANION_HUNGER =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
	private static final class_2940<String> EMOTE_ID =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
	private static final class_2940<String> SKIN_VARIANT =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
	private static final class_2940<String> VILLAGE_ROLE =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
	/**
	 * Both selection strings hold semicolon-joined ids, limited to 30000 characters by their
	 * setters.
	 */
	private static final class_2940<String> SELECTED_BUILD_BLOCK =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
	private static final class_2940<String> GATHER_TARGETS =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
	private static final class_2940<Boolean> IS_MINING_BLOCK =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	private static final class_2940<Boolean> IS_EATING_FOOD =
			class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
	/**
	 * Set to true by markVillageMet; while it is false, method_5974 answers true for an unowned
	 * village candidate.
	 */
	private boolean villageMet;

	/**
	 * Scales playback with stride speed. Walk multiplies by 4.4 and clamps to 0.70..1.35, so a
	 * stride of 0.25 gives 1.1, while 0.1 gives 0.44 and is raised to 0.70. Sprint and swim use
	 * their own factors and bounds, and any other animation plays at 1.0.
	 */
	private float animationSpeedFor(RawAnimation animation) {
		if (animation == WALK_ANIMATION) {
			return class_3532.method_15363(controllerStrideSpeed() * 4.4F, 0.70F, 1.35F);
		}
		if (animation == SPRINT_ANIMATION) {
			return class_3532.method_15363(controllerStrideSpeed() * 3.6F, 0.85F, 1.55F);
		}
		if (animation == SWIM_ANIMATION) {
			return class_3532.method_15363(controllerStrideSpeed() * 3.4F, 0.55F, 1.35F);
		}
		return 1.0F;
	}

	/**
	 * The swim animation needs both conditions: method_5799 must be true and the pose must equal
	 * field_18079. Either one alone is not enough.
	 */
	private boolean shouldUseSwimAnimation() {
		if (!method_5799()) {
			return false;
		}

		return method_18376() == class_4050.field_18079;
	}

	/**
	 * While holding hands, takes the largest of the companion's own horizontal speed, the handhold
	 * runtime stride speed and the owner's speed, so the cycle keeps pace with the faster partner;
	 * for example, self 0.05, runtime 0.12 and owner 0.2 gives 0.2.
	 */
	private float controllerStrideSpeed() {
		class_243 velocity = method_18798();
		float selfSpeed = (float) horizontalSpeed(velocity);
		if (!isHoldingHands()) {
			return selfSpeed;
		}
		return Math.max(Math.max(selfSpeed, getHandholdRuntimeState().strideSpeed()), controllerOwnerHandholdSpeed());
	}

	/**
	 * Looks up the hand-holding owner by tracked entity id; when the lookup does not yield a
	 * player, the result is 0.
	 */
	private float controllerOwnerHandholdSpeed() {
		class_1297 owner = method_37908().method_8469(getHandHoldingOwnerId());
		return owner instanceof class_1657 player ? (float) horizontalSpeed(player.method_18798()) : 0.0F;
	}

	/**
	 * Uses the same lookup as above; the result is false unless it is a player for whom
	 * method_5624 is true.
	 */
	private boolean controllerOwnerHandholdSprinting() {
		class_1297 owner = method_37908().method_8469(getHandHoldingOwnerId());
		return owner instanceof class_1657 player && player.method_5624();
	}

	/**
	 * Maps a synced emote id to its animation. Sit and lean reuse idle, and unknown or empty ids
	 * give null, which callers have to handle.
	 */
	private static RawAnimation emoteAnimation(String emoteId) {
		return switch (emoteId) {
			case "wave" -> WAVE_EMOTE_ANIMATION;
			case "high_five" -> HIGH_FIVE_EMOTE_ANIMATION;
			case "hug" -> HUG_EMOTE_ANIMATION;
			case "kiss" -> KISS_EMOTE_ANIMATION;
			case "spin" -> SPIN_EMOTE_ANIMATION;
			case "sit", "lean" -> IDLE_ANIMATION;
			default -> null;
		};
	}

	/**
	 * Every animation lives under one prefix; for example, "walk" becomes
	 * animation.core_companion.companion.walk.
	 */
	private static RawAnimation loop(String animationName) {
		return RawAnimation.begin().thenLoop("animation.core_companion.companion." + animationName);
	}

	@Override
	protected void method_5693(class_2945.class_9222 builder) {
		super.method_5693(builder);
		builder.method_56912(HAND_HOLDING_OWNER_ID, -1);
		builder.method_56912(SHOULDER_CARRY_OWNER_ID, -1);
		builder.method_56912(SHOULDER_SWIM_CARRY_POSE, false);
		builder.method_56912(PLAYER_LEAD_OWNER_ID, -1);
		builder.method_56912(OWNER_UUID_SYNC, "");
		builder.method_56912(CAT_EXPRESSION, CompanionExpression.NEUTRAL.id());
		builder.method_56912(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
		builder.method_56912(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
		builder.method_56912(HAND_HOLD_TENSION, 0.0F);
		builder.method_56912(HAND_HOLD_LEFT_HAND, false);
		builder.method_56912(HAND_HOLD_RECOVERING, false);
		builder.method_56912(HAND_HOLD_CONTACT_ERROR, 0.0F);
		builder.method_56912(HAND_HOLD_STRIDE_SPEED, 0.0F);
		builder.method_56912(HAND_HOLD_CORRECTION_STRENGTH, 0.0F);
		builder.method_56912(HAND_HOLD_SPRINTING, false);
		builder.method_56912(HAND_HOLD_CONTACT_MODE, 0);
		builder.method_56912(HAND_HOLD_SMOOTHED_TENSION, 0.0F);
		builder.method_56912(BED_CUDDLE_MODE, BedCuddleMode.NORMAL.ordinal());
		builder.method_56912(COMPANION_HUNGER, 20);
		builder.method_56912(EMOTE_ID, "");
		builder.method_56912(SKIN_VARIANT, "");
		builder.method_56912(SELECTED_BUILD_BLOCK, "");
		builder.method_56912(GATHER_TARGETS, "");
		builder.method_56912(VILLAGE_ROLE, "");
		builder.method_56912(IS_MINING_BLOCK, false);
		builder.method_56912(IS_EATING_FOOD, false);
		builder.method_56912(ATTACK_SWING_TICK, 0);
		builder.method_56912(PLACING_TICKS, 0);
		builder.method_56912(EATING_BITE_INDEX, 0);
	}

	/**
	 * Starts from class_1308's default attribute set and overrides four attributes with the values
	 * shown.
	 */
	public static class_5132.class_5133 createAttributes() {
		return class_1308.method_26828()
			.method_26868(class_5134.field_23716, 20.0D)
			.method_26868(class_5134.field_23719, 0.28D)
			.method_26868(class_5134.field_23717, 32.0D)
			.method_26868(class_5134.field_23721, 1.0D);
	}

	@Override
	protected void method_5959() {
		this.field_6201.method_6277(1, new CompanionFollowOwnerGoal(this, 1.0D, 3.0F));
		this.field_6201.method_6277(2, new BusyAwareLookAtEntityGoal(this, class_1657.class, 8.0F));
		this.field_6201.method_6277(3, new BusyAwareLookAroundGoal(this));
		// Village behavior goals
		this.field_6201.method_6277(4, new VillageWanderGoal(this, 0.75D));
	}

	@Override
	public boolean method_5974(double distanceSquared) {
		return isUnownedVillageCandidate() && !villageMet;
	}

	@Override
	public void method_5773() {
		super.method_5773();
		// On the server, the state read by method_5987 is forced back to false through
		// method_5977(false) on every tick.
		if (!this.method_37908().method_8608() && this.method_5987()) {
			this.method_5977(false);
		}
		// Level-bound work needs a class_3218, so it runs only when the level is one; eating ticks
		// before self-care, sleep and ambient behaviour.
		if (this.method_37908() instanceof class_3218 serverLevel) {
			eatingController.tickEatingProcess(serverLevel);
			tickSelfCare(serverLevel);
			villageBehavior.tickSleep(serverLevel);
			villageBehavior.tickAmbient(serverLevel);
		}
		// In this chain, affection cooldowns tick before any affection action, all attachment
		// ticks precede status sync and the helper services, and pending inventory reactions come
		// last.
		if (!this.method_37908().method_8608()) {
			// Runs before the boat, carry and handhold ticks.
			tickAttachmentPhysicsGuard();
			affection.tickCooldowns();
			emoteController.tick();
			tickPhysicalStateAwareness();
			affection.tickBedCuddle();
			tickWaterSafety();
			tickBoatWithOwner();
			tickPlayerLead();
			tickShoulderCarry();
			tickHandHolding();
			affection.tickKissProximity();
			statusSync.tick();
			CompanionLostTeleportService.tick(this);
			com.rentaren.corecompanion.entity.CompanionPiglinAggro.tick(this);
			com.rentaren.corecompanion.entity.CompanionClimbAssist.tick(this);
			processPendingInventoryReactions();
		}
	}

	@Override
	public boolean method_18276() {
		return this.method_5715() || super.method_18276();
	}

	@Override
	protected void method_5958(class_3218 level) {
		super.method_5958(level);
		// PLACING_TICKS drops by one per call and stops at 0, so a value of 3 reaches 0 after
		// three calls.
		int placingTicks = this.method_5841().method_12789(PLACING_TICKS);
		if (placingTicks > 0) {
			this.method_5841().method_12778(PLACING_TICKS, placingTicks - 1);
		}
		// While the companion is carried, the goal task is cancelled and actions are stopped on
		// every call, and nothing below runs.
		if (isShoulderCarried()) {
			goalTaskExecutor.cancel("shoulder carry started");
			actionController.stop();
			return;
		}

		// The action controller runs before the goal executor, then the role service; facing is
		// adjusted last from the current velocity.
		actionController.tick(level);
		goalTaskExecutor.tick(level);
		CompanionRoleService.tick(level, this);
		faceMovementDirection();
	}

	@Override
	public void method_5650(class_1297.class_5529 reason) {
		// On the server, planned work is cancelled and actions stopped before super runs. The role
		// record is dropped only when reason.method_31486() is true, so other removal reasons keep
		// it.
		if (!this.method_37908().method_8608()) {
			goalTaskExecutor.cancel("companion removed");
			actionController.stop();
			if (reason.method_31486()) {
				CompanionRoleService.remove(this.method_5667());
			}
		}
		super.method_5650(reason);
	}


	/**
	 * Outside of a shoulder carry, restores gravity and clears the no-clip flag every tick.
	 */
	private void tickAttachmentPhysicsGuard() {
		// The early return leaves physics set during a carry untouched. At all other times both
		// flags are reset every tick, so a companion left with them after a carry ends is
		// corrected on the next tick.
		if (isShoulderCarried()) {
			return;
		}
		method_5875(false);
		field_5960 = false;
	}

	private void tickBoatWithOwner() {
		class_3222 owner = getOwner();
		class_1297 ownerVehicle = owner == null ? null : owner.method_5854();
		class_1297 currentVehicle = method_5854();
		// A companion sitting in a class_10255 that is not the owner's current vehicle is
		// dismounted first, including when the owner has no vehicle.
		if (currentVehicle instanceof class_10255 && currentVehicle != ownerVehicle) {
			method_5848();
			currentVehicle = null;
		}
		// Boarding needs the owner riding a class_10255 in the same level, with both alive and no
		// carry, handhold, lead, stay, bed cuddle or action veto in force. owner cannot be null
		// past the first check, because ownerVehicle is null without an owner.
		if (!(ownerVehicle instanceof class_10255 boat)
			|| owner.method_51469() != method_37908()
			|| !owner.method_5805()
			|| !method_5805()
			|| isShoulderCarried()
			|| isHoldingHands()
			|| isLeadingPlayer()
			|| isStaying()
			|| hasBedCuddleOwner()
			|| !actionController.allowsOwnerVehicleBoarding()) {
			return;
		}
		if (currentVehicle == boat) {
			return;
		}
		// Two or more passengers already aboard means the boat is treated as full.
		if (boat.method_5685().size() >= 2) {
			return;
		}
		// Distances are squared. Beyond 4 blocks (16), the companion paths to the boat at speed
		// 1.0 only within 24 blocks (576) and only when method_6357 reports true; for example, 10
		// blocks away is 100, so it walks toward the boat.
		double distToBoatSquared = method_5858(boat);
		if (distToBoatSquared > 16.0D) {
			if (distToBoatSquared <= 576.0D && method_5942().method_6357()) {
				method_5942().method_6335(boat, 1.0D);
			}
			return;
		}
		// Within 4 blocks, navigation, the action controller and baritone movement are all stopped
		// before mounting.
		method_5942().method_6340();
		actionController.stop();
		clearBaritoneMovement();
		// Leaves any other vehicle first, since currentVehicle here is not the boat.
		if (currentVehicle != null) {
			method_5848();
		}
		// Only after a successful mount is velocity zeroed and rotation copied from the owner,
		// with pitch set to 0.
		if (method_5804(boat)) {
			method_18799(class_243.field_1353);
			method_36456(owner.method_36454());
			method_5636(owner.method_43078());
			method_5847(owner.method_5791());
			method_36457(0.0F);
		}
	}

	private void faceMovementDirection() {
		// Skipped while riding, carried, hand-holding, leading, in a bed cuddle, or while baritone
		// movement is active.
		if (method_5765() || isShoulderCarried() || isHoldingHands() || isLeadingPlayer() || hasBedCuddleOwner() || baritoneActive) {
			return;
		}
		class_243 velocity = method_18798();
		double horizontalSpeedSquared = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
		// Below 0.025 blocks per tick of horizontal speed the current facing is kept, so tiny
		// drifts do not swing the body.
		if (horizontalSpeedSquared < 0.025D * 0.025D) {
			return;
		}
		// atan2(-x, z) in degrees gives the travel yaw; for example, velocity (0, 0, 1) gives 0
		// and (-1, 0, 0) gives 90.
		float targetYaw = (float) Math.toDegrees(Math.atan2(-velocity.field_1352, velocity.field_1350));
		// Blends from the current yaw toward the target with factor 0.55 each call, so body, head
		// and rotation converge over a few ticks rather than snapping.
		float yaw = class_3532.method_17821(0.55F, method_36454(), targetYaw);
		method_36456(yaw);
		method_5636(yaw);
		method_5847(yaw);
		method_36457(0.0F);
	}

	public CompanionInventory getEquipmentInventory() {
		return equipmentInventory;
	}

	public CompanionInventory getBackpackInventory() {
		return backpackInventory;
	}

	public CompanionActionController getActionController() {
		return actionController;
	}

	public GoalTaskExecutor getGoalTaskExecutor() {
		return goalTaskExecutor;
	}

	public boolean isBusyWithAction() {
		// The companion counts as busy when either the action controller or the goal executor
		// reports work.
		return actionController.isBusy() || goalTaskExecutor.isRunning();
	}

	public int getCompanionHunger() {
		// Clamps the tracked value into 0..20, so a stray 25 reads as 20 and -3 reads as 0.
		return Math.max(0, Math.min(20, this.method_5841().method_12789(COMPANION_HUNGER)));
	}

	public int getMaxCompanionHunger() {
		return 20;
	}

	public boolean doesNotNeedFood() {
		// True only at full health (within 0.001) and full hunger; for example, 19.9 of 20 health
		// still counts as needing food.
		return this.method_6032() >= this.method_6063() - 0.001F && this.getCompanionHunger() >= this.getMaxCompanionHunger();
	}

	public class_1799 carriedFoodPreview(class_2960 preferredItemId) {
		return eatingController.carriedFoodPreview(preferredItemId);
	}

	public boolean isEatingFood() {
		return this.method_5841().method_12789(IS_EATING_FOOD);
	}

	public int getEatingBiteIndex() {
		// Clamped to 0..EATING_BITE_TICKS.length - 1, so the value can be used directly as an
		// index into that array.
		return class_3532.method_15340(this.method_5841().method_12789(EATING_BITE_INDEX), 0, EATING_BITE_TICKS.length - 1);
	}

	public EatResult eatFoodNow(class_2960 preferredItemId) {
		return eatingController.eatFoodNow(preferredItemId);
	}

	/**
	 * Starts a bite-by-bite eating process instead of the instant {@link #eatFoodNow} path.
	 */
	public EatResult beginEatingFood(class_2960 preferredItemId, boolean playerRequested) {
		return eatingController.beginEatingFood(preferredItemId, playerRequested);
	}

	/**
	 * Aborts an in-progress bite-by-bite eating process.
	 */
	public boolean cancelEatingFood(String reason) {
		return eatingController.cancelEatingFood(reason);
	}

	public String takeLastEatingResultMessage() {
		return eatingController.takeLastEatingResultMessage();
	}

	public EatingCompletion takeLastEatingResult() {
		return eatingController.takeLastEatingResult();
	}

	public void breakHandholdForMovementControl(HoldBreakReason reason) {
		// A null reason is passed on as AI_OVERRIDE.
		breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason);
	}

	public void setOwner(class_3222 owner) {
		// Sleep stops before the owner is assigned; ownerUuid is passed on only after
		// assignOwnerUuid has run.
		villageBehavior.stopSleep();
		assignOwnerUuid(owner.method_5667());
		setPersistentHandholdOwner(ownerUuid);
	}

	/**
	 * True when this entity was spawned by the village-activation system.
	 */
	public boolean isVillageSpawned() {
		return villageSpawned;
	}

	public void setVillageSpawned(boolean villageSpawned) {
		this.villageSpawned = villageSpawned;
	}

	/**
	 * True after the player has met this village companion.
	 */
	public boolean hasBeenMet() {
		return villageMet;
	}

	public void markVillageMet() {
		// Only the first call sets the flag and calls method_5971; later calls do nothing.
		if (villageMet) {
			return;
		}
		villageMet = true;
		this.method_5971();
	}

	public String getVillageRole() {
		// A non-blank tracked role takes precedence; otherwise the local field is used, with null
		// read as empty.
		String trackedRole = this.method_5841().method_12789(VILLAGE_ROLE);
		if (trackedRole != null && !trackedRole.isBlank()) {
			return trackedRole;
		}
		return villageRole == null ? "" : villageRole;
	}

	public void setVillageRole(String villageRole) {
		// Trims and stores the role in both the field and the tracked value, so both sources agree
		// after each call.
		this.villageRole = villageRole == null ? "" : villageRole.trim();
		this.method_5841().method_12778(VILLAGE_ROLE, this.villageRole);
	}

	/**
	 * A village-spawned companion that has no owner yet.
	 */
	public boolean isUnownedVillageCandidate() {
		return villageSpawned && ownerUuid == null;
	}

	public String getSkinVariant() {
		String variant = this.method_5841().method_12789(SKIN_VARIANT);
		return variant == null ? "" : variant;
	}

	public void setSkinVariant(String skinVariant) {
		this.method_5841().method_12778(SKIN_VARIANT, skinVariant == null ? "" : skinVariant.trim());
	}

	public String getSelectedBuildBlocksData() {
		String raw = this.method_5841().method_12789(SELECTED_BUILD_BLOCK);
		return raw == null ? "" : raw;
	}

	public void setSelectedBuildBlocksData(String raw) {
		// A null value, or one longer than 30000 characters, clears the selection rather than
		// being truncated.
		this.method_5841().method_12778(SELECTED_BUILD_BLOCK, raw == null || raw.length() > 30000 ? "" : raw);
	}

	public List<String> getSelectedBuildBlockIds() {
		String raw = getSelectedBuildBlocksData();
		if (raw.isEmpty()) {
			return List.of();
		}
		List<String> out = new java.util.ArrayList<>();
		// Splits on semicolons, dropping empty parts and duplicates while keeping first-seen
		// order; for example, "a;b;;a" gives [a, b].
		for (String part : raw.split(";")) {
			if (!part.isEmpty() && !out.contains(part)) {
				out.add(part);
			}
		}
		return out;
	}

	public List<class_2248> getSelectedBuildBlocks() {
		List<class_2248> blocks = new java.util.ArrayList<>();
		for (String id : getSelectedBuildBlockIds()) {
			// Ids that fail to parse or are missing from the block registry are skipped.
			class_2960 ident = class_2960.method_12829(id);
			if (ident != null && class_7923.field_41175.method_10250(ident)) {
				blocks.add(class_7923.field_41175.method_63535(ident));
			}
		}
		return blocks;
	}

	public boolean isBuildBlockSelected(class_2248 block) {
		if (block == null) {
			return false;
		}
		// Compares by the block's registry id string, the same form that toggleSelectedBuildBlock
		// stores.
		return getSelectedBuildBlockIds().contains(class_7923.field_41175.method_10221(block).toString());
	}

	public void toggleSelectedBuildBlock(String blockId) {
		if (blockId == null || blockId.isBlank()) {
			return;
		}
		class_2960 id = class_2960.method_12829(blockId.trim());
		// Only ids naming a registered block whose item is a class_1747 can be toggled; anything
		// else is ignored.
		if (id == null || !class_7923.field_41175.method_10250(id) || !(class_7923.field_41175.method_63535(id).method_8389() instanceof class_1747)) {
			return;
		}
		String key = id.toString();
		List<String> ids = new java.util.ArrayList<>(getSelectedBuildBlockIds());
		// Acts as a toggle: an id already present is removed, otherwise it is appended at the end.
		if (!ids.remove(key)) {
			ids.add(key);
		}
		String joined = String.join(";", ids);
		// If the joined string would exceed 30000 characters, the change is dropped and the
		// previous selection is kept.
		if (joined.length() <= 30000) {
			this.method_5841().method_12778(SELECTED_BUILD_BLOCK, joined);
		}
	}

	public void clearSelectedBuildBlocks() {
		this.method_5841().method_12778(SELECTED_BUILD_BLOCK, "");
	}

	public String getGatherTargetsData() {
		String raw = this.method_5841().method_12789(GATHER_TARGETS);
		return raw == null ? "" : raw;
	}

	public void setGatherTargetsData(String raw) {
		// Follows the same rule as the build-block setter: null or an overlong value clears the
		// data.
		this.method_5841().method_12778(GATHER_TARGETS, raw == null || raw.length() > 30000 ? "" : raw);
	}

	/**
	 * Parsed like the build-block ids, but with no registry checks on the parts.
	 */
	public List<String> getGatherTargetIds() {
		String raw = getGatherTargetsData();
		if (raw.isEmpty()) {
			return List.of();
		}
		List<String> out = new java.util.ArrayList<>();
		for (String part : raw.split(";")) {
			if (!part.isEmpty() && !out.contains(part)) {
				out.add(part);
			}
		}
		return out;
	}

}
