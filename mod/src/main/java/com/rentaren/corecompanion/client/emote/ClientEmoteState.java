/*
 * Keeps client-side emotes by entity id, each with its start time, clamped duration and optional
 * paired player. A reverse map from paired player id to companion id lets a player's pose follow
 * the companion's emote. Emotes expire lazily: getEmoteId drops an entry once its time is up, and
 * the other lookups either go through it or read the map directly.
 */
package com.rentaren.corecompanion.client.emote;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientEmoteState {
	private static final Map<Integer, ActiveEmote> ACTIVE = new ConcurrentHashMap<>();
	private static final Map<Integer, Integer> PLAYER_TO_COMPANION = new ConcurrentHashMap<>();
	/**
	 * Upper bound on duration; at 50 ms per tick this is 30 seconds.
	 */
	private static final int MAX_EMOTE_DURATION_TICKS = 600;

	private ClientEmoteState() {}

	public static void start(int entityId, String emoteId, int durationTicks, int pairedPlayerId) {
		if (emoteId == null || emoteId.isEmpty()) {
			stop(entityId);
			return;
		}
		// Clamps the duration to 0..600 ticks, so a request for 1000 ticks lasts 600.
		int safeDuration = Math.max(0, Math.min(durationTicks, MAX_EMOTE_DURATION_TICKS));
		ActiveEmote previous = ACTIVE.put(entityId, new ActiveEmote(emoteId, System.currentTimeMillis(), safeDuration, pairedPlayerId));
		// The old pairing is removed only if it still points at this entity, and before the new
		// put, so re-pairing the same player is not undone.
		if (previous != null && previous.pairedPlayerId >= 0) {
			PLAYER_TO_COMPANION.remove(previous.pairedPlayerId, entityId);
		}
		if (pairedPlayerId >= 0) {
			PLAYER_TO_COMPANION.put(pairedPlayerId, entityId);
		}
	}

	public static void stop(int entityId) {
		ActiveEmote removed = ACTIVE.remove(entityId);
		if (removed != null && removed.pairedPlayerId >= 0) {
			PLAYER_TO_COMPANION.remove(removed.pairedPlayerId, entityId);
		}
	}

	public static String getEmoteId(int entityId) {
		ActiveEmote emote = ACTIVE.get(entityId);
		if (emote == null) {
			return null;
		}
		long elapsedMs = System.currentTimeMillis() - emote.startMs;
		long durationMs = emote.durationTicks * 50L;
		// Expiry allows a 500 ms grace: 100 ticks is 5000 ms, so the emote is dropped once more
		// than 5500 ms have elapsed.
		if (elapsedMs > durationMs + 500L) {
			stop(entityId);
			return null;
		}
		return emote.emoteId;
	}

	public static float getEmoteProgress(int entityId) {
		ActiveEmote emote = ACTIVE.get(entityId);
		if (emote == null) {
			return 0f;
		}
		long elapsedMs = System.currentTimeMillis() - emote.startMs;
		long durationMs = emote.durationTicks * 50L;
		// Unlike getEmoteId, this does not expire the entry; progress stays capped at 1 after the
		// duration ends.
		return Math.min(1f, (float) elapsedMs / (float) durationMs);
	}

	public static String getPlayerPairedEmoteId(int playerId) {
		Integer companionId = PLAYER_TO_COMPANION.get(playerId);
		return companionId == null ? null : getEmoteId(companionId);
	}

	public static boolean isPlayerLockedInPairedEmote(int playerId) {
		String emoteId = getPlayerPairedEmoteId(playerId);
		if (emoteId == null) {
			return false;
		}
		return switch (emoteId) {
			case "high_five", "lean", "kiss", "hug" -> true;
			default -> false;
		};
	}

	public static int getPlayerPairedCompanionId(int playerId) {
		Integer companionId = PLAYER_TO_COMPANION.get(playerId);
		return companionId == null ? -1 : companionId;
	}

	public static int getCompanionPairedPlayerId(int companionId) {
		ActiveEmote emote = ACTIVE.get(companionId);
		// Calling getEmoteId removes an expired emote, which is then reported as unpaired (-1).
		if (emote == null || getEmoteId(companionId) == null) {
			return -1;
		}
		return emote.pairedPlayerId;
	}

	public static float getPlayerPairedEmoteProgress(int playerId) {
		Integer companionId = PLAYER_TO_COMPANION.get(playerId);
		return companionId == null ? 0f : getEmoteProgress(companionId);
	}

	public static float getPlayerPairedEmoteLoopProgress(int playerId, long loopMs) {
		if (loopMs <= 0) return 0f;
		Integer companionId = PLAYER_TO_COMPANION.get(playerId);
		if (companionId == null || getEmoteId(companionId) == null) return 0f;
		ActiveEmote emote = ACTIVE.get(companionId);
		if (emote == null) return 0f;
		// Wraps elapsed time into the loop: 2500 ms with a 1000 ms loop gives 0.5.
		long elapsedMs = Math.max(0L, System.currentTimeMillis() - emote.startMs);
		return (float) (elapsedMs % loopMs) / (float) loopMs;
	}

	public static void clearAll() {
		ACTIVE.clear();
		PLAYER_TO_COMPANION.clear();
	}

	/**
	 * Clears the id both as a companion and as a player key, and removes every player entry that
	 * still points to it.
	 */
	public static void removeEntity(int entityId) {
		stop(entityId);
		PLAYER_TO_COMPANION.remove(entityId);
		PLAYER_TO_COMPANION.values().removeIf(id -> id == entityId);
	}

	private record ActiveEmote(String emoteId, long startMs, int durationTicks, int pairedPlayerId) {}
}
