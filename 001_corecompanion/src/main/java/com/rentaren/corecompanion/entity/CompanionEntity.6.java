/*
 * Part of the companion mob's class, covering survival self-care, equipment choice, threat checks,
 * emotes, water handling and leash tracking. Items live in a 6-slot equipment inventory, indexed
 * through equipmentIndex, and a 27-slot backpack; the auto-equip methods swap a better backpack
 * item into equipment and put the displaced item back in the vacated backpack slot. Self-care
 * steps log an event through rememberCompanionEvent. Threat scans share isHostileThreat. The
 * attack swing time and the current emote id go through the entity's synced data tracker, so the
 * getters read whatever value the tracker last received.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.UnreachableThreatTracker;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.mood.CompanionMoodStance;
import com.rentaren.corecompanion.mood.MoodStance;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.planner.PlannerInventory;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import com.rentaren.corecompanion.screen.CompanionInventoryScreenHandler;
import java.util.UUID;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.class_5354;
import net.minecraft.class_5418;
import net.minecraft.class_6880;
import net.minecraft.class_9334;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
	/**
	 * Holds the world time at which the last attack swing was marked; attackSwingProgress
	 * subtracts it from the current time.
	 */
	private static final class_2940<Integer> ATTACK_SWING_TICK = class_2945.method_12791(CompanionEntity.class,
			class_2943.field_13327);
	/**
	 * Current emote id; an empty string means no emote, which is why setEmoteId stores "" for
	 * null.
	 */
	private static final class_2940<String> EMOTE_ID = class_2945.method_12791(CompanionEntity.class,
			class_2943.field_13326);
	/**
	 * Index 4 is the slot the main-hand logic uses, and index 5 is the slot the offhand logic
	 * uses, per equipmentIndex.
	 */
	private final CompanionInventory equipmentInventory = new CompanionInventory(6);
	private final CompanionInventory backpackInventory = new CompanionInventory(27);
	private final CompanionActionController actionController;
	private final GoalTaskExecutor goalTaskExecutor;
	private final CompanionEmoteController emoteController;
	final VillageBehavior villageBehavior;
	private final AffectionController affection;
	private final EatingController eatingController;
	private UUID ownerUuid;
	private boolean baritoneActive;

	private boolean staying = false;

	private int waterSwimPoseTicks;
	private boolean ownerInventoryOpen;
	private boolean chokerKnownAttached;
	private boolean wasLeashedLastTick;
	private boolean leashStateInitialized;
	/**
	 * Counts the ticks spent waiting before the first leash state is recorded; see
	 * tickPhysicalStateAwareness.
	 */
	private int leashStateSettleTicks;

	private int selfCareCheckTicks;

	private int foodCooldownTicks;
	private boolean suppressInventoryReactions;

	/**
	 * Returns false without side effects when no potion scores above zero. On success it applies
	 * the effects to the companion, removes one potion with the stack given as remainder stored or
	 * dropped, swings the field_5808 hand, spawns 4 particles just above the head and logs the
	 * event.
	 */
	private boolean drinkHelpfulPotion(class_3218 world) {
		InventorySlot potion = findHelpfulPotionSlot();
		if (potion == null) {
			return false;
		}
		class_1844 contents = potion.stack().method_58694(class_9334.field_49651);
		if (contents == null || !contents.method_57405()) {
			return false;
		}
		String label = potion.stack().method_7964().getString();
		contents.method_62839(this, 1.0F);
		consumeOneFromSlot(potion, new class_1799(class_1802.field_8469), world);
		method_6104(class_1268.field_5808);
		world.method_65096(class_2398.field_11201, method_23317(), method_23318() + method_17682() + 0.2,
				method_23321(), 4, 0.25, 0.2, 0.25, 0.02);
		rememberCompanionEvent("SELF_CARE_POTION", "The companion drank " + label + " to survive.");
		return true;
	}

	/**
	 * Equipment slots are scanned before backpack slots and only a strictly higher score replaces
	 * the pick, so on a tie the earliest slot wins. Equipment is favoured over the backpack in
	 * that case. Starting bestScore at 0.0 means a potion with no scored effect is never chosen.
	 */
	private InventorySlot findHelpfulPotionSlot() {
		InventorySlot best = null;
		double bestScore = 0.0;
		for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
			InventorySlot candidate = potionCandidate(equipmentInventory, slot);
			if (candidate != null) {
				double score = potionScore(candidate.stack());
				if (score > bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
		}
		for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
			InventorySlot candidate = potionCandidate(backpackInventory, slot);
			if (candidate != null) {
				double score = potionScore(candidate.stack());
				if (score > bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
		}
		return best;
	}

	/**
	 * Only a non-empty stack of the item field_8574 whose contents carry effects and score above
	 * zero qualifies. The returned InventorySlot stores the result of method_7972 on the stack,
	 * taken when the slot was found.
	 */
	private InventorySlot potionCandidate(class_1263 inventory, int slot) {
		class_1799 stack = inventory.method_5438(slot);
		if (stack.method_7960() || !stack.method_31574(class_1802.field_8574)) {
			return null;
		}
		class_1844 contents = stack.method_58694(class_9334.field_49651);
		if (contents == null || !contents.method_57405() || potionScore(stack) <= 0.0) {
			return null;
		}
		return new InventorySlot(inventory, slot, stack.method_7972());
	}

	// Weighs each effect of the potion by how much it helps the companion survive.
	private static double potionScore(class_1799 stack) {
		class_1844 contents = stack.method_58694(class_9334.field_49651);
		if (contents == null || !contents.method_57405()) {
			return 0.0;
		}
		double score = 0.0;
		// Scores add up over every effect, and effects outside the five listed types add nothing.
		// For example, a single field_5915 effect whose method_5578 value is 1 scores 100 + 20 =
		// 120. A field_5924 effect with level 0 and method_5584 value 600 scores 70 + 0 + 6 = 76.
		// The method_5584 term is capped at 20.
		for (class_1293 effect : contents.method_57397()) {
			class_6880<class_1291> type = effect.method_5579();
			if (type.method_55838(class_1294.field_5915)) {
				score += 100 + effect.method_5578() * 20.0;
			} else if (type.method_55838(class_1294.field_5924)) {
				score += 70 + effect.method_5578() * 12.0 + Math.min(20.0, effect.method_5584() / 100.0);
			} else if (type.method_55838(class_1294.field_5907)) {
				score += 45 + effect.method_5578() * 8.0;
			} else if (type.method_55838(class_1294.field_5918)) {
				score += 25.0;
			} else if (type.method_55838(class_1294.field_5898) || type.method_55838(class_1294.field_5914)) {
				score += 35 + effect.method_5578() * 8.0;
			}
		}
		return score;
	}

	/**
	 * Works on the stack currently in the inventory rather than the stored one, so changes made
	 * since the slot was found are respected. An already-empty slot is left alone and no remainder
	 * is added. A stack emptied by this call is replaced with the empty constant, otherwise the
	 * inventory is marked dirty. The remainder goes into the backpack, and whatever does not fit
	 * is dropped in the world.
	 */
	private void consumeOneFromSlot(InventorySlot inventorySlot, class_1799 remainder, class_3218 world) {
		class_1799 liveStack = inventorySlot.inventory().method_5438(inventorySlot.slot());
		if (liveStack.method_7960()) {
			return;
		}
		liveStack.method_7934(1);
		if (liveStack.method_7960()) {
			inventorySlot.inventory().method_5447(inventorySlot.slot(), class_1799.field_8037);
		} else {
			inventorySlot.inventory().method_5431();
		}
		if (!remainder.method_7960()) {
			class_1799 leftover = backpackInventory.addStack(remainder);
			if (!leftover.method_7960()) {
				method_5775(world, leftover);
			}
		}
	}

	/**
	 * For each of the four listed slots, a backpack piece must beat the equipped piece's
	 * armorScore by more than 0.01 to be swapped in. The old piece goes to the backpack slot the
	 * new one came from, so items are exchanged rather than lost.
	 */
	private void autoEquipBestArmor() {
		for (class_1304 slot : new class_1304[] { class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
				class_1304.field_6166 }) {
			int equipmentIndex = equipmentIndex(slot);
			if (equipmentIndex < 0) {
				continue;
			}
			class_1799 current = equipmentInventory.method_5438(equipmentIndex);
			double currentScore = CompanionEquipmentScoring.armorScore(current, slot);
			InventorySlot candidate = findBetterArmor(slot, currentScore);
			if (candidate == null) {
				continue;
			}
			class_1799 replacement = candidate.stack().method_7972();
			class_1799 previous = current.method_7972();
			equipmentInventory.method_5447(equipmentIndex, replacement);
			candidate.inventory().method_5447(candidate.slot(), previous);
			rememberCompanionEvent("SELF_CARE_ARMOR",
					"The companion equipped " + replacement.method_7964().getString() + " for protection.");
		}
	}

	/**
	 * A totem outranks a shield. If the offhand already holds a totem nothing changes. Otherwise a
	 * backpack totem is swapped in even over an equipped shield. A shield is only fetched when no
	 * totem was found and the offhand is not already a shield.
	 */
	private void autoEquipSurvivalOffhand() {
		int offhandIndex = equipmentIndex(class_1304.field_6171);
		if (offhandIndex < 0) {
			return;
		}
		class_1799 offhand = equipmentInventory.method_5438(offhandIndex);
		if (offhand.method_31574(class_1802.field_8288)) {
			return;
		}
		InventorySlot totem = findBackpackItem(class_1802.field_8288);
		if (totem != null) {
			moveIntoOffhand(offhandIndex, totem);
			rememberCompanionEvent("SELF_CARE_TOTEM",
					"The companion readied a Totem of Undying in case she is struck down.");
			return;
		}
		if (offhand.method_31574(class_1802.field_8255)) {
			return;
		}
		InventorySlot shield = findBackpackItem(class_1802.field_8255);
		if (shield != null) {
			moveIntoOffhand(offhandIndex, shield);
			rememberCompanionEvent("SELF_CARE_SHIELD", "The companion readied a shield to block incoming blows.");
		}
	}

	/**
	 * Returns the first matching backpack slot in index order, or null when none matches.
	 */
	private InventorySlot findBackpackItem(class_1792 item) {
		for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
			class_1799 stack = backpackInventory.method_5438(slot);
			if (stack.method_31574(item)) {
				return new InventorySlot(backpackInventory, slot, stack.method_7972());
			}
		}
		return null;
	}

	/**
	 * Swaps rather than overwrites, so whatever was in the offhand lands in the source slot.
	 */
	private void moveIntoOffhand(int offhandIndex, InventorySlot source) {
		class_1799 replacement = source.stack().method_7972();
		class_1799 previous = equipmentInventory.method_5438(offhandIndex).method_7972();
		equipmentInventory.method_5447(offhandIndex, replacement);
		source.inventory().method_5447(source.slot(), previous);
	}

	/**
	 * If the field_5810 hand holds no shield, any shield use in progress is stopped. With a shield
	 * held, the companion starts using it when a threat is within range and nothing else is in
	 * use. She stops only when no threat is left and the item in use is the shield.
	 */
	private void updateShieldStance(class_3218 world) {
		boolean usingShield = method_6115() && method_6030().method_31574(class_1802.field_8255);
		if (!method_5998(class_1268.field_5810).method_31574(class_1802.field_8255)) {
			if (usingShield) {
				method_6021();
			}
			return;
		}
		boolean threatened = hostileWithinShieldRange(world);
		if (threatened && !method_6115()) {
			method_6019(class_1268.field_5810);
		} else if (!threatened && usingShield) {
			method_6021();
		}
	}

	private boolean hostileWithinShieldRange(class_3218 world) {
		// The bounding box is grown by 5 blocks on every axis, so this is a box check rather than
		// a true radius.
		class_238 box = method_5829().method_1014(5.0);
		class_3222 owner = getOwner();
		return !world.method_8390(class_1588.class, box,
				mob -> mob.method_5805() && !mob.method_7325() && isHostileThreat(mob, this, owner)).isEmpty();
	}

	/**
	 * Needs an owner; without one it returns false and PlannerInventory is not called.
	 */
	public boolean craftReplacementMiningTool() {
		class_3222 owner = getOwner();
		return owner != null && PlannerInventory.craftReplacementPickaxe(this, owner);
	}

	public void markAttackSwing() {
		method_5841().method_12778(ATTACK_SWING_TICK, (int) method_37908().method_8510());
	}

	/**
	 * Returns 0 outside the 8-tick window after a marked swing, including a negative age if the
	 * stored time is ahead of the world clock. For example, age 3 with partialTick 0.5 gives 3.5 /
	 * 8 = 0.4375. The final clamp keeps the value within 0 to 1.
	 */
	public float attackSwingProgress(float partialTick) {
		int age = (int) method_37908().method_8510() - method_5841().method_12789(ATTACK_SWING_TICK);
		if (age < 0 || age >= 8) {
			return 0.0F;
		}
		float progress = (age + partialTick) / 8.0F;
		return progress < 0.0F ? 0.0F : progress > 1.0F ? 1.0F : progress;
	}

	public void equipBestWeaponForCombat() {
		// Runs only on the server side, so clients never rearrange the inventories.
		if (method_37908().method_8608()) {
			return;
		}
		autoEquipBestMainHand();
	}

	private void autoEquipBestMainHand() {
		// Borrowed items are restored first so the comparison and swap act on slot 4 as it stands
		// after that restore.
		restoreBaritoneMainHandBorrows();
		class_1799 current = equipmentInventory.method_5438(4);
		double currentScore = CompanionEquipmentScoring.mainHandScore(current);
		InventorySlot best = null;
		double bestScore = currentScore;
		for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
			class_1799 stack = backpackInventory.method_5438(slot);
			double score = CompanionEquipmentScoring.mainHandScore(stack);
			// A backpack item must beat the best score so far by more than 0.05. This margin stops
			// near-equal items from being swapped back and forth.
			if (score > bestScore + 0.05) {
				bestScore = score;
				best = new InventorySlot(backpackInventory, slot, stack.method_7972());
			}
		}
		if (best == null) {
			return;
		}
		class_1799 replacement = best.stack().method_7972();
		class_1799 previous = current.method_7972();
		equipmentInventory.method_5447(4, replacement);
		best.inventory().method_5447(best.slot(), previous);
		rememberCompanionEvent("SELF_CARE_TOOL",
				"The companion equipped " + replacement.method_7964().getString() + " for work or defense.");
	}

	/**
	 * Scans a box of 10 blocks horizontally and 5 vertically. Retreating to the owner is preferred
	 * when the owner is alive in this world. Otherwise the companion falls back to a remembered
	 * base in this dimension, and it returns false when neither exists. Either way the goal task
	 * is cancelled before the action controller is stopped and redirected, so the task cannot
	 * issue new actions over the retreat.
	 */
	private boolean retreatFromNearbyThreats(class_3218 world) {
		class_238 box = method_5829().method_1009(10.0, 5.0, 10.0);
		class_3222 retreatOwner = getOwner();
		boolean threatened = !world
				.method_8390(class_1588.class, box,
						mob -> mob.method_5805() && !mob.method_7325()
								&& isHostileThreat(mob, this, retreatOwner))
				.isEmpty();
		if (!threatened) {
			return false;
		}
		class_3222 owner = getOwner();
		if (owner != null && owner.method_51469() == world && owner.method_5805()) {
			goalTaskExecutor.cancel("retreating from danger");
			actionController.stop();
			actionController.startGoto(owner.method_24515());
			CompanionLineGenerator.speakIntent(owner, this,
					"you are badly hurt, so you are falling back to them for safety");
			rememberCompanionEvent("SELF_CARE_RETREAT", "The companion retreated to the player while badly hurt.");
			return true;
		}
		class_2338 base = rememberedBaseInWorld(owner, world);
		if (base != null) {
			goalTaskExecutor.cancel("retreating from danger");
			actionController.stop();
			actionController.startGoto(base);
			if (owner != null) {
				CompanionLineGenerator.speakIntent(owner, this,
						"you are badly hurt and they are not close by, so you are pulling back to your remembered base");
			}
			rememberCompanionEvent("SELF_CARE_RETREAT", "The companion retreated to a remembered base while badly hurt.");
			return true;
		}
		return false;
	}

	/**
	 * Locations saved with a null or blank dimension are accepted in any world. Others must match
	 * this world's registry key id exactly.
	 */
	private class_2338 rememberedBaseInWorld(class_3222 owner, class_3218 world) {
		if (owner == null) {
			return null;
		}
		String dimensionId = world.method_27983().method_29177().toString();
		return CompanionPersistentMemory.findRememberedLocation(owner, "base")
				.filter(view -> view.dimension() == null || view.dimension().isBlank()
						|| view.dimension().equals(dimensionId))
				.map(CompanionPersistentMemory.RememberedLocationView::pos)
				.orElse(null);
	}

	/**
	 * Adds the mood's delta and clamps the result to 0.10 to 0.70. For example, a ratio of 0.35
	 * with a delta of +0.5 gives 0.85, which is clamped to 0.70.
	 */
	private float moodAdjustedRetreatRatio(float ratio) {
		float biased = ratio + CompanionMoodStance.currentProfile(this).retreatHealthRatioDelta();
		return Math.max(0.10F, Math.min(0.70F, biased));
	}

	private boolean isInProtectiveMood() {
		return CompanionMoodStance.current(this) == MoodStance.PROTECTIVE;
	}

	// Neutral mobs only count as threats once they target the companion or her owner.
	public static boolean isHostileThreat(class_1309 mob, CompanionEntity companion, class_3222 owner) {
		if (!(mob instanceof class_1588 hostile) || !hostile.method_5805() || hostile.method_7325()) {
			return false;
		}
		// Mobs that are neither class_5418 nor class_5354 are always threats while alive and not
		// flagged by method_7325.
		if (!(hostile instanceof class_5418) && !(hostile instanceof class_5354)) {
			return true;
		}
		class_1309 their = hostile.method_5968();
		return their != null && (their == companion || their == owner);
	}

	/**
	 * The box is square, so the squared-distance test trims it to a circle of the given radius
	 * around the owner. A mob must also pass method_6057 against the owner and not be tracked as
	 * unreachable. This keeps mobs the companion cannot get to from raising an alarm.
	 */
	private boolean ownerHasNearbyThreats(class_3218 world, double radius) {
		class_3222 owner = getOwner();
		if (owner == null || owner.method_51469() != world || !owner.method_5805()) {
			return false;
		}
		class_238 box = owner.method_5829().method_1009(radius, 5.0, radius);
		double maxDistanceSquared = radius * radius;
		return !world
				.method_8390(class_1588.class, box,
						mob -> mob.method_5805() && !mob.method_7325()
								&& mob.method_5858(owner) <= maxDistanceSquared
								&& isHostileThreat(mob, this, owner)
								&& mob.method_6057(owner)
								&& !UnreachableThreatTracker.isUnreachable(mob.method_5667()))
				.isEmpty();
	}

	public boolean isVillageSleepRoutineActive() {
		return villageBehavior.isSleepRoutineActive();
	}

	boolean hasActiveEatingProcess() {
		return eatingController.hasActiveProcess();
	}

	void setSuppressInventoryReactions(boolean suppress) {
		this.suppressInventoryReactions = suppress;
	}

	/**
	 * Raises the self-care countdown to at least 48 without ever shortening a longer one.
	 */
	void extendSelfCareForEating() {
		selfCareCheckTicks = Math.max(selfCareCheckTicks, 48);
	}

	/**
	 * Starts an 80-tick food cooldown and delays the next self-care check by at least 10 ticks.
	 */
	void markEatingFinishedCooldown() {
		foodCooldownTicks = 80;
		selfCareCheckTicks = Math.max(selfCareCheckTicks, 10);
	}

	void dropEatenStack(class_3218 world, class_1799 stack) {
		method_5775(world, stack);
	}

	boolean hasBedCuddleOwner() {
		return affection.hasBedCuddleOwner();
	}

	private InventorySlot findBetterArmor(class_1304 equipmentSlot, double currentScore) {
		InventorySlot best = null;
		double bestScore = currentScore;
		for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
			class_1799 stack = backpackInventory.method_5438(slot);
			double score = CompanionEquipmentScoring.armorScore(stack, equipmentSlot);
			if (score > bestScore + 0.01) {
				bestScore = score;
				best = new InventorySlot(backpackInventory, slot, stack.method_7972());
			}
		}
		return best;
	}

	// Maps an equipment slot to its index in the equipment inventory.
	private static int equipmentIndex(class_1304 slot) {
		return switch (slot) {
			case field_6169 -> 0;
			case field_6174 -> 1;
			case field_6172 -> 2;
			case field_6166 -> 3;
			case field_6173 -> 4;
			case field_6171 -> 5;
			default -> -1;
		};
	}

	public boolean isStaying() {
		return staying;
	}

	/**
	 * Entering stay mode stops navigation and Baritone, zeroes velocity and sets field_6007. Any
	 * non-sit emote is stopped, first through the paired lock and then directly if it is still
	 * running. Sit is started as persistent unless it is already running with a negative end tick.
	 * Leaving stay mode only ends the emote when it is sit, so other emotes keep playing.
	 */
	public void setStaying(boolean staying) {
		this.staying = staying;
		if (staying) {
			this.method_5942().method_6340();
			clearBaritoneMovement();
			this.method_18799(class_243.field_1353);
			this.field_6007 = true;
			if (isEmoting() && !"sit".equals(getEmoteId())) {
				PairedEmoteLock.stopForCompanion(this);
				if (isEmoting()) {
					stopEmote();
				}
			}
			if (!"sit".equals(getEmoteId()) || emoteController.emoteEndTick() >= 0L) {
				emoteController.startPersistentEmote("sit");
			}
		} else {
			if ("sit".equals(getEmoteId())) {
				stopEmote();
			}
		}
	}

	public String getEmoteId() {
		return this.method_5841().method_12789(EMOTE_ID);
	}

	void setEmoteId(String emoteId) {
		this.method_5841().method_12778(EMOTE_ID, emoteId == null ? "" : emoteId);
	}

	public void startEmote(String emoteId, int durationTicks) {
		emoteController.startEmote(emoteId, durationTicks);
	}

	public void stopEmote() {
		emoteController.stopEmote();
	}

	public boolean isEmoting() {
		String id = getEmoteId();
		return id != null && !id.isEmpty();
	}

	public int remainingEmoteTicks() {
		return emoteController.remainingEmoteTicks();
	}

	public void openInventoryFor(class_3222 player) {
		// The owner check applies only when ownerUuid is set, so an unowned companion's inventory
		// can be opened by any player.
		if (!isOwnedBy(player.method_5667()) && ownerUuid != null) {
			player.method_7353(
					class_2561.method_43470("Only " + method_5476().getString() + "'s owner can open her inventory."), true);
			return;
		}
		// Borrowed items are restored and eating is aborted before the screen opens, so the player
		// sees and edits the companion's own items.
		restoreBaritoneMainHandBorrows();
		eatingController.abortEatingForInventoryAccess();
		ownerInventoryOpen = true;
		player.method_17355(new ExtendedScreenHandlerFactory<Integer>() {
			@Override
			public Integer getScreenOpeningData(class_3222 p) {
				// The entity id is sent as opening data so the client-side handler can find this
				// companion.
				return CompanionEntity.this.method_5628();
			}

			@Override
			public class_2561 method_5476() {
				return CompanionEntity.this.method_5476();
			}

			@Override
			public class_1703 createMenu(int syncId, class_1661 inv, class_1657 p) {
				return new CompanionInventoryScreenHandler(syncId, inv, CompanionEntity.this);
			}
		});
	}

	public void toggleShoulderCarryFromInteraction(class_3222 player) {
		toggleShoulderCarry(player);
	}

	/**
	 * While shoulder-carried, air is refilled with method_5748 every tick and the water logic is
	 * skipped. Out of the water the swim flag is cleared and a field_18079 pose reverts to
	 * field_18076. In water, the swim pose is held for 12 ticks after the last sign of active
	 * swimming. That activity is active pathing, the owner swimming in the same world, or a
	 * squared speed above 0.005.
	 */
	private void tickWaterSafety() {
		if (isShoulderCarried()) {
			method_5855(method_5748());
			return;
		}
		if (method_5869()) {
			method_5855(method_5748());
		}
		if (!method_5799()) {
			waterSwimPoseTicks = 0;
			if (method_5681()) {
				method_5796(false);
			}
			if (method_18376() == class_4050.field_18079) {
				method_18380(class_4050.field_18076);
			}
			return;
		}
		method_5796(true);
		boolean activelyPathing = baritoneActive || !method_5942().method_6357();
		class_3222 owner = getOwner();
		boolean ownerInWater = owner != null && owner.method_5799() && owner.method_51469() == method_37908();
		boolean activelySwimming = activelyPathing || ownerInWater
				|| method_18798().method_37268() > 0.005;
		if (activelySwimming) {
			waterSwimPoseTicks = 12;
		} else if (waterSwimPoseTicks > 0) {
			waterSwimPoseTicks--;
		}
		class_4050 desiredPose = waterSwimPoseTicks > 0 ? class_4050.field_18079 : class_4050.field_18076;
		if (method_18376() != desiredPose) {
			method_18380(desiredPose);
		}
		// When idle and submerged, drift upward so she does not sink.
		if (!activelyPathing && !ownerInWater) {
			if (!method_5869()) {
				return;
			}
			class_243 velocity = method_18798();
			// The upward push adds 0.08 per tick up to 0.22. For example, a vertical velocity of
			// -0.1 becomes -0.02 and then rises over the following ticks.
			if (velocity.field_1351 < 0.22) {
				method_18800(velocity.field_1352, Math.min(0.22, velocity.field_1351 + 0.08), velocity.field_1350);
				field_6007 = true;
			}
			return;
		}
	}

	/**
	 * chokerKnownAttached is set whenever a leash is seen and is never cleared here, so detaching
	 * only logs that the choker remains.
	 */
	private void tickPhysicalStateAwareness() {
		boolean leashed = method_60953();
		if (leashed) {
			chokerKnownAttached = true;
		}
		// Waits a few ticks for the leash state to settle before reacting to changes.
		if (!leashStateInitialized) {
			// The post-increment makes an unleashed companion record her state on the sixth call.
			// A leash seen earlier records it at once. No reaction fires for this first recorded
			// state.
			if (leashed || leashStateSettleTicks++ >= 5) {
				leashStateInitialized = true;
				wasLeashedLastTick = leashed;
			}
			return;
		}
		if (leashed == wasLeashedLastTick) {
			return;
		}
		wasLeashedLastTick = leashed;
		// A new leash cancels staying and current actions before logging and triggering the
		// passive reaction.
		if (leashed) {
			chokerKnownAttached = true;
			setStaying(false);
			actionController.stop();
			rememberCompanionEvent("CHOKER_ATTACHED", "The companion is currently attached to a lead/choker and being led.");
			PassiveReactionService.chokerPutOn(this);
		} else {
			rememberCompanionEvent("LEAD_DROPPED", "The lead detached but the choker remains around the companion's neck.");
		}
	}
}
