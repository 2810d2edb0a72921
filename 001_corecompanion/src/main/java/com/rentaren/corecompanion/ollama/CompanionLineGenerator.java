package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.WorldAwareness;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Reusable "one short in-character line" generator: builds a roleplay prompt from the
 * companion's own name/personality + persistent memory + the current situation, asks
 * the LLM for a single spoken line, sanitizes it, and speaks it in the player's chat plus
 * the companion speech network channel.
 */
public final class CompanionLineGenerator {
	private CompanionLineGenerator() {
	}

	/**
	 * Builds a roleplay prompt, asks the LLM, and speaks one short in-character line.
	 */
	public static void generateAndSpeak(class_3222 player, CompanionEntity companion, String situation) {
		generate(player, companion, situation, speech -> speak(player, companion, speech));
	}

	/**
	 * A dying companion's final words. Same generation and delivery as
	 * {@link #generateAndSpeak}, except the companion need not be alive when the reply arrives
	 * and the line bypasses {@link CompanionSpeechThrottle}.
	 */
	public static void generateDyingWords(class_3222 player, CompanionEntity companion, String situation) {
		generate(player, companion, situation, speech -> speak(player, companion, speech, false), false);
	}

	/**
	 * Asks the model to reword an intended meaning into a short, natural in-character line and
	 * speaks it.
	 */
	public static void speakIntent(class_3222 player, CompanionEntity companion, String meaning) {
		speakIntent(player, companion, meaning, true);
	}

	/**
	 * Same as {@link #speakIntent(class_3222, CompanionEntity, String)}, but {@code throttle}
	 * controls whether {@link CompanionSpeechThrottle} may swallow the line.
	 */
	public static void speakIntent(class_3222 player, CompanionEntity companion, String meaning, boolean throttle) {
		if (player == null || companion == null || meaning == null || meaning.isBlank()) {
			return;
		}
		String playerName = clean(player.method_5477().getString());
		String situation = "Right now you want to get across to " + playerName + " that: " + clean(meaning)
				+ " Say it to them now, in your own words and in character — one short, natural line.";
		generate(player, companion, situation, line -> speak(player, companion, line, throttle));
	}

	public static void generate(class_3222 player, CompanionEntity companion, String situation, Consumer<String> onLine) {
		generate(player, companion, situation, onLine, true);
	}

	public static void generate(class_3222 player, CompanionEntity companion, String situation, Consumer<String> onLine, boolean requireAlive) {
		if (player == null || companion == null) {
			return;
		}

		MinecraftServer server = player.method_5682();
		if (server == null) {
			return;
		}

		String prompt = buildPrompt(player, companion, situation);
		PromptDebugDumper.writePrompt("last_companion_line_prompt", prompt);

		// The model call runs on the shared single LLM thread, and the result is handed back to
		// the server thread because entity and chat access must happen there.
		CompletableFuture
			.supplyAsync(() -> cleanLine(CoreCompanionMod.llm().generate(prompt)), CompanionLlmExecutor.get())
			.whenComplete((speech, throwable) -> server.execute(() -> {
				// A failed call, an empty reply, or one cleanLine reduced to nothing is dropped
				// silently with nothing spoken.
				if (throwable != null || speech == null || speech.isBlank()) {
					return;
				}
				// The reply lands on the server thread later, so liveness is rechecked here; dying
				// words skip the alive check but still need the player connected.
				if ((requireAlive && !companion.method_5805()) || player.method_14239()) {
					return;
				}
				onLine.accept(speech);
			}));
	}

	/** One option the companion could choose to ask for; {@code description} is shown to the model. */
	public record Choice(String id, String description) {
	}

	/**
	 * Free-text {@code ACTION: <id>} tag, tolerated as a fallback when the response is not a
	 * JSON object.
	 */
	private static final Pattern ACTION_LINE = Pattern.compile("(?im)^\\s*ACTION\\s*[:=]\\s*([a-z0-9_]+)\\s*$");

	private static final String CHOICE_SYSTEM_PROMPT = """
		You are a Minecraft companion acting on your own initiative. Stay fully in character.
		Pick exactly one option by its id and write the short, warm, natural line you say while asking for it.
		Reply only with the requested JSON object — keys action_id and line. No extra text, no narration, no quotes around the whole object.
		""";

