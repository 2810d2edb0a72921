/*
 * Asks the language model for goals the companion could take on, either as an unprompted offer of
 * one goal or by breaking an open-ended player request into up to five ordered steps. Both entry
 * points feed run, which appends the selectable goal ids to the system prompt, reserves the
 * companion in PENDING so each companion has one request in flight, and calls the model on
 * EXECUTOR. Back on the server thread the reply goes through parsePlan, each goal is turned into a
 * GoalRequest by GoalPlanner.reasonedRequest, and the list is handed to
 * CompanionGoalProposalService.propose. An empty result is dropped, or for a decomposition
 * answered with a chat line asking what the player wants.
 */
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

public final class CompanionGoalReasoner {

    private static final ExecutorService EXECUTOR = CompanionLlmExecutor.get();
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    /**
     * Cap on goals kept from a decomposition reply; the proactive path passes 1 instead.
     */
    private static final int MAX_CHAIN_GOALS = 5;

    public record PlannedGoal(GoalType type, int amount) {}

    /**
     * act is forced false by parsePlan when no usable goal was parsed; line is the model's spoken
     * offer or summary, passed on to propose.
     */
    public record GoalPlan(boolean act, List<PlannedGoal> goals, String line) {
        public static GoalPlan none() {
            return new GoalPlan(false, List.of(), "");
        }
    }

    private CompanionGoalReasoner() {}

    public static void proposeProactive(class_3222 player, CompanionEntity companion, String situation) {
        String system = "You decide whether a Minecraft companion should PROACTIVELY OFFER to help her owner with a task\n"
            + "right now, based on the situation. Reply with EXACTLY one JSON object, no markdown:\n"
            + "  {\"act\": true|false, \"goals\": [{\"type\":\"<goal_id>\",\"amount\":<int>}], \"line\":\"<short in-character offer phrased as a question>\"}\n"
            + "Rules:\n"
            + "  - Offer at most ONE goal, and only when it is genuinely useful and timely. If nothing is worth\n"
            + "    doing, return {\"act\": false, \"goals\": [], \"line\": \"\"}.\n"
            + "  - \"type\" MUST be one of the allowed goal ids listed below. Never invent ids.\n"
            + "  - \"line\" is her own short spoken offer, in character, ending in a question. No quotes inside it.\n";
        // situation is used as the prompt body as given; at most one goal is kept, and nothing is
        // said when no goal results.
        run(player, companion, system, situation, "goal_reasoner_proactive", 1);
    }

    public static void decomposeRequest(class_3222 player, CompanionEntity companion, String message) {
        String system = "The player asked a Minecraft companion to get ready / prepare for something open-ended. Break it\n"
            + "into an ordered list of concrete preparation goals. Reply with EXACTLY one JSON object, no markdown:\n"
            + "  {\"act\": true|false, \"goals\": [{\"type\":\"<goal_id>\",\"amount\":<int>}, ...], \"line\":\"<short in-character summary of the plan, phrased as a question>\"}\n"
            + "Rules:\n"
            + "  - Use 2 to 5 goals, in the order they should happen. Each \"type\" MUST be one of the allowed goal\n"
            + "    ids below. Never invent ids.\n"
            + "  - If the request does not map to any of the goals, return {\"act\": false, \"goals\": [], \"line\": \"\"}.\n"
            + "  - \"line\" is her own short spoken summary of the plan, in character, ending in a question\n"
            + "    (e.g. \"I'll grab wood, sort your tools, then make torches \u2014 sound good?\"). No quotes inside it.\n";
        // A null message becomes an empty request rather than the text null.
        String prompt = "Player request: " + (message == null ? "" : message.trim()) + "\n"
            + "Companion: " + companion.method_5476().getString();
        // true turns on the chat fallback, so a request that maps to no goal still gets a reply.
        run(player, companion, system, prompt, "goal_reasoner_decompose", MAX_CHAIN_GOALS, true);
    }

    private static void run(
        class_3222 player,
        CompanionEntity companion,
        String systemBase,
        String situation,
        String label,
        int maxGoals
    ) {
        run(player, companion, systemBase, situation, label, maxGoals, false);
    }

    private static void run(
        class_3222 player,
        CompanionEntity companion,
        String systemBase,
        String situation,
        String label,
        int maxGoals,
        boolean chatFallbackOnNoPlan
    ) {
        // Returns without any reply when an entity check fails, and below when AI actions are
        // disabled in config.
        if (companion.method_73183().method_8608() || !companion.method_5805() || player == null || player.method_14239()) {
            return;
        }
        if (!CoreCompanionMod.config().companionAiActionsEnabled()) {
            return;
        }
        // Both entry points share this set, so while any request is pending for a companion,
        // further calls for it are dropped.
        if (!PENDING.add(companion.method_5667())) {
            return;
        }
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            // Releases the reservation so the companion does not stay pending.
            PENDING.remove(companion.method_5667());
            return;
        }

