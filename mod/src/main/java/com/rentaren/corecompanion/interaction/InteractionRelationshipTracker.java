package com.rentaren.corecompanion.interaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rentaren.corecompanion.CoreCompanionMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Relationship progress per key (the owner's UUID, or a player/village-companion pair key).
 * Each interaction adds its weight in points; a level is reached at its threshold and never lost.
 * Saved to config/core_companion/relationships.json.
 */
public final class InteractionRelationshipTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "core_companion/relationships.json";
    // Points needed for STRANGER..BONDED, indexed by RelationshipLevel.level.
    private static final int[] THRESHOLDS = {0, 3, 12, 30, 60, 100};
    private static final int MAX_RECENT_EVENTS = 8;

    private static final Map<UUID, Relationship> RELATIONSHIPS = new LinkedHashMap<>();
    /**
     * This is set by every change and cleared only after a successful save, so after a failed
     * write it stays set and the next saveIfDirty tries again.
     */
    private static boolean dirty;

    private InteractionRelationshipTracker() {
    }

    /** nextLevel is null at the top level. */
    public record RelationshipProgress(RelationshipLevel level, RelationshipLevel nextLevel, int interactionCount,
                                       int interactionsUntilNext, List<String> recentEvents) {
    }

    public record RelationshipMilestone(RelationshipLevel level, boolean levelUp) {
    }

    /**
     * Gson reads and writes these fields by name, so renaming one stops existing
     * relationships.json values from loading into it.
     */
    private static final class Relationship {
        int points;
        int level;
        long lastInteractionAt;
        List<String> recentEvents = new ArrayList<>();
    }

    public static synchronized void load() {
        RELATIONSHIPS.clear();
        dirty = false;
        Path path = path();
        if (Files.notExists(path)) {
            return;
        }
        try {
            Map<UUID, Relationship> loaded = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8),
                    new TypeToken<Map<UUID, Relationship>>() { }.getType());
            if (loaded != null) {
                RELATIONSHIPS.putAll(loaded);
            }
        } catch (Exception error) {
            CoreCompanionMod.LOGGER.warn("Could not load companion relationships {}.", path, error);
        }
    }

    public static synchronized void saveIfDirty() {
        if (!dirty) {
            return;
        }
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(RELATIONSHIPS), StandardCharsets.UTF_8);
            // A crash mid-write leaves the old file whole, since the .tmp sibling replaces it only
            // through this final move. A file system without atomic moves makes this throw an
            // IOException, which is logged and leaves dirty set.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            dirty = false;
        } catch (IOException error) {
            CoreCompanionMod.LOGGER.warn("Could not save companion relationships {}.", path, error);
        }
    }

    public static synchronized RelationshipLevel getLevel(UUID key) {
        Relationship relationship = RELATIONSHIPS.get(key);
        return relationship == null ? RelationshipLevel.STRANGER : RelationshipLevel.fromLevel(relationship.level);
    }

    public static synchronized RelationshipProgress progress(UUID key, RelationshipLevel level) {
        RelationshipLevel current = level == null ? getLevel(key) : level;
        // getOrDefault does not insert, so an unknown key reports 0 points and no events without
        // creating an entry.
        Relationship relationship = RELATIONSHIPS.getOrDefault(key, new Relationship());
        RelationshipLevel next = current == RelationshipLevel.BONDED ? null : RelationshipLevel.fromLevel(current.level + 1);
        // A passed level overrides the stored one, and the gap counts from that level's next
        // threshold. With 5 points and the next threshold at 12 the result is 7, and points past
        // the threshold give 0.
        int until = next == null ? 0 : Math.max(0, THRESHOLDS[next.level] - relationship.points);
        return new RelationshipProgress(current, next, relationship.points, until, List.copyOf(relationship.recentEvents));
    }

    public static void recordInteraction(UUID key) {
        recordInteraction(key, "Spent a moment together", 1);
    }

    /** Returns the level reached when this interaction raised it, else null. */
    public static synchronized RelationshipMilestone recordInteraction(UUID key, String name, int weight) {
        Relationship relationship = RELATIONSHIPS.computeIfAbsent(key, ignored -> new Relationship());
        // A weight of zero or less still counts as one point.
        relationship.points += Math.max(1, weight);
        relationship.lastInteractionAt = System.currentTimeMillis();
        if (name != null && !name.isBlank()) {
            relationship.recentEvents.add(name.trim());
            while (relationship.recentEvents.size() > MAX_RECENT_EVENTS) {
                relationship.recentEvents.removeFirst();
            }
        }
        dirty = true;
        RelationshipLevel before = RelationshipLevel.fromLevel(relationship.level);
        RelationshipLevel reached = before;
        // reached only moves upward, so this picks the highest level whose threshold the points
        // meet and never lowers it. Levels passed in one step get no milestone of their own: 2
        // points plus a weight of 10 makes 12, which meets both 3 and 12, and only the level at 12
        // is returned.
        for (RelationshipLevel candidate : RelationshipLevel.values()) {
            if (relationship.points >= THRESHOLDS[candidate.level] && !reached.isAtLeast(candidate)) {
                reached = candidate;
            }
        }
        if (reached == before) {
            return null;
        }
        relationship.level = reached.level;
        return new RelationshipMilestone(reached, true);
    }

    /** Raises the level (and its points) to at least the given one, without a milestone. */
    public static synchronized void seedAtLeast(UUID key, RelationshipLevel level) {
        Relationship relationship = RELATIONSHIPS.computeIfAbsent(key, ignored -> new Relationship());
        if (!RelationshipLevel.fromLevel(relationship.level).isAtLeast(level)) {
            relationship.level = level.level;
            // Points are raised to the threshold but never lowered. Seeding the level at 30 over 5
            // points gives 30, and over 45 points it keeps 45.
            relationship.points = Math.max(relationship.points, THRESHOLDS[level.level]);
            dirty = true;
        }
    }

    /** Long.MAX_VALUE when there has never been an interaction. */
    public static synchronized long millisSinceLastInteraction(UUID key) {
        Relationship relationship = RELATIONSHIPS.get(key);
        // A seeded entry with no interaction keeps lastInteractionAt at 0, so it also reports
        // Long.MAX_VALUE.
        return relationship == null || relationship.lastInteractionAt <= 0
                ? Long.MAX_VALUE
                : System.currentTimeMillis() - relationship.lastInteractionAt;
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }
}