	/**
	 * Asks the model to pick one of {@code options} and write an in-character line asking for
	 * it, then hands the chosen id and the line to {@code onChoice}. An id that isn't in
	 * {@code options} is dropped here rather than trusted.
	 */
	public static void generateChoice(class_3222 player, CompanionEntity companion, String situation, List<Choice> options, BiConsumer<String, String> onChoice) {
		if (player == null || companion == null || options == null || options.isEmpty()) {
			return;
		}

		MinecraftServer server = player.method_5682();
		if (server == null) {
			return;
		}

		String prompt = buildChoicePrompt(player, companion, situation, options);
		JsonObject schema = choiceSchema(options);
		PromptDebugDumper.writePrompt("last_companion_choice_prompt", prompt);

		CompletableFuture
			.supplyAsync(() -> CoreCompanionMod.llm().generateStructured(CHOICE_SYSTEM_PROMPT, prompt, schema, "companion_choice"), CompanionLlmExecutor.get())
			.whenComplete((response, throwable) -> server.execute(() -> {
				if (throwable != null || response == null || response.isBlank()) {
					return;
				}
				// Unlike generate, a choice always requires a living companion; there is no
				// dying-words variant.
				if (!companion.method_5805() || player.method_14239()) {
					return;
				}

				String chosenId = parseChoiceId(response, options);
				String line = parseChoiceLine(response);
				// Both parts are needed: a valid id with a blank line, or a line with no matching
				// id, produces no action.
				if (chosenId == null || line == null || line.isBlank()) {
					return;
				}
				onChoice.accept(chosenId, line);
			}));
	}

	/**
	 * The enum restricts structured output to the offered ids; parseChoiceId still re-checks
	 * because the model may ignore the schema.
	 */
	private static JsonObject choiceSchema(List<Choice> options) {
		return JsonSchemas.object()
			.stringEnum("action_id", options.stream().map(Choice::id).toList())
			.string("line")
			.build();
	}

	/**
	 * Pulls the chosen id out of a model response: the JSON object's {@code action_id} field
	 * first, matched only against the passed-in {@code options} ids — falling back to the
	 * {@code ACTION: <id>} free-text tag and then to any option id mentioned in the text if the
	 * response isn't a JSON object.
	 */
	static String parseChoiceId(String text, List<Choice> options) {
		JsonObject json = tryParseJsonObject(text);
		if (json != null) {
			// Once the reply parses as a JSON object, a missing or non-primitive action_id is
			// final; the free-text fallbacks below only apply to non-JSON replies.
			if (!json.has("action_id") || !json.get("action_id").isJsonPrimitive()) {
				return null;
			}
			return matchChoiceId(json.get("action_id").getAsString(), options);
		}

		Matcher matcher = ACTION_LINE.matcher(text.replace('\r', '\n'));
		if (matcher.find()) {
			// A tag naming an unknown id falls through to the substring scan rather than failing
			// outright.
			String matched = matchChoiceId(matcher.group(1), options);
			if (matched != null) {
				return matched;
			}
		}

		// Last resort: the first option in list order whose id appears anywhere in the text wins,
		// so an id that is a substring of another can shadow it if listed earlier.
		String lower = text.toLowerCase(Locale.ROOT);
		for (Choice option : options) {
			if (lower.contains(option.id().toLowerCase(Locale.ROOT))) {
				return option.id();
			}
		}
		return null;
	}

	private static String matchChoiceId(String candidate, List<Choice> options) {
		if (candidate == null) {
			return null;
		}
		// Returns the option's own casing, not the model's, so callers can compare ids exactly.
		String found = candidate.trim().toLowerCase(Locale.ROOT);
		for (Choice option : options) {
			if (option.id().equalsIgnoreCase(found)) {
				return option.id();
			}
		}
		return null;
	}

	/**
	 * Extracts the spoken line: the JSON object's {@code line} field first, falling back to
	 * {@link #cleanLine} over whatever free text remains with any {@code ACTION:} tag stripped out.
	 */
	static String parseChoiceLine(String text) {
		JsonObject json = tryParseJsonObject(text);
		if (json != null) {
			if (!json.has("line") || !json.get("line").isJsonPrimitive()) {
				return null;
			}
			return cleanLine(json.get("line").getAsString());
		}

		// Every ACTION tag line is removed, so the tag itself is never spoken as the line.
		String withoutAction = ACTION_LINE.matcher(text.replace('\r', '\n')).replaceAll("");
		return cleanLine(withoutAction);
	}

