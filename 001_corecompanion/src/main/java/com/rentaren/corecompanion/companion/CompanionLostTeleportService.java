/*
 * Tracks each owner's companion and brings it back when it strays, keyed by owner UUID in three
 * static concurrent maps: one pending yes/no prompt with an expiry, the time of the last prompt or
 * recall, and the last attempt to follow into another world. tick is called per companion; it
 * follows the owner when their worlds differ, and past 100 blocks it either recalls at once (if
 * auto-teleport was saved) or posts a TELEPORT prompt. handleChat consumes the owner's reply: a
 * yes to TELEPORT recalls via CompanionManager.recallFor and posts a REMEMBER_AUTO prompt, whose
 * answer is saved through CompanionPersistentMemory. clearForPlayer drops all three entries.
 */
package com.rentaren.corecompanion.companion;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Watches for companions who have wandered too far away from their owner and
 * negotiates a teleport back with the player via chat.
 *
 * Flow:
 * 1. If the companion is more than 100 blocks away, it explains it is lost and asks
 *    whether it may teleport back to the owner.
 * 2. If the player says yes, it teleports to the owner and asks whether it may do this
 *    automatically in future. The player's answer to that is remembered.
 * 3. If the player declines the teleport, it remains where it is for now and only asks
 *    again after a cooldown.
 */
public final class CompanionLostTeleportService {
    private static final double LOST_DISTANCE_BLOCKS = 100.0D;
    /**
     * Squared so the distance check can compare against method_5858 without a square root.
     */
    private static final double LOST_DISTANCE_SQUARED = LOST_DISTANCE_BLOCKS * LOST_DISTANCE_BLOCKS;
    private static final long PROMPT_COOLDOWN_MILLIS = 45_000L;
    private static final long RESPONSE_EXPIRY_MILLIS = 60_000L;
    private static final long DIMENSION_FOLLOW_COOLDOWN_MILLIS = 3_000L;

    /**
     * At most one open prompt per owner; handleChat reads it and tick will not post another while
     * it is unexpired.
     */
    private static final Map<UUID, PendingPrompt> PENDING = new ConcurrentHashMap<>();
    /**
     * Shared throttle for prompts, answers and automatic recalls; checked against
     * PROMPT_COOLDOWN_MILLIS.
     */
    private static final Map<UUID, Long> LAST_PROMPT_AT = new ConcurrentHashMap<>();
    /**
     * Keyed by owner and holds the destination too, so the 3 s cooldown applies only to repeated
     * attempts into the same world.
     */
    private static final Map<UUID, DimensionFollowAttempt> LAST_DIMENSION_FOLLOW_AT = new ConcurrentHashMap<>();

    private CompanionLostTeleportService() {
    }

    public static void clearForPlayer(UUID playerUuid) {
        PENDING.remove(playerUuid);
        LAST_PROMPT_AT.remove(playerUuid);
        LAST_DIMENSION_FOLLOW_AT.remove(playerUuid);
    }

