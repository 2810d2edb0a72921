/*
 * Decides whether two events count as repeats: same trimmed type ignoring case, timestamps at most
 * ten minutes apart, and equal non-empty normalized details, so blank details never collapse;
 * occurrenceSuffix renders the repeat count, e.g. 1 gives "", 5 gives " (x5)", 150 gives "
 * (x99+)".
 */
package com.rentaren.corecompanion.memory;

import java.util.Locale;

final class CompanionEventCollapse {
    static final long COLLAPSE_WINDOW_MILLIS = 10L * 60L * 1000L;

    private static final int MAX_RENDERED_OCCURRENCES = 99;

    private CompanionEventCollapse() {}

    static boolean collapses(String typeA, String detailA, long atMillisA, String typeB, String detailB, long atMillisB) {
        if (typeA == null || typeB == null || !typeA.trim().equalsIgnoreCase(typeB.trim())) {
            return false;
        }
        if (Math.abs(atMillisA - atMillisB) > COLLAPSE_WINDOW_MILLIS) {
            return false;
        }
        String normalizedA = normalize(detailA);
        String normalizedB = normalize(detailB);
        return !normalizedA.isEmpty() && !normalizedB.isEmpty() && normalizedA.equals(normalizedB);
    }

    static String normalize(String detail) {
        if (detail == null || detail.isBlank()) {
            return "";
        }
        // Numbers, with any decimal part, become #, and other runs of symbols become one space, so
        // "Zombie x3 at 12.5m!" and "zombie x7 at 4m" both give "zombie x# at #m".
        return detail.toLowerCase(Locale.ROOT)
            .replaceAll("[0-9]+(\\.[0-9]+)?", "#")
            .replaceAll("[^\\p{L}\\p{N}#]+", " ")
            .trim()
            .replaceAll("\\s+", " ");
    }

    static String occurrenceSuffix(int occurrences) {
        if (occurrences <= 1) {
            return "";
        }
        return occurrences > MAX_RENDERED_OCCURRENCES ? " (x" + MAX_RENDERED_OCCURRENCES + "+)" : " (x" + occurrences + ")";
    }
}
