/*
 * Tracks, in memory only, the tick at which each player may run each interaction again. consume
 * checks isReady and then stores the new expiry, remainingTicks reports the wait, and
 * clearForPlayer drops all of one player's entries.
 */
package com.rentaren.corecompanion.interaction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-(player × interaction) cooldowns. Transient (not persisted).
 */
public final class InteractionCooldowns {
    private static final Map<UUID, Map<String, Long>> COOLDOWNS = new ConcurrentHashMap<>();

    private InteractionCooldowns() {
    }

    public static boolean isReady(UUID playerUuid, String interactionId, long currentTick) {
        Map<String, Long> playerCooldowns = COOLDOWNS.get(playerUuid);
        if (playerCooldowns == null) {
            return true;
        }
        Long expiresAt = playerCooldowns.get(interactionId);
        // Expiry is inclusive: a 20-tick cooldown consumed at tick 100 stores 120, so tick 119 is
        // refused and tick 120 is ready.
        return expiresAt == null || currentTick >= expiresAt;
    }

    /**
     * Checks the cooldown and, when allowed, records a new one.
     * Returns {@code true} when the interaction may run now.
     */
    public static boolean consume(UUID playerUuid, String interactionId, long currentTick, int cooldownTicks) {
        if (!isReady(playerUuid, interactionId, currentTick)) {
            return false;
        }
        // A cooldown of zero or less records nothing, so NO_COOLDOWN interactions never block.
        if (cooldownTicks > 0) {
            COOLDOWNS.computeIfAbsent(playerUuid, ignored -> new ConcurrentHashMap<>())
                    .put(interactionId, currentTick + cooldownTicks);
        }
        return true;
    }

    public static long remainingTicks(UUID playerUuid, String interactionId, long currentTick) {
        Map<String, Long> playerCooldowns = COOLDOWNS.get(playerUuid);
        if (playerCooldowns == null) {
            return 0L;
        }
        Long expiresAt = playerCooldowns.get(interactionId);
        // Clamped at zero, so an expiry already passed reads as 0 rather than negative.
        return expiresAt == null ? 0L : Math.max(0L, expiresAt - currentTick);
    }

    public static void clearForPlayer(UUID playerUuid) {
        COOLDOWNS.remove(playerUuid);
    }
}
