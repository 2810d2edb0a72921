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
 * Generates a single short companion line asynchronously and delivers it as a
 * plain chat message plus a dialogue bubble.
 */
public final class CompanionLineGenerator {

    private CompanionLineGenerator() {
    }

    public static void generateAndSpeak(class_3222 player, CompanionEntity companion, String situation) {
        generate(player, companion, situation, line -> speak(player, companion, line));
    }

    /**
     * A dying companion's final words. Like {@link #generateAndSpeak} this is a
     * line prompt (she speaks for herself), but it is allowed to complete and be
     * delivered even though the companion is already dying — bypassing the
     * liveness check, which would otherwise drop her goodbye, and the speech
     * throttle.
     */
    public static void generateDyingWords(class_3222 player, CompanionEntity companion, String situation) {
        generate(player, companion, situation, line -> speak(player, companion, line, false), false);
    }

    /**
     * Speaks one in-character line that expresses {@code meaning}. The LLM renders
     * the intent in her own voice from her memory and personality — the meaning
     * is a fact, the wording is hers. Routed through {@link #generate} like every
     * other line, so it is gated by the companion still being alive and by the
     * player's online state.
     */
    public static void speakIntent(class_3222 player, CompanionEntity companion, String meaning) {
        speakIntent(player, companion, meaning, true);
    }

    /**
     * As {@link #speakIntent(class_3222, CompanionEntity, String)}, with control
     * over whether the shared spontaneous-speech throttle applies. Passing
     * {@code throttle=false} makes sure the line is never swallowed by a
     * coincident throttled line.
     */
    public static void speakIntent(class_3222 player, CompanionEntity companion, String meaning, boolean throttle) {
        // A blank meaning would yield a prompt with nothing to convey, so it is dropped before any
        // model call.
        if (player == null || companion == null || meaning == null || meaning.isBlank()) {
            return;
        }
        String situation = "Right now you want to get across to " + clean(player.method_5477().getString())
                + " that: " + clean(meaning)
                + " Say it to them now, in your own words and in character — one short, natural line.";
        generate(player, companion, situation, line -> speak(player, companion, line, throttle));
    }

    /**
     * Routes the generated line to {@code onLine} instead of speaking it.
     */
    public static void generate(class_3222 player, CompanionEntity companion, String situation, Consumer<String> onLine) {
        generate(player, companion, situation, onLine, true);
    }

    /**
     * @param requireAlive when true (the default) the line is discarded if the
     *                     companion has died by the time the model answers. A
     *                     dying companion passes {@code false} so her goodbye
     *                     still reaches the player instead of being thrown away.
     */
    public static void generate(class_3222 player, CompanionEntity companion, String situation,
                                Consumer<String> onLine, boolean requireAlive) {
        if (player == null || companion == null) {
            return;
        }
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        // The prompt is built here on the calling thread, before the async hop, so memory and
        // world context are read from live state on the server thread rather than from the
        // executor.
        String prompt = buildPrompt(player, companion, situation);
        PromptDebugDumper.writePrompt("last_companion_line_prompt", prompt);
        // The model call runs on the shared LLM executor so the server thread never blocks on it;
        // delivery then hops back via server.execute because onLine touches game state.
        CompletableFuture
                .supplyAsync(() -> cleanLine(CoreCompanionMod.llm().generate(prompt)), CompanionLlmExecutor.get())
                .whenComplete((line, failure) -> server.execute(() -> {
                    // Runs on the server thread after the model answers, so the companion and
                    // player are checked again here: either may have died or logged out while the
                    // request was pending. requireAlive=false skips only the companion check,
                    // never the player one.
                    if (failure != null || line == null || line.isBlank() || (requireAlive && !companion.method_5805()) || player.method_14239()) {
                        return;
                    }
                    onLine.accept(line);
                }));
    }

    /**
     * One candidate the model may choose between, shown to it as both an
     * {@code id} (echoed back) and a {@code description} (what it actually sees
     * and reasons over).
     */
    public record Choice(String id, String description) {
    }

