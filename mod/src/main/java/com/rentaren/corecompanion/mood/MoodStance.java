package com.rentaren.corecompanion.mood;

/**
 * Coarse mood stance derived from the owner's current mood text.
 */
public enum MoodStance {
    /**
     * Derived in CompanionMoodStance.stanceFor; NEUTRAL is both the fallback and the no-change
     * profile.
     */
    NEUTRAL,
    AFFECTIONATE,
    WITHDRAWN,
    PROTECTIVE,
    EAGER
}