    public static void tick(CompanionEntity companion) {
        // Returns early for a null companion or when method_8608 on the companion's world is true.
        if (companion == null || companion.method_37908().method_8608()) {
            return;
        }

        class_3222 owner = companion.getOwner();
        if (owner == null || !owner.method_5805() || owner.method_14239()) {
            return;
        }
        // A carried, hand-held, leading or staying companion is left alone even if far away.
        if (companion.isShoulderCarried() || companion.isHoldingHands() || companion.isLeadingPlayer() || companion.isStaying()) {
            return;
        }
        // Differing worlds take the follow path instead of the lost prompt, and tick returns
        // whether or not that follow succeeds.
        if (companion.method_37908() != owner.method_51469()) {
            tryFollowOwnerAcrossDimension(owner, companion);
            return;
        }
        if (!isLostFromOwner(companion, owner)) {
            return;
        }

        // A busy companion's action and goal task are stopped first, so it is not mid-task when
        // recalled or asked.
        if (companion.isBusyWithAction()) {
            companion.getActionController().stop();
            companion.getGoalTaskExecutor().cancel("got too far from the owner");
        }

        UUID ownerUuid = owner.method_5667();
        long now = System.currentTimeMillis();

        // With auto-teleport saved there is no prompt; the 45 s cooldown is reused so a companion
        // that keeps drifting is recalled at most once per window.
        if (CompanionPersistentMemory.autoTeleportWhenLost(owner)) {
            if (!isPromptOnCooldown(ownerUuid, now)) {
                teleportToOwner(owner,
                        "you got lost and just teleported yourself back to them");
                LAST_PROMPT_AT.put(ownerUuid, now);
            }
            return;
        }

        PendingPrompt pending = PENDING.get(ownerUuid);
        // An open, unexpired prompt means the owner has not answered yet, so nothing is repeated.
        if (pending != null && !pending.isExpired(now)) {
            return;
        }
        if (isPromptOnCooldown(ownerUuid, now)) {
            return;
        }

        // The answer window (60 s) outlasts the prompt cooldown (45 s), so an unanswered prompt
        // expires after the cooldown has already lapsed.
        PENDING.put(ownerUuid, new PendingPrompt(PromptType.TELEPORT, now + RESPONSE_EXPIRY_MILLIS));
        LAST_PROMPT_AT.put(ownerUuid, now);
        CompanionLineGenerator.speakIntent(owner, companion,
                "you are lost, far away from them, and you are asking whether you may teleport back to them now — they can answer yes or no",
                false);
        CompanionPersistentMemory.rememberMeaningfulEvent(owner, "lost teleport",
                "Companion asked to teleport back after getting more than 100 blocks away.", 50);
    }

    /**
     * Keeps the owner's companion from being stranded when the player changes worlds:
     * a free-roaming companion in another world is moved to the owner's new location.
     */
    public static void followOwnerAcrossWorldChange(class_3222 owner) {
        if (owner == null || owner.method_14239() || !owner.method_5805()) {
            return;
        }

        CompanionManager.getFor(owner)
                .filter(companion -> companion.method_37908() != owner.method_51469())
                .filter(CompanionLostTeleportService::canAutoMove)
                .ifPresent(companion -> tryFollowOwnerAcrossDimension(owner, companion));
    }

    /**
     * Returns true only when the message was read as a yes or no to an open prompt; with no
     * prompt, an expired prompt or an unrecognised reply it returns false and changes nothing
     * except clearing an expired prompt.
     */
    public static boolean handleChat(class_3222 player, String message) {
        if (player == null || message == null) {
            return false;
        }

        UUID playerUuid = player.method_5667();
        PendingPrompt pending = PENDING.get(playerUuid);
        long now = System.currentTimeMillis();
        if (pending == null) {
            return false;
        }
        if (pending.isExpired(now)) {
            // Two-argument remove only deletes if the map still holds this exact prompt, so a
            // newer prompt put in meanwhile survives.
            PENDING.remove(playerUuid, pending);
            return false;
        }

        String normalized = normalize(message);
        Response response = responseFrom(normalized);
        if (response == Response.UNKNOWN) {
            return false;
        }

        // The prompt type decides whether the answer means "teleport now" or "do it automatically
        // next time".
        if (pending.type == PromptType.TELEPORT) {
            handleTeleportAnswer(player, response, now);
        } else {
            handleRememberAnswer(player, response, now);
        }
        return true;
    }

