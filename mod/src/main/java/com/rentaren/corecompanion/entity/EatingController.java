/*
 * Runs the companion's hunger and eating cycle on the server. Hunger drains on a countdown, and
 * each eating request, whether player-asked or automatic, picks an edible stack from the equipment
 * inventory, then the backpack. One item moves into the main hand, and an EatingProcess tracks it
 * while tickEatingProcess advances it bite by bite. On finish the item is consumed, health and
 * hunger rise, the old main-hand item and any leftover return to the inventories, and eating
 * chains to another item while a need remains. Cancelling puts the reserved item back, and the
 * outcome text waits until takeLastEatingResult reads and clears it.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.Locale;

import net.minecraft.class_10124;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4174;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

final class EatingController {
	private final CompanionEntity companion;
	/**
	 * Non-null only while an item is being eaten. beginEatingFood refuses a new request while it
	 * is set, and finish, cancel and abort clear it before moving items.
	 */
	private EatingProcess eatingProcess;
	/**
	 * Pending outcome text for the caller; null when nothing is pending or right after
	 * takeLastEatingResult.
	 */
	private String lastEatingResultMessage;
	private boolean lastEatingResultSuccessful = true;
	/**
	 * Ticks left before the next hunger drain, counted down in tickHunger.
	 */
	private int hungerDecayTicks;

	EatingController(CompanionEntity companion) {
		this.companion = companion;
	}

	boolean hasActiveProcess() {
		return eatingProcess != null;
	}

	boolean hasFoodAvailable() {
		return findBestFoodSlot() != null;
	}

	/**
	 * Returns a copy of the stack that would be eaten, or the empty stack, without reserving
	 * anything.
	 */
	class_1799 carriedFoodPreview(class_2960 preferredItemId) {
		InventorySlot foodSlot = preferredItemId == null ? findBestFoodSlot() : findFoodSlot(preferredItemId);
		return foodSlot == null ? class_1799.field_8037 : foodSlot.stack().method_7972();
	}

	EatResult eatFoodNow(class_2960 preferredItemId) {
		return beginEatingFood(preferredItemId, true);
	}

	/**
	 * Checks run in this order so the first failing reason is the one reported. A preferred id
	 * must exist in the item registry before the inventories are searched for it.
	 */
	EatResult beginEatingFood(class_2960 preferredItemId, boolean playerRequested) {
		if (!(companion.method_73183() instanceof class_3218 world)) {
			return EatResult.failure("Companion can only eat on the server.");
		}
		if (eatingProcess != null) {
			return EatResult.failure(companion.method_5476().getString() + " is already eating.");
		}
		if (!companion.method_5805()) {
			return EatResult.failure(companion.method_5476().getString() + " cannot eat right now.");
		}
		if (companion.method_6113() || companion.hasBedCuddleOwner()) {
			return EatResult.failure(companion.method_5476().getString() + " is resting right now.");
		}
		if (companion.isShoulderCarried()) {
			return EatResult.failure(companion.method_5476().getString() + " needs to be off your shoulders before eating.");
		}
		if (preferredItemId != null && !class_7923.field_41178.method_10250(preferredItemId)) {
			return EatResult.failure("Unknown item id `" + preferredItemId + "`.");
		}

		InventorySlot foodSlot = preferredItemId == null ? findBestFoodSlot() : findFoodSlot(preferredItemId);
		if (foodSlot == null) {
			return preferredItemId == null
					? EatResult.failure(companion.method_5476().getString() + " is not carrying any edible food.")
					: EatResult.failure(companion.method_5476().getString() + " is not carrying edible `" + preferredItemId + "`.");
		}
		return startEatingFoodSlot(world, foodSlot, preferredItemId, playerRequested, 0, 0.0F);
	}

	/**
	 * Returns false when nothing is being eaten. The process is cleared before items move so no
	 * tick can finish it, and the main hand is restored before the reserved item returns. For
	 * example, with 5 bread in the main hand, 4 stay to restore; restoring puts the 4 back and
	 * returning the reserved one makes 5.
	 */
	boolean cancelEatingFood(String reason) {
		if (!(companion.method_73183() instanceof class_3218 world) || eatingProcess == null) {
			return false;
		}

		EatingProcess process = eatingProcess;
		eatingProcess = null;
		companion.setEatingVisual(false, 0);
		restoreMainHandAfterEating(process);
		returnReservedFood(process, world);
		lastEatingResultSuccessful = false;
		lastEatingResultMessage = reason == null || reason.isBlank()
				? companion.method_5476().getString() + " stopped eating."
				: companion.method_5476().getString() + " stopped eating: " + reason + ".";
		return true;
	}

	String takeLastEatingResultMessage() {
		return takeLastEatingResult().message();
	}

	/**
	 * Read-and-reset: after one call the message is null and success reads true again.
	 */
	EatingCompletion takeLastEatingResult() {
		String message = lastEatingResultMessage;
		boolean successful = lastEatingResultSuccessful;
		lastEatingResultMessage = null;
		lastEatingResultSuccessful = true;
		return new EatingCompletion(successful, message);
	}

	/**
	 * Called each tick. In creative mode hunger is held at the maximum. Otherwise the countdown is
	 * reset at every drain point even when the drain is skipped for a dead, carried or sleeping
	 * companion, so at most one point is lost per interval.
	 */
	void tickHunger() {
		if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
			if (companion.getCompanionHunger() < CompanionEntity.MAX_COMPANION_HUNGER) {
				companion.setCompanionHunger(CompanionEntity.MAX_COMPANION_HUNGER);
			}
			return;
		}

		if (hungerDecayTicks > 0) {
			hungerDecayTicks--;
			return;
		}
		hungerDecayTicks = CompanionEntity.HUNGER_DECAY_INTERVAL_TICKS;
		if (!companion.method_5805() || companion.isShoulderCarried() || companion.method_6113()) {
			return;
		}
		int nextHunger = companion.getCompanionHunger() - 1;
		companion.setCompanionHunger(nextHunger);
		// At or below the threshold every drain reports hunger, along with whether any edible food
		// is carried.
		if (nextHunger <= CompanionEntity.HUNGER_EAT_THRESHOLD) {
			PassiveReactionService.companionHungry(companion, companion.getCompanionHunger(), CompanionEntity.MAX_COMPANION_HUNGER, findBestFoodSlot() != null);
		}
	}

	/**
	 * Automatic eating is not player-requested and is refused while the owner has the inventory
	 * open.
	 */
	boolean eatBestFood(class_3218 world) {
		if (companion.isOwnerInventoryOpen()) {
			return false;
		}
		InventorySlot foodSlot = findBestFoodSlot();
		if (foodSlot == null) {
			return false;
		}
		return startEatingFoodSlot(world, foodSlot, null, false, 0, 0.0F).success();
	}

	/**
	 * Same rollback as cancelEatingFood, but it leaves the last result untouched, so no
	 * stopped-eating message is produced.
	 */
	void abortEatingForInventoryAccess() {
		if (!(companion.method_73183() instanceof class_3218 world) || eatingProcess == null) {
			return;
		}
		EatingProcess process = eatingProcess;
		eatingProcess = null;
		companion.setEatingVisual(false, 0);
		restoreMainHandAfterEating(process);
		returnReservedFood(process, world);
	}

	private EatResult startEatingFoodSlot(class_3218 world, InventorySlot foodSlot, class_2960 preferredItemId, boolean playerRequested, int foodsEaten, float totalHealAmount) {
		class_4174 food = foodSlot.stack().method_58694(class_9334.field_50075);
		if (food == null) {
			return EatResult.failure("That item is not edible.");
		}

		// Heal is nutrition times 0.75 plus saturation, at least 1, capped at missing health.
		// Nutrition 6 and saturation 7.2 give 11.7, so with 4 health missing it heals 4; at full
		// health it heals 0.
		float missingHealth = Math.max(0.0F, companion.method_6063() - companion.method_6032());
		float healAmount = Math.min(missingHealth, Math.max(1.0F, food.comp_2491() * 0.75F + food.comp_2492()));
		// Refuses only when both health and hunger are full. A player request may instead queue a
		// spoken reaction, which changes the failure message.
		if (healAmount <= 0.0F && companion.getCompanionHunger() >= CompanionEntity.MAX_COMPANION_HUNGER) {
			if (playerRequested) {
				boolean reactionQueued = PassiveReactionService.companionFullEatRequest(companion, foodSlot.stack(), companion.getCompanionHunger(), CompanionEntity.MAX_COMPANION_HUNGER);
				return reactionQueued
						? EatResult.failure("")
						: EatResult.failure(companion.method_5476().getString() + " is already full.");
			}
			return EatResult.failure(companion.method_5476().getString() + " is already full.");
		}

		class_2960 itemId = class_7923.field_41178.method_10221(foodSlot.stack().method_7909());
		CompanionInventory equipmentInventory = companion.getEquipmentInventory();
		class_1799 reservedFood;
		class_1799 restoreMainHand;
		// The finally block turns suppression off again, so the early returns inside the try still
		// re-enable inventory reactions.
		companion.setSuppressInventoryReactions(true);
		try {
			// Restoring borrowed main-hand items can move stacks. The source slot is therefore
			// checked again against the candidate copy by item and components, and the attempt
			// fails if they no longer match.
			if (companion.getBaritoneToolBorrowSlot() >= 0 || companion.getBaritoneThrowawayBorrowSlot() >= 0) {
				companion.restoreBaritoneMainHandBorrows();
				if (!class_1799.method_31577(foodSlot.inventory().method_5438(foodSlot.slot()), foodSlot.stack())) {
					return EatResult.failure("");
				}
			}
			// Snapshot taken before removal; when the food comes from any other slot, this is the
			// main hand to put back.
			class_1799 previousMainHand = equipmentInventory.method_5438(CompanionEntity.EQUIPMENT_MAIN_HAND_SLOT).method_7972();
			reservedFood = foodSlot.inventory().method_5434(foodSlot.slot(), 1);
			if (reservedFood.method_7960()) {
				return EatResult.failure(companion.method_5476().getString() + " could not reach the food item anymore.");
			}

			// Trimmed to exactly one item.
			reservedFood = reservedFood.method_46651(1);
			// When the food comes from the main hand itself, what must be restored is the rest of
			// that stack after removing one, not the earlier snapshot.
			restoreMainHand = foodSlot.inventory() == equipmentInventory && foodSlot.slot() == CompanionEntity.EQUIPMENT_MAIN_HAND_SLOT
					? equipmentInventory.method_5438(CompanionEntity.EQUIPMENT_MAIN_HAND_SLOT).method_7972()
					: previousMainHand;
			equipmentInventory.method_5447(CompanionEntity.EQUIPMENT_MAIN_HAND_SLOT, reservedFood.method_7972());
		} finally {
			companion.setSuppressInventoryReactions(false);
		}

		eatingProcess = new EatingProcess(
				foodSlot.inventory(),
				foodSlot.slot(),
				reservedFood,
				restoreMainHand,
				food,
				itemId,
				healAmount,
				preferredItemId,
				playerRequested
		);
		// Carried over when finishEatingProcess chains to the next item, so the final summary and
		// heal total cover the whole sequence.
		eatingProcess.foodsEaten = foodsEaten;
		eatingProcess.totalHealAmount = totalHealAmount;
		lastEatingResultSuccessful = true;
		lastEatingResultMessage = null;
		companion.setEatingVisual(true, 0);
		companion.method_6104(class_1268.field_5808);
		companion.extendSelfCareForEating();
		return EatResult.success(companion.method_5476().getString() + " is eating " + itemId + ".");
	}

	void tickEatingProcess(class_3218 world) {
		EatingProcess process = eatingProcess;
		if (process == null) {
			return;
		}

		if (!companion.method_5805()
				|| companion.method_6113()
				|| companion.isShoulderCarried()
				|| companion.hasBedCuddleOwner()) {
			cancelEatingFood("interrupted");
			return;
		}

		process.ticks++;
		// Bite thresholds are passed in order, and every bite whose tick has been reached plays,
		// so equal thresholds give several bites in one tick.
		while (process.bites < CompanionEntity.EATING_BITE_TICKS.length
				&& process.ticks >= CompanionEntity.EATING_BITE_TICKS[process.bites]) {
			process.bites++;
			companion.setEatingVisual(true, process.bites);
			playEatingBite(world, process);
		}

		// Bites reached in this same tick have already played before the process finishes.
		if (process.ticks >= CompanionEntity.EATING_TOTAL_TICKS) {
			finishEatingProcess(world, process);
		}
	}

	private void playEatingBite(class_3218 world, EatingProcess process) {
		companion.method_6104(class_1268.field_5808);
		// Volume is 0.42, and the pitch varies from 0.92 up to just under 1.10 through a random
		// float in [0, 1).
		world.method_8465(
				null,
				companion.method_23317(),
				companion.method_23318(),
				companion.method_23321(),
				class_3417.field_20614,
				class_3419.field_15254,
				0.42F,
				0.92F + companion.method_59922().method_43057() * 0.18F,
				companion.method_59922().method_43055()
		);
		// Spawns 5 item particles of the reserved food at 0.78 of the companion's height.
		world.method_65096(
				new class_2392(class_2398.field_11218, process.reservedFood),
				companion.method_23317(),
				companion.method_23318() + companion.method_17682() * 0.78,
				companion.method_23321(),
				5,
				0.12,
				0.08,
				0.12,
				0.025
		);
	}

	/**
	 * The process is cleared first because startEatingFoodSlot may install the next one. The main
	 * hand is restored before chaining so the next reservation snapshots the real main-hand item,
	 * and any leftover goes back to the food's source slot.
	 */
	private void finishEatingProcess(class_3218 world, EatingProcess process) {
		eatingProcess = null;
		companion.setEatingVisual(false, 0);
		class_1799 remainder = consumeReservedFood(world, process);
		restoreMainHandAfterEating(process);
		storeEatingRemainder(process, world, remainder);
		int foodsEaten = process.foodsEaten + 1;
		float totalHealAmount = process.totalHealAmount;
		if (process.healAmount > 0.0F) {
			companion.method_6025(process.healAmount);
			totalHealAmount += process.healAmount;
		}
		// Hunger rises by the food's nutrition.
		companion.setCompanionHunger(companion.getCompanionHunger() + process.food.comp_2491());
		// Chaining needs health or hunger below maximum and another item that can help. A chained
		// start that fails falls through to the normal finish below.
		InventorySlot nextFoodSlot = shouldContinueEatingAfter(process) ? findNextFoodSlot(process.preferredItemId) : null;
		if (nextFoodSlot != null) {
			EatResult nextResult = startEatingFoodSlot(world, nextFoodSlot, process.preferredItemId, process.playerRequested, foodsEaten, totalHealAmount);
			if (nextResult.success()) {
				companion.extendSelfCareForEating();
				return;
			}
		}

		// Reached only when no further item is being eaten: sets the cooldown, shows particles,
		// records the event and stores the summary.
		companion.markEatingFinishedCooldown();
		world.method_65096(
				class_2398.field_11201,
				companion.method_23317(),
				companion.method_23318() + companion.method_17682() + 0.2,
				companion.method_23321(),
				3,
				0.25,
				0.2,
				0.25,
				0.02
		);
		companion.rememberCompanionEvent(
				"SELF_CARE_EAT",
				process.playerRequested
						? "The companion ate " + eatingSummary(process, foodsEaten) + " because the player asked."
						: "The companion ate " + eatingSummary(process, foodsEaten) + " to recover health or hunger."
		);
		// Locale.ROOT keeps the decimal separator the same whatever the server locale.
		String recovery = totalHealAmount > 0.0F
				? " and recovered " + String.format(Locale.ROOT, "%.1f", totalHealAmount) + " health"
				: "";
		lastEatingResultSuccessful = true;
		lastEatingResultMessage = companion.method_5476().getString() + " ate " + eatingSummary(process, foodsEaten) + recovery + ". Hunger is " + companion.getCompanionHunger() + "/20.";
	}

	private boolean shouldContinueEatingAfter(EatingProcess process) {
		if (!companion.method_5805()
				|| companion.method_6113()
				|| companion.isShoulderCarried()
				|| companion.hasBedCuddleOwner()) {
			return false;
		}
		// The 0.001 margin keeps float rounding from counting nearly full health as missing.
		return companion.getCompanionHunger() < CompanionEntity.MAX_COMPANION_HUNGER || companion.method_6032() < companion.method_6063() - 0.001F;
	}

	private InventorySlot findNextFoodSlot(class_2960 preferredItemId) {
		InventorySlot foodSlot = preferredItemId == null ? findBestFoodSlot() : findFoodSlot(preferredItemId);
		return foodSlot != null && canFoodImproveCurrentNeed(foodSlot.stack()) ? foodSlot : null;
	}

	/**
	 * Any food helps while health is missing. At full health the food must restore hunger, which
	 * needs positive nutrition and hunger below maximum.
	 */
	private boolean canFoodImproveCurrentNeed(class_1799 stack) {
		class_4174 food = stack.method_58694(class_9334.field_50075);
		if (food == null) {
			return false;
		}
		if (companion.method_6032() < companion.method_6063() - 0.001F) {
			return true;
		}
		return companion.getCompanionHunger() < CompanionEntity.MAX_COMPANION_HUNGER && food.comp_2491() > 0;
	}

	/**
	 * One item gives its id. More give a count with the preferred id, or a generic phrase such as
	 * 3 food items when the best food was picked each time.
	 */
	private String eatingSummary(EatingProcess process, int foodsEaten) {
		if (foodsEaten == 1) {
			return process.itemId.toString();
		}
		return process.preferredItemId == null
				? foodsEaten + " food items"
				: foodsEaten + " " + process.preferredItemId;
	}

	/**
	 * Works on a copy so the stored reserved stack stays intact, and without a consumable
	 * component nothing is left. A remainder equal to the reserved stack is discarded, so an
	 * unchanged item is not handed back as an extra one.
	 */
	private class_1799 consumeReservedFood(class_3218 world, EatingProcess process) {
		class_1799 consumed = process.reservedFood.method_7972();
		if (consumed.method_58694(class_9334.field_53964) == null) {
			return class_1799.field_8037;
		}

		class_1799 remainder = consumed.method_7910(world, companion);
		return class_1799.method_7973(remainder, process.reservedFood) ? class_1799.field_8037 : remainder;
	}

	private void restoreMainHandAfterEating(EatingProcess process) {
		companion.setSuppressInventoryReactions(true);
		try {
			CompanionInventory equipment = companion.getEquipmentInventory();
			class_1799 live = equipment.method_5438(CompanionEntity.EQUIPMENT_MAIN_HAND_SLOT);
			// If the main hand is empty or still holds the reserved food (count ignored), the
			// saved main hand is put back. If something else was placed there meanwhile, the saved
			// item goes to the backpack instead, and any overflow is dropped.
			if (live.method_7960() || class_1799.method_31577(live, process.reservedFood)) {
				equipment.method_5447(CompanionEntity.EQUIPMENT_MAIN_HAND_SLOT, process.restoreMainHand.method_7972());
			} else if (!process.restoreMainHand.method_7960()) {
				class_1799 leftover = companion.getBackpackInventory().addStack(process.restoreMainHand.method_7972());
				if (!leftover.method_7960() && companion.method_73183() instanceof class_3218 world) {
					companion.dropEatenStack(world, leftover);
				}
			}
		} finally {
			companion.setSuppressInventoryReactions(false);
		}
	}

	private void storeEatingRemainder(EatingProcess process, class_3218 world, class_1799 remainder) {
		if (remainder.method_7960()) {
			return;
		}
		companion.setSuppressInventoryReactions(true);
		try {
			// Merges into the source slot first. An empty slot takes everything, and a matching
			// stack takes up to the smaller of the stack and inventory limits; 14 held with a
			// limit of 16 leaves space 2, so 1 of 1 moves. The rest goes to the backpack, and what
			// still does not fit is dropped after suppression ends.
			class_1799 current = process.sourceInventory.method_5438(process.sourceSlot);
			if (current.method_7960()) {
				process.sourceInventory.method_5447(process.sourceSlot, remainder);
				remainder = class_1799.field_8037;
			} else if (class_1799.method_31577(current, remainder)) {
				int space = Math.min(current.method_7914(), process.sourceInventory.method_58350(current)) - current.method_7947();
				if (space > 0) {
					int moved = Math.min(space, remainder.method_7947());
					current.method_7933(moved);
					remainder.method_7934(moved);
					process.sourceInventory.method_5431();
				}
			}
			if (!remainder.method_7960()) {
				remainder = companion.getBackpackInventory().addStack(remainder);
			}
		} finally {
			companion.setSuppressInventoryReactions(false);
		}

		if (!remainder.method_7960()) {
			companion.dropEatenStack(world, remainder);
		}
	}

	/**
	 * Same merge order as storeEatingRemainder, applied to the one reserved food item.
	 */
	private void returnReservedFood(EatingProcess process, class_3218 world) {
		class_1799 remaining = process.reservedFood.method_7972();
		companion.setSuppressInventoryReactions(true);
		try {
			class_1799 current = process.sourceInventory.method_5438(process.sourceSlot);
			if (current.method_7960()) {
				process.sourceInventory.method_5447(process.sourceSlot, remaining);
				remaining = class_1799.field_8037;
			} else if (class_1799.method_31577(current, remaining)) {
				int space = Math.min(current.method_7914(), process.sourceInventory.method_58350(current)) - current.method_7947();
				if (space > 0) {
					int moved = Math.min(space, remaining.method_7947());
					current.method_7933(moved);
					remaining.method_7934(moved);
					process.sourceInventory.method_5431();
				}
			}
			if (!remaining.method_7960()) {
				remaining = companion.getBackpackInventory().addStack(remaining);
			}
		} finally {
			companion.setSuppressInventoryReactions(false);
		}

		if (!remaining.method_7960()) {
			companion.dropEatenStack(world, remaining);
		}
	}

	void requestFoodFromOwner(String meaning) {
		class_3222 owner = companion.getOwner();
		// Asks only an owner who is still connected and in the same world as the companion.
		if (owner == null || owner.method_14239() || owner.method_51469() != companion.method_73183()) {
			return;
		}
		CompanionLineGenerator.speakIntent(owner, companion, meaning);
		companion.rememberCompanionEvent("SELF_CARE_FOOD_REQUEST", "The companion asked the player for food.");
	}

	/**
	 * Scores every edible stack, equipment first, then backpack. Only a strictly higher score
	 * replaces the best, so ties keep the earlier slot. Scores are at least 0.05, so any edible
	 * item beats the starting 0.
	 */
	private InventorySlot findBestFoodSlot() {
		CompanionInventory equipmentInventory = companion.getEquipmentInventory();
		CompanionInventory backpackInventory = companion.getBackpackInventory();
		InventorySlot bestSlot = null;
		double bestScore = 0.0;
		for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
			InventorySlot candidate = foodCandidate(equipmentInventory, slot);
			if (candidate == null) {
				continue;
			}
			double score = foodScore(candidate.stack());
			if (score > bestScore) {
				bestScore = score;
				bestSlot = candidate;
			}
		}
		for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
			InventorySlot candidate = foodCandidate(backpackInventory, slot);
			if (candidate == null) {
				continue;
			}
			double score = foodScore(candidate.stack());
			if (score > bestScore) {
				bestScore = score;
				bestSlot = candidate;
			}
		}
		return bestSlot;
	}

	/**
	 * Holds a copy of the stack, so later inventory changes do not alter the candidate.
	 */
	private InventorySlot foodCandidate(class_1263 inventory, int slot) {
		class_1799 stack = inventory.method_5438(slot);
		return stack.method_7960() || stack.method_58694(class_9334.field_50075) == null
				? null
				: new InventorySlot(inventory, slot, stack.method_7972());
	}

	/**
	 * Returns the first edible stack whose registry id matches, equipment before backpack; scores
	 * are not considered.
	 */
	private InventorySlot findFoodSlot(class_2960 itemId) {
		CompanionInventory equipmentInventory = companion.getEquipmentInventory();
		CompanionInventory backpackInventory = companion.getBackpackInventory();
		for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
			InventorySlot candidate = foodCandidate(equipmentInventory, slot);
			if (candidate != null && class_7923.field_41178.method_10221(candidate.stack().method_7909()).equals(itemId)) {
				return candidate;
			}
		}
		for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
			InventorySlot candidate = foodCandidate(backpackInventory, slot);
			if (candidate != null && class_7923.field_41178.method_10221(candidate.stack().method_7909()).equals(itemId)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Nutrition plus saturation, minus 8 when the consumable has on-consume effects and minus 1.5
	 * when it can always be eaten, floored at 0.05. For example, 4 and 2.4 give 6.4, or 0.05 with
	 * effects.
	 */
	private static double foodScore(class_1799 stack) {
		class_4174 food = stack.method_58694(class_9334.field_50075);
		if (food == null) {
			return 0.0;
		}
		double score = food.comp_2491() + food.comp_2492();
		class_10124 consumable = stack.method_58694(class_9334.field_53964);
		if (consumable != null && !consumable.comp_3089().isEmpty()) {
			score -= 8.0;
		}
		if (food.comp_2493()) {
			score -= 1.5;
		}
		return Math.max(0.05, score);
	}
}
