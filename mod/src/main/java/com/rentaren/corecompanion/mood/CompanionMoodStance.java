/*
 * Maps the owner's free-text mood to one of five MoodStance values, and maps each stance to a
 * fixed MoodProfile of tuning numbers. current finds the companion's owner and reads that owner's
 * mood from CompanionPersistentMemory. stanceFor classifies the text by keyword substrings,
 * profile turns the stance into numbers, and currentProfile chains these steps. A null companion,
 * a missing owner, or a null or blank mood each end at NEUTRAL.
 */
package com.rentaren.corecompanion.mood;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.Locale;

import net.minecraft.class_3222;

public final class CompanionMoodStance {
    /**
     * Each keyword is matched as a substring of the lowercased mood, so a stem such as "depress"
     * also matches "depressed" and "depression". Entries must be lowercase or they can never
     * match.
     */
    private static final String[] WITHDRAWN_WORDS = {
            "scared", "afraid", "fear", "tired", "exhausted", "hurt", "lonely",
            "sad", "anxious", "nervous", "gloomy", "melancholy", "upset",
            "sulk", "withdrawn", "miserable", "depress", "drained", "weary",
            "timid", "insecure"
    };
    private static final String[] PROTECTIVE_WORDS = {
            "protective", "angry", "anger", "furious", "focused", "worried", "wary",
            "alert", "vigilant", "on edge", "on-edge", "determined", "fierce",
            "defensive", "tense", "guarded", "fed up", "irritated", "annoyed"
    };
    private static final String[] AFFECTIONATE_WORDS = {
            "happy", "content", "loving", "affection", "playful", "flirt", "warm",
            "cheerful", "joyful", "smitten", "tender", "fond", "glad", "sweet",
            "cozy", "snuggl", "adoring", "romantic"
    };
    private static final String[] EAGER_WORDS = {
            "excited", "eager", "energetic", "energized", "curious", "motivated",
            "restless", "pumped", "enthusiastic", "keen", "lively", "adventurous",
            "thrilled", "giddy"
    };

    private CompanionMoodStance() {
    }

    /**
     * The lists are checked in a fixed priority (withdrawn, protective, affectionate, eager) and
     * the first hit wins. "happy but tired" yields WITHDRAWN because "tired" is tested before
     * "happy". Text that matches no list is NEUTRAL.
     */
    public static MoodStance stanceFor(String mood) {
        if (mood == null || mood.isBlank()) {
            return MoodStance.NEUTRAL;
        }
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String text = mood.toLowerCase(Locale.ROOT);
        if (containsAny(text, WITHDRAWN_WORDS)) {
            return MoodStance.WITHDRAWN;
        }
        if (containsAny(text, PROTECTIVE_WORDS)) {
            return MoodStance.PROTECTIVE;
        }
        if (containsAny(text, AFFECTIONATE_WORDS)) {
            return MoodStance.AFFECTIONATE;
        }
        if (containsAny(text, EAGER_WORDS)) {
            return MoodStance.EAGER;
        }
        return MoodStance.NEUTRAL;
    }

    /**
     * NEUTRAL reuses the shared MoodProfile.NEUTRAL instance, while the other stances build a new
     * record on each call. Because this is a switch expression over the enum, a new MoodStance
     * constant won't compile until it has a case here. A null stance makes the switch throw.
     */
    public static MoodProfile profile(MoodStance stance) {
        return switch (stance) {
            case NEUTRAL -> MoodProfile.NEUTRAL;
            case AFFECTIONATE -> new MoodProfile(-1.0, 0.6, 1.0, false, 1.0, 1.0, 0.0f);
            case EAGER -> new MoodProfile(0.0, 1.0, 0.6, false, 1.0, 0.7, 0.0f);
            // PROTECTIVE is the only stance that sets biasGuardWhenIdle and the only one with a
            // negative retreat ratio delta.
            case PROTECTIVE -> new MoodProfile(-1.0, 1.5, 1.0, true, 1.25, 1.0, -0.08f);
            case WITHDRAWN -> new MoodProfile(1.5, 2.5, 2.0, false, 1.0, 1.0, 0.12f);
        };
    }

    public static MoodStance current(CompanionEntity companion) {
        if (companion == null) {
            return MoodStance.NEUTRAL;
        }
        class_3222 owner = companion.getOwner();
        if (owner == null) {
            return MoodStance.NEUTRAL;
        }
        return stanceFor(CompanionPersistentMemory.getCurrentMood(owner));
    }

    public static MoodProfile currentProfile(CompanionEntity companion) {
        return profile(current(companion));
    }

    private static boolean containsAny(String text, String[] keywords) {
        for (String keyword : keywords) {
            if (text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
