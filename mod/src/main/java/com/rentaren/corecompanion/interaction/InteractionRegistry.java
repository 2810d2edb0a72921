/*
 * Keeps the companion's interaction definitions in one static map keyed by id, in the order they
 * were registered. register adds or replaces an entry, get and all read entries back, and
 * orderIndex turns an id into its registration position for sorting. registerBuiltins fills the
 * map with a fixed set, grouped by category, and that call order is the order every reader sees.
 * The map is shared static state with no locking, so resetting it means calling clear and then
 * registerBuiltins.
 */
package com.rentaren.corecompanion.interaction;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Registry of every interaction definition, kept in registration order.
 * Lookups are O(1).
 */
public final class InteractionRegistry {
    // Insertion order is significant: entries are read back in registration order.
    private static final Map<String, InteractionDefinition> REGISTRY = new LinkedHashMap<>();

    private InteractionRegistry() {
    }

    /**
     * The key is taken from definition.id(). Registering an id that is already present replaces
     * its definition but keeps its old slot, because re-inserting an existing key does not move it
     * in a LinkedHashMap. A null definition throws on the id() call.
     */
    public static void register(InteractionDefinition definition) {
        REGISTRY.put(definition.id(), definition);
    }

    /**
     * After this, get returns empty and orderIndex returns Integer.MAX_VALUE for every id until
     * definitions are registered again.
     */
    public static void clear() {
        REGISTRY.clear();
    }

    /**
     * An unknown id, or a null one, finds no mapping and comes back as an empty Optional rather
     * than null.
     */
    public static Optional<InteractionDefinition> get(String id) {
        return Optional.ofNullable(REGISTRY.get(id));
    }