    private static void handleTeleportAnswer(class_3222 player, Response response, long now) {
        UUID playerUuid = player.method_5667();
        // A refusal closes the prompt and restarts the 45 s cooldown, so tick asks again only
        // after that window.
        if (response == Response.NO) {
            PENDING.remove(playerUuid);
            LAST_PROMPT_AT.put(playerUuid, now);
            speakLost(player, "they told you not to teleport, so you will stay where you are for now");
            CompanionPersistentMemory.rememberMeaningfulEvent(player, "lost teleport",
                    "Player declined the companion's lost teleport request.", 40);
            return;
        }

        // Passes false as the throttle flag, unlike the two-argument overload used for automatic
        // recalls; the follow-up REMEMBER_AUTO prompt is only posted when the recall worked.
        if (teleportToOwner(player,
                "you just teleported back to them, and you are asking whether you may do it automatically next time without asking first — they can answer yes or no",
                false)) {
            PENDING.put(playerUuid, new PendingPrompt(PromptType.REMEMBER_AUTO, now + RESPONSE_EXPIRY_MILLIS));
            LAST_PROMPT_AT.put(playerUuid, now);
            CompanionPersistentMemory.rememberMeaningfulEvent(player, "lost teleport",
                    "Player allowed the companion to teleport back after getting lost.", 60);
        } else {
            // A failed recall ends the exchange and still restarts the cooldown.
            PENDING.remove(playerUuid);
            LAST_PROMPT_AT.put(playerUuid, now);
            speakLost(player, "you tried to teleport back to them but could not, and you are stuck where you are");
        }
    }

    /**
     * Any recognised answer other than YES stores false; saveIfDirty writes the choice right away
     * rather than waiting for a later save.
     */
    private static void handleRememberAnswer(class_3222 player, Response response, long now) {
        UUID playerUuid = player.method_5667();
        boolean allowAutoTeleport = response == Response.YES;
        CompanionPersistentMemory.setAutoTeleportWhenLost(player, allowAutoTeleport);
        CompanionPersistentMemory.saveIfDirty();
        PENDING.remove(playerUuid);
        LAST_PROMPT_AT.put(playerUuid, now);

        if (allowAutoTeleport) {
            speakLost(player, "from now on you will quietly teleport back to them whenever you get lost, without asking first");
        } else {
            speakLost(player, "you will keep asking them first before teleporting back whenever you get lost");
        }
    }

    private static boolean teleportToOwner(class_3222 player, String intent) {
        return teleportToOwner(player, intent, true);
    }

    /**
     * Speaks the intent only when recallFor returned a companion; the boolean tells callers
     * whether the recall happened.
     */
    private static boolean teleportToOwner(class_3222 player, String intent, boolean throttle) {
        Optional<CompanionEntity> recalled = CompanionManager.recallFor(player);
        if (recalled.isEmpty()) {
            return false;
        }

        CompanionLineGenerator.speakIntent(player, recalled.get(), intent, throttle);
        return true;
    }

    /**
     * Speaks without moving the companion, and stays silent when getFor finds none.
     */
    private static void speakLost(class_3222 player, String meaning) {
        CompanionManager.getFor(player).ifPresent(companion -> CompanionLineGenerator.speakIntent(player, companion, meaning));
    }

    private static void tryFollowOwnerAcrossDimension(class_3222 owner, CompanionEntity companion) {
        UUID ownerUuid = owner.method_5667();
        long now = System.currentTimeMillis();
        // The destination is the owner's world key as a string; it feeds both the cooldown and the
        // remembered event.
        String destination = owner.method_51469().method_27983().method_29177().toString();

        if (isDimensionFollowOnCooldown(ownerUuid, destination, now)) {
            return;
        }
        // The attempt is recorded before teleporting, so even a failed recall blocks retries into
        // the same world for 3 s.
        LAST_DIMENSION_FOLLOW_AT.put(ownerUuid, new DimensionFollowAttempt(destination, now));

        if (teleportToOwner(owner, "you just followed them through the portal into this new dimension")) {
            // After a successful follow any open lost prompt is dropped, so a later yes or no is
            // not applied to it.
            PENDING.remove(ownerUuid);
            CompanionPersistentMemory.rememberMeaningfulEvent(owner, "dimension follow",
                    companion.method_5476().getString() + " followed the player into " + destination + ".", 66);
        }
    }

    /**
     * Stricter than tick: a busy companion is not moved here at all, whereas tick stops its action
     * first.
     */
    private static boolean canAutoMove(CompanionEntity companion) {
        return !companion.isShoulderCarried()
                && !companion.isHoldingHands()
                && !companion.isLeadingPlayer()
                && !companion.isBusyWithAction()
                && !companion.isStaying();
    }

