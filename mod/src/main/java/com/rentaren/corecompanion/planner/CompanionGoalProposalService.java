/*
 * Stores each offer under the player's UUID with an expiry 600 ticks ahead, then speaks the
 * companion's line and sends two answer buttons. accept and decline both go through resolve, which
 * removes the offer first and only then checks the companion and the expiry. An accepted offer
 * becomes one CompositeGoal, which is handed to the companion's GoalTaskExecutor.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Holds one pending offer of goals per player until the player answers Yes or No, or the
 * answer window expires.
 */
public final class CompanionGoalProposalService {
    /**
     * 20 × 30 = 600 ticks, compared against the companion world's tick counter.
     */
    private static final long ANSWER_WINDOW_TICKS = 20L * 30;

    private static final java.util.Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private CompanionGoalProposalService() {
    }

    /**
     * Expired entries are not removed here. They read as not pending until propose overwrites
     * them, resolve consumes them, or clearForPlayer drops them.
     */
    public static boolean hasPending(class_3222 player, long nowTick) {
        if (player == null) {
            return false;
        }

        Pending pending = PENDING.get(player.method_5667());
        return pending != null && nowTick <= pending.expiryTick();
    }

    public static void propose(class_3222 player, CompanionEntity companion, List<GoalRequest> goals, String spokenLine) {
        if (player == null || companion == null || goals == null || goals.isEmpty()
                || !CoreCompanionMod.config().companionAiActionsEnabled()
                || player.method_14239() || !companion.method_5805()) {
            return;
        }

        // A proposal is only offered together with a spoken line.
        if (spokenLine == null || spokenLine.isBlank()) {
            return;
        }

        // now comes from the companion's world, which is the same clock resolve uses for its
        // expiry check.
        long now = companion.method_73183().method_75260();
        // An unexpired offer blocks a new one rather than being replaced. An expired one is
        // overwritten by the put below.
        if (hasPending(player, now)) {
            return;
        }

        // Stores the entity id rather than a reference, plus a copy of the goal list, so later
        // changes to the caller's list do not alter the offer.
        PENDING.put(player.method_5667(), new Pending(companion.method_5628(), List.copyOf(goals), now + ANSWER_WINDOW_TICKS));

        // Speak the line first, then show clickable Yes/No buttons.
        CompanionLineGenerator.speak(player, companion, spokenLine);
        player.method_7353(class_2561.method_43473()
                .method_10852(answerButton("Yes", "/corecompanion proposal yes", class_124.field_1060))
                .method_10852(class_2561.method_43470("   "))
                .method_10852(answerButton("No", "/corecompanion proposal no", class_124.field_1061)), false);
    }

    public static boolean accept(class_3222 player) {
        return resolve(player, true);
    }

    public static boolean decline(class_3222 player) {
        return resolve(player, false);
    }

    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid != null) {
            PENDING.remove(playerUuid);
        }
    }

    private static boolean resolve(class_3222 player, boolean accepted) {
        if (player == null) {
            return false;
        }

        // The offer is removed first, so any answer consumes it, even one that then fails the
        // checks below.
        Pending pending = PENDING.remove(player.method_5667());
        if (pending == null) {
            player.method_7353(class_2561.method_43470("There's no plan to answer right now.").method_27692(class_124.field_1080), false);
            return false;
        }

        // The companion is looked up by id only in the player's current world. Not finding it, a
        // dead companion, or an answer after the expiry tick returns false with no message.
        if (!(player.method_51469() instanceof class_3218 world)
                || !(world.method_8469(pending.companionId()) instanceof CompanionEntity companion)
                || !companion.method_5805()
                || companion.method_73183().method_75260() > pending.expiryTick()) {
            return false;
        }

        // A No still returns true, because the offer was answered.
        if (!accepted) {
            CompanionLineGenerator.generateAndSpeak(player, companion,
                    "You offered " + player.method_5477().getString() + " a plan to handle some tasks and they said no. "
                            + "React briefly and in-character — easygoing, not pushy.");
            return true;
        }

        List<Goal> resolved = new ArrayList<>();
        for (GoalRequest request : pending.goals()) {
            // Requests that GoalPlanner cannot build are skipped, and the rest keep their order.
            GoalPlanner.buildGoal(request).ifPresent(resolved::add);
        }
        if (resolved.isEmpty()) {
            return false;
        }

        Goal goal = CompositeGoal.of(resolved);
        // GoalTaskExecutor.start cancels any goal the companion is already running, so accepting
        // replaces it.
        companion.getGoalTaskExecutor().start(goal, player);
        CompanionLineGenerator.generateAndSpeak(player, companion,
                "You offered " + player.method_5477().getString() + " a plan and they said yes, "
                        + "so you're starting it now: " + goal.displayName()
                        + ". Acknowledge briefly and in-character.");
        return true;
    }

    /**
     * Wraps the label in brackets and attaches the command string to its style.
     */
    private static class_5250 answerButton(String label, String command, class_124 color) {
        return class_2561.method_43470("[" + label + "]").method_27694(style -> style.method_10977(color).method_10982(true)
                .method_10958(new class_2558.class_10609(command)));
    }

    private record Pending(int companionId, List<GoalRequest> goals, long expiryTick) {
    }
}