	/** {@code null} for anything that isn't a JSON object, so free-text output falls through to the {@code ACTION:} path. */
	private static JsonObject tryParseJsonObject(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		// For example "Sure! {"line":"hi"} ok" is cut from the first brace to the last; text with
		// no closing brace after the opening one gives null.
		if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
			// Tolerate stray text around an otherwise plain JSON object.
			int start = trimmed.indexOf('{');
			int end = trimmed.lastIndexOf('}');
			if (start < 0 || end <= start) {
				return null;
			}
			trimmed = trimmed.substring(start, end + 1);
		}
		try {
			JsonElement element = JsonParser.parseString(trimmed);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static String buildChoicePrompt(class_3222 player, CompanionEntity companion, String situation, List<Choice> options) {
		CoreCompanionConfig config = CoreCompanionMod.config();
		String playerName = clean(player.method_5477().getString());
		String companionName = clean(companion.method_5476().getString());

		StringBuilder optionList = new StringBuilder();
		for (Choice option : options) {
			optionList.append("- ").append(option.id()).append(": ").append(option.description()).append('\n');
		}

		return """
			You are %s, a Minecraft companion speaking to %s. Stay fully in character.
			This is something YOU want, on your own initiative — you are choosing to reach out to them, not responding to anything they asked.

			Your personality: %s

			Long-term memory:
			%s

			Current world context:
			%s

			Situation: %s
			Choose exactly ONE of these to ask them for, whichever you genuinely feel like right now:
			%s
			Reply with a single JSON object and nothing else:
			{"action_id": "<the id of the one you chose, copied exactly>", "line": "<one short spoken line asking them for it, in your own words, warm and natural — no quotes, no name label, no narration>"}
			""".formatted(
				companionName,
				playerName,
				clean(config.personality()),
				cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1000),
				cleanBlock(WorldAwareness.describe(player), 600),
				clean(situation),
				optionList.toString().trim()
			);
	}

	public static void speak(class_3222 player, CompanionEntity companion, String line) {
		speak(player, companion, line, true);
	}

	/**
	 * @param respectThrottle whether {@link CompanionSpeechThrottle} can swallow this line.
	 */
	public static void speak(class_3222 player, CompanionEntity companion, String line, boolean respectThrottle) {
		if (line == null || line.isBlank()) {
			return;
		}
		// Claiming the throttle happens only after the blank check, so an empty line never uses up
		// a speaking slot.
		if (respectThrottle && !CompanionSpeechThrottle.claim(player)) {
			return;
		}

		// The chat line uses the raw display name, while prompts use the cleaned one.
		player.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + line), false);
		CoreCompanionNetworking.sendCompanionSpeech(player, line);
	}

	private static String buildPrompt(class_3222 player, CompanionEntity companion, String situation) {
		CoreCompanionConfig config = CoreCompanionMod.config();
		String playerName = clean(player.method_5477().getString());
		String companionName = clean(companion.method_5476().getString());
		return """
			You are %s, a Minecraft companion speaking to %s. Stay fully in character.
			Reply with exactly ONE short spoken line: no quotes, no name label, no narration,
			no asterisk actions, no JSON. Just the words she would say out loud, brief and natural.
			You may be playful or teasing, but do not invent specific things the player owns or that are around you that you have not actually been told about; keep any joke anchored to what you truly know.

			Your personality: %s

			Long-term memory:
			%s

			Current world context:
			%s

			Situation: %s
			Your one short line:
			""".formatted(
				companionName,
				playerName,
				clean(config.personality()),
				cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1000),
				cleanBlock(WorldAwareness.describe(player), 600),
				clean(situation)
			);
	}

	/**
	 * Reduces a raw model reply to its first non-blank line, with leaked notes, tags, labels
	 * and wrapping quotes stripped, capped at 180 characters.
	 */
	private static String cleanLine(String raw) {
		if (raw == null) {
			return null;
		}

		// Sanitizers run innermost first: internal notes, then action JSON, tool tags, and finally
		// visible labels.
		String cleaned = CompanionReplySanitizer.stripLeakedVisibleLabels(CompanionReplySanitizer.stripLeakedToolTags(CompanionReplySanitizer.stripLeakedActionJson(CompanionReplySanitizer.stripInternalNotes(raw.replace('\r', '\n')))));

		String line = cleaned.lines()
			.map(String::trim)
			.filter(value -> !value.isBlank())
			.findFirst()
			.orElse("");

		// Strips leading quotes, colons, dots, dashes and spaces left by a name label or list
		// marker, plus trailing quotes.
		line = line.replaceAll("^[\"'\\s:.\\-]+", "").replaceAll("[\"']+$", "").trim();
		if (line.isBlank()) {
			return null;
		}

		// A 200-character line becomes its first 180 characters, trimmed, plus "...", so results
		// may reach 183 characters.
		return line.length() > 180 ? line.substring(0, 180).trim() + "..." : line;
	}

	private static String clean(String value) {
		if (value == null || value.isBlank()) {
			return "";
		}
		// Flattened to one line so embedded names or text cannot add new lines to the prompt.
		return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
	}

	private static String cleanBlock(String value, int maxLength) {
		if (value == null || value.isBlank()) {
			return "none";
		}
		// Line breaks are kept here because memory and world blocks are multi-line lists; only the
		// length is capped.
		String cleaned = value.replace('\r', '\n').trim();
		if (cleaned.length() > maxLength) {
			return cleaned.substring(0, maxLength).trim() + "\n...";
		}
		return cleaned;
	}
}
