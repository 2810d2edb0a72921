/*
 * Splits a language-model reply into the speech the player sees and the hidden directives the
 * companion acts on: Baritone commands, an expression, goal, mood, memory, plan and social action.
 * `extract` handles free text. It first strips expression tags and inline mood/goal directives
 * from the whole reply, then sorts each remaining line into either a directive or visible speech.
 * `extractStructured` reads the same data from a JSON object and falls back to `extract` when the
 * input is not one. Both paths share the tag-stripping and payload-cleaning helpers and return an
 * immutable `ExtractedReply`.
 */
package com.rentaren.corecompanion.action;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.entity.CompanionExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CompanionActionParser {
	private static final Gson GSON = new Gson();
	/**
	 * Case-insensitive and dot-all, and it also consumes any markup tags and trailing punctuation
	 * around the tag so the whole tag disappears on replacement. For example,
	 * "<b>COMPANION_EXPRESSION: happy!</b>" captures "happy"; the name must be 2 to 32 letters,
	 * underscores or hyphens.
	 */
	private static final Pattern EXPRESSION_PATTERN = Pattern.compile(
		"(?is)(?:</?\\w+[^>]*>\\s*)*COMPANION_EXPRESSION\\s*:\\s*(?:</?\\w+[^>]*>\\s*)*([A-Za-z_\\-]{2,32})\\b\\s*[.!?]?\\s*(?:</?\\w+[^>]*>\\s*)*"
	);
	// Lines like "TOOL CALL: none" that the model emits but that carry no content.
	private static final Pattern MODEL_AUXILIARY_LINE = Pattern.compile(
		"^\\s*[A-Z][A-Z0-9_\\- ]{2,}\\s*(?://|:|-)\\s*(?i:N\\s*/?\\s*A|none|null|no\\s+(?:tool\\s+call|action|physical\\s+actions?)\\s+(?:needed|required|requested))(?:\\s*\\([^)]*\\))?\\s*[.!?]*\\s*$"
	);
	// Mood/goal directives that may appear inline, possibly several on one line.
	private static final Pattern EMBEDDED_PRIVATE_STATE = Pattern.compile(
		"(?im)\\b(?:COMPANION_SET_MOOD|COMPANION_MOOD|SET_MOOD|COMPANION_SET_GOAL|COMPANION_GOAL|SET_GOAL)\\s*:\\s*.*?(?=\\s+\\b(?:COMPANION_SET_MOOD|COMPANION_MOOD|SET_MOOD|COMPANION_SET_GOAL|COMPANION_GOAL|SET_GOAL)\\s*:|$)"
	);
	/**
	 * Whole lines such as "Current mood: calm" or "goal = rest" are only hidden; they never
	 * produce a mood or goal update.
	 */
	private static final Pattern PRIVATE_STATE_METADATA_LINE = Pattern.compile(
		"(?i)^\\s*(?:current\\s+)?(?:mood|goal|private\\s+state|hidden\\s+state)\\s*[:=\\-].*$"
	);
	/**
	 * The three embedded patterns find a directive anywhere in a line, so text before it stays
	 * visible and everything after the colon to the end of the line is the payload.
	 */
	private static final Pattern EMBEDDED_COMPANION_COMMAND = Pattern.compile("(?i)\\bCOMPANION_BARITONE\\s*:\\s*(.+)$");
	private static final Pattern EMBEDDED_COMPANION_PLAN = Pattern.compile("(?i)\\bCOMPANION_PLAN\\s*:\\s*(.+)$");
	/**
	 * Requires a brace-delimited payload at the end of the line; a plain word such as "hug" falls
	 * through to `extractSocialAction` instead.
	 */
	private static final Pattern EMBEDDED_SOCIAL_ACTION = Pattern.compile("(?i)\\bCOMPANION_SOCIAL(?:_ACTION)?\\s*:\\s*(\\{.*\\})\\s*$");
	/**
	 * Matches the whole line; "COMPANION_ACTION_SPEAKING_CONTENT: hi" gives suffix
	 * "SPEAKING_CONTENT" and payload "hi", while a bare "COMPANION_ACTION: x" leaves group 1 null.
	 */
	private static final Pattern LEGACY_COMPANION_ACTION = Pattern.compile("(?i)^\\s*COMPANION_ACTION(?:_([A-Z0-9_]+))?\\s*:\\s*(.*)$");
	/**
	 * Caps the input before any regex scanning; characters beyond this are dropped, even
	 * mid-directive.
	 */
	private static final int MAX_REPLY_LENGTH = 8_000;

	private CompanionActionParser() {
	}

	/**
	 * Later directives of the same kind overwrite earlier ones, except commands, which accumulate
	 * in line order.
	 */
	public static ExtractedReply extract(String reply) {
		if (reply == null || reply.isBlank()) {
			return ExtractedReply.empty();
		}

		if (reply.length() > MAX_REPLY_LENGTH) {
			reply = reply.substring(0, MAX_REPLY_LENGTH);
		}

		StringBuilder safeReply = new StringBuilder();
		List<String> commands = new ArrayList<>();
		CompanionExpression expression = null;
		String goalUpdate = null;
		MoodUpdate moodUpdate = null;
		String memoryCommand = null;
		String planCommand = null;
		String socialAction = null;
		// Removing carriage returns lets the split on "\n" handle CRLF replies without leaving
		// '\r' on each line.
		String normalizedReply = reply.replace("\r", "");

		// The last expression tag wins; all of them are removed from the text.
		var matcher = EXPRESSION_PATTERN.matcher(normalizedReply);
		// Every tag is visited and the last one wins; an unrecognised name becomes NEUTRAL rather
		// than leaving the expression empty.
		while (matcher.find()) {
			expression = CompanionExpression.parse(matcher.group(1)).orElse(CompanionExpression.NEUTRAL);
		}
		// `replaceAll` resets the matcher, so it replaces every tag even after the find loop
		// reached the end.
		normalizedReply = matcher.replaceAll(" ");

		// The lazy body stops before the next whitespace-separated directive keyword or at end of
		// line, so "SET_MOOD: calm SET_GOAL: rest" yields two directives. Each directive is tried
		// both as a goal and as a mood.
		var embeddedStateMatcher = EMBEDDED_PRIVATE_STATE.matcher(normalizedReply);
		while (embeddedStateMatcher.find()) {
			String directive = embeddedStateMatcher.group().trim();
			String goal = extractGoal(directive);
			if (goal != null && !goal.isBlank()) {
				goalUpdate = goal;
			}
			MoodUpdate parsedMood = extractMood(directive);
			if (parsedMood != null) {
				moodUpdate = parsedMood;
			}
		}
		normalizedReply = embeddedStateMatcher.replaceAll(" ");

		var lines = normalizedReply.split("\n");

		for (String line : lines) {
			line = line.trim();
			if (line.isBlank()) {
				continue;
			}

			if (isModelAuxiliaryLine(line)) {
				continue;
			}

			if (isPrivateStateMetadataLine(line)) {
				continue;
			}

			// Legacy lines are checked first, so any COMPANION_ACTION line is consumed here and
			// never reaches the later extractors.
			LegacyActionLine legacyAction = parseLegacyActionLine(line);
			if (legacyAction != null) {
				if ("speaking_content".equals(legacyAction.kind())) {
					if (!legacyAction.payload().isBlank()) {
						appendVisible(safeReply, legacyAction.payload());
					}
					continue;
				}
				// Only the four emotes accepted by `isSupportedSocialEmote` set a social action,
				// stored as the cleaned word itself (e.g. "hug"); any other legacy kind is
				// silently dropped.
				if ("emote".equals(legacyAction.kind()) && isSupportedSocialEmote(legacyAction.payload())) {
					socialAction = cleanSocialActionPayload(legacyAction.payload());
				}
				continue;
			}

			// Plan, then social, then command are tried in that order, so a line holding more than
			// one of these is classified by the first match only.
			Matcher planMatcher = EMBEDDED_COMPANION_PLAN.matcher(line);
			if (planMatcher.find()) {
				// For example, "Sure! COMPANION_PLAN: gather wood" keeps "Sure!" visible and sets
				// the plan to "gather wood".
				String visiblePrefix = line.substring(0, planMatcher.start()).trim();
				String plan = cleanPlanPayload(planMatcher.group(1));
				if (!plan.isBlank()) {
					planCommand = plan;
				}
				if (!visiblePrefix.isBlank()) {
					appendVisible(safeReply, visiblePrefix);
				}
				continue;
			}

			Matcher socialMatcher = EMBEDDED_SOCIAL_ACTION.matcher(line);
			if (socialMatcher.find()) {
				String visiblePrefix = line.substring(0, socialMatcher.start()).trim();
				String action = cleanSocialActionPayload(socialMatcher.group(1));
				if (!action.isBlank()) {
					socialAction = action;
				}
				if (!visiblePrefix.isBlank()) {
					appendVisible(safeReply, visiblePrefix);
				}
				continue;
			}

			Matcher commandMatcher = EMBEDDED_COMPANION_COMMAND.matcher(line);
			if (commandMatcher.find()) {
				String visiblePrefix = line.substring(0, commandMatcher.start()).trim();
				String command = cleanCommandPayload(commandMatcher.group(1));
				if (!command.isBlank()) {
					commands.add(command);
				}
				if (!visiblePrefix.isBlank()) {
					appendVisible(safeReply, visiblePrefix);
				}
				continue;
			}

			// A blank payload returns "" rather than null, so the directive line is still
			// swallowed but no goal is set.
			String goal = extractGoal(line);
			if (goal != null) {
				if (!goal.isBlank()) {
					goalUpdate = goal;
				}
				continue;
			}

			// Unlike goals, a blank mood directive yields MoodUpdate("", "") and still replaces
			// any earlier mood.
			MoodUpdate parsedMood = extractMood(line);
			if (parsedMood != null) {
				moodUpdate = parsedMood;
				continue;
			}

			String parsedMemory = extractMemory(line);
			if (parsedMemory != null) {
				if (!parsedMemory.isBlank()) {
					memoryCommand = parsedMemory;
				}
				continue;
			}

			// Reached for directives whose embedded match failed, e.g. "COMPANION_PLAN:" with
			// nothing after it, which returns "" and is swallowed.
			String parsedPlan = extractPlan(line);
			if (parsedPlan != null) {
				if (!parsedPlan.isBlank()) {
					planCommand = parsedPlan;
				}
				continue;
			}

			String parsedSocialAction = extractSocialAction(line);
			if (parsedSocialAction != null) {
				if (!parsedSocialAction.isBlank()) {
					socialAction = parsedSocialAction;
				}
				continue;
			}

			String parsedCommand = extractCommand(line);
			if (parsedCommand != null) {
				if (!parsedCommand.isBlank()) {
					commands.add(parsedCommand);
				}
				continue;
			}

			// Surviving lines are joined with single spaces, so the reply's line breaks are not
			// preserved in the visible text.
			if (!line.isBlank()) {
				appendVisible(safeReply, line);
			}
		}

		return new ExtractedReply(
			safeReply.toString().trim(),
			List.copyOf(commands),
			expression == null ? Optional.empty() : Optional.of(expression),
			goalUpdate == null ? Optional.empty() : Optional.of(goalUpdate),
			moodUpdate == null ? Optional.empty() : Optional.of(moodUpdate),
			memoryCommand == null ? Optional.empty() : Optional.of(memoryCommand),
			planCommand == null ? Optional.empty() : Optional.of(planCommand),
			socialAction == null ? Optional.empty() : Optional.of(socialAction)
		);
	}

	/**
	 * JSON fields are read only as strings; missing or non-string fields count as absent.
	 */
	public static ExtractedReply extractStructured(String rawJson) {
		if (rawJson == null || rawJson.isBlank()) {
			return ExtractedReply.empty();
		}

		// Falls back to the line-based format when the reply is not a JSON object.
		JsonObject object = parseObject(rawJson);
		if (object == null) {
			return extract(rawJson);
		}

		String visible = stringField(object, "speech").trim();
		CompanionExpression expression = null;
		String expressionValue = stringField(object, "expression");
		if (!expressionValue.isBlank()) {
			expression = CompanionExpression.parse(expressionValue).orElse(CompanionExpression.NEUTRAL);
		}

		String goal = blankToNull(stringField(object, "goal"));
		MoodUpdate moodUpdate = null;
		String moodValue = stringField(object, "mood");
		if (!moodValue.isBlank()) {
			// Only the first token of "mood" is kept, e.g. "calm - tired" becomes "calm"; the
			// reason comes from the separate "mood_reason" field.
			String normalizedMood = moodValue.split("[\\s|:;,-]+", 2)[0]
				.replaceAll("[^A-Za-z_]", "")
				.toLowerCase(Locale.ROOT);
			String reason = stringField(object, "mood_reason").replaceFirst("(?i)^because\\s+", "").trim();
			moodUpdate = new MoodUpdate(normalizedMood, reason);
		}

		String memory = blankToNull(stringField(object, "memory"));
		String plan = blankToNull(cleanPlanPayload(stringField(object, "plan")));
		List<String> commands = new ArrayList<>();
		// Only one Baritone command is possible on this path.
		String baritone = cleanCommandPayload(stringField(object, "baritone"));
		if (!baritone.isBlank()) {
			commands.add(baritone);
		}

		String socialAction = null;
		// An object value is re-serialised to a JSON string; a string value is cleaned; any other
		// JSON type is ignored.
		if (object.has("social_action")) {
			JsonElement element = object.get("social_action");
			if (element.isJsonObject()) {
				socialAction = GSON.toJson(element.getAsJsonObject());
			} else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
				socialAction = blankToNull(cleanSocialActionPayload(element.getAsString()));
			}
		}

		return new ExtractedReply(
			visible,
			List.copyOf(commands),
			expression == null ? Optional.empty() : Optional.of(expression),
			Optional.ofNullable(goal),
			Optional.ofNullable(moodUpdate),
			Optional.ofNullable(memory),
			Optional.ofNullable(plan),
			Optional.ofNullable(socialAction)
		);
	}

	/**
	 * Returns null for input not starting with "{", for malformed JSON (the runtime exception is
	 * swallowed) and for non-object results, which signals the caller to fall back.
	 */
	private static JsonObject parseObject(String rawJson) {
		String trimmed = rawJson == null ? "" : rawJson.trim();
		if (!trimmed.startsWith("{")) {
			return null;
		}
		try {
			JsonElement element = JsonParser.parseString(trimmed);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	/**
	 * Never returns null: a missing field, JSON null, number or boolean all yield "".
	 */
	private static String stringField(JsonObject object, String name) {
		return object.has(name) && object.get(name).isJsonPrimitive() && object.getAsJsonPrimitive(name).isString()
			? object.get(name).getAsString()
			: "";
	}

	private static String blankToNull(String value) {
		return value == null || value.isBlank() ? null : value;
	}


	/**
	 * Adds a single space separator only between pieces, never before the first one.
	 */
	private static void appendVisible(StringBuilder visibleReply, String text) {
		if (!visibleReply.isEmpty()) {
			visibleReply.append(' ');
		}
		visibleReply.append(text);
	}

	/**
	 * The prefix test uses a lowercased copy, but the payload is cut from the original so its case
	 * is kept. Returns null when no prefix matches and "" for an empty payload.
	 */
	private static String extractGoal(String line) {
		String clean = normalizeHiddenLine(line);
		String lower = clean.toLowerCase(Locale.ROOT);
		if (lower.startsWith("companion_set_goal:")) {
			return clean.substring("companion_set_goal:".length()).trim();
		}
		if (lower.startsWith("companion_goal:")) {
			return clean.substring("companion_goal:".length()).trim();
		}
		if (lower.startsWith("set_goal:")) {
			return clean.substring("set_goal:".length()).trim();
		}
		return null;
	}


	private static MoodUpdate extractMood(String line) {
		String clean = normalizeHiddenLine(line);
		String lower = clean.toLowerCase(Locale.ROOT);
		String value;
		if (lower.startsWith("companion_set_mood:")) {
			value = clean.substring("companion_set_mood:".length()).trim();
		} else if (lower.startsWith("companion_mood:")) {
			value = clean.substring("companion_mood:".length()).trim();
		} else if (lower.startsWith("set_mood:")) {
			value = clean.substring("set_mood:".length()).trim();
		} else {
			return null;
		}
		if (value.isBlank()) {
			return new MoodUpdate("", "");
		}
		// First token is the mood name, the rest (minus a leading "because") is the reason.
		String[] parts = value.split("[\\s|:;,-]+", 2);
		// Non-letter characters are stripped, so the mood may be an empty string.
		String mood = parts[0].replaceAll("[^A-Za-z_]", "").toLowerCase(Locale.ROOT);
		String reason = value.length() > mood.length()
			? value.substring(Math.min(value.length(), mood.length())).replaceFirst("^[\\s|:;,-]+", "").trim()
			: "";
		reason = reason.replaceFirst("(?i)^because\\s+", "").trim();
		return new MoodUpdate(mood, reason);
	}


	private static String extractMemory(String line) {
		String clean = normalizeHiddenLine(line);
		String lower = clean.toLowerCase(Locale.ROOT);
		if (lower.startsWith("companion_memory:")) {
			return clean.substring("companion_memory:".length()).trim();
		}
		if (lower.startsWith("remember_memory:")) {
			return clean.substring("remember_memory:".length()).trim();
		}

		return null;
	}

	private static String extractPlan(String line) {
		String clean = normalizeHiddenLine(line);
		String lower = clean.toLowerCase(Locale.ROOT);
		if (lower.startsWith("companion_plan:")) {
			return cleanPlanPayload(clean.substring("companion_plan:".length()));
		}
		return null;
	}

	/**
	 * For example, "/baritone goto 1 2 3." becomes "goto 1 2 3"; the "baritone " prefix requires a
	 * trailing space, so "baritones" does not match.
	 */
	private static String extractCommand(String line) {
		String clean = normalizeHiddenLine(line);
		String lower = clean.toLowerCase(Locale.ROOT);
		// Bare action lines are swallowed without producing a command.
		if (lower.startsWith("companion_action:")) {
			return "";
		}
		if (lower.startsWith("companion_baritone:")) {
			return cleanCommandPayload(clean.substring("companion_baritone:".length()));
		}
		if (lower.startsWith("/baritone ")) {
			return cleanCommandPayload(clean.substring("/baritone ".length()));
		}
		if (lower.startsWith("baritone ")) {
			return cleanCommandPayload(clean.substring("baritone ".length()));
		}
		return null;
	}

	private static LegacyActionLine parseLegacyActionLine(String line) {
		String clean = normalizeHiddenLine(line);
		Matcher matcher = LEGACY_COMPANION_ACTION.matcher(clean);
		if (!matcher.matches()) {
			return null;
		}
		// The kind is lowercased so callers compare against "speaking_content" or "emote"; it is
		// "" when no suffix was given.
		String kind = matcher.group(1) == null ? "" : matcher.group(1).trim().toLowerCase(Locale.ROOT);
		String payload = matcher.group(2) == null ? "" : matcher.group(2).trim();
		return new LegacyActionLine(kind, payload);
	}

	private static boolean isSupportedSocialEmote(String payload) {
		// Quotes and trailing punctuation are stripped first, so "\"Hug!\"" counts as "hug".
		String token = cleanCommandPayload(payload).toLowerCase(Locale.ROOT);
		return token.equals("hug") || token.equals("kiss") || token.equals("wave") || token.equals("lean");
	}


	private static String extractSocialAction(String line) {
		String clean = normalizeHiddenLine(line);
		String lower = clean.toLowerCase(Locale.ROOT);
		if (lower.startsWith("companion_social_action:")) {
			return cleanSocialActionPayload(clean.substring("companion_social_action:".length()));
		}
		if (lower.startsWith("companion_social:")) {
			return cleanSocialActionPayload(clean.substring("companion_social:".length()));
		}
		return null;
	}

	// Strips markup tags the model may wrap around directives.
	private static String normalizeHiddenLine(String line) {
		// Removes every tag whose name starts with a word character, including closing tags. Null
		// input becomes "" so every extractor can lowercase its result safely.
		return line == null ? "" : line.replaceAll("(?i)</?\\w+[^>]*>", "").trim();
	}

	/**
	 * For example, "\"mine iron!\"" loses its quotes and then its trailing "!", giving "mine
	 * iron".
	 */
	private static String cleanCommandPayload(String command) {
		String clean = normalizeHiddenLine(command)
			.replaceAll("^[`\"']+", "")
			.replaceAll("[`\"']+$", "")
			.trim();
		return clean.replaceFirst("[.!?]+$", "").trim();
	}


	private static String cleanSocialActionPayload(String action) {
		String clean = normalizeHiddenLine(action)
			.replaceAll("^`+", "")
			.replaceAll("`+$", "")
			.trim();
		// Trailing punctuation is removed only when it directly follows a closing brace, e.g.
		// "{\"type\":\"hug\"}." keeps the JSON intact, while "hug." is left unchanged.
		return clean.replaceFirst("(\\}\\s*)[.!?]+$", "$1").trim();
	}

	private static String cleanPlanPayload(String plan) {
		String clean = normalizeHiddenLine(plan)
			.replaceAll("^`+", "")
			.replaceAll("`+$", "")
			.trim();
		// Same cleaning as for social actions, so JSON plans keep their closing brace while a
		// plain-text plan keeps its punctuation.
		return clean.replaceFirst("(\\}\\s*)[.!?]+$", "$1").trim();
	}

	private static boolean isModelAuxiliaryLine(String line) {
		return MODEL_AUXILIARY_LINE.matcher(normalizeHiddenLine(line)).matches();
	}

	private static boolean isPrivateStateMetadataLine(String line) {
		return PRIVATE_STATE_METADATA_LINE.matcher(normalizeHiddenLine(line)).matches();
	}

	/**
	 * Returned by both parsing paths; visibleReply is never null and commands is an immutable
	 * list.
	 */
	public record ExtractedReply(
		String visibleReply,
		List<String> commands,
		Optional<CompanionExpression> expression,
		Optional<String> goalUpdate,
		Optional<MoodUpdate> moodUpdate,
		Optional<String> memoryCommand,
		Optional<String> planCommand,
		Optional<String> socialAction
	) {
		public static ExtractedReply empty() {
			return new ExtractedReply("", List.of(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
		}


		/**
		 * Gives only the first command, for callers that run a single one.
		 */
		public Optional<String> command() {
			return this.commands.isEmpty() ? Optional.empty() : Optional.of(this.commands.get(0));
		}
	}

	/**
	 * The mood is lowercase letters and underscores, possibly empty; the reason has any leading
	 * "because" removed.
	 */
	public record MoodUpdate(String mood, String reason) {
	}

	private record LegacyActionLine(String kind, String payload) {
	}
}
