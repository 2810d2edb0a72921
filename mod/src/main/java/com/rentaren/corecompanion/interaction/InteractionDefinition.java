package com.rentaren.corecompanion.interaction;

import org.jetbrains.annotations.Nullable;

/**
 * One entry in the extensible companion-interaction registry. Every
 * interaction has a stable id, a display name, a category for panel
 * grouping, and the gate fields below.
 */
public record InteractionDefinition(
        String id,
        String displayName,
        String category,
        double range,
        /** Cooldown per-player, in ticks. 0 = no cooldown. */
        int cooldownTicks,
        RelationshipLevel minRelationship,
        @Nullable String emoteId,
        boolean requiresConsent,
        /** Config toggle key gating this interaction, if any. */
        @Nullable String configToggle,
        /**
         * When non-null: the interaction runs this action command
         * instead of an emote.
         */
        @Nullable String actionCommand
) {
    public static final double DEFAULT_RANGE = 4.0D;
    public static final int NO_COOLDOWN = 0;

    /** Constructor for definitions with no action command. */
    public InteractionDefinition(String id, String displayName, String category, double range,
            int cooldownTicks, RelationshipLevel minRelationship, @Nullable String emoteId,
            boolean requiresConsent, @Nullable String configToggle) {
        // The short form leaves actionCommand null, so the interaction is special unless emoteId
        // is set.
        this(id, displayName, category, range, cooldownTicks, minRelationship,
                emoteId, requiresConsent, configToggle, null);
    }

    /** Special interactions have no emote and no action command. */
    public boolean isSpecialInteraction() {
        // Special interactions are neither emotes nor action commands.
        return emoteId == null && actionCommand == null;
    }
}
