/*
 * Keeps the latest cleaned visual summary for each player UUID in a concurrent map and renders it
 * as prompt text. update replaces any earlier summary and stamps it with the current time.
 * describe reports the summary's age or evicts it once stale, and clearForPlayer drops it
 * outright.
 */
package com.rentaren.corecompanion.memory;

import com.rentaren.corecompanion.CoreCompanionMod;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

public final class VisionContextStore {
    private static final int MAX_SUMMARY_LENGTH = 900;
    /**
     * Shared static state with one entry per player. ConcurrentHashMap lets updates and reads come
     * from different threads.
     */
    private static final Map<UUID, VisionContext> RECENT_CONTEXT = new ConcurrentHashMap<>();

    private VisionContextStore() {
    }

    public static void update(class_3222 player, String summary) {
        String cleaned = clean(summary);
        // Null, blank or whitespace-only input leaves the previous summary in place rather than
        // clearing it.
        if (cleaned.isBlank()) {
            return;
        }
        RECENT_CONTEXT.put(player.method_5667(), new VisionContext(cleaned, Instant.now()));
    }

    public static void clearForPlayer(UUID playerUuid) {
        RECENT_CONTEXT.remove(playerUuid);
    }

    public static String describe(class_3222 player) {
        VisionContext context = RECENT_CONTEXT.get(player.method_5667());
        if (context == null) {
            return "No recent visual summary has arrived from the client yet.";
        }

        long ageSeconds = Math.max(0, Duration.between(context.updatedAt(), Instant.now()).toSeconds());
        // The stale cutoff is three update intervals and never less than 60 seconds. An interval
        // of 10 gives 60, and an interval of 30 gives 90.
        long maxAgeSeconds = Math.max(60L, CoreCompanionMod.config().visionUpdateSecondsValue() * 3L);
        if (ageSeconds > maxAgeSeconds) {
            RECENT_CONTEXT.remove(player.method_5667());
            return "No recent visual summary is available.";
        }

        return "Visual summary from about " + ageSeconds + " seconds ago: " + context.summary();
    }

    private static String clean(String summary) {
        if (summary == null || summary.isBlank()) {
            return "";
        }

        // Line breaks and runs of whitespace collapse to single spaces. The text is then cut to
        // 900 characters and trimmed again, so the result can be shorter than 900.
        String cleaned = summary.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (cleaned.length() > MAX_SUMMARY_LENGTH) {
            return cleaned.substring(0, MAX_SUMMARY_LENGTH).trim();
        }
        return cleaned;
    }

    private record VisionContext(String summary, Instant updatedAt) {
    }
}
