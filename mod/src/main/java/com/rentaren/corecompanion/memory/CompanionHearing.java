/*
 * Turns nearby sounds and periodic scans into short text notes about each player's companion.
 * onSound classifies a sound id into a SoundInterest, then hands a detail to remember for every
 * player whose companion is in the same world and within that interest's radius; tick runs the
 * hostile and cave scans through the same path. remember applies a per-player, per-key cooldown,
 * pushes the note onto a newest-first deque of at most six, and then either triggers a passive
 * reaction or stores a persistent memory. describeForPrompt reads a deque back as one line, and
 * clearForPlayer drops a player's deque and cooldowns.
 */
package com.rentaren.corecompanion.memory;

import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

public final class CompanionHearing {
    /**
     * Caps both the stored deque and the number of entries describeForPrompt emits.
     */
    private static final int MAX_RECENT_SOUNDS = 6;
    /**
     * Measured in game ticks; describeForPrompt divides tick differences by 20, so this keeps
     * notes up to 180 seconds old.
     */
    private static final long RECENT_SOUND_MAX_AGE_TICKS = 3600L;
    private static final long SOUND_REACTION_COOLDOWN_MS = 22_000L;
    private static final long HOSTILE_SCAN_COOLDOWN_MS = 28_000L;
    private static final long CAVE_AMBIENCE_COOLDOWN_MS = 75_000L;
    private static final double DEFAULT_HEARING_RADIUS = 24.0;
    private static final double IMPORTANT_HEARING_RADIUS = 36.0;
    private static final double HOSTILE_SCAN_RADIUS = 18.0;
    private static final double URGENT_HOSTILE_RADIUS = 6.0;
    /**
     * Squared so distances can be checked with squaredDistance and no square root: 6 blocks
     * becomes 36.
     */
    private static final double URGENT_HOSTILE_RADIUS_SQUARED = URGENT_HOSTILE_RADIUS * URGENT_HOSTILE_RADIUS;

    /**
     * Keyed by player UUID; each deque is guarded by synchronizing on itself and holds the newest
     * entries first.
     */
    private static final Map<UUID, Deque<HeardSound>> RECENT_SOUNDS_BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * Maps "<player uuid>:<interest key>" to the earliest wall-clock millisecond that key may fire
     * again; clearForPlayer relies on that prefix.
     */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();

    private CompanionHearing() {}

    public static void onSound(class_3218 world, class_1297 source, double x, double y, double z,
                               class_6880<class_3414> sound, class_3419 category, float volume) {
        // Sounds from a companion are dropped so it never hears itself; a null source is still
        // accepted and reported as "unknown source".
        if (world == null || sound == null || source instanceof CompanionEntity) {
            return;
        }

        String id = soundId(sound);
        // A null interest means no rule matched the id, as with the "unknown_sound" fallback, and
        // the sound is ignored.
        SoundInterest interest = classifySound(id, category);
        if (interest == null) {
            return;
        }

        class_243 soundPos = new class_243(x, y, z);
        for (class_3222 player : world.method_18456()) {
            CompanionManager.getFor(player).ifPresent(companion -> {
                if (companion.method_73183() != world || !companion.method_5805()) {
                    return;
                }
                // The true distance is needed because it is both checked against the radius and
                // rounded into the text, e.g. 12.6 reads "about 13 blocks away".
                double distance = Math.sqrt(squaredDistance(companion.method_73189(), soundPos));
                if (distance > interest.radius()) {
                    return;
                }

                String sourceDetail = source == null ? "unknown source" : "source " + entityId(source);
                String detail = interest.label() + " (" + id + ", " + sourceDetail + ", about " + Math.round(distance) + " blocks away).";
                // react is decided apart from the interest, but remember checks the cooldown
                // first, so an earlier note with the same key can suppress this reaction.
                boolean react = shouldReactToSound(player, companion, source, id, category, distance);
                remember(player, companion, interest.key(), detail, interest.reactionDetail(detail), react, interest.cooldownMs());
            });
        }
    }

