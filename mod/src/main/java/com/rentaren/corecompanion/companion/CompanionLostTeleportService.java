/*
 * Keeps an owned companion near its owner, one companion at a time, through tick. If the two are
 * in different levels, the companion follows the owner; if it is more than 100 blocks away, it
 * either teleports back on its own or asks a yes/no question, depending on a stored per-owner
 * preference. Chat goes through handleChat, which answers the owner's open prompt; a yes to
 * TELEPORT recalls the companion and then asks a REMEMBER_AUTO question, whose answer is saved to
 * persistent memory. All state lives in three concurrent maps keyed by owner UUID, and
 * clearForPlayer drops all three.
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
 * Keeps buddies close enough to function. If one drifts more than 100 blocks
 * away, this service either quietly teleports it home or asks the player for
 * permission, depending on whether the player allowed automatic teleports.
 */
public final class CompanionLostTeleportService {
    private static final double LOST_DISTANCE_BLOCKS = 100.0D;
    /**
     * Equals 10,000 and is compared directly with the method_5858 result in isLostFromOwner.
     */
    private static final double LOST_DISTANCE_SQUARED = LOST_DISTANCE_BLOCKS * LOST_DISTANCE_BLOCKS;
    /**
     * LAST_PROMPT_AT is stamped after prompts, auto-teleports and every answer, so any of them
     * starts a 45-second quiet period for that owner.
     */
    private static final long PROMPT_COOLDOWN_MILLIS = 45_000L;
    /**
     * Because tick also skips while a prompt is open and unexpired, a prompt posted at t=0 blocks
     * re-asking until after t=60,000, even though the cooldown ended at t=45,000.
     */
    private static final long RESPONSE_EXPIRY_MILLIS = 60_000L;
    /**
     * Repeat follows are blocked only when the destination string matches; a different destination
     * can be attempted at once.
     */
    private static final long DIMENSION_FOLLOW_COOLDOWN_MILLIS = 3_000L;

    /**
     * Holds at most one open prompt per owner, and a later put replaces the earlier prompt.
     */
    private static final Map<UUID, PendingPrompt> PENDING = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_PROMPT_AT = new ConcurrentHashMap<>();
    private static final Map<UUID, DimensionFollowAttempt> LAST_DIMENSION_FOLLOW_AT = new ConcurrentHashMap<>();

    private CompanionLostTeleportService() {
    }

    /**
     * These are the only removals for LAST_PROMPT_AT and LAST_DIMENSION_FOLLOW_AT, so their
     * entries stay until this is called.
     */
    public static void clearForPlayer(UUID playerUuid) {
        PENDING.remove(playerUuid);
        LAST_PROMPT_AT.remove(playerUuid);
        LAST_DIMENSION_FOLLOW_AT.remove(playerUuid);
    }

    public static void tick(CompanionEntity companion) {
        if (companion == null || companion.method_73183().method_8608()) {
            return;
        }

        class_3222 owner = companion.getOwner();
        if (!(owner != null) || !owner.method_5805() || owner.method_14239()) {
            return;
        }

        // Companions that are carried, holding hands, leading or staying are left where they are.
        if (companion.isShoulderCarried() || companion.isHoldingHands() || companion.isLeadingPlayer() || companion.isStaying()) {
            return;
        }

        // This case is routed off before the distance test, so the 100-block check below only runs
        // when both sides are in the same level.
        if (companion.method_73183() != owner.method_51469()) {
            tryFollowOwnerAcrossDimension(owner, companion);
            return;
        }

        if (!isLostFromOwner(companion, owner)) {
            return;
        }

        // The action and goal are cancelled as soon as the companion counts as lost, before any
        // cooldown check, so they are stopped even on ticks when no teleport or prompt follows.
        if (companion.isBusyWithAction()) {
            companion.getActionController().stop();
            companion.getGoalTaskExecutor().cancel("got too far from the owner");
        }

        UUID ownerUuid = owner.method_5667();
        long now = System.currentTimeMillis();

        // Auto mode shares the prompt cooldown, so it makes at most one recall attempt per 45 s.
        // The timestamp is written even if the recall fails, because the result of teleportToOwner
        // is ignored here.
        if (CompanionPersistentMemory.autoTeleportWhenLost(owner)) {
            if (!isPromptOnCooldown(ownerUuid, now)) {
                teleportToOwner(owner, "you got lost and just teleported yourself back to them");
                LAST_PROMPT_AT.put(ownerUuid, now);
            }
            return;
        }

        // An open prompt means the owner has not answered yet, and the question is not repeated.
        PendingPrompt pending = PENDING.get(ownerUuid);
        if (pending != null && !pending.isExpired(now)) {
            return;
        }

        if (isPromptOnCooldown(ownerUuid, now)) {
            return;
        }

        // The prompt and cooldown are recorded before speaking, so the next tick sees them and
        // cannot ask twice.
        PENDING.put(ownerUuid, new PendingPrompt(PromptType.TELEPORT, now + RESPONSE_EXPIRY_MILLIS));
        LAST_PROMPT_AT.put(ownerUuid, now);

        CompanionLineGenerator.speakIntent(
                owner,
                companion,
                "you are lost, far away from them, and you are asking whether you may teleport back to them now — they can answer yes or no",
                false
        );
        CompanionPersistentMemory.rememberMeaningfulEvent(
                owner,
                "lost teleport",
                "Companion asked to teleport back after getting more than 100 blocks away.",
                50
        );
    }


