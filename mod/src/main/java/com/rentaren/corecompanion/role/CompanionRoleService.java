/*
 * Keeps one role per companion in a static map keyed by entity UUID; apply sets the role and tick
 * acts on it. tick does nothing while the companion is busy, carried, holding hands or leading, or
 * while the owner is missing, flagged by method_14239, or in another world. After that it waits
 * out a cooldown scaled by mood, then starts one action for the effective role. An entry is
 * created on first lookup and lives until remove is called with its UUID.
 */
package com.rentaren.corecompanion.role;

import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.mood.CompanionMoodStance;
import com.rentaren.corecompanion.mood.MoodProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2246;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CompanionRoleService {
    /**
     * Base gap between role actions, multiplied by the mood's factor. Example: a factor of 0.5
     * gives 300 ticks.
     */
    private static final int ROLE_COOLDOWN_TICKS = 600;
    private static final Map<UUID, RoleState> ROLES = new HashMap<>();

    private CompanionRoleService() {
    }

    public static CompanionActionService.Result apply(class_3222 player, CompanionEntity companion, String rawMode) {
        Optional<RoleMode> parsed = RoleMode.parse(rawMode);
        if (parsed.isEmpty()) {
            return CompanionActionService.Result.failure("Role must be idle, guard, farmer, miner, or hauler.");
        }
        RoleMode mode = parsed.get();
        RoleState state = state(companion);
        // Setting the next run tick to zero lets the new role act on the next eligible tick, and
        // resetting phase makes a farmer start with harvest.
        state.mode = mode;
        state.nextRunTick = 0L;
        state.phase = 0;
        // Switching to idle also cancels any running goal and stops the current action, not just
        // future role actions.
        if (mode == RoleMode.IDLE) {
            companion.getGoalTaskExecutor().cancel("role set to idle");
            companion.getActionController().stop();
        }
        return CompanionActionService.Result.success(companion.method_5476().getString() + " role set to " + mode.id() + ".");
    }

    public static String describe(CompanionEntity companion) {
        RoleMode mode = state(companion).mode;
        return "Role: " + mode.id() + ".";
    }

    public static void tick(class_3218 world, CompanionEntity companion) {
        RoleState state = state(companion);
        // These checks come before the cooldown, so a busy companion does not use up its next run
        // slot.
        if (companion.getGoalTaskExecutor().isRunning() || companion.getActionController().isBusy()) {
            return;
        }
        if (companion.isShoulderCarried() || companion.isHoldingHands() || companion.isLeadingPlayer()) {
            return;
        }
        final class_3222 owner = companion.getOwner();
        if (owner == null || owner.method_14239() || owner.method_51469() != world) {
            return;
        }
        MoodProfile mood = CompanionMoodStance.currentProfile(companion);
        RoleMode effective = state.mode;
        // An idle companion only acts when its mood leans towards guarding.
        if (effective == RoleMode.IDLE) {
            if (!mood.biasGuardWhenIdle()) {
                return;
            }
            effective = RoleMode.GUARD;
        }
        long now = world.method_75260();
        if (now < state.nextRunTick) {
            return;
        }
        // The next run is scheduled before the action starts, whether or not the action succeeds,
        // and is at least one tick ahead. Example: now = 1000 with factor 1.5 gives 1900.
        state.nextRunTick = now + Math.max(1L, (long) (ROLE_COOLDOWN_TICKS * mood.roleCooldownFactor()));

        switch (effective) {
            case GUARD -> companion.getActionController().startDefend(moodCombatRadius(mood));
            case FARMER -> {
                // The post-increment's low bit alternates harvest and replant on successive runs.
                // The alternation still holds when the int wraps from MAX_VALUE to MIN_VALUE.
                if ((state.phase++ & 1) == 0) {
                    companion.getActionController().startHarvest(8, 16);
                } else {
                    companion.getActionController().startReplant(8, 16);
                }
            }
            case MINER -> companion.getActionController().startMine(
                    class_2960.method_60656("coal_ore"),
                    class_2246.field_10418,
                    Math.min(2, 8),
                    24
            );
            // The hauler role issues a text command through the action service, acting as the
            // owner.
            case HAULER -> CompanionActionService.execute(owner, "deposit_items all 8");
            case IDLE -> {
            }
        }
    }

    /**
     * Scales a base of 16 by the mood factor, rounds it and clamps it to 1 through 32. Example:
     * 1.25 gives 20, and 3.0 gives 48, which is clamped to 32.
     */
    private static int moodCombatRadius(MoodProfile mood) {
        int radius = (int) Math.round(16.0 * mood.combatRadiusFactor());
        return Math.max(1, Math.min(32, radius));
    }

    /**
     * Creates an idle entry on first use, so calling describe for an unseen companion reports idle
     * and also adds it to the map.
     */
    private static RoleState state(CompanionEntity companion) {
        UUID key = companion.method_5667();
        return ROLES.computeIfAbsent(key, ignored -> new RoleState());
    }

    public static void remove(UUID companionUuid) {
        if (companionUuid != null) {
            ROLES.remove(companionUuid);
        }
    }

    public enum RoleMode {
        IDLE("idle"),
        GUARD("guard"),
        FARMER("farmer"),
        MINER("miner"),
        HAULER("hauler");

        private final String id;

        RoleMode(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        /**
         * Trims the text, lowercases it in the root locale and turns hyphens into underscores
         * before matching aliases. Null, blank or unknown text gives an empty result. Example: "
         * Protect " becomes guard.
         */
        private static Optional<RoleMode> parse(String rawMode) {
            if (rawMode == null || rawMode.isBlank()) {
                return Optional.empty();
            }
            String normalized = rawMode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            return switch (normalized) {
                case "idle", "off", "none", "stop" -> Optional.of(IDLE);
                case "guard", "defender", "protect" -> Optional.of(GUARD);
                case "farmer", "farm", "farming" -> Optional.of(FARMER);
                case "miner", "mine", "mining" -> Optional.of(MINER);
                case "hauler", "haul", "logistics", "deposit" -> Optional.of(HAULER);
                default -> Optional.empty();
            };
        }
    }

    /**
     * Mutable per-companion state: the chosen mode, the earliest world tick for the next action,
     * and the farmer's alternation counter.
     */
    private static final class RoleState {
        private RoleMode mode = RoleMode.IDLE;
        private long nextRunTick;
        private int phase;
    }
}
