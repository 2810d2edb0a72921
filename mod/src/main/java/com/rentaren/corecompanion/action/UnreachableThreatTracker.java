/*
 * Keeps a process-wide, thread-safe map from mob UUID to a wall-clock expiry 30 seconds ahead.
 * Marking a UUID again moves its expiry forward. Lookups treat null as reachable, and an expired
 * entry is removed on lookup and reported as reachable.
 */
package com.rentaren.corecompanion.action;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UnreachableThreatTracker {
    // How long a threat that could not be reached is ignored.
    private static final long DEFAULT_COOLDOWN_MS = 30_000L;

    private static final Map<UUID, Long> UNREACHABLE_UNTIL = new ConcurrentHashMap<>();

    private UnreachableThreatTracker() {
    }

    public static void markUnreachable(UUID mobUuid) {
        if (mobUuid == null) {
            return;
        }
        UNREACHABLE_UNTIL.put(mobUuid, System.currentTimeMillis() + DEFAULT_COOLDOWN_MS);
    }

    public static boolean isUnreachable(UUID mobUuid) {
        if (mobUuid == null) {
            return false;
        }

        Long until = UNREACHABLE_UNTIL.get(mobUuid);
        if (until == null) {
            return false;
        }

        // Strictly greater, so the entry still counts as unreachable at the exact expiry
        // millisecond.
        if (System.currentTimeMillis() > until) {
            UNREACHABLE_UNTIL.remove(mobUuid);
            return false;
        }

        return true;
    }
}