        // Ids are listed at call time from GoalPlanner.selectableGoalIds, so the prompt follows
        // whatever that method returns.
        String system = systemBase + "\nAllowed goal ids:\n" + describeGoals();
        String prompt = situation + "\nDecide now. Output the JSON only.";
        // label names the dump, so goal_reasoner_proactive is written as
        // last_goal_reasoner_proactive_prompt.
        PromptDebugDumper.writePrompt("last_" + label + "_prompt", prompt);

        CompletableFuture
            .supplyAsync(() -> CoreCompanionMod.llm().generateWithSystem(system, prompt), EXECUTOR)
            .whenComplete((raw, failure) -> server.execute(() -> {
                // Freed before the early returns so a failed or stale reply does not block later
                // requests.
                PENDING.remove(companion.method_5667());
                if (failure != null || raw == null || !companion.method_5805() || player.method_14239()) {
                    return;
                }
                GoalPlan plan = parsePlan(raw);
                List<GoalRequest> requests = new ArrayList<>();
                if (plan.act()) {
                    for (PlannedGoal planned : plan.goals()) {
                        // Counts accepted requests, not parsed goals, so goals rejected by
                        // reasonedRequest do not use up the cap; with maxGoals 1, a rejected first
                        // goal lets the second one through.
                        if (requests.size() >= maxGoals) {
                            break;
                        }
                        GoalPlanner.reasonedRequest(planned.type(), planned.amount())
                            .ifPresent(requests::add);
                    }
                }
                // Covers act false, an empty goal list and every goal rejected by reasonedRequest
                // alike.
                if (requests.isEmpty()) {
                    if (chatFallbackOnNoPlan) {
                        CompanionLineGenerator.generateAndSpeak(
                            player,
                            companion,
                            "The player asked you to get ready or prepare for something, but it does not map to a concrete "
                                + "task you can do right now. Reply briefly and in-character, asking what they would like you to do."
                        );
                    }
                    return;
                }
                CompanionGoalProposalService.propose(player, companion, requests, plan.line());
            }));
    }

    private static String describeGoals() {
        StringBuilder builder = new StringBuilder();
        // One indented line per id, in the order selectableGoalIds gives them.
        for (String id : GoalPlanner.selectableGoalIds()) {
            builder.append("  - ").append(id).append('\n');
        }
        return builder.toString();
    }

    /**
     * Returns GoalPlan.none() for blank input, no balanced object or any JSON error. Entries that
     * are not objects, whose type GoalType.parse rejects, or that name RECOVER_DEATH_DROPS are
     * skipped, and a non-numeric amount becomes 0. Example:
     * {"act":true,"goals":[{"type":"bogus"}]} leaves no goals, so act becomes false.
     */
    static GoalPlan parsePlan(String raw) {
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
                    // RECOVER_DEATH_DROPS is dropped here even when the model names it.
                    if (type.isEmpty() || type.get() == GoalType.RECOVER_DEATH_DROPS) {
                        continue;
                    }
                    int amount = goalObj.has("amount") && goalObj.get("amount").isJsonPrimitive()
                        ? safeInt(goalObj.get("amount")) : 0;
                    goals.add(new PlannedGoal(type.get(), amount));
                }
            }
            if (goals.isEmpty()) {
                act = false;
            }
            return new GoalPlan(act, goals, line);
        } catch (RuntimeException ignored) {
            return GoalPlan.none();
        }
    }

    /**
     * Returns the first balanced brace span by counting depth, so nested goal objects stay inside
     * it: Plan: {"a":{"b":1}} ok gives {"a":{"b":1}}. Braces inside string values are counted too.
     * Returns null when there is no opening brace or it never closes.
     */
    static String extractJsonObject(String raw) {
        int start = raw.indexOf('{');
        if (start < 0) {
            return null;
        }
        int depth = 0;
        for (int i = start; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return raw.substring(start, i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Accepts a JSON boolean, or a string or number whose trimmed lowercase text is true, yes or
     * 1; a missing or non-primitive value gives false, so "Yes" and 1 both read as true.
     */
    private static boolean readBoolean(JsonObject obj, String key) {
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return false;
        }
        JsonElement value = obj.get(key);
        try {
            if (value.getAsJsonPrimitive().isBoolean()) {
                return value.getAsBoolean();
            }
        } catch (RuntimeException ignored) {
            // fall through to string parsing
        }
        // Reached for strings and numbers; the catch above guards only the boolean check.
        String text = value.getAsString().trim().toLowerCase(Locale.ROOT);
        return text.equals("true") || text.equals("yes") || text.equals("1");
    }

    /**
     * A string such as "many" gives 0 instead of failing the whole plan.
     */
    private static int safeInt(JsonElement element) {
        try {
            return element.getAsInt();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }
}
