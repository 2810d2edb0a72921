/*
 * Holds companion interaction definitions in one static map keyed by id, kept in registration
 * order. registerBuiltins fills it through register, and get looks up a single definition. all
 * exposes every entry, and orderIndex turns an id into its position so callers can sort by
 * registration order. Every caller shares the same entries until clear empties them.
 */
package com.rentaren.corecompanion.interaction;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Static, extensible registry of companion interactions. Built-ins are
 * registered explicitly from {@link #registerBuiltins()}.
 */
public final class InteractionRegistry {
    /**
     * A LinkedHashMap keeps insertion order, which all() and orderIndex rely on; putting an
     * existing id again changes its value but keeps the position where it was first inserted.
     */
    private static final Map<String, InteractionDefinition> REGISTRY = new LinkedHashMap<>();

    private InteractionRegistry() {
    }

    public static void register(InteractionDefinition definition) {
        // Keyed by the definition's own id, so a second definition with the same id replaces the
        // first rather than adding an entry.
        REGISTRY.put(definition.id(), definition);
    }

    public static void clear() {
        // Afterwards get is empty and orderIndex returns Integer.MAX_VALUE for every id until
        // definitions are registered again; a later registerBuiltins restarts positions from zero.
        REGISTRY.clear();
    }

    public static Optional<InteractionDefinition> get(String id) {
        // An id never registered, or removed by clear, yields an empty Optional instead of null.
        return Optional.ofNullable(REGISTRY.get(id));
    }

    public static Collection<InteractionDefinition> all() {
        // The result is a live read-only view: later register or clear calls show through it, and
        // it iterates in registration order.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    /** Position of an interaction in registration order. */
    public static int orderIndex(String id) {
        // Counts keys in iteration order until one equals id; for the built-ins, "talk" gives 0
        // and "offer_food" gives 1, and the scan is linear in the number of entries.
        int index = 0;
        for (String key : REGISTRY.keySet()) {
            if (key.equals(id)) {
                return index;
            }
            index++;
        }
        // An unknown id gets Integer.MAX_VALUE so that an ascending sort by this index puts
        // unregistered ids after all registered ones.
        return Integer.MAX_VALUE;
    }

    /**
     * Registers all built-in interactions. Re-registering an id replaces the
     * previous entry.
     */
    public static void registerBuiltins() {
        // --- Core interactions -----------------------------------
        register(new InteractionDefinition(
                "talk",
                "Talk",
                "social",
                7.0D,
                20,
                RelationshipLevel.STRANGER,
                null,
                false,
                null
        ));
        // Same STRANGER gate as talk but a 3.0 range and a 30-tick cooldown; neither core entry
        // has an emote or action command, so isSpecialInteraction is true for both.
        register(new InteractionDefinition(
                "offer_food",
                "Offer Food",
                "social",
                3.0D,
                30,
                RelationshipLevel.STRANGER,
                null,
                false,
                null
        ));

        // --- Commands -------------------
        register(new InteractionDefinition("relationship_panel", "Relationship", "social",
                7.0D, NO_COOLDOWN, RelationshipLevel.STRANGER, null, false, null));
        // Commands from here on require FRIEND; follow_me and stay_here carry no action command,
        // so they count as special interactions.
        register(new InteractionDefinition("follow_me", "Follow Me", "command",
                7.0D, 20, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("stay_here", "Stay Here", "command",
                7.0D, 20, RelationshipLevel.FRIEND, null, false, null));
        // This uses the ten-argument constructor, so the last string becomes actionCommand and the
        // interaction runs that command rather than an emote.
        register(new InteractionDefinition("action_status", "Action Status", "command",
                7.0D, 10, RelationshipLevel.FRIEND, null, false, null, "status"));
        register(new InteractionDefinition("stop_action", "Stop Action", "command",
                7.0D, 20, RelationshipLevel.FRIEND, null, false, null, "stop"));
        register(new InteractionDefinition("clear_queue", "Clear Queue", "command",
                7.0D, 20, RelationshipLevel.FRIEND, null, false, null, "clear_queue"));

        // --- Panels ---
        register(new InteractionDefinition("job_board", "Job Board", "panels",
                7.0D, NO_COOLDOWN, RelationshipLevel.FRIEND, null, false, null));
        // Of the panels only action_queue_panel has a cooldown; the others use NO_COOLDOWN, for
        // which InteractionCooldowns.consume records nothing.
        register(new InteractionDefinition("action_queue_panel", "Action Queue", "panels",
                7.0D, 10, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("structure_browser", "Structures", "panels",
                7.0D, NO_COOLDOWN, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("waypoints_panel", "Waypoints", "panels",
                7.0D, NO_COOLDOWN, RelationshipLevel.FRIEND, null, false, null));

        // --- Jobs ---
        register(new InteractionDefinition("wood_run", "Wood Run", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND, null, false, null, "plan wood_run"));
        register(new InteractionDefinition("mining_expedition", "Mining Sweep", "jobs",
                7.0D, 120, RelationshipLevel.FRIEND, null, false, null, "plan mining_expedition"));
        // Unlike the neighbouring jobs, no action command is given, so farm_deposit, like
        // patrol_base below, counts as a special interaction.
        register(new InteractionDefinition("farm_deposit", "Farm + Deposit", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("torch_path", "Torch Path", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND, null, false, null, "plan torch_path"));
        register(new InteractionDefinition("patrol_base", "Patrol Base", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("return_deposit", "Return + Deposit", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND, null, false, null, "plan return_and_deposit"));

        // --- Inventory ---
        register(new InteractionDefinition("deposit_items", "Deposit Items", "jobs",
                7.0D, 40, RelationshipLevel.FRIEND, null, false, null, "deposit_items all 8"));
        register(new InteractionDefinition("sort_inventory", "Sort Backpack", "jobs",
                7.0D, 40, RelationshipLevel.FRIEND, null, false, null, "sort_inventory"));

        // --- Memory ---
        register(new InteractionDefinition("remember_base", "Remember Base", "memory",
                7.0D, 40, RelationshipLevel.FRIEND, null, false, null, "remember base"));
        register(new InteractionDefinition("remember_farm", "Remember Farm", "memory",
                7.0D, 40, RelationshipLevel.FRIEND, null, false, null, "remember farm"));
        register(new InteractionDefinition("go_home", "Go Home", "memory",
                7.0D, 40, RelationshipLevel.FRIEND, null, false, null, "go_home"));
        register(new InteractionDefinition("go_farm", "Go Farm", "memory",
                7.0D, 40, RelationshipLevel.FRIEND, null, false, null, "go_farm"));

        // --- Roles ---
        register(new InteractionDefinition("role_idle", "Role: Idle", "role",
                7.0D, 30, RelationshipLevel.FRIEND, null, false, null, "role idle"));
        // Each role entry sends "role" plus the role name as its action command, all with the same
        // 30-tick cooldown and FRIEND gate.
        register(new InteractionDefinition("role_guard", "Role: Guard", "role",
                7.0D, 30, RelationshipLevel.FRIEND, null, false, null, "role guard"));
        register(new InteractionDefinition("role_farmer", "Role: Farmer", "role",
                7.0D, 30, RelationshipLevel.FRIEND, null, false, null, "role farmer"));
        register(new InteractionDefinition("role_miner", "Role: Miner", "role",
                7.0D, 30, RelationshipLevel.FRIEND, null, false, null, "role miner"));
        register(new InteractionDefinition("role_hauler", "Role: Hauler", "role",
                7.0D, 30, RelationshipLevel.FRIEND, null, false, null, "role hauler"));

        // --- Emotes ---
        register(new InteractionDefinition("wave", "Wave", "emote",
                6.0D, 30, RelationshipLevel.STRANGER, "wave", false, null));
        // Emotes set emoteId and no action command; high_five opens earlier, at ACQUAINTANCE,
        // while lean needs FRIEND and a 2.5 range.
        register(new InteractionDefinition("high_five", "High Five", "emote",
                3.0D, 30, RelationshipLevel.ACQUAINTANCE, "high_five", false, null));
        register(new InteractionDefinition("lean", "Lean On", "emote",
                2.5D, 80, RelationshipLevel.FRIEND, "lean", false, null));

        // --- Physical -------------
            register(new InteractionDefinition("shoulder_carry", "Shoulder Carry", "physical",
                    3.0D, 40, RelationshipLevel.CLOSE, null, false, null));
        // The ninth argument is configToggle, so hand_hold is gated by the "handHolding" toggle as
        // well as the DATING level.
        register(new InteractionDefinition("hand_hold", "Hold Hands", "physical",
                3.0D, 30, RelationshipLevel.DATING, null, false,
                "handHolding"));

        // --- Consent-gated (dating+) ---
        register(new InteractionDefinition("hug", "Hug", "affection",
                2.5D, 100, RelationshipLevel.DATING, "hug", true, null));
        // Both affection entries set requiresConsent; kiss also names the "kissing" toggle and has
        // the smallest range here, 2.0.
        register(new InteractionDefinition("kiss", "Kiss", "affection",
                2.0D, 100, RelationshipLevel.DATING, "kiss", true,
                "kissing"));

    }
}