    /**
     * On-initiative decision: the companion weighs a short set of candidates and
     * picks the one she wants right now, writing the line she says asking for it.
     * Unlike {@link #generate} (a pure utterance) this asks the model for a
     * structured {@code {action_id, line}} object.
     *
     * <p>The legal ids are a string {@code enum} in the schema, so the model's
     * {@code action_id} is confined to the options on the table. {@code onChoice}
     * receives the chosen id and its line, delivered on the server thread; it is
     * simply not called when the turn errors, the reply carries no usable id, or
     * the companion has since died.
     */
    public static void generateChoice(class_3222 player, CompanionEntity companion, String situation,
                                      List<Choice> options, BiConsumer<String, String> onChoice) {
        if (player == null || companion == null || options == null || options.isEmpty()) {
            return;
        }
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        String prompt = buildChoicePrompt(player, companion, situation, options);
        JsonObject schema = choiceSchema(options);
        PromptDebugDumper.writePrompt("last_companion_choice_prompt", prompt);
        CompletableFuture
                .supplyAsync(() -> CoreCompanionMod.llm().generateStructured(
                        CHOICE_SYSTEM_PROMPT, prompt, schema, "companion_choice"), CompanionLlmExecutor.get())
                .whenComplete((raw, failure) -> server.execute(() -> {
                    // Unlike generate, there is no requireAlive switch here: a choice is always
                    // discarded once the companion is dead or the player has disconnected.
                    if (failure != null || raw == null || raw.isBlank()
                            || !companion.method_5805() || player.method_14239()) {
                        return;
                    }
                    String chosenId = parseChoiceId(raw, options);
                    String line = parseChoiceLine(raw);
                    // Both parts are required; a valid id with no line, or a line with no id, is
                    // dropped rather than delivered half-formed.
                    if (chosenId == null || line == null || line.isBlank()) {
                        return;
                    }
                    onChoice.accept(chosenId, line);
                }));
    }

    /**
     * Case-insensitive and multiline, so "action = pick_up" on any line of a prose reply matches.
     * The id must fill the rest of its line; "ACTION: foo bar" does not match.
     */
    private static final Pattern ACTION_LINE = Pattern.compile(
            "(?im)^\\s*ACTION\\s*[:=]\\s*([a-z0-9_]+)\\s*$");
    private static final String CHOICE_SYSTEM_PROMPT = """
            You are a Minecraft companion acting on your own initiative. Stay fully in character.
            Pick exactly one option by its id and write the short, warm, natural line you say while asking for it.
            Reply only with the requested JSON object — keys action_id and line. No extra text, no narration, no quotes around the whole object.
            """;

    /** The model's structured reply, with the legal {@code action_id}s as an enum. */
    private static JsonObject choiceSchema(List<Choice> options) {
        return JsonSchemas.object()
                .stringEnum("action_id", options.stream().map(Choice::id).toList())
                .string("line")
                .build();
    }

    /**
     * Extracts the chosen id: the schema normally gives a clean
     * {@code {action_id, line}} object, but a model may also answer prose with an
     * {@code ACTION: <id>} line; a last-resort match scans the text for any known
     * id. Returns null when nothing usable is found.
     */
    static String parseChoiceId(String raw, List<Choice> options) {
        JsonObject object = tryParseJsonObject(raw);
        // Once a JSON object parses, its answer is final: a missing or unknown action_id returns
        // null instead of falling through to the prose scans below.
        if (object != null) {
            return object.has("action_id") && object.get("action_id").isJsonPrimitive()
                    ? matchChoiceId(object.get("action_id").getAsString(), options)
                    : null;
        }
        Matcher matcher = ACTION_LINE.matcher(raw.replace('\r', '\n'));
        if (matcher.find()) {
            String matched = matchChoiceId(matcher.group(1), options);
            if (matched != null) {
                return matched;
            }
        }
        // Substring fallback returns the first option, in list order, whose id appears anywhere in
        // the text. If one id contains another, such as "eat" and "eat_cake", the earlier-listed
        // option can win.
        String lower = raw.toLowerCase(java.util.Locale.ROOT);
        for (Choice option : options) {
            if (lower.contains(option.id().toLowerCase(java.util.Locale.ROOT))) {
                return option.id();
            }
        }
        return null;
    }

    /** Echoes {@code candidate} back only if it is one of the legal options. */
    private static String matchChoiceId(String candidate, List<Choice> options) {
        if (candidate == null) {
            return null;
        }
        String found = candidate.trim().toLowerCase(java.util.Locale.ROOT);
        for (Choice option : options) {
            // Returns the option's own spelling of the id, not the model's, so callers can compare
            // ids exactly.
            if (option.id().equalsIgnoreCase(found)) {
                return option.id();
            }
        }
        return null;
    }

