package com.rentaren.corecompanion.reaction;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.AngerOllamaService;

import java.util.Locale;

import net.minecraft.class_3222;

/**
 * Decides whether an escape attempt, owner hit or compliance streak is passed on
 * for a reaction. {@link com.rentaren.corecompanion.ollama.AngerOllamaService}
 * makes the actual decision request.
 */
public final class AngerReactionService {
    /**
     * The spree window is 120 seconds, and four attempts inside it trigger a decision request.
     */
    public static final long ESCAPE_WINDOW_MILLIS = 120_000L;
    public static final int ESCAPE_SPREE_THRESHOLD = 4;
    public static final long PRAISE_INTERVAL_MILLIS = 5L * 60L * 1000L;
    public static final long RETALIATION_COOLDOWN_MILLIS = 30_000L;

    public enum Trigger {
        ESCAPE_SPREE,
        OWNER_HIT,
        COMPLIANCE_PRAISE
    }

    private AngerReactionService() {
    }

    /** Call this after recording an attempt in {@link EscapeAttemptTracker}. */
    public static void escapeAttemptRecorded(CompanionEntity companion, class_3222 player, EscapeAttemptTracker.Kind kind) {
        long nowMillis = System.currentTimeMillis();
        EscapeAttemptTracker attempts = companion.getEscapeAttempts();
        // This call also prunes old attempts from the tracker, so the check changes the tracker's
        // state.
        int recentCount = attempts.countWithinWindow(nowMillis, ESCAPE_WINDOW_MILLIS);
        if (recentCount < ESCAPE_SPREE_THRESHOLD) {
            return;
        }
        if (companion.isRetaliationOnCooldown(nowMillis)) {
            return;
        }

        AngerOllamaService.requestDecision(
            companion,
            player,
            Trigger.ESCAPE_SPREE,
            "The player just escaped (" + kind.name().toLowerCase(java.util.Locale.ROOT)
                + "). That's " + recentCount + " escape attempts in the last " + (ESCAPE_WINDOW_MILLIS / 1000L) + " seconds."
        );
    }

    /** Reports an owner hit unless retaliation is on cooldown; applies no damage itself. */
    public static void ownerHit(CompanionEntity companion, class_3222 attacker, float damage) {
        long nowMillis = System.currentTimeMillis();
        if (companion.isRetaliationOnCooldown(nowMillis)) {
            return;
        }
        AngerOllamaService.requestDecision(
            companion,
            attacker,
            Trigger.OWNER_HIT,
            "The player just hit me for " + String.format(java.util.Locale.ROOT, "%.1f", damage) + " damage."
        );
    }

    /** Requests a praise reaction for time spent on the lead without escaping. */
    public static void compliancePraise(CompanionEntity companion, class_3222 player, long compliantForMillis) {
        // No cooldown check is made here, so callers must decide how often praise is requested.
        // The minutes shown are whole minutes rounded down.
        AngerOllamaService.requestDecision(
            companion,
            player,
            Trigger.COMPLIANCE_PRAISE,
            "The player has gone " + (compliantForMillis / 60_000L) + " minutes on the lead without trying to escape."
        );
    }
}
