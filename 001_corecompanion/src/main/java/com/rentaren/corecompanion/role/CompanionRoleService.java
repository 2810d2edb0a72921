/*
 * Assigns each companion a standing work role and runs that role's action on a cooldown scaled by
 * mood. apply parses the player's text and resets the companion's state, and describe reports it.
 * tick is called per companion with the server level, and it starts one guard, farm, mine or haul
 * action when the companion is free and the cooldown has passed. State lives in one static map
 * keyed by companion UUID. Entries are created lazily by any call and are dropped only through
 * remove.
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
    private static final int ROLE_COOLDOWN_TICKS = 600;
    /**
     * This map is shared by all companions and is not synchronized. An entry stays until remove is
     * called with that UUID.
     */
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
        state.mode = mode;
        // Zeroing the next run tick lets tick fire the new role on its next eligible call. Phase 0
        // makes a farmer harvest before it replants.
        state.nextRunTick = 0L;
        state.phase = 0;

        if (mode == RoleMode.IDLE) {
            // Only going idle cancels the running goal and stops the current action. Other modes
            // leave current work alone, and tick waits for that work to finish.
            companion.getGoalTaskExecutor().cancel("role set to idle");
            companion.getActionController().stop();
        }

        return CompanionActionService.Result.success(companion.method_5476().getString() + " role set to " + mode.id() + ".");
    }

    public static String describe(CompanionEntity companion) {
        RoleMode mode = state(companion).mode;
        return "Role: " + mode.id() + ".";
    }

    public static void tick(class_3218 level, CompanionEntity companion) {
        RoleState state = state(companion);
        // Role work starts only when no goal or action is running, so it never interrupts either.
        if (companion.getGoalTaskExecutor().isRunning() || companion.getActionController().isBusy()) {
            return;
        }
        if (companion.isShoulderCarried() || companion.isHoldingHands() || companion.isLeadingPlayer()) {
            return;
        }
        class_3222 player = companion.getOwner();
        // Role work also needs an owner who passes these checks and is in the level being ticked.
        if (player == null || player.method_14239() || player.method_51469() != level) {
            return;
        }

        // Mood bias: an idle companion may drift toward guard duty. An explicitly
        // set non-idle role is never overridden; mood only fills in what to do
        // with nothing else to do.
        MoodProfile mood = CompanionMoodStance.currentProfile(companion);
        RoleMode effective = state.mode;
        if (effective == RoleMode.IDLE) {
            if (!mood.biasGuardWhenIdle()) {
                // An idle companion whose mood does not bias it to guard returns here, before the
                // cooldown is read or advanced.
                return;
            }
            effective = RoleMode.GUARD;
        }

        long now = level.method_8510();
        if (now < state.nextRunTick) {
            return;
        }

        // The cooldown is set before the action starts, so an action that fails still waits the
        // full gap. A factor of 0.5 gives 300 ticks, and a factor of 0 or less is raised to 1
        // tick.
        state.nextRunTick = now + Math.max(1L, (long) (ROLE_COOLDOWN_TICKS * mood.roleCooldownFactor()));
        switch (effective) {
            case GUARD -> companion.getActionController().startDefend(moodCombatRadius(mood));
            case FARMER -> {
                // The post-increment alternates on each farmer turn: phase 0 harvests, 1 replants
                // and 2 harvests again.
                if ((state.phase++ & 1) == 0) {
                    companion.getActionController().startHarvest(8, 16);
                } else {
                    companion.getActionController().startReplant(8, 16);
                }
            }
            case MINER -> companion.getActionController().startMine(class_2960.method_60656("coal_ore"), class_2246.field_10418, Math.min(2, 8), 24);
            // Hauling goes through the text command path on the owner's behalf.
            case HAULER -> CompanionActionService.execute(player, "deposit_items all 8");
            default -> {
            }
        }
    }

    /** Scales the base guard radius of 16 by the mood factor, clamped to 1..32. */
    private static int moodCombatRadius(MoodProfile mood) {
        // A factor of 1.5 gives 24, and 3.0 gives 48, which is clamped to 32. A factor of 0 gives
        // 0, which is raised to 1.
        int radius = (int) Math.round(16 * mood.combatRadiusFactor());
        return Math.max(1, Math.min(32, radius));
    }

    private static RoleState state(CompanionEntity companion) {
        UUID uuid = companion.method_5667();
        // This creates a default idle state on first access, so describe and tick also add entries
        // for companions that were never given a role.
        return ROLES.computeIfAbsent(uuid, ignored -> new RoleState());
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
         * Accepts several aliases per mode after trimming, lower-casing with the root locale and
         * turning hyphens into underscores, so " Farming " gives FARMER. Null, blank or unknown
         * text yields empty, which apply turns into a failure message.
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
     * Holds the chosen mode, the level tick before which tick does nothing, and the farmer's
     * alternation counter.
     */
    private static final class RoleState {
        private RoleMode mode = RoleMode.IDLE;
        private long nextRunTick;
        private int phase;
    }
}
