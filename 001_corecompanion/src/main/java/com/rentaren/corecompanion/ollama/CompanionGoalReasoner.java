package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.planner.CompanionGoalProposalService;
import com.rentaren.corecompanion.planner.GoalPlanner;
import com.rentaren.corecompanion.planner.GoalRequest;
import com.rentaren.corecompanion.planner.GoalType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Bridges the opt-in AI layer to the {@link GoalPlanner}. The LLM reasons over a situation
 * snapshot and proposes <em>one</em> goal (proactive) or an ordered chain of goals (when the
 * player asks for something open-ended). Every proposal is turned into a {@link GoalRequest}
 * by {@link GoalPlanner#reasonedRequest} before it is offered to the owner.
 *
 * <p>Shared behaviour: one in-flight call per companion, gated behind companionAiActionsEnabled.
 */
public final class CompanionGoalReasoner {

    private static final ExecutorService EXECUTOR = CompanionLlmExecutor.get();

    /**
     * Companion UUIDs with a model call in flight. add() returning false is what rejects a second
     * concurrent request for the same companion; every exit after a successful add must remove the
     * id again.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /** Cap on goals chained from one decomposed request. */
    private static final int MAX_CHAIN_GOALS = 5;

    /**
     * amount is passed to GoalPlanner unchanged; it is 0 when the model omitted it or gave
     * something that is not an integer.
     */
    public record PlannedGoal(GoalType type, int amount) {
    }

    /**
     * act is forced false whenever goals is empty, so act true always comes with at least one
     * parsed goal.
     */
    public record GoalPlan(boolean act, List<PlannedGoal> goals, String line) {
        public static GoalPlan none() {
            return new GoalPlan(false, List.of(), "");
        }
    }

    private CompanionGoalReasoner() {
    }

    /**
     * Asks the model to propose at most one task worth offering right now. If it yields a goal the
     * planner accepts, the offer is passed to {@link CompanionGoalProposalService}.
     */
    public static void proposeProactive(class_3222 player, CompanionEntity companion, String situation) {
        String system = """
                You decide whether a Minecraft companion should PROACTIVELY OFFER to help her owner with a task
                right now, based on the situation. Reply with EXACTLY one JSON object, no markdown:
                  {"act": true|false, "goals": [{"type":"<goal_id>","amount":<int>}], "line":"<short in-character offer phrased as a question>"}
                Rules:
                  - Offer at most ONE goal, and only when it is genuinely useful and timely. If nothing is worth
                    doing, return {"act": false, "goals": [], "line": ""}.
                  - "type" MUST be one of the allowed goal ids listed below. Never invent ids.
                  - "line" is her own short spoken offer, in character, ending in a question. No quotes inside it.
                """;
        // maxGoals 1 keeps a proactive offer to a single goal even if the model returns several.
        run(player, companion, system, situation, "goal_reasoner_proactive", 1);
    }

    /**
     * Asks the model to break a vague/compound player request (e.g. "prepare for fighting the wither")
     * into an ordered chain of concrete goals. If it yields at least one goal the planner accepts, the
     * offer is passed to {@link CompanionGoalProposalService}. When the request doesn't map to any planner
     * goal, a short in-character reply is spoken instead so the player isn't met with silence.
     */
    public static void decomposeRequest(class_3222 player, CompanionEntity companion, String message) {
        String system = """
                The player asked a Minecraft companion to get ready / prepare for something open-ended. Break it
                into an ordered list of concrete preparation goals. Reply with EXACTLY one JSON object, no markdown:
                  {"act": true|false, "goals": [{"type":"<goal_id>","amount":<int>}, ...], "line":"<short in-character summary of the plan, phrased as a question>"}
                Rules:
                  - Use 2 to 5 goals, in the order they should happen. Each "type" MUST be one of the allowed goal
                    ids below. Never invent ids.
                  - If the request does not map to any of the goals, return {"act": false, "goals": [], "line": ""}.
                  - "line" is her own short spoken summary of the plan, in character, ending in a question
                    (e.g. "I'll grab wood, sort your tools, then make torches — sound good?"). No quotes inside it.
                """;
        String prompt = "Player request: " + (message == null ? "" : message.trim()) + "\nCompanion: "
                + companion.method_5476().getString();
        // Chat fallback is enabled here because the player asked directly; proposeProactive stays
        // silent on no plan.
        run(player, companion, system, prompt, "goal_reasoner_decompose", MAX_CHAIN_GOALS, true);
    }

    private static void run(class_3222 player, CompanionEntity companion, String systemBase, String situation,
                            String label, int maxGoals) {
        run(player, companion, systemBase, situation, label, maxGoals, false);
    }

    /**
     * @param chatFallbackOnNoPlan when no goal results, speak a short in-character reply
     *        (used for decompose, where the player just asked a question) instead of staying silent.
     */
    private static void run(class_3222 player, CompanionEntity companion, String systemBase, String situation,
                            String label, int maxGoals, boolean chatFallbackOnNoPlan) {
        // Only runs server-side, for a living companion and a connected player; the client side
        // never calls the model.
        if (companion.method_37908().method_8608() || !companion.method_5805() || player == null || player.method_14239()) {
            return;
        }
        if (!CoreCompanionMod.config().companionAiActionsEnabled()) {
            return;
        }
        // Claims the per-companion slot; a call already pending makes this request a no-op rather
        // than a queued one.
        if (!PENDING.add(companion.method_5667())) {
            return;
        }
        MinecraftServer server = player.method_5682();
        // The slot was already claimed above, so it has to be released here or the companion would
        // be blocked from further calls.
        if (server == null) {
            PENDING.remove(companion.method_5667());
            return;
        }

        String system = systemBase + "\nAllowed goal ids:\n" + describeGoals();
        String prompt = situation + "\nDecide now. Output the JSON only.";
        PromptDebugDumper.writePrompt("last_" + label + "_prompt", prompt);
        // The model call runs on the shared LLM executor; all world and entity access happens back
        // on the server thread via server.execute.
        CompletableFuture.supplyAsync(() -> CoreCompanionMod.llm().generateWithSystem(system, prompt), EXECUTOR)
                .whenComplete((raw, failure) -> server.execute(() -> {
                    // Released first, before any early return, so a failed or discarded call never
                    // leaves the companion locked.
                    PENDING.remove(companion.method_5667());
                    // The companion or player may have changed state during the call, so liveness
                    // is checked again on the server thread.
                    if (failure != null || raw == null || !companion.method_5805() || player.method_14239()) {
                        return;
                    }
                    GoalPlan plan = parsePlan(raw);
                    // Convert each planned goal through GoalPlanner so only goals it accepts are proposed.
                    List<GoalRequest> requests = new ArrayList<>();
                    if (plan.act()) {
                        for (PlannedGoal planned : plan.goals()) {
                            // maxGoals counts accepted requests, not raw model goals, so goals
                            // GoalPlanner rejects do not use up the cap.
                            if (requests.size() >= maxGoals) {
                                break;
                            }
                            GoalPlanner.reasonedRequest(planned.type(), planned.amount()).ifPresent(requests::add);
                        }
                    }
                    if (requests.isEmpty()) {
                        // Decompose was an explicit player question, so answer in character rather than
                        // staying silent. Proactive callers leave chatFallbackOnNoPlan false.
                        if (chatFallbackOnNoPlan) {
                            CompanionLineGenerator.generateAndSpeak(player, companion,
                                    "The player asked you to get ready or prepare for something, but it does not map to a "
                                    + "concrete task you can do right now. Reply briefly and in-character, asking what "
                                    + "they would like you to do.");
                        }
                        return;
                    }
                    // Reached only with one to maxGoals accepted requests; plan.line may still be
                    // empty if the model omitted it.
                    CompanionGoalProposalService.propose(player, companion, requests, plan.line());
                }));
    }

    private static String describeGoals() {
        StringBuilder builder = new StringBuilder();
        // The prompt lists exactly the ids GoalPlanner marks selectable, so the model is steered
        // toward goals reasonedRequest can accept.
        for (String id : GoalPlanner.selectableGoalIds()) {
            builder.append("  - ").append(id).append('\n');
        }
        return builder.toString();
    }

    /** Tolerant parser: pulls the first JSON object and reads its goals array. */
    static GoalPlan parsePlan(String raw) {
        // Null, blank, brace-less or malformed replies all collapse to GoalPlan.none(), so callers
        // never see an exception.
        if (raw == null || raw.isBlank()) {
            return GoalPlan.none();
        }
        String json = extractJsonObject(raw);
        if (json == null) {
            return GoalPlan.none();
        }
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            boolean act = readBoolean(obj, "act");
            String line = obj.has("line") && obj.get("line").isJsonPrimitive()
                    ? obj.get("line").getAsString().trim() : "";

            List<PlannedGoal> goals = new ArrayList<>();
            if (obj.has("goals") && obj.get("goals").isJsonArray()) {
                for (JsonElement element : obj.getAsJsonArray("goals")) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject goalObj = element.getAsJsonObject();
                    String typeId = goalObj.has("type") && goalObj.get("type").isJsonPrimitive()
                            ? goalObj.get("type").getAsString() : "";
                    Optional<GoalType> type = GoalType.parse(typeId);
                    // Unknown ids and RECOVER_DEATH_DROPS are dropped here, so the model can never
                    // propose that goal even if it names it.
                    if (type.isEmpty() || type.get() == GoalType.RECOVER_DEATH_DROPS) {
                        continue;
                    }
                    int amount = goalObj.has("amount") && goalObj.get("amount").isJsonPrimitive()
                            ? safeInt(goalObj.get("amount")) : 0;
                    goals.add(new PlannedGoal(type.get(), amount));
                }
            }
            // A reply with act true but no usable goals is treated as declining to act.
            if (goals.isEmpty()) {
                act = false;
            }
            return new GoalPlan(act, goals, line);
        } catch (RuntimeException ignored) {
            return GoalPlan.none();
        }
    }

    /** Extracts the first balanced {...} substring, tolerating chatter around the JSON object. */
    static String extractJsonObject(String raw) {
        // Braces inside JSON strings are counted too, so an unbalanced brace in the line text can
        // cut the object short or leave it unclosed.
        int start = raw.indexOf('{');
        if (start < 0) {
            return null;
        }
        int depth = 0;
        for (int i = start; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return raw.substring(start, i + 1);
            }
        }
        // An object that never closes yields null rather than a truncated string.
        return null;
    }

    private static boolean readBoolean(JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return false;
        }
        JsonElement value = obj.get(key);
        try {
            // A genuine JSON boolean is returned directly; numbers and strings fall through.
            if (value.getAsJsonPrimitive().isBoolean()) {
                return value.getAsBoolean();
            }
        } catch (RuntimeException ignored) {
            // Fall through to a tolerant string interpretation.
        }
        String text = value.getAsString().trim().toLowerCase(java.util.Locale.ROOT);
        // Accepts true/yes/1 in any case with surrounding spaces; anything else, including "2",
        // means false.
        return text.equals("true") || text.equals("yes") || text.equals("1");
    }

    private static int safeInt(JsonElement element) {
        try {
            // Fractional numbers are truncated by Gson and non-numeric strings give 0.
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