    /**
     * Called when the owner changes dimension. A companion left in the old
     * level that is free to move follows the owner into the new one.
     */
    public static void followOwnerAcrossWorldChange(class_3222 owner) {
        if (owner == null || owner.method_14239() || !owner.method_5805()) {
            return;
        }

        // Only a companion in another level that passes canAutoMove follows. Unlike tick, a busy
        // companion is skipped here rather than having its action cancelled.
        CompanionManager.getFor(owner)
                .filter(companion -> companion.method_73183() != owner.method_51469())
                .filter(CompanionLostTeleportService::canAutoMove)
                .ifPresent(companion -> tryFollowOwnerAcrossDimension(owner, companion));
    }

    /**
     * Returns true only when the message was taken as an answer to a live prompt; no prompt, an
     * expired prompt or an unclear reply gives false.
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
            // The two-argument remove deletes only this same prompt object, so a prompt put in its
            // place meanwhile survives.
            PENDING.remove(playerUuid, pending);
            return false;
        }

        String normalized = normalize(message);
        Response response = responseFrom(normalized);
        if (response == Response.UNKNOWN) {
            return false;
        }

        if (pending.type == PromptType.TELEPORT) {
            handleTeleportAnswer(player, response, now);
        } else {
            handleRememberAnswer(player, response, now);
        }
        return true;
    }

    /**
     * NO closes the prompt and starts the cooldown. YES tries a recall; on success it opens a
     * REMEMBER_AUTO prompt with a fresh 60-second window, and on failure it closes the prompt.
     */
    private static void handleTeleportAnswer(class_3222 player, Response response, long now) {
        UUID playerUuid = player.method_5667();
        if (response == Response.NO) {
            PENDING.remove(playerUuid);
            LAST_PROMPT_AT.put(playerUuid, now);
            speakLost(player, "they told you not to teleport, so you will stay where you are for now");
            CompanionPersistentMemory.rememberMeaningfulEvent(
                    player,
                    "lost teleport",
                    "Player declined the companion's lost teleport request.",
                    40
            );
            return;
        }

        // Uses the overload with false, while the other recall paths go through the two-argument
        // form, which passes true.
        if (teleportToOwner(player, "you just teleported back to them, and you are asking whether you may do it automatically next time without asking first — they can answer yes or no", false)) {
            PENDING.put(playerUuid, new PendingPrompt(PromptType.REMEMBER_AUTO, now + RESPONSE_EXPIRY_MILLIS));
            LAST_PROMPT_AT.put(playerUuid, now);
            CompanionPersistentMemory.rememberMeaningfulEvent(
                    player,
                    "lost teleport",
                    "Player allowed the companion to teleport back after getting lost.",
                    60
            );
        } else {
            PENDING.remove(playerUuid);
            LAST_PROMPT_AT.put(playerUuid, now);
            speakLost(player, "you tried to teleport back to them but could not, and you are stuck where you are");
        }
    }

    /**
     * Any recognised reply is final: YES enables auto-teleport and NO disables it. saveIfDirty is
     * called straight after the setting changes.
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
     * Success means recallFor returned a companion; only then is the intent spoken, through that
     * returned companion. An empty result says nothing and returns false.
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
     * Speaks only if the player currently has a companion; otherwise the line is silently dropped.
     */
    private static void speakLost(class_3222 player, String meaning) {
        CompanionManager.getFor(player)
                .ifPresent(companion -> CompanionLineGenerator.speakIntent(player, companion, meaning));
    }