    /** Pulls the spoken {@code line}: from the schema's {@code line} field when
     *  present, else the prose left once any leaked {@code ACTION:} line is stripped. */
    static String parseChoiceLine(String raw) {
        JsonObject object = tryParseJsonObject(raw);
        if (object != null) {
            return object.has("line") && object.get("line").isJsonPrimitive()
                    ? cleanLine(object.get("line").getAsString())
                    : null;
        }
        // The ACTION line is removed before cleanLine takes the first non-blank line; otherwise
        // "ACTION: x" could be chosen as the spoken line.
        String withoutAction = ACTION_LINE.matcher(raw.replace('\r', '\n')).replaceAll("");
        return cleanLine(withoutAction);
    }

    /**
     * Best-effort JSON-object parse: when the trimmed text is not itself a
     * {@code {...}} the outermost braces are sliced out. Returns null when no
     * object can be parsed. Never throws.
     */
    private static JsonObject tryParseJsonObject(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        // For a reply like "Sure! {...} hope that helps", the text from the first '{' to the last
        // '}' is kept. Text with two separate objects fails to parse and returns null.
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            int start = trimmed.indexOf('{');
            int end = trimmed.lastIndexOf('}');
            if (start < 0 || end <= start) {
                return null;
            }
            trimmed = trimmed.substring(start, end + 1);
        }
        try {
            JsonElement parsed = JsonParser.parseString(trimmed);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static String buildChoicePrompt(class_3222 player, CompanionEntity companion, String situation,
                                            List<Choice> options) {
        CoreCompanionConfig config = CoreCompanionMod.config();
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
                """.formatted(clean(companion.method_5476().getString()), clean(player.method_5477().getString()),
                clean(config.personality()), cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1000),
                cleanBlock(WorldAwareness.describe(player), 600), clean(situation), optionList.toString().trim());
    }

    /** Delivers the line as a chat message and a dialogue bubble. */
    public static void speak(class_3222 player, CompanionEntity companion, String line) {
        speak(player, companion, line, true);
    }

    /**
     * @param throttle when true (the default) the delivery is gated by the shared
     *                 spontaneous-speech throttle, so a line coinciding with
     *                 another throttled line is silently dropped. Passing
     *                 {@code false} means it is <i>always</i> delivered.
     */
    public static void speak(class_3222 player, CompanionEntity companion, String line, boolean throttle) {
        if (line == null || line.isBlank()) {
            return;
        }
        // One voice at a time: throttled lines route through the shared throttle so they never stack.
        if (throttle && !CompanionSpeechThrottle.claim(player)) {
            return;
        }
        player.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + line), false);
        CoreCompanionNetworking.sendCompanionSpeech(player, line);
    }

    private static String buildPrompt(class_3222 player, CompanionEntity companion, String situation) {
        CoreCompanionConfig config = CoreCompanionMod.config();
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
                """.formatted(clean(companion.method_5476().getString()), clean(player.method_5477().getString()),
                clean(config.personality()), cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1000),
                cleanBlock(WorldAwareness.describe(player), 600), clean(situation));
    }

    private static String cleanLine(String raw) {
        if (raw == null) {
            return null;
        }
        String cleaned = raw.replace('\r', '\n');
        cleaned = CompanionReplySanitizer.stripInternalNotes(cleaned);
        cleaned = CompanionReplySanitizer.stripLeakedActionJson(cleaned);
        // Remove any leaked tool tags so they are never displayed or spoken.
        cleaned = CompanionReplySanitizer.stripLeakedToolTags(cleaned);
        cleaned = CompanionReplySanitizer.stripLeakedVisibleLabels(cleaned);
        // Only the first non-blank line is kept, so any later lines the model adds are discarded.
        String line = cleaned.lines()
                .map(String::trim)
                .filter(text -> !text.isBlank())
                .findFirst()
                .orElse("");
        // Strip quotes at the ends and any stray leading punctuation the model sometimes adds.
        line = line.replaceAll("^[\"'\\s:.\\-]+", "").replaceAll("[\"']+$", "").trim();
        if (line.isBlank()) {
            return null;
        }
        // Capped at 180 characters plus "...": a 250-character line becomes its first 180
        // characters, trimmed, then "...".
        return line.length() > 180 ? line.substring(0, 180).trim() + "..." : line;
    }

    /**
     * Collapses newlines so a player name or situation cannot break the prompt's line structure or
     * add its own lines.
     */
    private static String clean(String value) {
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
        // Over maxLength, the block is cut and "\n..." is appended, so with 1000 the model sees at
        // most 1000 characters and then a marker on its own line.
        return cleaned.length() > maxLength ? cleaned.substring(0, maxLength).trim() + "\n..." : cleaned;
    }
}
