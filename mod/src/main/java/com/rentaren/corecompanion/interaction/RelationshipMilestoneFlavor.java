/*
 * Supplies the emote id and first-memory sentence used when a relationship reaches a new tier.
 */
package com.rentaren.corecompanion.interaction;

public final class RelationshipMilestoneFlavor {
    private RelationshipMilestoneFlavor() {
    }

    /**
     * STRANGER gets an empty id. Of these ids, only "high_five", "lean", "hug" and "kiss" are
     * paired modes in PairedEmoteLock.
     */
    public static String emoteForTier(RelationshipLevel newLevel) {
        return switch (newLevel) {
            case ACQUAINTANCE -> "wave";
            case FRIEND -> "high_five";
            case CLOSE -> "lean";
            case DATING -> "hug";
            case BONDED -> "kiss";
            default -> "";
        };
    }

    /**
     * A null or blank name becomes "She". For example, (null, DATING) gives "She and the player
     * started dating for the first time."
     */
    public static String firstMemoryDetail(String companionName, RelationshipLevel newLevel) {
        String name = companionName == null || companionName.isBlank() ? "She" : companionName;
        return name + " and the player " + milestoneMoment(newLevel) + " for the first time.";
    }

    private static String milestoneMoment(RelationshipLevel newLevel) {
        return switch (newLevel) {
            case ACQUAINTANCE -> "started warming up to each other";
            case FRIEND -> "became real friends";
            case CLOSE -> "grew close";
            case DATING -> "started dating";
            case BONDED -> "became bonded partners";
            default -> "grew closer";
        };
    }
}
