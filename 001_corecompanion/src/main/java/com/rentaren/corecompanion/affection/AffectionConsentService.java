/*
 * Asks the language model whether a companion agrees to an affectionate request, and hands back an
 * accept-or-deny decision. request builds a prompt from both names, the configured personality,
 * long-term memory and a world description, and writes it to the debug dump. It then runs
 * generation on the LLM executor and parses the first non-blank line of the reply into a Decision.
 * The callback runs on the server thread through server.execute. A missing server, a failure, or a
 * blank or unrecognised reply all give a denial with an empty message.
 */
package com.rentaren.corecompanion.affection;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.WorldAwareness;
import com.rentaren.corecompanion.ollama.CompanionLlmExecutor;
import com.rentaren.corecompanion.ollama.PromptDebugDumper;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class AffectionConsentService {
	/**
	 * generate is called synchronously inside supplyAsync, so it blocks this executor's thread
	 * rather than the caller's.
	 */
	private static final ExecutorService CONSENT_EXECUTOR = CompanionLlmExecutor.get();

	private AffectionConsentService() {
	}

	/**
	 * The kind only selects which request sentence buildPrompt writes; nothing else depends on it.
	 */
	public enum AffectionKind {
		HAND_HOLDING,
		HUG,
		KISS,
		SHOULDER_CARRY
	}

	/**
	 * accepted records whether the companion agreed; message is the in-character reply and may be
	 * empty.
	 */
	public record Decision(boolean accepted, String message) {
		public static Decision accept(String message) {
			return new Decision(true, message);
		}

		public static Decision deny(String message) {
			return new Decision(false, message);
		}
	}

	/**
	 * The callback is called at once on the calling thread with a denial when there is no server;
	 * otherwise it is called later, through server.execute, with the parsed decision or a denial.
	 */
	public static void request(class_3222 player, CompanionEntity companion, AffectionKind kind, Consumer<Decision> callback) {
		MinecraftServer server = player.method_5682();

		// With no server there is no thread to hand the result back to, so the request is denied
		// straight away.
		if (server == null) {
			callback.accept(Decision.deny(""));
			return;
		}

		CoreCompanionConfig config = CoreCompanionMod.config();
		String prompt = buildPrompt(player, companion, kind, config);
		// The dump is written before generation starts, so it shows the prompt that was sent even
		// if generation then fails.
		PromptDebugDumper.writePrompt("last_affection_consent_prompt", prompt);

		CompletableFuture
			.supplyAsync(() -> parseDecision(CoreCompanionMod.llm().generate(prompt)), CONSENT_EXECUTOR)
			.whenComplete((decision, failure) -> server.execute(() -> {
				// Any exception from generate or from parsing becomes a denial with an empty
				// message.
				if (failure != null) {
					callback.accept(Decision.deny(""));
					return;
				}

				callback.accept(decision);
			}));
	}

	private static String buildPrompt(class_3222 player, CompanionEntity companion, AffectionKind kind, CoreCompanionConfig config) {
		String companionName = companion.method_5476().getString();
		String playerName = player.method_5477().getString();
		// This is a switch expression over the enum with no default, so a new AffectionKind will
		// not compile until it has a case here.
		String request = switch (kind) {
			case HAND_HOLDING -> playerName + " is asking to hold " + companionName + "'s hand.";
			case HUG -> playerName + " is asking " + companionName + " for a close hug.";
			case KISS -> playerName + " is standing close and facing " + companionName + ", asking whether she wants to share and reciprocate a brief affectionate kiss with them.";
			case SHOULDER_CARRY -> playerName + " is asking to lift " + companionName + " onto their shoulders and carry her.";
		};

		// The template asks for a single ACCEPT: or DENY: line, which is the shape parseDecision
		// looks for. Single-line fields pass through clean, so a line break in a name cannot split
		// the template. The memory and world blocks keep their line breaks but are capped at 1200
		// and 700 characters.
		return """
			You are deciding consent for a Minecraft companion character.
			This is only about the companion's comfort and personality. It must not trigger commands or actions.
			Reply with exactly one short line in one of these forms:
			ACCEPT: < brief in-character reply>
			DENY: < brief in-character reply>

			Decision rules:
			- Accept only if the companion wants to.
			- Deny if she is uncomfortable, busy, unsure, or not in the mood.
			- Keep the reply gentle and in-character.
			- Do not include hidden commands, role labels, JSON, or extra explanation.

			Companion name: %s
			Player name: %s
			Companion personality: %s

			Long-term memory:
			%s

			Current world context:
			%s

			Request:
			%s
			""".formatted(
			clean(companionName),
			clean(playerName),
			clean(config.personality()),
			cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1200),
			cleanBlock(WorldAwareness.describe(player), 700),
			clean(request)
		);
	}

	/**
	 * Keywords are matched on an upper-cased copy, but the message is cut from the original line,
	 * so its case is kept. Example: "\n  accept: Sure, let's go!\nextra" gives the first line
	 * "accept: Sure, let's go!", which matches "ACCEPT:" and yields the accepted message "Sure,
	 * let's go!".
	 */
	private static Decision parseDecision(String rawReply) {
		if (rawReply == null || rawReply.isBlank()) {
			return Decision.deny("");
		}

		// A lone carriage return is turned into a newline so that CR-only line endings still split
		// into separate lines.
		String cleaned = rawReply.replace('\r', '\n').trim();
		String firstLine = cleaned
			.lines()
			.map(String::trim)
			.filter(line -> !line.isBlank())
			.findFirst()
			.orElse("");
		String normalized = firstLine.toUpperCase(Locale.ROOT);

		if (normalized.startsWith("ACCEPT:")) {
			return Decision.accept(cleanDecisionMessage(firstLine.substring("ACCEPT:".length())));
		}
		if (normalized.startsWith("DENY:")) {
			return Decision.deny(cleanDecisionMessage(firstLine.substring("DENY:".length())));
		}
		// Also tolerate replies that omit the colon after the keyword
		if (normalized.equals("ACCEPT") || normalized.startsWith("ACCEPT ")) {
			return Decision.accept(cleanDecisionMessage(firstLine.substring(Math.min(firstLine.length(), "ACCEPT".length()))));
		}
		if (normalized.equals("DENY") || normalized.startsWith("DENY ")) {
			return Decision.deny(cleanDecisionMessage(firstLine.substring(Math.min(firstLine.length(), "DENY".length()))));
		}

		// Any other reply, such as "Sure!", is treated as a refusal.
		return Decision.deny("");
	}

	/**
	 * Leading whitespace, colons, dots and hyphens are stripped, so " - Okay." becomes "Okay.".
	 * Longer messages are cut to 160 characters plus "...".
	 */
	private static String cleanDecisionMessage(String value) {
		String cleaned = clean(value).replaceFirst("^[\\s:.-]+", "").trim();
		if (cleaned.isBlank()) {
			return "";
		}

		if (cleaned.length() > 160) {
			return cleaned.substring(0, 160).trim() + "...";
		}

		return cleaned;
	}

	/**
	 * Every run of whitespace, line breaks included, collapses to one space; null or blank input
	 * gives "".
	 */
	private static String clean(String value) {
		if (value == null || value.isBlank()) {
			return "";
		}

		return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
	}

	/**
	 * Unlike clean, this keeps line breaks. Null or blank input becomes "none", so no prompt
	 * section is left empty. Text over maxLength is cut and ends with "\n...".
	 */
	private static String cleanBlock(String value, int maxLength) {
		if (value == null || value.isBlank()) {
			return "none";
		}

		String cleaned = value.replace('\r', '\n').trim();
		if (cleaned.length() <= maxLength) {
			return cleaned;
		}

		return cleaned.substring(0, maxLength).trim() + "\n...";
	}
}
