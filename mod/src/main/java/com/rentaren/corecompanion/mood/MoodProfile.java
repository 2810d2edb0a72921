/*
 * Immutable bundle of follow, cooldown, combat and retreat tuning values, chosen per stance by
 * CompanionMoodStance.profile.
 */
package com.rentaren.corecompanion.mood;

/**
 * Numeric tuning offsets derived from a {@link MoodStance}.
 */
public record MoodProfile(
        double followDistanceDelta,
        double initiationCooldownFactor,
        double suggestionCooldownFactor,
        boolean biasGuardWhenIdle,
        double combatRadiusFactor,
        double roleCooldownFactor,
        float retreatHealthRatioDelta
) {
    /**
     * Baseline profile: both deltas are zero, every factor is 1.0, and there is no idle guard
     * bias.
     */
    public static final MoodProfile NEUTRAL = new MoodProfile(0.0, 1.0, 1.0, false, 1.0, 1.0, 0.0f);
}
