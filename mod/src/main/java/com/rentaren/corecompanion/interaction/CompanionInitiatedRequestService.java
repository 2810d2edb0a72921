package com.rentaren.corecompanion.interaction;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.mood.CompanionMoodStance;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.ollama.CompanionSpeechThrottle;
import com.rentaren.corecompanion.ollama.CoreCompanionResponder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Lets the companion occasionally ask the player first for some physical closeness — a
 * kiss, being carried on their shoulders, a hug, or holding hands.
 *
 * <p>A request is never carried out on its own: the player answers Yes or No, and an
 * accepted request runs through {@link InteractionHandler#runInitiatedAction}.</p>
 *
 * <p>At most one outstanding request per player at a time; it resolves once the player
 * answers, or expires {@link #ANSWER_WINDOW_TICKS} later if they don't.</p>
 */
public final class CompanionInitiatedRequestService {
    /** Base delay between requests, scaled by the mood stance's cooldown factor. */
    private static final long REQUEST_COOLDOWN_MS = 180_000L;
    /** Chance of asking at all once the cooldown has elapsed. */
    private static final double REQUEST_CHANCE = 0.30;
    /** How long the player has to answer before the request expires. */
    private static final long ANSWER_WINDOW_TICKS = 600L;

    /**
     * Both maps are keyed by player UUID and use concurrent maps because generateChoice calls back
     * later, where PENDING is written from the callback.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds (nowMs) for the cooldown, unlike the tick-based expiry kept in
     * Pending.
     */
    private static final Map<UUID, Long> NEXT_REQUEST_AT = new ConcurrentHashMap<>();

    private CompanionInitiatedRequestService() {
    }

    /**
     * companionId is the entity id, looked up again in the world when the player answers;
     * expiryTick is in the companion's tick clock.
     */
    private record Pending(int companionId, Request request, long expiryTick) {
    }

    private enum Request {
        /**
         * The minimum levels differ from the menu's: the menu offers kiss at DATING, but she asks
         * for one herself only at BONDED.
         */
        KISS("kiss", "a kiss", RelationshipLevel.BONDED),
        /**
         * interactionId must match a registered interaction id, since it is handed to
         * runInitiatedAction and returned by the line generator.
         */
        PICK_UP("shoulder_carry", "being picked up onto their shoulders and carried", RelationshipLevel.CLOSE),
        HUG("hug", "a hug", RelationshipLevel.DATING),
        HOLD_HANDS("hand_hold", "holding hands", RelationshipLevel.DATING);

        private final String interactionId;
        private final String subject;
        private final RelationshipLevel minLevel;

        Request(String interactionId, String subject, RelationshipLevel minLevel) {
            this.interactionId = interactionId;
            this.subject = subject;
            this.minLevel = minLevel;
        }

        /** Config switches that can turn a request off. */
        private boolean enabled() {
            return switch (this) {
                case KISS -> CoreCompanionMod.config().kissingEnabled();
                // Hand holding can be turned off both by config and by a temporary entity-wide
                // switch.
                case HOLD_HANDS -> CoreCompanionMod.config().handHoldingEnabled()
                        && !CompanionEntity.isHandHoldingDisabledForNow();
                default -> true;
            };
        }
    }

    /** Maybe asks the player for some closeness, subject to cooldown, chance and relationship level. */
    public static void maybeRequest(class_3222 player, CompanionEntity companion, long nowMs) {
        if (player == null || companion == null || !companion.isOwnedBy(player.method_5667())) return;

        UUID uuid = player.method_5667();

        Pending existing = PENDING.get(uuid);
        if (existing != null) {
            // While a request is unanswered and not yet expired, nothing new is asked; an expired
            // one is dropped here so a new one can start.
            if (companion.method_73183().method_75260() <= existing.expiryTick()) return;
            PENDING.remove(uuid);
        }

        if (!isAvailable(companion)) return;
        // Doesn't start while a chat reply for this player is still being generated, so the two
        // lines don't overlap.
        if (CoreCompanionResponder.isChatRequestInFlight(uuid)) return;

        Long next = NEXT_REQUEST_AT.get(uuid);
        if (next != null && next > nowMs) return;
        // Each call after the cooldown has a 30% chance; a miss does not reset the cooldown, so
        // later calls keep trying.
        if (ThreadLocalRandom.current().nextDouble() >= REQUEST_CHANCE) return;

        RelationshipLevel level = InteractionHandler.relationshipLevelFor(companion, player);
        List<Request> eligible = new ArrayList<>();
        for (Request request : Request.values()) {
            if (request.enabled() && level.isAtLeast(request.minLevel)) eligible.add(request);
        }
        if (eligible.isEmpty()) return;

        // Record the attempt now, not only on success, so a declined or failed request
        // still waits out the cooldown before trying again.
        long cooldown = (long) (REQUEST_COOLDOWN_MS
                * CompanionMoodStance.currentProfile(companion).initiationCooldownFactor());
        // Example: with a stance factor of 0.5 the next request comes after 90,000 ms at the
        // earliest.
        NEXT_REQUEST_AT.put(uuid, nowMs + cooldown);

        List<CompanionLineGenerator.Choice> choices = new ArrayList<>();
        for (Request request : eligible) choices.add(new CompanionLineGenerator.Choice(request.interactionId, request.subject));

        String situation = "You are feeling affectionate toward " + player.method_5477().getString()
                + " right now and want to ask them, of your own accord, for a little closeness. "
                + "They will choose Yes or No.";

        CompanionLineGenerator.generateChoice(player, companion, situation, choices, (chosenId, line) -> {
            // The callback may run well after the request began, so availability is checked again
            // before anything is shown.
            if (!isAvailable(companion)) return;

            Request chosen = null;
            for (Request candidate : eligible) {
                if (candidate.interactionId.equals(chosenId)) {
                    chosen = candidate;
                    break;
                }
            }
            // An id the generator returns that is not among the eligible requests is ignored
            // rather than acted on.
            if (chosen == null) return;

            // Checked again once the line is ready.
            if (!CompanionSpeechThrottle.maySpeak(player)) return;

            // The pending entry is stored before the buttons are sent, so an immediate click finds
            // it; it expires 600 ticks (30 seconds at 20 ticks per second) later.
            PENDING.put(uuid, new Pending(companion.method_5628(), chosen,
                    companion.method_73183().method_75260() + ANSWER_WINDOW_TICKS));
            CompanionLineGenerator.speak(player, companion, line);

            player.method_7353(
                    class_2561.method_43473()
                            .method_10852(answerButton("Yes", "/corecompanion request yes", class_124.field_1060))
                            .method_10852(class_2561.method_43470("   "))
                            .method_10852(answerButton("No", "/corecompanion request no", class_124.field_1061)),
                    false);
        });
    }

    private static boolean isAvailable(CompanionEntity companion) {
        // She doesn't ask while busy, told to stay, sleeping, emoting or already being carried.
        return !companion.isBusyWithAction()
                && !companion.isStaying()
                && !companion.method_6113()
                && !companion.isEmoting()
                && !companion.isShoulderCarried();
    }

    /** @return whether the answer was acted on */
    public static boolean accept(class_3222 player) {
        return resolve(player, true);
    }

    /** @return whether the answer was acted on */
    public static boolean decline(class_3222 player) {
        return resolve(player, false);
    }

    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        PENDING.remove(playerUuid);
        NEXT_REQUEST_AT.remove(playerUuid);
    }

    private static boolean resolve(class_3222 player, boolean accepted) {
        if (player == null) return false;
        // Removing first means each request can be answered only once, even when the answer turns
        // out to be stale.
        Pending pending = PENDING.remove(player.method_5667());
        if (pending == null) {
            player.method_7353(class_2561.method_43470("There's nothing to answer right now.")
                    .method_27692(class_124.field_1080), false);
            return false;
        }
        // The companion can only be looked up in a server world; elsewhere the answer is consumed
        // but has no effect.
        if (!(player.method_51469() instanceof class_3218 world)) return false;

        if (!(world.method_8469(pending.companionId()) instanceof CompanionEntity companion)
                || !companion.method_5805()
                || companion.method_73183().method_75260() > pending.expiryTick()) return false;

        String name = player.method_5477().getString();
        if (accepted) {
            // Returns false if the action could not run, and then no happy reaction is spoken.
            boolean ran = InteractionHandler.runInitiatedAction(player, companion, pending.request().interactionId);
            if (ran) {
                CompanionLineGenerator.generateAndSpeak(player, companion,
                        "You asked " + name + " for " + pending.request().subject + " and they said yes. React happily, in character.");
            }
            return ran;
        } else {
            // Playful teasing rather than real hurt.
            CompanionLineGenerator.generateAndSpeak(player, companion,
                    "You asked " + name + " for " + pending.request().subject + " and they said no. React with playful disappointment — lightly"
                    + " teasing them (even calling them a meanie) is in character.");
            // A decline always counts as acted on, even though no action runs.
            return true;
        }
    }

    private static class_5250 answerButton(String label, String command, class_124 color) {
        return class_2561.method_43470("[" + label + "]").method_27694(s -> s
                .method_10977(color)
                .method_10982(true)
                .method_10958(new class_2558.class_10609(command)));
    }
}
