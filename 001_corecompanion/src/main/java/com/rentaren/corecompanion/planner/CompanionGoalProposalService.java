/*
 * Pending offers live in a concurrent map keyed by player UUID. Each entry holds the companion's
 * entity id, an immutable copy of the goal requests and the world tick at which the offer expires.
 * propose stores the entry before speaking and sending the buttons. accept and decline both go
 * through resolve, which removes the entry first, so only one answer is ever acted on. Expiry is
 * checked only when an entry is read, so an expired entry stays in the map until it is answered,
 * replaced by a new offer or cleared.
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
 * Holds the one pending multi-step plan the companion is asking a player to agree to, and acts on the player's
 * Yes/No. The answer arrives as a clickable chat button that runs a {@code /corecompanion proposal yes|no} command.
 *
 * <p>While a player still has an unexpired offer, no new one is made. An accepted plan's goals go through
 * {@link GoalPlanner#buildGoal} and are started on the companion as one combined goal.
 */
public final class CompanionGoalProposalService {
    /** 600 ticks, about 30 in-game seconds. */
    private static final long ANSWER_WINDOW_TICKS = 600L;

    /**
     * companionId is looked up again in the player's world when the answer comes. expiryTick is a
     * world time in ticks.
     */
    private record Pending(int companionId, List<GoalRequest> goals, long expiryTick) {}

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private CompanionGoalProposalService() {
    }

    /**
     * The expiry tick itself still counts as pending. An offer made at tick 1000 expires at 1600,
     * so it is pending at 1600 and gone at 1601.
     */
    public static boolean hasPending(class_3222 player, long nowTick) {
        if (player == null) {
            return false;
        }
        Pending pending = PENDING.get(player.method_5667());
        return pending != null && nowTick <= pending.expiryTick();
    }

    public static void propose(class_3222 player, CompanionEntity companion, List<GoalRequest> goals, String spokenLine) {
        if (player == null || companion == null || goals == null || goals.isEmpty()) {
            return;
        }
        // Returns without a message when AI actions are off in config, when the player or
        // companion fails the state checks here, or when there is no line to speak.
        if (!CoreCompanionMod.config().companionAiActionsEnabled() || player.method_14239() || !companion.method_5805() || spokenLine == null || spokenLine.isBlank()) {
            return;
        }
        // The time comes from the companion's world, the same clock resolve uses for its expiry
        // check.
        long now = companion.method_37908().method_8510();
        if (hasPending(player, now)) {
            // Don't stack a second offer on top of the first -- the player hasn't answered the original yet.
            return;
        }
        // List.copyOf keeps later changes to the caller's list out of the stored offer, and it
        // throws if any request in the list is null.
        PENDING.put(player.method_5667(), new Pending(companion.method_5628(), List.copyOf(goals), now + ANSWER_WINDOW_TICKS));
        CompanionLineGenerator.speak(player, companion, spokenLine);
        // The two buttons sit on one chat line separated by spaces, and clicking either one runs
        // the matching proposal command.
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

    /**
     * A null UUID is ignored.
     */
    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid != null) {
            PENDING.remove(playerUuid);
        }
    }

    private static boolean resolve(class_3222 player, boolean accepted) {
        if (player == null) {
            return false;
        }
        // The entry is removed before any other check. An expired offer, or one whose companion is
        // gone, is therefore still used up, and a second click gets the "no plan" reply.
        Pending pending = PENDING.remove(player.method_5667());
        if (pending == null) {
            player.method_7353(class_2561.method_43470("There's no plan to answer right now.").method_27692(class_124.field_1080), false);
            return false;
        }
        // Fails silently when the player is not in a server world, the stored id no longer
        // resolves to a living companion, or the companion's world time is past the expiry tick.
        if (!(player.method_51469() instanceof class_3218 world) || !(world.method_8469(pending.companionId()) instanceof CompanionEntity companion) || !companion.method_5805() || companion.method_37908().method_8510() > pending.expiryTick()) {
            return false;
        }
        if (!accepted) {
            CompanionLineGenerator.generateAndSpeak(player, companion, "You offered " + player.method_5477().getString()
                    + " a plan to handle some tasks and they said no. React briefly and in-character \u2014 easygoing, not pushy.");
            return true;
        }
        List<Goal> resolved = new ArrayList<>();
        for (GoalRequest request : pending.goals()) {
            // Requests that buildGoal cannot turn into a goal are dropped. If every request is
            // dropped, nothing starts and the method returns false.
            GoalPlanner.buildGoal(request).ifPresent(resolved::add);
        }
        if (resolved.isEmpty()) {
            return false;
        }
        // With one resolved goal, CompositeGoal.of returns it unchanged; with several, their tasks
        // run back to back.
        Goal goal = CompositeGoal.of(resolved);
        companion.getGoalTaskExecutor().start(goal, player);
        CompanionLineGenerator.generateAndSpeak(player, companion, "You offered " + player.method_5477().getString()
                + " a plan and they said yes, so you're starting it now: " + goal.displayName()
                + ". Acknowledge briefly and in-character.");
        return true;
    }

    /**
     * Builds bold bracketed text, such as "[Yes]", in the given colour; clicking it runs the
     * command.
     */
    private static class_5250 answerButton(String label, String command, class_124 color) {
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style.method_10977(color)
                        .method_10982(true)
                        .method_10958(new class_2558.class_10609(command)));
    }
}
