package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Background worker that turns recent companion events into compact long-term memory.
 */
public final class CompanionMemorySummaryService {

    /**
     * At most one summary request per player at a time. Every exit after a successful add must
     * remove the id, or that player is never summarised again.
     */
    private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();

    // Runs on the shared LLM executor.
    private static final ExecutorService MEMORY_EXECUTOR = CompanionLlmExecutor.get();
    // The two LLM-produced fields (`memory` + `opinion`, both nullable — null when none),
    // parsed out below. The opinion is folded into the same structured summary call.
    private static final JsonObject MEMORY_SCHEMA = JsonSchemas.object()
            .nullableString("memory")
            .nullableString("opinion")
            .build();

    private CompanionMemorySummaryService() {
    }

    public static void tick(class_3222 player) {
        CoreCompanionConfig config = CoreCompanionMod.config();
        if (!config.memorySummariesEnabled()) {
            return;
        }
        CompanionPersistentMemory.MemorySummaryInput input = CompanionPersistentMemory.summaryInput(
                player,
                config.memorySummaryMinEventsValue(),
                config.memorySummaryMaxEventsValue()
        );
        if (input == null || input.eventLines().isEmpty()) {
            return;
        }
        UUID playerId = player.method_5667();
        if (!IN_FLIGHT.add(playerId)) {
            return;
        }
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            // The id was added just above, so it is released here before bailing out.
            IN_FLIGHT.remove(playerId);
            return;
        }
        // Read the existing opinions here, on the server thread, so the async step never
        // touches live persistence. They tell the model what it already holds, so the
        // optional `opinion` field it may set should be new rather than a restatement.
        List<String> existingOpinions = CompanionPersistentMemory.listOpinions(player);
        CompletableFuture.supplyAsync(() -> {
            String prompt = buildPrompt(input, existingOpinions);
            PromptDebugDumper.writePrompt("last_memory_summary_prompt", prompt);
            return CoreCompanionMod.llm().summarizeMemoryStructured(prompt, MEMORY_SCHEMA, "memory_summary");
        }, MEMORY_EXECUTOR).whenComplete((summary, failure) -> server.execute(() -> {
            // Removed before any other check so that failure, logout or an unusable reply still
            // frees the player for the next tick.
            IN_FLIGHT.remove(playerId);
            if (failure != null) {
                // Memory summarisation is a best-effort background task; failures are only logged at debug level.
                CoreCompanionMod.LOGGER.debug("Companion memory summary failed for {}.", player.method_5477().getString(), failure);
                return;
            }
            // The player is looked up again by UUID because the captured instance may have logged
            // out or been replaced by respawn while the request ran.
            class_3222 livePlayer = server.method_3760().method_14602(playerId);
            if (livePlayer == null || livePlayer.method_14239()) {
                return;
            }
            // Persist the memory; the optional `opinion` is handled separately below.
            CompanionPersistentMemory.rememberEventSummary(livePlayer, cleanSummary(summary), input.latestEventAtEpochMillis());
            String opinion = cleanOpinion(summary);
            if (opinion != null) {
                CompanionPersistentMemory.rememberOpinion(livePlayer, opinion);
            }
        }));
    }

    private static String buildPrompt(CompanionPersistentMemory.MemorySummaryInput input, List<String> existingOpinions) {
        return """
                Summarize the recent Minecraft companion events into long-term memory.
                Keep only stable facts that should help future conversations or companion behavior.
                Prefer one natural sentence under 45 words.
                Do not invent facts outside the event list.
                If the events are only routine noise, reply exactly NO_MEMORY.

                Separately, you may also form ONE short personal opinion of your own — a taste, a like or
                dislike you now hold because of what happened ("dislikes swamps", "loves being underground",
                "fond of the wolf they tamed"). Only do this when the events genuinely justify it, and never
                repeat an opinion you already hold. Most rounds you will not form one: leave opinion null then.
                Write it in a few words, from your own point of view, not the player's.

                Player: %s
                Current world/save: %s
                Current goal: %s
                Current mood: %s%s

                Opinions you already hold (do not repeat or restate these):
                %s

                Existing event summaries:
                %s

                Recent priority events:
                %s
                """.formatted(
                cleanInline(input.playerName()),
                cleanInline(input.worldName()),
                input.currentGoal().isBlank() ? "none" : cleanInline(input.currentGoal()),
                input.currentMood().isBlank() ? "calm" : cleanInline(input.currentMood()),
                input.currentMoodReason().isBlank() ? "" : " because " + cleanInline(input.currentMoodReason()),
                cleanBlock(existingOpinions == null || existingOpinions.isEmpty() ? "" : String.join("; ", existingOpinions), 500),
                cleanBlock(input.existingSummaries(), 900),
                cleanBlock(String.join("\n", input.eventLines()), 1800)
        );
    }

    private static String cleanSummary(String summary) {
        if (summary == null || summary.isBlank()) {
            return "NO_MEMORY";
        }
        // The summary normally arrives as a structured `{"memory": "...", "opinion": ...}` object.
        // Pull out just the `memory` text to save it as a memory line; if the reply is not
        // that object, keep the raw text.
        String text = memoryFromStructured(summary);
        text = CompanionReplySanitizer.stripInternalNotes(text);
        text = text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        text = text.replaceFirst("^[-*]\\s+", "").trim();
        // Catches replies like "NO_MEMORY." or "NO_MEMORY - routine", not just the exact token.
        if (text.equalsIgnoreCase("NO_MEMORY") || text.toUpperCase(Locale.ROOT).startsWith("NO_MEMORY")) {
            return "NO_MEMORY";
        }
        return text;
    }

    /** Extracts the {@code memory} string from the structured reply, or the raw text unchanged when it is not that object. */
    static String memoryFromStructured(String summary) {
        if (summary == null) {
            return "NO_MEMORY";
        }
        String trimmed = summary.trim();
        // Plain-text replies pass through unchanged, and a leading NO_MEMORY in them is caught by
        // cleanSummary.
        if (!trimmed.startsWith("{")) {
            return summary;
        }
        try {
            JsonObject object = JsonParser.parseString(trimmed).getAsJsonObject();
            // A parsed object with a missing, null, non-string or blank memory becomes NO_MEMORY,
            // not the raw JSON text.
            if (!object.has("memory")) {
                return "NO_MEMORY";
            }
            if (!object.get("memory").isJsonPrimitive() || !object.getAsJsonPrimitive("memory").isString()) {
                return "NO_MEMORY";
            }
            String memory = object.get("memory").getAsString().trim();
            return memory.isBlank() ? "NO_MEMORY" : memory;
        } catch (RuntimeException ignored) {
            return summary;
        }
    }

    /** The optional new opinion from the structured reply, cleaned, or null when none. */
    static String cleanOpinion(String summary) {
        String raw = opinionFromStructured(summary);
        if (raw == null) {
            return null;
        }
        String text = CompanionReplySanitizer.stripInternalNotes(raw);
        text = text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        text = text.replaceFirst("^[-*]\\s+", "").trim();
        // The model sometimes writes the words "null" or "none" as text; these count as no
        // opinion, as does a reply starting with NO_MEMORY.
        if (text.isBlank() || text.equalsIgnoreCase("null") || text.equalsIgnoreCase("none") || text.toUpperCase(Locale.ROOT).startsWith("NO_MEMORY")) {
            return null;
        }
        return text;
    }

    /** Extracts the {@code opinion} string from the structured reply, or null when it is absent, null, or not that object. */
    static String opinionFromStructured(String summary) {
        if (summary == null) {
            return null;
        }
        String trimmed = summary.trim();
        if (!trimmed.startsWith("{")) {
            return null;
        }
        try {
            JsonObject object = JsonParser.parseString(trimmed).getAsJsonObject();
            if (!object.has("opinion")) {
                return null;
            }
            if (!object.get("opinion").isJsonPrimitive() || !object.getAsJsonPrimitive("opinion").isString()) {
                return null;
            }
            String opinion = object.get("opinion").getAsString().trim();
            return opinion.isBlank() ? null : opinion;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String cleanInline(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String cleanBlock(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        String cleaned = value.replace('\r', '\n').trim();
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength).trim() + "\n...";
        }
        return cleaned;
    }
}
