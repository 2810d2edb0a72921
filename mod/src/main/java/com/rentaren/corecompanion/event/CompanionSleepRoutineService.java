/*
 * Sets up sleeping for a player and companion. If a bed stands in a box around the player, the
 * companion places one of its own beds beside it. Otherwise, if it carries two beds, it builds a
 * two-bed camp nearby. If neither works, it walks to a remembered base in the same dimension.
 * Finding a bed, checking a spot and placing a bed go through shared helpers, and each bed item is
 * taken from its slot only after its block has been set.
 */
package com.rentaren.corecompanion.event;

import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.action.CompanionBlockFeedback;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CompanionSleepRoutineService {
	/**
	 * Half-width of the player-bed search; with a vertical reach of two, the box is 11 by 5 by 11,
	 * so 605 positions.
	 */
	private static final int NEARBY_BED_RADIUS = 5;
	/**
	 * Largest ring radius for the camp search; each pass rescans its whole cube, from 27 positions
	 * at radius 1 up to 243 at radius 4.
	 */
	private static final int CAMP_SEARCH_RADIUS = 4;

	private CompanionSleepRoutineService() {
	}

	/**
	 * Each branch returns as soon as it decides, so a bed found near the player rules out the camp
	 * branch even when no side space is free.
	 */
	public static CompanionActionService.Result start(class_3222 player, CompanionEntity companion) {
		if (player == null || companion == null || !(player.method_51469() instanceof class_3218 world)) {
			return CompanionActionService.Result.failure("Sleep routine needs a loaded player and companion.");
		}
		Optional<BedInfo> playerBed = findNearbyBed(world, player.method_24515());
		if (playerBed.isPresent()) {
			BedSlot bedSlot = findBedSlot(companion);
			if (bedSlot == null) {
				return CompanionActionService.Result.success("Use your bed when ready. If there is only one, I'll share it from the other side once you're lying down.");
			}
			// The casts hold because findBedSlot keeps only stacks whose item is a block item for
			// a bed block.
			Optional<BedPlacement> placement = companionBedPlacement(world, companion, playerBed.get(), (class_2244) ((class_1747) bedSlot.stack().method_7909()).method_7711());
			if (placement.isEmpty()) {
				return CompanionActionService.Result.success("I found your bed, but there is no clear side space for mine. I'll share yours from the other side when you sleep.");
			}
			// The block is set before the item is taken, matching the camp branch below.
			placeBed(world, placement.get());
			consumeOne(bedSlot);
			return CompanionActionService.Result.success("I placed my bed beside yours. Sleep in your bed when ready.");
		}

		// Slots are counted, not items: the first slot found supplies the player's bed and the
		// second the companion's, as ordered by findBedSlots.
		List<BedSlot> carriedBeds = findBedSlots(companion, 2);
		if (carriedBeds.size() >= 2) {
			class_2244 playerBedBlock = (class_2244) ((class_1747) carriedBeds.get(0).stack().method_7909()).method_7711();
			class_2244 companionBedBlock = (class_2244) ((class_1747) carriedBeds.get(1).stack().method_7909()).method_7711();
			// Both beds come from carried items, so the camp search is anchored on the player's
			// position rather than on any existing bed.
			Optional<List<BedPlacement>> camp = campPlacement(world, companion, player.method_24515(), playerBedBlock, companionBedBlock);
			if (camp.isPresent()) {
				for (BedPlacement placement : camp.get()) {
					placeBed(world, placement);
				}
				consumeOne(carriedBeds.get(0));
				consumeOne(carriedBeds.get(1));
				return CompanionActionService.Result.success("I set up two beds nearby. Use the open one to start sleeping.");
			}
			return CompanionActionService.Result.failure("I have beds, but I could not find a flat 2x2 space nearby for camp.");
		}

		return goHomeOrMissing(player, companion, "I need your bed nearby, or one placed bed we can share.");
	}

	private static CompanionActionService.Result goHomeOrMissing(class_3222 player, CompanionEntity companion, String missingMessage) {
		Optional<CompanionPersistentMemory.RememberedLocationView> home = CompanionPersistentMemory.findRememberedLocation(player, "base");
		if (home.isPresent()) {
			CompanionPersistentMemory.RememberedLocationView location = home.get();
			String currentDimension = player.method_51469().method_27983().method_29177().toString();
			// A blank stored dimension matches any dimension; a base stored for another dimension
			// falls through to the failure result.
			if (location.dimension().isBlank() || location.dimension().equals(currentDimension)) {
				companion.getActionController().startGoto(location.pos());
				return CompanionActionService.Result.success(missingMessage + " I'm heading to remembered " + location.kind() + " `" + location.name() + "`.");
			}
		}
		return CompanionActionService.Result.failure(missingMessage);
	}

	private static Optional<BedInfo> findNearbyBed(class_3218 world, class_2338 origin) {
		// Returns the first bed half met in the box's iteration order, whichever half it is;
		// bedInfo works out the other half from it.
		for (class_2338 pos : class_2338.method_10097(origin.method_10069(-NEARBY_BED_RADIUS, -2, -NEARBY_BED_RADIUS), origin.method_10069(NEARBY_BED_RADIUS, 2, NEARBY_BED_RADIUS))) {
			Optional<BedInfo> bed = bedInfo(world, pos);
			if (bed.isPresent()) {
				return bed;
			}
		}
		return Optional.empty();
	}

	private static Optional<BedPlacement> companionBedPlacement(class_3218 world, CompanionEntity companion, BedInfo playerBed, class_2244 bedBlock) {
		// The directions to either side of the player's bed; foot and head are both moved one
		// block that way, so the new bed lies parallel with the same facing.
		class_2350[] sides = new class_2350[] {playerBed.facing().method_10170(), playerBed.facing().method_10160()};
		for (class_2350 side : sides) {
			class_2338 foot = playerBed.foot().method_10093(side);
			class_2338 head = playerBed.head().method_10093(side);
			BedPlacement placement = new BedPlacement(bedBlock, foot, head, playerBed.facing());
			if (canPlaceBed(world, companion, placement)) {
				return Optional.of(placement);
			}
		}
		return Optional.empty();
	}

	// Two parallel beds side by side, both facing the same way, searched in growing rings around the origin.
	private static Optional<List<BedPlacement>> campPlacement(class_3218 world, CompanionEntity companion, class_2338 origin, class_2244 playerBed, class_2244 companionBed) {
		// Smaller radii are tried first, so the camp lands as close to the origin as the checks
		// allow.
		for (int radius = 1; radius <= CAMP_SEARCH_RADIUS; radius++) {
			for (class_2338 foot : class_2338.method_10097(origin.method_10069(-radius, -1, -radius), origin.method_10069(radius, 1, radius))) {
				for (class_2350 facing : class_2350.class_2353.field_11062) {
					class_2350 side = facing.method_10170();
					// The box iterator reuses one mutable position, so foot is copied before it is
					// stored in a placement.
					BedPlacement first = new BedPlacement(playerBed, foot.method_10062(), foot.method_10093(facing), facing);
					// For facing north, side is the clockwise turn, east, so the companion's bed
					// sits one block east of the player's, both heads one block north of their
					// feet.
					BedPlacement second = new BedPlacement(companionBed, foot.method_10093(side), foot.method_10093(side).method_10093(facing), facing);
					if (canPlaceBed(world, companion, first) && canPlaceBed(world, companion, second)) {
						List<BedPlacement> placements = new ArrayList<>(2);
						placements.add(first);
						placements.add(second);
						return Optional.of(placements);
					}
				}
			}
		}
		return Optional.empty();
	}

	private static boolean canPlaceBed(class_3218 world, CompanionEntity companion, BedPlacement placement) {
		// Both halves must be within build height, in loaded chunks and modifiable by the
		// companion, and both must currently be air.
		if (!world.method_24794(placement.foot()) || !world.method_24794(placement.head())) {
			return false;
		}
		if (!world.method_37116(class_1923.method_37232(placement.foot())) || !world.method_37116(class_1923.method_37232(placement.head()))) {
			return false;
		}
		if (!world.method_8505(companion, placement.foot()) || !world.method_8505(companion, placement.head())) {
			return false;
		}
		if (!world.method_8320(placement.foot()).method_26215() || !world.method_8320(placement.head()).method_26215()) {
			return false;
		}
		class_2680 footState = bedState(placement, class_2742.field_12557);
		class_2680 headState = bedState(placement, class_2742.field_12560);
		// Each half's final state, with facing and part set, must be able to stand at its own
		// position.
		return footState.method_26184(world, placement.foot()) && headState.method_26184(world, placement.head());
	}

	private static void placeBed(class_3218 world, BedPlacement placement) {
		class_2680 footState = bedState(placement, class_2742.field_12557);
		class_2680 headState = bedState(placement, class_2742.field_12560);
		// Flag 3 both updates neighbours and sends the change to clients; the foot is set before
		// the head.
		world.method_8652(placement.foot(), footState, 3);
		world.method_8652(placement.head(), headState, 3);
		// Feedback is emitted once per bed, at the head half only.
		CompanionBlockFeedback.emitPlace(world, placement.head(), headState, null);
	}

	private static class_2680 bedState(BedPlacement placement, class_2742 part) {
		return placement.bed().method_9564()
				.method_11657(class_2383.field_11177, placement.facing())
				.method_11657(class_2244.field_9967, part);
	}

	private static Optional<BedInfo> bedInfo(class_3218 world, class_2338 pos) {
		class_2680 state = world.method_8320(pos);
		if (!(state.method_26204() instanceof class_2244)) {
			return Optional.empty();
		}
		class_2350 facing = state.method_11654(class_2383.field_11177);
		class_2742 part = state.method_11654(class_2244.field_9967);
		// Facing points from foot to head: a head half at (0,64,0) facing south gives a foot at
		// (0,64,-1).
		class_2338 head = part == class_2742.field_12560 ? pos.method_10062() : pos.method_10093(facing);
		class_2338 foot = part == class_2742.field_12557 ? pos.method_10062() : pos.method_10093(facing.method_10153());
		return Optional.of(new BedInfo(head, foot, facing));
	}

	private static BedSlot findBedSlot(CompanionEntity companion) {
		List<BedSlot> slots = findBedSlots(companion, 1);
		return slots.isEmpty() ? null : slots.getFirst();
	}

	/**
	 * Returns at most limit slots, equipment first; the backpack is scanned only when equipment
	 * alone falls short.
	 */
	private static List<BedSlot> findBedSlots(CompanionEntity companion, int limit) {
		List<BedSlot> slots = new ArrayList<>();
		collectBedSlots(companion.getEquipmentInventory(), slots, limit);
		if (slots.size() < limit) {
			collectBedSlots(companion.getBackpackInventory(), slots, limit);
		}
		return slots;
	}

	private static void collectBedSlots(class_1263 inventory, List<BedSlot> slots, int limit) {
		// The limit test reads the shared list, so a second call fills only the places the first
		// left open.
		for (int slot = 0; slot < inventory.method_5439() && slots.size() < limit; slot++) {
			class_1799 stack = inventory.method_5438(slot);
			if (stack.method_7909() instanceof class_1747 blockItem && blockItem.method_7711() instanceof class_2244) {
				slots.add(new BedSlot(inventory, slot, stack));
			}
		}
	}

	private static void consumeOne(BedSlot slot) {
		// The stack is read again from the inventory, not taken from the stored copy, and left
		// alone if that slot is now empty.
		class_1799 stack = slot.inventory().method_5438(slot.slot());
		if (!stack.method_7960()) {
			stack.method_7934(1);
			slot.inventory().method_5431();
		}
	}

	/**
	 * Block positions of an existing bed's two halves, with the facing that points from foot to
	 * head.
	 */
	private record BedInfo(class_2338 head, class_2338 foot, class_2350 facing) {
	}

	/**
	 * A planned bed: block type, target positions for both halves and the facing given to both
	 * states.
	 */
	private record BedPlacement(class_2244 bed, class_2338 foot, class_2338 head, class_2350 facing) {
	}

	/**
	 * Where a carried bed was found, so consumeOne can take one item from that exact slot later.
	 */
	private record BedSlot(class_1263 inventory, int slot, class_1799 stack) {
	}
}