    /**
     * The result is a read-only view of the live map, not a copy. It shows later register or clear
     * calls, and iterates in registration order.
     */
    public static Collection<InteractionDefinition> all() {
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    /** Stable sort position for {@code id}, or {@link Integer#MAX_VALUE} if unknown. */
    public static int orderIndex(String id) {
        // Position is found by walking the keys in order, so the cost grows with the number of
        // entries. After registerBuiltins, "talk" gives 0, "offer_food" gives 1 and "follow_me"
        // gives 3.
        int i = 0;
        for (String key : REGISTRY.keySet()) {
            if (key.equals(id)) return i;
            i++;
        }
        // Unknown and null ids land here, so sorting by this value puts them after every
        // registered entry.
        return Integer.MAX_VALUE;
    }

    /**
     * Calling this twice without clear in between replaces each definition but leaves every
     * orderIndex unchanged. Reordering the lines below changes the sort positions callers get.
     */
    public static void registerBuiltins() {
        // ── Social ────────────────────────────────────────────────────────────
        register(new InteractionDefinition("talk", "Talk", "social", 7.0, 20, RelationshipLevel.STRANGER, null, false, null));
        register(new InteractionDefinition("offer_food", "Offer Food", "social", 3.0, 30, RelationshipLevel.STRANGER, null, false, null));
        register(new InteractionDefinition("relationship_panel", "Relationship", "social", 7.0, 0, RelationshipLevel.STRANGER, null, false, null));

        // ── Commands ──────────────────────────────────────────────────────────
        register(new InteractionDefinition("follow_me", "Follow Me", "command", 7.0, 20, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("stay_here", "Stay Here", "command", 7.0, 20, RelationshipLevel.FRIEND, null, false, null));
        // Some entries pass a tenth string argument and so use a different constructor from the
        // nine-argument entries around them.
        register(new InteractionDefinition("action_status", "Action Status", "command", 7.0, 10, RelationshipLevel.FRIEND, null, false, null, "status"));
        register(new InteractionDefinition("stop_action", "Stop Action", "command", 7.0, 20, RelationshipLevel.FRIEND, null, false, null, "stop"));
        register(new InteractionDefinition("clear_queue", "Clear Queue", "command", 7.0, 20, RelationshipLevel.FRIEND, null, false, null, "clear_queue"));

        // ── Panels ────────────────────────────────────────────────────────────
        register(new InteractionDefinition("job_board", "Job Board", "panels", 7.0, 0, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("action_queue_panel", "Action Queue", "panels", 7.0, 10, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("structure_browser", "Structures", "panels", 7.0, 0, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("waypoints_panel", "Waypoints", "panels", 7.0, 0, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("gather_panel", "Gather", "panels", 7.0, 0, RelationshipLevel.FRIEND, null, false, null));

        // ── Jobs ──────────────────────────────────────────────────────────────
        register(new InteractionDefinition("wood_run", "Wood Run", "jobs", 7.0, 80, RelationshipLevel.FRIEND, null, false, null, "plan wood_run"));
        register(new InteractionDefinition("mining_expedition", "Mining Sweep", "jobs", 7.0, 120, RelationshipLevel.FRIEND, null, false, null, "plan mining_expedition"));
        register(new InteractionDefinition("farm_deposit", "Farm + Deposit", "jobs", 7.0, 80, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("torch_path", "Torch Path", "jobs", 7.0, 80, RelationshipLevel.FRIEND, null, false, null, "plan torch_path"));
        register(new InteractionDefinition("patrol_base", "Patrol Base", "jobs", 7.0, 80, RelationshipLevel.FRIEND, null, false, null));
        register(new InteractionDefinition("return_deposit", "Return + Deposit", "jobs", 7.0, 80, RelationshipLevel.FRIEND, null, false, null, "plan return_and_deposit"));
        register(new InteractionDefinition("deposit_items", "Deposit Items", "jobs", 7.0, 40, RelationshipLevel.FRIEND, null, false, null, "deposit_items all 8"));
        register(new InteractionDefinition("sort_inventory", "Sort Backpack", "jobs", 7.0, 40, RelationshipLevel.FRIEND, null, false, null, "sort_inventory"));

        // ── Memory ─────────────────────────────────────────────────────────────
        register(new InteractionDefinition("remember_base", "Remember Base", "memory", 7.0, 40, RelationshipLevel.FRIEND, null, false, null, "remember base"));
        register(new InteractionDefinition("remember_farm", "Remember Farm", "memory", 7.0, 40, RelationshipLevel.FRIEND, null, false, null, "remember farm"));
        register(new InteractionDefinition("go_home", "Go Home", "memory", 7.0, 40, RelationshipLevel.FRIEND, null, false, null, "go_home"));
        register(new InteractionDefinition("go_farm", "Go Farm", "memory", 7.0, 40, RelationshipLevel.FRIEND, null, false, null, "go_farm"));
        // Unlike most entries here, this one passes true as its eighth argument and uses a higher
        // minimum relationship level than the job and memory commands nearby.
        register(new InteractionDefinition("diary", "Ask For Her Diary", "memory", 4.0, 200, RelationshipLevel.CLOSE, null, true, null));

        // ── Roles ──────────────────────────────────────────────────────────────
        register(new InteractionDefinition("role_idle", "Role: Idle", "role", 7.0, 30, RelationshipLevel.FRIEND, null, false, null, "role idle"));
        register(new InteractionDefinition("role_guard", "Role: Guard", "role", 7.0, 30, RelationshipLevel.FRIEND, null, false, null, "role guard"));
        register(new InteractionDefinition("role_farmer", "Role: Farmer", "role", 7.0, 30, RelationshipLevel.FRIEND, null, false, null, "role farmer"));
        register(new InteractionDefinition("role_miner", "Role: Miner", "role", 7.0, 30, RelationshipLevel.FRIEND, null, false, null, "role miner"));
        register(new InteractionDefinition("role_hauler", "Role: Hauler", "role", 7.0, 30, RelationshipLevel.FRIEND, null, false, null, "role hauler"));

        // ── Emotes ────────────────────────────────────────────────────────────
        register(new InteractionDefinition("wave", "Wave", "emote", 6.0, 30, RelationshipLevel.STRANGER, "wave", false, null));
        register(new InteractionDefinition("high_five", "High Five", "emote", 3.0, 30, RelationshipLevel.ACQUAINTANCE, "high_five", false, null));
        register(new InteractionDefinition("lean", "Lean On", "emote", 2.5, 80, RelationshipLevel.FRIEND, "lean", false, null));

        // ── Physical ───────────────────────────────────────────────────────────
        register(new InteractionDefinition("shoulder_carry", "Shoulder Carry", "physical", 3.0, 40, RelationshipLevel.CLOSE, null, false, null));
        register(new InteractionDefinition("hand_hold", "Hold Hands", "physical", 3.0, 30, RelationshipLevel.DATING, null, false, "handHolding"));

        // ── Affection ──────────────────────────────────────────────────────────
        register(new InteractionDefinition("hug", "Hug", "affection", 2.5, 100, RelationshipLevel.DATING, "hug", true, null));
        // Kiss and hand_hold are the only entries with a non-null last argument, and each names a
        // feature the config can switch off.
        register(new InteractionDefinition("kiss", "Kiss", "affection", 2.0, 100, RelationshipLevel.DATING, "kiss", true, "kissing"));
    }
}