    public static void tick(class_3222 player) {
        CompanionManager.getFor(player).ifPresent(companion -> {
            if (!companion.method_5805() || !(companion.method_73183() instanceof class_3218 world)) {
                return;
            }
            scanNearbyHostiles(player, companion, world);
            scanCaveAmbience(player, companion, world);
        });
    }

    public static String describeForPrompt(class_3222 player) {
        Deque<HeardSound> sounds = RECENT_SOUNDS_BY_PLAYER.get(player.method_5667());
        if (sounds == null || sounds.isEmpty()) {
            return "Recent sounds heard by companion: none";
        }

        List<HeardSound> snapshot;
        // Copying under the lock lets the stream run without holding it while onSound or tick add
        // entries.
        synchronized (sounds) {
            snapshot = new ArrayList<>(sounds);
        }
        long now = player.method_51469().method_75260();
        // Entries are newest first, so filtering then limiting keeps the most recent notes; a note
        // 610 ticks old renders as "31s ago" since 30.5 rounds up, and Math.max stops a negative
        // age when the stored time is ahead.
        String summary = snapshot.stream()
                .filter(sound -> now - sound.gameTime() <= RECENT_SOUND_MAX_AGE_TICKS)
                .limit(MAX_RECENT_SOUNDS)
                .map(sound -> {
                    long secondsAgo = Math.max(0L, Math.round((now - sound.gameTime()) / 20.0));
                    return secondsAgo + "s ago: " + sound.detail();
                })
                .collect(Collectors.joining("; "));
        // If every entry is older than 3600 ticks the join is empty, and that is reported like
        // having no sounds.
        if (summary.isBlank()) {
            return "Recent sounds heard by companion: none";
        }
        return "Recent sounds heard by companion: " + summary;
    }

    private static void scanNearbyHostiles(class_3222 player, CompanionEntity companion, class_3218 world) {
        // The expanded box is only a coarse query; the predicate keeps mobs inside a true 18-block
        // sphere (squared 324) that also pass isActiveOrCloseHostile.
        class_238 box = companion.method_5829().method_1014(HOSTILE_SCAN_RADIUS);
        Map<String, Integer> counts = new LinkedHashMap<>();
        world.method_8390(class_1588.class, box, hostile -> hostile.method_5805()
                        && !hostile.method_7325()
                        && squaredDistance(companion.method_73189(), hostile.method_73189()) <= HOSTILE_SCAN_RADIUS * HOSTILE_SCAN_RADIUS
                        && isActiveOrCloseHostile(player, companion, hostile))
                .forEach(hostile -> counts.merge(entityId(hostile), 1, Integer::sum));
        if (counts.isEmpty()) {
            return;
        }

        // Counts are per entity type id; the four largest come first, and ties keep first-seen
        // order because the map keeps insertion order and the sort is stable, e.g. "3 <id>, 1
        // <id>".
        String summary = counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .limit(4)
                .map(entry -> entry.getValue() + " " + entry.getKey())
                .collect(Collectors.joining(", "));
        String detail = "hostile mob noises or movement nearby: " + summary + ".";
        // Scans never react; the 28-second cooldown stops a standing group from being noted again
        // on every tick.
        remember(player, companion, "scan_hostiles", detail, "She noticed hostile mob noises or movement nearby: " + summary + ".", false, HOSTILE_SCAN_COOLDOWN_MS);
    }

    private static void scanCaveAmbience(class_3222 player, CompanionEntity companion, class_3218 world) {
        class_2338 pos = companion.method_24515();
        // Returns unless method_10264 of the companion's block position is at most 52 and
        // method_22339 there is at most 6.
        if (pos.method_10264() > 52 || world.method_22339(pos) > 6) {
            return;
        }
        String detail = "distant cave ambience in the dark underground area around her.";
        remember(player, companion, "cave_ambience", detail, "She heard distant cave ambience in the dark nearby.", false, CAVE_AMBIENCE_COOLDOWN_MS);
    }

