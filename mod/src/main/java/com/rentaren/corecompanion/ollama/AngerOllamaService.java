/*
 * Asks the language model, off the server thread, how a companion should react to an anger or
 * compliance trigger, then carries out that reaction back on the server thread. requestDecision
 * returns early when its entity checks fail or passive reactions are disabled, and the PENDING set
 * allows one outstanding request per companion. parseDecision turns the reply into a Decision,
 * clamping hits and falling back to a per-trigger default. apply then downgrades a retaliation
 * that may not happen, speaks the line, and starts a cooldown, a retaliation or a compliance
 * window.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.reaction.AngerReactionService;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.server.MinecraftServer;

public final class AngerOllamaService {

    private static final ExecutorService EXECUTOR = CompanionLlmExecutor.get();
    /**
     * Companion UUIDs with a request in flight; a concurrent set because it is added to by the
     * caller and cleared inside the server.execute callback.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Matches the first brace pair with no braces inside, so a reply like Sure:
     * {"action":"praise","hits":0} yields just the object; a nested object would not match as a
     * whole.
     */
    private static final Pattern JSON_BLOCK = Pattern.compile("\\{[^{}]*\\}", Pattern.DOTALL);

    /**
     * Passed to generateStructured with the same field names and 0 to 2 hits range that
     * parseDecision enforces again locally.
     */
    private static final JsonObject DECISION_SCHEMA = JsonSchemas.object()
        .stringEnum("action", List.of("none", "retaliate", "praise"))
        .integer("hits", 0, 2)
        .string("speech")
        .build();

    public static void requestDecision(
        CompanionEntity companion,
        class_3222 player,
        AngerReactionService.Trigger trigger,
        String triggerDescription
    ) {
        if (companion.method_73183().method_8608() || !companion.method_5805() || player == null || player.method_14239()) {
            return;
        }
        if (!CoreCompanionMod.config().passiveReactionsEnabled()) {
            return;
        }
        // add returns false when a request for this companion is already pending, so a second
        // trigger in that time is dropped rather than queued.
        if (!PENDING.add(companion.method_5667())) {
            return;
        }

        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            // Undoes the reservation so later triggers are not blocked forever.
            PENDING.remove(companion.method_5667());
            return;
        }

        String prompt = buildPrompt(companion, player, trigger, triggerDescription);
        PromptDebugDumper.writePrompt("last_anger_decision_prompt", prompt);
        // The model call runs on EXECUTOR; whenComplete hands the result back through
        // server.execute, so the entity checks and apply run on the server thread.
        CompletableFuture
            .supplyAsync(() -> CoreCompanionMod.llm().generateStructured(SYSTEM_PROMPT, prompt, DECISION_SCHEMA, "anger_decision"), EXECUTOR)
            .whenComplete((raw, failure) -> server.execute(() -> {
                // Cleared before any early return, so a failure or a null reply still frees the
                // companion for the next request.
                PENDING.remove(companion.method_5667());
                if (failure != null || raw == null) {
                    return;
                }
                // Checked again because the companion or player may have changed while the model
                // was answering.
                if (!companion.method_5805() || player.method_14239()) {
                    return;
                }
                Decision decision = parseDecision(raw, trigger);
                apply(companion, player, trigger, decision);
            }));
    }

    private static final String SYSTEM_PROMPT =
        "You are deciding how a Minecraft companion reacts to a behavioral trigger from her owner.\n"
            + "Reply with EXACTLY one JSON object on a single line. No commentary, no markdown fences.\n"
            + "Schema:\n"
            + "  {\"action\":\"none|retaliate|praise\",\"hits\":0-2,\"speech\":\"<one short in-character line>\"}\n"
            + "Rules:\n"
            + "  - \"retaliate\" means she hits the player back. Use it for repeated escapes or when she is hit hard. "
            + "NEVER pick more than 2 hits \u2014 the player must survive.\n"
            + "  - \"praise\" means she compliments the player and shows affection. Use it for compliance triggers.\n"
            + "  - \"none\" means she does nothing this time (still angry but holds back, or shrugs off the slight).\n"
            + "  - speech must be 1 short sentence in-character. No quotes, no JSON inside it.\n"
            + "  - hits must be 0 for action=\"none\" or \"praise\". hits must be 1 or 2 for action=\"retaliate\".\n"
            + "  - If the detail says the player cannot be hurt (creative/invincible/spectator), you MUST pick action=\"none\" "
            + "with hits=0, and make her speech taunt or mock them for hiding behind invincibility instead of fighting fair. "
            + "Do not pick \"retaliate\" when she cannot land a hit.\n";

    private static String buildPrompt(
        CompanionEntity companion,
        class_3222 player,
        AngerReactionService.Trigger trigger,
        String detail
    ) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Companion: ").append(companion.method_5476().getString()).append('\n');
        prompt.append("Player: ").append(player.method_5477().getString()).append('\n');
        prompt.append("Trigger: ").append(trigger.name().toLowerCase(java.util.Locale.ROOT)).append('\n');
        prompt.append("Detail: ").append(detail).append('\n');
        // Adds a second Detail line that matches the invincibility rule in SYSTEM_PROMPT; apply
        // enforces the same limit on its own.
        if (isUntouchable(player)) {
            prompt.append("Detail: The player is in creative/invincible mode and literally cannot be hurt right now, "
                + "so hitting back is pointless. Mock or taunt them for hiding behind invincibility instead of fighting fair.\n");
        }
        prompt.append(companion.describePhysicalState(player)).append('\n');
        prompt.append("Decide her reaction now. Output the JSON only.");
        return prompt.toString();
    }

    public enum Action {
        NONE,
        RETALIATE,
        PRAISE
    }

    public record Decision(Action action, int hits, String speech) {
        public static Decision noop() {
            return new Decision(Action.NONE, 0, "");
        }
    }

    private static boolean isUntouchable(class_3222 player) {
        // True when any of the three player checks holds; used by both the prompt and apply.
        return player.method_7325() || player.method_68878() || player.method_31549().field_7480;
    }

    /**
     * Package-private and free of entity access, so it can be called on its own. Blank input, no
     * brace block or any JSON or type error yields defaultFor(trigger). Example:
     * {"action":"Retaliate","hits":5} lowercases to retaliate and clamps 5 to 2;
     * {"action":"praise","hits":2} keeps PRAISE with hits forced to 0.
     */
    static Decision parseDecision(String raw, AngerReactionService.Trigger trigger) {
        if (raw == null || raw.isBlank()) {
            return defaultFor(trigger);
        }
        Matcher matcher = JSON_BLOCK.matcher(raw);
        if (!matcher.find()) {
            return defaultFor(trigger);
        }
        try {
            JsonObject json = JsonParser.parseString(matcher.group()).getAsJsonObject();
            // A missing action reads as none, and any unknown string also becomes NONE through the
            // default branch.
            String actionStr = json.has("action") ? json.get("action").getAsString().toLowerCase(java.util.Locale.ROOT) : "none";
            Action action = switch (actionStr) {
                case "retaliate" -> Action.RETALIATE;
                case "praise" -> Action.PRAISE;
                default -> Action.NONE;
            };
            int hits = json.has("hits") ? json.get("hits").getAsInt() : 0;
            hits = class_3532.method_15340(hits, 0, 2);
            // Keeps a retaliation at 1 or 2 hits: retaliate with hits 0 or missing becomes 1.
            if (action == Action.RETALIATE && hits == 0) {
                hits = 1;
            }
            if (action != Action.RETALIATE) {
                hits = 0;
            }
            String speech = json.has("speech") ? json.get("speech").getAsString().trim() : "";
            return new Decision(action, hits, speech);
        } catch (RuntimeException ignored) {
            return defaultFor(trigger);
        }
    }

    /**
     * Used when the reply is unusable: COMPLIANCE_PRAISE still praises, silently, so its
     * compliance window opens; the other triggers become noop, which in apply starts the 15 s
     * cooldown.
     */
    private static Decision defaultFor(AngerReactionService.Trigger trigger) {
        return switch (trigger) {
            case OWNER_HIT -> Decision.noop();
            case COMPLIANCE_PRAISE -> new Decision(Action.PRAISE, 0, "");
            case ESCAPE_SPREE -> Decision.noop();
        };
    }

    private static void apply(
        CompanionEntity companion,
        class_3222 player,
        AngerReactionService.Trigger trigger,
        Decision decision
    ) {
        Decision safeDecision = decision;
        // Retaliation becomes NONE, keeping the speech, when the player is untouchable or AI
        // actions are off in config, so the model cannot force a hit.
        if (safeDecision.action() == Action.RETALIATE && (isUntouchable(player) || !CoreCompanionMod.config().companionAiActionsEnabled())) {
            safeDecision = new Decision(Action.NONE, 0, safeDecision.speech());
        }
        if (!safeDecision.speech().isBlank()) {
            String line = safeDecision.speech();
            // Caps the line at 240 characters before it goes to both chat and the speech packet.
            if (line.length() > 240) {
                line = line.substring(0, 240);
            }
            player.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + line), false);
            CoreCompanionNetworking.sendCompanionSpeech(player, line);
        }
        switch (safeDecision.action()) {
            // Holding back passes a 15000 ms cooldown, half the 30000 ms passed after an actual
            // retaliation.
            case NONE -> {
                long now = System.currentTimeMillis();
                companion.startRetaliationCooldown(now, 15_000L);
            }
            case RETALIATE -> {
                long now = System.currentTimeMillis();
                companion.startRetaliationCooldown(now, 30_000L);
                CompanionActionService.startRetaliation(companion, player, safeDecision.hits());
            }
            case PRAISE -> {
                // Praise on other triggers only speaks; the compliance window opens only for
                // COMPLIANCE_PRAISE.
                if (trigger == AngerReactionService.Trigger.COMPLIANCE_PRAISE) {
                    companion.getEscapeAttempts().beginComplianceWindow(System.currentTimeMillis());
                }
            }
        }
    }

    private static String json(Object value) {
        return new Gson().toJson(value);
    }

    private AngerOllamaService() {}
}
