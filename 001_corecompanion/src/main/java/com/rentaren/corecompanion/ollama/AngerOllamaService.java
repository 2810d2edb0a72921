/*
 * Asks the LLM, off the calling thread, how a companion should react to an owner trigger, then
 * applies the answer on the server. requestDecision checks a series of gates and adds the
 * companion's UUID to PENDING, so at most one decision per companion is in flight. buildPrompt
 * assembles the user prompt, which is sent with SYSTEM_PROMPT and DECISION_SCHEMA. When the future
 * completes, parseDecision turns the raw reply into a Decision and falls back to a per-trigger
 * default on a malformed reply. apply then speaks the line, starts a cooldown, and may start a
 * retaliation or a compliance window.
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
    /**
     * Shared LLM executor; the blocking generateStructured call runs here, so the calling thread
     * never waits on the model.
     */
    private static final ExecutorService EXECUTOR = CompanionLlmExecutor.get();
    /**
     * An entry is added before the async call and removed in the completion callback, whether the
     * call succeeded or failed.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Finds the first brace pair with no braces nested inside, so a reply wrapped in prose still
     * parses. A speech containing { or } can make the parse fail, which falls back to the trigger
     * default.
     */
    private static final Pattern JSON_BLOCK = Pattern.compile("\\{[^{}]*\\}", 32);
    // Structured-output schema for the anger decision. parseDecision also clamps hits to 0-2.
    private static final JsonObject DECISION_SCHEMA = JsonSchemas.object()
            .stringEnum("action", List.of("none", "retaliate", "praise"))
            .integer("hits", 0, 2)
            .string("speech")
            .build();
    /**
     * Its rules mirror the hits handling in parseDecision and the untouchable downgrade in apply,
     * so a reply that ignores them is still corrected in code.
     */
    private static final String SYSTEM_PROMPT = """
            You are deciding how a Minecraft companion reacts to a behavioral trigger from her owner.
            Reply with EXACTLY one JSON object on a single line. No commentary, no markdown fences.
            Schema:
              {"action":"none|retaliate|praise","hits":0-2,"speech":"<one short in-character line>"}
            Rules:
              - "retaliate" means she hits the player back. Use it for repeated escapes or when she is hit hard. NEVER pick more than 2 hits — the player must survive.
              - "praise" means she compliments the player and shows affection. Use it for compliance triggers.
              - "none" means she does nothing this time (still angry but holds back, or shrugs off the slight).
              - speech must be 1 short sentence in-character. No quotes, no JSON inside it.
              - hits must be 0 for action="none" or "praise". hits must be 1 or 2 for action="retaliate".
              - If the detail says the player cannot be hurt (creative/invincible/spectator), you MUST pick action="none" with hits=0, and make her speech taunt or mock them for hiding behind invincibility instead of fighting fair. Do not pick "retaliate" when she cannot land a hit.
            """;

    private AngerOllamaService() {
    }

    /**
     * Returns without any request if a gate fails: the companion and player checks, disabled
     * passive reactions, or a decision already pending for this companion.
     */
    public static void requestDecision(CompanionEntity companion, class_3222 player, AngerReactionService.Trigger trigger, String triggerDescription) {
        if (companion.method_37908().method_8608() || !companion.method_5805() || player == null || player.method_14239()) return;
        if (!CoreCompanionMod.config().passiveReactionsEnabled()) return;
        // add returns false when this companion already has a pending decision, so a burst of
        // triggers yields one LLM call rather than a queue of them.
        if (!PENDING.add(companion.method_5667())) return;
        MinecraftServer server = player.method_5682();
        // The claim made one line up must be released on this early exit, or this companion could
        // never get another decision.
        if (server == null) {
            PENDING.remove(companion.method_5667());
            return;
        }
        String prompt = buildPrompt(companion, player, trigger, triggerDescription);
        PromptDebugDumper.writePrompt("last_anger_decision_prompt", prompt);
        CompletableFuture.supplyAsync(() -> CoreCompanionMod.llm().generateStructured(SYSTEM_PROMPT, prompt, DECISION_SCHEMA, "anger_decision"), EXECUTOR)
                .whenComplete((raw, failure) -> server.execute(() -> {
                    PENDING.remove(companion.method_5667());
                    // A failed or null call does nothing at all: no default decision and no
                    // cooldown. Only a reply that arrives but is malformed gets the trigger
                    // default.
                    if (failure != null || raw == null) return;
                    // Repeats the companion and player checks, because either may have changed
                    // while the model was answering.
                    if (!companion.method_5805() || player.method_14239()) return;
                    Decision decision = parseDecision(raw, trigger);
                    apply(companion, player, trigger, decision);
                }));
    }

    private static String buildPrompt(CompanionEntity companion, class_3222 player, AngerReactionService.Trigger trigger, String detail) {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Companion: ").append(companion.method_5476().getString()).append('\n');
        prompt.append("Player: ").append(player.method_5477().getString()).append('\n');
        prompt.append("Trigger: ").append(trigger.name().toLowerCase(java.util.Locale.ROOT)).append('\n');
        prompt.append("Detail: ").append(detail).append('\n');
        if (isUntouchable(player)) {
            prompt.append("Detail: The player is in creative/invincible mode and literally cannot be hurt right now, so hitting back is pointless. Mock or taunt them for hiding behind invincibility instead of fighting fair.\n");
        }
        prompt.append(companion.describePhysicalState(player)).append('\n');
        prompt.append("Decide her reaction now. Output the JSON only.");
        return prompt.toString();
    }

    // True when the player literally cannot take damage, so a retaliation hit would be pointless —
    // creative, invincible, or spectator. The decision prompt and apply() both lean on this so she never
    // wastes a hit on a player who cannot be hurt.
    private static boolean isUntouchable(class_3222 player) {
        return player.method_7325() || player.method_68878() || player.method_31549().field_7480;
    }

    static Decision parseDecision(String raw, AngerReactionService.Trigger trigger) {
        if (raw == null || raw.isBlank()) return defaultFor(trigger);
        Matcher matcher = JSON_BLOCK.matcher(raw);
        if (!matcher.find()) return defaultFor(trigger);
        try {
            JsonObject json = JsonParser.parseString(matcher.group()).getAsJsonObject();
            // The action is lower-cased before matching, so "Retaliate" counts; a missing or
            // unknown action becomes NONE.
            String actionStr = json.has("action") ? json.get("action").getAsString().toLowerCase(java.util.Locale.ROOT) : "none";
            Action action = switch (actionStr) {
                case "retaliate" -> Action.RETALIATE;
                case "praise" -> Action.PRAISE;
                default -> Action.NONE;
            };
            int hits = json.has("hits") ? json.get("hits").getAsInt() : 0;
            hits = class_3532.method_15340(hits, 0, 2);
            // Worked example: {"action":"retaliate","hits":0} gives RETALIATE with 1 hit, and
            // {"action":"praise","hits":2} gives PRAISE with 0 hits.
            if (action == Action.RETALIATE && hits == 0) hits = 1;
            if (action != Action.RETALIATE) hits = 0;
            String speech = json.has("speech") ? json.get("speech").getAsString().trim() : "";
            return new Decision(action, hits, speech);
        } catch (RuntimeException ignored) {
            return defaultFor(trigger);
        }
    }

    /**
     * Fallback for a blank or unusable reply. Both anger triggers do nothing, while compliance
     * still gets a silent praise, so apply opens the compliance window.
     */
    private static Decision defaultFor(AngerReactionService.Trigger trigger) {
        return switch (trigger) {
            case OWNER_HIT -> Decision.noop();
            case ESCAPE_SPREE -> Decision.noop();
            case COMPLIANCE_PRAISE -> new Decision(Action.PRAISE, 0, "");
        };
    }

    private static void apply(CompanionEntity companion, class_3222 player, AngerReactionService.Trigger trigger, Decision decision) {
        // A retaliation against a player who can't take damage, or while companion AI actions
        // are disabled, is downgraded to NONE; the speech is kept.
        if (decision.action() == Action.RETALIATE && (isUntouchable(player) || !CoreCompanionMod.config().companionAiActionsEnabled())) {
            decision = new Decision(Action.NONE, 0, decision.speech());
        }
        if (!decision.speech().isBlank()) {
            String line = decision.speech();
            // Caps the spoken line at 240 characters before it goes to chat and to the client.
            if (line.length() > 240) line = line.substring(0, 240);
            player.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + line), false);
            CoreCompanionNetworking.sendCompanionSpeech(player, line);
        }
        switch (decision.action()) {
            // A downgraded retaliation also lands here, so it gets the 15 s cooldown, not the 30 s
            // one.
            case NONE -> companion.startRetaliationCooldown(System.currentTimeMillis(), 15_000L);
            case RETALIATE -> {
                long now = System.currentTimeMillis();
                companion.startRetaliationCooldown(now, 30_000L);
                com.rentaren.corecompanion.action.CompanionActionService.startRetaliation(companion, player, decision.hits());
            }
            case PRAISE -> {
                // Praise opens a compliance window only for the compliance trigger; praise chosen
                // for an anger trigger is speech only.
                if (trigger == AngerReactionService.Trigger.COMPLIANCE_PRAISE) {
                    companion.getEscapeAttempts().beginComplianceWindow(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * As built by parseDecision, hits is 0 for every action except RETALIATE, and a RETALIATE
     * never has 0 hits.
     */
    public record Decision(Action action, int hits, String speech) {
        public static Decision noop() {
            return new Decision(Action.NONE, 0, "");
        }
    }

    public enum Action {
        NONE, RETALIATE, PRAISE
    }

    @SuppressWarnings("unused")
    private static String json(Object value) {
        return new Gson().toJson(value);
    }
}
