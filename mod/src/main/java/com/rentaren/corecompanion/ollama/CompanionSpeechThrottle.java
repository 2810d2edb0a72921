/*
 * Limits how often companion speech is allowed for each player by keeping each player's last
 * speaking time in a static concurrent map keyed by UUID. maySpeak and recordSpoken are separate
 * check and record calls. claim does both in one atomic map update. clearForPlayer drops a
 * player's entry.
 */
package com.rentaren.corecompanion.ollama;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Per-player cooldown between spoken companion utterances.
 */
public final class CompanionSpeechThrottle {
    /**
     * Minimum gap of 8 seconds between utterances for the same player.
     */
    private static final long MIN_GAP_MS = 8_000L;
    private static final Map<UUID, Long> LAST_SPOKE_AT = new ConcurrentHashMap<>();

    private CompanionSpeechThrottle() {
    }

    public static boolean maySpeak(class_3222 player) {
        if (player == null) {
            return false;
        }
        Long last = LAST_SPOKE_AT.get(player.method_5667());
        // With the last time at 1000 ms, at 8999 ms the gap is 7999, so this returns false; at
        // 9000 ms it returns true.
        return last == null || System.currentTimeMillis() - last >= MIN_GAP_MS;
    }

    public static void recordSpoken(class_3222 player) {
        if (player != null) {
            LAST_SPOKE_AT.put(player.method_5667(), System.currentTimeMillis());
        }
    }

    /**
     * Atomically gates a spoken utterance: checks the cooldown and records the new time in one step.
     */
    public static boolean claim(class_3222 player) {
        if (player == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A one-element array lets the lambda report its decision, since a lambda cannot assign a
        // local variable.
        boolean[] claimed = new boolean[] { false };
        // ConcurrentHashMap runs compute atomically for each key, so two racing claims cannot both
        // succeed. Returning the old time on refusal keeps the cooldown from being extended.
        LAST_SPOKE_AT.compute(player.method_5667(), (uuid, last) -> {
            if (last != null && now - last < MIN_GAP_MS) {
                return last;
            }
            claimed[0] = true;
            return now;
        });
        return claimed[0];
    }

    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid != null) {
            LAST_SPOKE_AT.remove(playerUuid);
        }
    }
}
