/*
 * Turns a companion relationship level into gameplay effects. adjustPlannerRequest finds the
 * player's level and, for scalable goal types, raises the requested amount by a per-level
 * multiplier. The raise is capped by a per-type maximum from maxAmount. perkLines and
 * nextPerkLines build the cumulative and newly unlocked perk descriptions from the same level
 * checks. The class keeps no state of its own; the level comes from the companion via
 * InteractionHandler when CompanionManager finds one, and otherwise from
 * InteractionRelationshipTracker.
 */
package com.rentaren.corecompanion.interaction;

import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.planner.GoalRequest;
import com.rentaren.corecompanion.planner.GoalType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3222;

/**
 * Maps a companion relationship level to gameplay effects, such as larger planner supply batches.
 */
public final class RelationshipPerks {
    private RelationshipPerks() {
    }

    public static GoalRequest adjustPlannerRequest(class_3222 player, GoalRequest request) {
        // Null inputs and non-scalable goal types return the same request object untouched, so
        // only the types listed in isScalable are ever enlarged.
        if (player == null || request == null || !isScalable(request.type())) {
            return request;
        }
        // A live companion's view of the relationship is preferred; the tracker lookup keyed by
        // player.method_5667() is only the fallback when no companion is found.
        RelationshipLevel level = CompanionManager.getFor(player)
                .map(companion -> InteractionHandler.relationshipLevelFor(companion, player))
                .orElseGet(() -> InteractionRelationshipTracker.getLevel(player.method_5667()));
        int adjusted = adjustedAmount(level, request.type(), request.amount(), request.woodOutput());
        // An unchanged amount returns the original instance; any other amount builds a new request
        // that copies every other field.
        if (adjusted == request.amount()) {
            return request;
        }
        return new GoalRequest(
                request.type(),
                adjusted,
                request.source(),
                request.woodOutput(),
                request.foodTarget());
    }

    /**
     * Perks are cumulative, so a higher level yields all lower-level lines too; a null level is
     * treated as STRANGER and gets an empty list.
     */
    public static List<String> perkLines(RelationshipLevel level) {
        RelationshipLevel effective = level == null ? RelationshipLevel.STRANGER : level;
        List<String> lines = new ArrayList<>();
        if (effective.isAtLeast(RelationshipLevel.ACQUAINTANCE)) {
            lines.add("Steadier chores and farm passes");
        }
        if (effective.isAtLeast(RelationshipLevel.FRIEND)) {
            lines.add("Planner errands bring +25% supplies");
        }
        if (effective.isAtLeast(RelationshipLevel.CLOSE)) {
            lines.add("Planner errands bring +50% supplies");
        }
        if (effective.isAtLeast(RelationshipLevel.DATING)) {
            lines.add("Companion is more proactive about care and protection");
            lines.add("Hands you a golden apple from her kit when you are about to go down");
        }
        if (effective.isAtLeast(RelationshipLevel.BONDED)) {
            lines.add("Planner errands can double supply batches");
        }
        return lines;
    }

    /**
     * Yields only the lines gained on reaching nextLevel. For FRIEND, perkLines gives [steadier
     * chores, +25%] and ACQUAINTANCE gives [steadier chores], so the result is [+25%]. STRANGER
     * maps to itself and yields an empty list.
     */
    public static List<String> nextPerkLines(RelationshipLevel nextLevel) {
        if (nextLevel == null) {
            return List.of();
        }
        RelationshipLevel previous = previousLevel(nextLevel);
        List<String> next = new ArrayList<>(perkLines(nextLevel));
        next.removeAll(perkLines(previous));
        return next;
    }

    private static RelationshipLevel previousLevel(RelationshipLevel level) {
        if (level == null) {
            return RelationshipLevel.STRANGER;
        }
        return switch (level) {
            case STRANGER, ACQUAINTANCE -> RelationshipLevel.STRANGER;
            case FRIEND -> RelationshipLevel.ACQUAINTANCE;
            case CLOSE -> RelationshipLevel.FRIEND;
            case DATING -> RelationshipLevel.CLOSE;
            case BONDED -> RelationshipLevel.DATING;
        };
    }

    /**
     * The result is never below the request, and a request below 1 is first raised to 1. Example:
     * GET_WOOD with planks, 20 at CLOSE gives ceil(30) = 30, within the cap of 32, so 30. GET_FOOD
     * with 10 at FRIEND gives ceil(12.5) = 13, but the cap is 6, so the outer max keeps 10.
     */
    private static int adjustedAmount(RelationshipLevel level, GoalType type, int requestedAmount, GoalRequest.WoodOutput woodOutput) {
        int amount = Math.max(1, requestedAmount);
        double multiplier = switch (level == null ? RelationshipLevel.STRANGER : level) {
            case STRANGER, ACQUAINTANCE -> 1.0D;
            case FRIEND -> 1.25D;
            case CLOSE -> 1.50D;
            case DATING -> 1.75D;
            case BONDED -> 2.0D;
        };
        int max = maxAmount(type, woodOutput);
        return Math.max(amount, Math.min(max, (int) Math.ceil(amount * multiplier)));
    }

    /**
     * Ceilings per goal type used by adjustedAmount; wood asked for as LOGS is capped at 8, any
     * other wood output at 32.
     */
    private static int maxAmount(GoalType type, GoalRequest.WoodOutput woodOutput) {
        return switch (type) {
            case GET_WOOD -> woodOutput == GoalRequest.WoodOutput.LOGS ? 8 : 32;
            case GET_FOOD -> 6;
            case GET_TORCHES -> 64;
            case FARM_CYCLE, FARM_CYCLE_DEPOSIT, TEND_REMEMBERED_FARM -> 32;
            case LIGHT_AREA -> 16;
            case WOOD_RUN -> 8;
            case TORCH_PATH -> 16;
            case PREPARE_MINING_TRIP, PREPARE_TOOLKIT -> 64;
            case MINING_EXPEDITION -> 8;
            case FISH -> 16;
            case BUILD_SHELTER, MAKE_CAMP, MAINTAIN_BASE, PATROL_BASE, RETURN_AND_DEPOSIT,
                    RESTOCK_BASE, SMELT_ORES, RECOVER_DEATH_DROPS, TEND_LIVESTOCK -> 1;
        };
    }

    /**
     * Every GoalType is named in one arm, so a new constant must be added here and in maxAmount
     * for these switches to stay exhaustive.
     */
    private static boolean isScalable(GoalType type) {
        return switch (type) {
            case GET_WOOD, GET_FOOD, GET_TORCHES, LIGHT_AREA,
                    PREPARE_MINING_TRIP, PREPARE_TOOLKIT,
                    FARM_CYCLE, FARM_CYCLE_DEPOSIT, TEND_REMEMBERED_FARM,
                    WOOD_RUN, TORCH_PATH, MINING_EXPEDITION -> true;
            case BUILD_SHELTER, MAINTAIN_BASE, RESTOCK_BASE, RETURN_AND_DEPOSIT,
                    PATROL_BASE, RECOVER_DEATH_DROPS, SMELT_ORES, FISH,
                    TEND_LIVESTOCK, MAKE_CAMP -> false;
        };
    }
}
