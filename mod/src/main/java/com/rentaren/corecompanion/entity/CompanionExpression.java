/*
 * Maps four expressions to fixed numeric ids and names, and reads them back from an int or from
 * loose words. Unknown ids fall back to NEUTRAL, while unknown words give an empty Optional.
 */
package com.rentaren.corecompanion.entity;

import java.util.Locale;
import java.util.Optional;

public enum CompanionExpression {
    NEUTRAL(0, "neutral"),
    HAPPY(1, "happy"),
    SAD(2, "sad"),
    ALERT(3, "alert");

    private final int id;
    private final String serializedName;

    CompanionExpression(int id, String serializedName) {
        this.id = id;
        this.serializedName = serializedName;
    }

    public int id() {
        return id;
    }

    public String serializedName() {
        return serializedName;
    }

    /**
     * This compares the stored id, not ordinal(). Any id outside 0–3, such as 7, returns NEUTRAL.
     */
    public static CompanionExpression byId(int id) {
        for (CompanionExpression expression : values()) {
            if (expression.id == id) {
                return expression;
            }
        }
        return NEUTRAL;
    }

    public static Optional<CompanionExpression> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // Trimming and lowercasing with Locale.ROOT make "  Angry " match ALERT regardless of the
        // default locale.
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "neutral", "normal", "calm", "idle" -> Optional.of(NEUTRAL);
            case "happy", "up", "pleased", "excited", "affectionate" -> Optional.of(HAPPY);
            case "sad", "down", "hurt", "upset", "scared" -> Optional.of(SAD);
            case "alert", "angry", "danger", "focused", "watching" -> Optional.of(ALERT);
            default -> Optional.empty();
        };
    }
}