    private static boolean isLostFromOwner(CompanionEntity companion, class_3222 owner) {
        if (companion.method_37908() != owner.method_51469()) {
            return true;
        }
        // Example: at 101 blocks the squared distance is 10201, above 10000, so it counts as lost;
        // exactly 100 blocks does not.
        return companion.method_5858(owner) > LOST_DISTANCE_SQUARED;
    }

    private static boolean isPromptOnCooldown(UUID ownerUuid, long now) {
        Long lastPromptAt = LAST_PROMPT_AT.get(ownerUuid);
        // Example: last prompt at t, now at t + 30000 ms gives 30000 < 45000, so still on
        // cooldown; at t + 45000 it is clear.
        return lastPromptAt != null && now - lastPromptAt < PROMPT_COOLDOWN_MILLIS;
    }

    private static boolean isDimensionFollowOnCooldown(UUID ownerUuid, String destination, long now) {
        DimensionFollowAttempt lastAttempt = LAST_DIMENSION_FOLLOW_AT.get(ownerUuid);
        return lastAttempt != null
                && lastAttempt.destination().equals(destination)
                && now - lastAttempt.atMillis() < DIMENSION_FOLLOW_COOLDOWN_MILLIS;
    }

    private static String normalize(String message) {
        // Lowercases, turns every run of other characters into a space and collapses spaces;
        // "Yes!!  please" becomes "yes please". Apostrophes stay so "don't" still matches.
        return message.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9' ]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static Response responseFrom(String normalized) {
        if (normalized.isBlank()) return Response.UNKNOWN;
        // No is checked before yes, so "don't teleport to me", which also contains "teleport to
        // me", is read as NO.
        if (isNo(normalized)) return Response.NO;
        if (isYes(normalized)) return Response.YES;
        return Response.UNKNOWN;
    }

    private static boolean isYes(String normalized) {
        // These two phrases count as yes at any length; the word list below applies only to short
        // replies.
        if (normalized.contains("you can teleport") || normalized.contains("teleport to me")) return true;
        if (!isShortReply(normalized)) return false;
        return normalized.equals("y")
                || normalized.equals("yes")
                || normalized.equals("yeah")
                || normalized.equals("yep")
                || normalized.equals("sure")
                || normalized.equals("ok")
                || normalized.equals("okay")
                || normalized.equals("do it")
                || normalized.equals("teleport")
                || normalized.equals("tp")
                || normalized.startsWith("yes ")
                || normalized.startsWith("yeah ")
                || normalized.startsWith("yep ")
                || normalized.startsWith("sure ")
                || normalized.startsWith("ok ")
                || normalized.startsWith("okay ");
    }

    private static boolean isNo(String normalized) {
        if (normalized.contains("do not teleport") || normalized.contains("don't teleport") || normalized.contains("dont teleport")) return true;
        if (!isShortReply(normalized)) return false;
        return normalized.equals("n")
                || normalized.equals("no")
                || normalized.equals("nah")
                || normalized.equals("nope")
                || normalized.equals("not now")
                || normalized.startsWith("no ")
                || normalized.startsWith("nah ")
                || normalized.startsWith("nope ");
    }

    /**
     * Counts spaces in the normalized text; three or more (four words or more) fail, so "yes
     * please" passes but "no i am nowhere" does not.
     */
    private static boolean isShortReply(String normalized) {
        // Avoid treating unrelated normal conversation like "no I am nowhere near you" as
        // an answer. Short confirmation replies are the intended answer to the prompt.
        int spaces = 0;
        for (int i = 0; i < normalized.length(); i++) {
            if (normalized.charAt(i) == ' ' && ++spaces >= 3) return false;
        }
        return true;
    }

    private enum PromptType {
        TELEPORT,
        REMEMBER_AUTO
    }

    private enum Response {
        YES,
        NO,
        UNKNOWN
    }

    private record PendingPrompt(PromptType type, long expiresAtMillis) {
        private boolean isExpired(long now) {
            // Strictly greater, so a reply arriving exactly at expiresAtMillis is still accepted.
            return now > expiresAtMillis;
        }
    }

    private record DimensionFollowAttempt(String destination, long atMillis) {
    }
}