    /**
     * The cooldown key is the owner plus the destination string. For example, an attempt at
     * t=1,000 blocks the same destination at t=2,500 (1,500 < 3,000) and allows it at t=4,000.
     */
    private static void tryFollowOwnerAcrossDimension(class_3222 owner, CompanionEntity companion) {
        UUID ownerUuid = owner.method_5667();
        long now = System.currentTimeMillis();
        String destination = owner.method_51469().method_27983().method_29177().toString();

        if (isDimensionFollowOnCooldown(ownerUuid, destination, now)) {
            return;
        }

        // The attempt is recorded before teleporting, so a failed recall also waits 3 s before the
        // next try.
        LAST_DIMENSION_FOLLOW_AT.put(ownerUuid, new DimensionFollowAttempt(destination, now));
        if (teleportToOwner(owner, "you just followed them through the portal into this new dimension")) {
            // A successful follow drops any open prompt, so a stale lost question can no longer be
            // answered.
            PENDING.remove(ownerUuid);
            CompanionPersistentMemory.rememberMeaningfulEvent(
                    owner,
                    "dimension follow",
                    companion.method_5476().getString() + " followed the player into " + destination + ".",
                    66
            );
        }
    }

    /**
     * Rejects the same four states tick skips, and also busy companions.
     */
    private static boolean canAutoMove(CompanionEntity companion) {
        return !companion.isShoulderCarried()
                && !companion.isHoldingHands()
                && !companion.isLeadingPlayer()
                && !companion.isBusyWithAction()
                && !companion.isStaying();
    }

    private static boolean isLostFromOwner(CompanionEntity companion, class_3222 owner) {
        if (companion.method_73183() != owner.method_51469()) {
            return true;
        }
        return companion.method_5858(owner) > LOST_DISTANCE_SQUARED;
    }

    /**
     * For example, with a last prompt at t=10,000, t=54,999 is still on cooldown, and t=55,000 is
     * not (45,000 is not < 45,000).
     */
    private static boolean isPromptOnCooldown(UUID ownerUuid, long now) {
        Long lastPromptAt = LAST_PROMPT_AT.get(ownerUuid);
        return lastPromptAt != null && now - lastPromptAt < PROMPT_COOLDOWN_MILLIS;
    }

    private static boolean isDimensionFollowOnCooldown(UUID ownerUuid, String destination, long now) {
        DimensionFollowAttempt lastAttempt = LAST_DIMENSION_FOLLOW_AT.get(ownerUuid);
        return lastAttempt != null
                && lastAttempt.destination().equals(destination)
                && now - lastAttempt.atMillis() < DIMENSION_FOLLOW_COOLDOWN_MILLIS;
    }

    /**
     * Example: "Yes!!  Please." becomes "yes please". Apostrophes survive, so "don't" can still
     * match in isNo.
     */
    private static String normalize(String message) {
        return message.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9' ]+", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * NO is tested first, so "yes don't teleport" counts as NO.
     */
    private static Response responseFrom(String normalized) {
        if (normalized.isBlank()) {
            return Response.UNKNOWN;
        }
        if (isNo(normalized)) {
            return Response.NO;
        }
        if (isYes(normalized)) {
            return Response.YES;
        }
        return Response.UNKNOWN;
    }

    /**
     * The phrase checks come before the length limit, so a long message containing "teleport to
     * me" still counts as yes.
     */
    private static boolean isYes(String normalized) {
        if (normalized.contains("you can teleport") || normalized.contains("teleport to me")) {
            return true;
        }
        if (!isShortReply(normalized)) {
            return false;
        }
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
        if (normalized.contains("do not teleport") || normalized.contains("don't teleport") || normalized.contains("dont teleport")) {
            return true;
        }
        if (!isShortReply(normalized)) {
            return false;
        }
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
     * After normalize, words are separated by single spaces, so three spaces means four or more
     * words. "yes please do" is short; "yes please do it" is not.
     */
    private static boolean isShortReply(String normalized) {
        int spaces = 0;
        for (int i = 0; i < normalized.length(); i++) {
            if (normalized.charAt(i) == ' ' && ++spaces >= 3) {
                return false;
            }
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

    /**
     * Uses a strict comparison, so a prompt is still answerable at exactly expiresAtMillis.
     */
    private record PendingPrompt(PromptType type, long expiresAtMillis) {
        private boolean isExpired(long now) {
            return now > expiresAtMillis;
        }
    }

    private record DimensionFollowAttempt(String destination, long atMillis) {
    }
}
