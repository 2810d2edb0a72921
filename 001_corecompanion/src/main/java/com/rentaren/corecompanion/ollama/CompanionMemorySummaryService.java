/*
 * Turns a player's recent companion events into one compact long-term memory sentence using the
 * LLM. tick gets the event input from CompanionPersistentMemory and marks the player in IN_FLIGHT
 * so that only one summary per player is pending. It then builds the prompt and calls the model on
 * the shared LLM executor. The result comes back on the server thread, where the mark is cleared
 * and the player is looked up again. Finally the cleaned summary is stored together with the
 * timestamp of the latest event. cleanSummary accepts both the structured JSON reply and plain
 * text.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Produces compact long-term summaries from recent adventure events without blocking the game thread. */
public final class CompanionMemorySummaryService {
	/**
	 * UUIDs of players whose summary request is still pending; add returns false for a player
	 * already present, which is how tick skips a duplicate request.
	 */
	private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();
	/**
	 * This is the same single-thread executor used by the line generator, so summaries wait in
	 * line behind other companion LLM calls.
	 */
	private static final ExecutorService MEMORY_EXECUTOR = CompanionLlmExecutor.get();

	/** Structured-output schema: a single nullable {@code memory} string. */
	private static final JsonObject MEMORY_SCHEMA = JsonSchemas.object()
		.nullableString("memory")
		.build();

	private CompanionMemorySummaryService() {
	}

	public static void tick(class_3222 player) {
		CoreCompanionConfig config = CoreCompanionMod.config();
		if (!config.memorySummariesEnabled()) {
			return;
		}

		CompanionPersistentMemory.MemorySummaryInput input = CompanionPersistentMemory.summaryInput(player, config.memorySummaryMinEventsValue(), config.memorySummaryMaxEventsValue());
		if (input == null || input.eventLines().isEmpty()) {
			return;
		}

		UUID playerId = player.method_5667();
		if (!IN_FLIGHT.add(playerId)) {
			return;
		}

		MinecraftServer server = player.method_5682();
		if (server == null) {
			IN_FLIGHT.remove(playerId);
			return;
		}

		CompletableFuture
			.supplyAsync(() -> {
				String prompt = buildPrompt(input);
				PromptDebugDumper.writePrompt("last_memory_summary_prompt", prompt);
				return CoreCompanionMod.llm().summarizeMemoryStructured(prompt, MEMORY_SCHEMA, "memory_summary");
			}, MEMORY_EXECUTOR)
			.whenComplete((summary, throwable) -> server.execute(() -> {
				// The UUID is removed before any other check, so a failed call or a departed
				// player still frees the slot for a later tick.
				IN_FLIGHT.remove(playerId);
				if (throwable != null) {
					CoreCompanionMod.LOGGER.debug("Companion memory summary failed for {}.", player.method_5477().getString(), throwable);
					return;
				}

				// The player is looked up again by UUID rather than reusing the captured one, and
				// the step is skipped if no player is found or method_14239 is true.
				class_3222 livePlayer = server.method_3760().method_14602(playerId);
				if (livePlayer == null || livePlayer.method_14239()) {
					return;
				}

				// cleanSummary never returns null, so a null or blank reply is still recorded, as
				// NO_MEMORY, with the latest event time.
				CompanionPersistentMemory.rememberEventSummary(livePlayer, cleanSummary(summary), input.latestEventAtEpochMillis());
			}));
	}

	private static String buildPrompt(CompanionPersistentMemory.MemorySummaryInput input) {
		return """
			Summarize the recent Minecraft companion events into long-term memory.
			Keep only stable facts that should help future conversations or companion behavior.
			Prefer one natural sentence under 45 words.
			Do not invent facts outside the event list.
			If the events are only routine noise, reply exactly NO_MEMORY.

			Player: %s
			Current world/save: %s
			Current goal: %s
			Current mood: %s%s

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
				cleanBlock(input.existingSummaries(), 900),
				cleanBlock(String.join("\n", input.eventLines()), 1800)
			);
	}

	private static String cleanSummary(String summary) {
		if (summary == null || summary.isBlank()) {
			return "NO_MEMORY";
		}

		String unwrapped = memoryFromStructured(summary);
		String cleaned = CompanionReplySanitizer.stripInternalNotes(unwrapped)
			.replace('\r', ' ')
			.replace('\n', ' ')
			.replaceAll("\\s+", " ")
			.trim();
		// This strips a leading bullet, so for example "- NO_MEMORY." becomes "NO_MEMORY.", which
		// the prefix test then maps to the bare marker.
		cleaned = cleaned.replaceFirst("^[-*]\\s+", "").trim();
		if (cleaned.equalsIgnoreCase("NO_MEMORY") || cleaned.toUpperCase(Locale.ROOT).startsWith("NO_MEMORY")) {
			return "NO_MEMORY";
		}
		return cleaned;
	}

	/**
	 * Pulls the {@code memory} field out of a structured JSON reply so {@link #cleanSummary}
	 * works on the plain string. A response that doesn't start like a JSON object, or fails to
	 * parse, passes through unchanged.
	 */
	static String memoryFromStructured(String summary) {
		if (summary == null) {
			return "NO_MEMORY";
		}
		String trimmed = summary.trim();
		// Plain-text replies are returned untouched, and so is text starting with "{" that fails
		// to parse (via the catch below).
		if (!trimmed.startsWith("{")) {
			return summary;
		}
		try {
			JsonObject json = JsonParser.parseString(trimmed).getAsJsonObject();
			if (!json.has("memory")) {
				return "NO_MEMORY";
			}
			// A JSON null or a non-string value, such as {"memory": null} or {"memory": 3}, is
			// treated as NO_MEMORY.
			if (!json.get("memory").isJsonPrimitive() || !json.getAsJsonPrimitive("memory").isString()) {
				return "NO_MEMORY";
			}
			String memory = json.get("memory").getAsString().trim();
			return memory.isBlank() ? "NO_MEMORY" : memory;
		} catch (RuntimeException ignored) {
			return summary;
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
		// For example, 1000 characters of existing summaries with limit 900 keep the first 900,
		// trimmed, followed by a line holding "...".
		if (cleaned.length() > maxLength) {
			return cleaned.substring(0, maxLength).trim() + "\n...";
		}
		return cleaned;
	}
}