    private static void remember(class_3222 player, CompanionEntity companion, String key, String detail, String reactionDetail,
                                 boolean react, long cooldownMs) {
        if (detail == null || detail.isBlank()) {
            return;
        }
        // The cooldown is checked before anything is stored, so a blocked note is neither kept,
        // made persistent nor reacted to.
        String cooldownKey = player.method_5667() + ":" + key;
        if (!cooldownReady(cooldownKey, cooldownMs)) {
            return;
        }

        Deque<HeardSound> sounds = RECENT_SOUNDS_BY_PLAYER.computeIfAbsent(player.method_5667(), ignored -> new ArrayDeque<>());
        synchronized (sounds) {
            // The newest goes to the front and the oldest falls off the back, holding the deque at
            // six.
            sounds.addFirst(new HeardSound(companion.method_73183().method_75260(), detail));
            while (sounds.size() > MAX_RECENT_SOUNDS) {
                sounds.removeLast();
            }
        }
        // Exactly one outcome happens: non-reacting notes become persistent memories with the
        // value 34, and reacting ones go to PassiveReactionService with the interest's reaction
        // text.
        if (!react) {
            CompanionPersistentMemory.rememberMeaningfulEvent(player, "heard sound", detail, 34);
        }
        if (react) {
            PassiveReactionService.heardSound(companion, reactionDetail);
        }
    }

    /**
     * Rules run in order and the first true one wins: named dangerous ids, attack-like suffixes, a
     * hostile source that is engaged or close, and finally any sound in category field_15251
     * within 6 blocks that is not ".ambient".
     */
    private static boolean shouldReactToSound(class_3222 player, CompanionEntity companion, class_1297 source, String soundId,
                                              class_3419 category, double distance) {
        String id = soundId.toLowerCase(Locale.ROOT);
        if (id.contains("ambient.cave") || id.contains("warden") || id.contains("sculk_shrieker") || id.contains("sculk_sensor")) {
            return true;
        }
        if (id.contains("creeper") || id.contains("blaze") || id.contains("ghast") || id.contains("wither") || id.contains("ender_dragon")) {
            return true;
        }
        if (id.contains(".attack") || id.contains(".shoot") || id.contains(".explode") || id.contains(".primed")) {
            return true;
        }
        if (source instanceof class_1588 hostile && isActiveOrCloseHostile(player, companion, hostile)) {
            return true;
        }
        return category == class_3419.field_15251 && distance <= URGENT_HOSTILE_RADIUS && !id.contains(".ambient");
    }

    /**
     * True when the hostile's method_5968 target is the player or the companion by UUID, or when
     * the hostile is within 6 blocks of either of them.
     */
    private static boolean isActiveOrCloseHostile(class_3222 player, CompanionEntity companion, class_1588 hostile) {
        class_1309 target = hostile.method_5968();
        if (target != null && (target.method_5667().equals(player.method_5667()) || target.method_5667().equals(companion.method_5667()))) {
            return true;
        }
        return squaredDistance(companion.method_73189(), hostile.method_73189()) <= URGENT_HOSTILE_RADIUS_SQUARED
                || squaredDistance(player.method_73189(), hostile.method_73189()) <= URGENT_HOSTILE_RADIUS_SQUARED;
    }

    public static void clearForPlayer(UUID playerUuid) {
        RECENT_SOUNDS_BY_PLAYER.remove(playerUuid);
        String prefix = playerUuid + ":";
        // Keys have the form "<uuid>:<key>", so a prefix that includes the colon matches only this
        // player's entries.
        COOLDOWNS.keySet().removeIf(key -> key.startsWith(prefix));
    }

    private static boolean cooldownReady(String key, long cooldownMs) {
        // A missing key defaults to 0 and so is ready; a ready key moves forward at once, e.g.
        // with 22000 ms a second call 10 s later fails and one 23 s later passes.
        long now = System.currentTimeMillis();
        long nextAllowed = COOLDOWNS.getOrDefault(key, 0L);
        if (now < nextAllowed) {
            return false;
        }
        COOLDOWNS.put(key, now + cooldownMs);
        return true;
    }

