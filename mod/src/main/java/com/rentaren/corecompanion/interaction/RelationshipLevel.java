/*
 * Ranks relationship tiers by an integer level from 0 to 5. Comparisons and lookups go through
 * that number rather than the enum order.
 */
package com.rentaren.corecompanion.interaction;

public enum RelationshipLevel {
    STRANGER(0),
    ACQUAINTANCE(1),
    FRIEND(2),
    CLOSE(3),
    DATING(4),
    BONDED(5);

    public final int level;

    RelationshipLevel(int level) {
        this.level = level;
    }

    public boolean isAtLeast(RelationshipLevel required) {
        return level >= required.level;
    }

    /**
     * Any number with no matching tier, such as 7 or -1, falls back to STRANGER.
     */
    public static RelationshipLevel fromLevel(int level) {
        for (RelationshipLevel r : values()) {
            if (r.level == level) return r;
        }
        return STRANGER;
    }
}