    /**
     * The first match wins, so an id containing both "wither" and "skeleton" becomes a skeleton
     * sound with a 24-block radius rather than a dangerous one. Every interest uses the 22-second
     * cooldown, but each has its own key, so the kinds cool down separately.
     */
    private static SoundInterest classifySound(String soundId, class_3419 category) {
        String id = soundId.toLowerCase(Locale.ROOT);
        if (id.contains("ambient.cave")) {
            return new SoundInterest("cave_ambience_sound", "creepy cave ambience", IMPORTANT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard creepy cave ambience nearby: " + detail);
        }
        if (id.contains("warden") || id.contains("sculk_shrieker") || id.contains("sculk_sensor")) {
            return new SoundInterest("deep_dark", "deep dark or warden sound", IMPORTANT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard a dangerous deep dark sound nearby: " + detail);
        }
        if (id.contains("creeper")) {
            return new SoundInterest("creeper", "creeper hiss or movement", DEFAULT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard a creeper nearby: " + detail);
        }
        if (id.contains("zombie") || id.contains("husk") || id.contains("drowned")) {
            return new SoundInterest("zombie", "zombie groan", DEFAULT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard a zombie nearby: " + detail);
        }
        if (id.contains("skeleton") || id.contains("stray") || id.contains("bogged")) {
            return new SoundInterest("skeleton", "skeleton rattle", DEFAULT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard a skeleton nearby: " + detail);
        }
        if (id.contains("spider") || id.contains("silverfish") || id.contains("endermite")) {
            return new SoundInterest("small_hostile", "small hostile mob noise", DEFAULT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard a small hostile mob nearby: " + detail);
        }
        if (id.contains("enderman")) {
            return new SoundInterest("enderman", "enderman sound", DEFAULT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard an enderman nearby: " + detail);
        }
        if (id.contains("witch") || id.contains("pillager") || id.contains("vindicator") || id.contains("evoker") || id.contains("ravager")) {
            return new SoundInterest("illager", "illager or witch sound", DEFAULT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard an illager or witch nearby: " + detail);
        }
        if (id.contains("blaze") || id.contains("ghast") || id.contains("phantom") || id.contains("guardian") || id.contains("shulker") || id.contains("wither") || id.contains("ender_dragon")) {
            return new SoundInterest("dangerous_hostile", "dangerous hostile mob sound", IMPORTANT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard a dangerous mob nearby: " + detail);
        }
        // The generic fallback needs category field_15251 plus a mob-like suffix; anything else
        // returns null.
        if (category == class_3419.field_15251 && (id.contains(".ambient") || id.contains(".hurt") || id.contains(".death") || id.contains(".shoot") || id.contains(".attack"))) {
            return new SoundInterest("hostile", "hostile mob sound", DEFAULT_HEARING_RADIUS, SOUND_REACTION_COOLDOWN_MS,
                    detail -> "She heard a hostile mob nearby: " + detail);
        }
        return null;
    }

    private static String soundId(class_6880<class_3414> sound) {
        // Uses the registry key's identifier text when the holder has one, otherwise
        // "unknown_sound", which classifySound never matches.
        return sound.method_40230()
                .map(class_5321::method_29177)
                .map(Object::toString)
                .orElse("unknown_sound");
    }

    private static String entityId(class_1297 entity) {
        return class_1299.method_5890(entity.method_5864()).toString();
    }

    private static double squaredDistance(class_243 first, class_243 second) {
        double x = first.field_1352 - second.field_1352;
        double y = first.field_1351 - second.field_1351;
        double z = first.field_1350 - second.field_1350;
        return x * x + y * y + z * z;
    }

    /**
     * gameTime is the companion world's method_75260 value when the note was recorded, later
     * subtracted from the player's world value.
     */
    private record HeardSound(long gameTime, String detail) {}

    /**
     * Holds the cooldown key, the label that opens the detail text, the hearing radius, the
     * cooldown, and a function that wraps the full detail into reaction text.
     */
    private record SoundInterest(String key, String label, double radius, long cooldownMs, ReactionDetail reactionDetail) {
        private String reactionDetail(String detail) {
            return reactionDetail.describe(detail);
        }
    }

    @FunctionalInterface
    private interface ReactionDetail {
        String describe(String detail);
    }
}
