package com.rentaren.corecompanion.memory;

import java.util.Locale;

/**
 * Pure time-decay logic for the companion's current mood. A stored mood is faded at
 * read time:
 *
 * <ul>
 *   <li>intensity decays from 100 toward 0 with the given half-life, and</li>
 *   <li>once the intensity drops below {@link #FADE_THRESHOLD} the mood reads as
 *       {@value #NEUTRAL_MOOD}.</li>
 * </ul>
 */
public final class MoodDecay {
	public static final String NEUTRAL_MOOD = "calm";
	private static final int FADE_THRESHOLD = 20;

	private MoodDecay() {
	}

	/**
	 * How strongly a memory touched {@code ageMillis} ago still counts, on a 0-100 scale.
	 * Halves every {@code halfLifeMillis}.
	 */
	public static int intensityAt(long ageMillis, long halfLifeMillis) {
		// A zero or negative age, for example from a clock moving backwards, counts as full
		// strength.
		if (ageMillis <= 0) {
			return 100;
		}
		// A zero or negative half-life means the memory fades at once.
		if (halfLifeMillis <= 0) {
			return 0;
		}
		// An age of one half-life gives 50, and two half-lives give 25; the clamp keeps rounding
		// inside 0 to 100.
		double factor = Math.pow(0.5, (double) ageMillis / (double) halfLifeMillis);
		long pct = Math.round(100.0 * factor);
		return (int) Math.max(0, Math.min(100, pct));
	}

	/**
	 * The mood to show after applying time-decay to a previously stored mood. A neutral
	 * stored mood passes through; a stored mood that has faded below {@link #FADE_THRESHOLD}
	 * reads as {@value #NEUTRAL_MOOD}.
	 */
	public static String decayedMood(String storedMood, long ageMillis, long halfLifeMillis) {
		if (storedMood == null) {
			// A missing mood becomes an empty string, never null.
			return "";
		}
		String mood = storedMood.trim().toLowerCase(Locale.ROOT);
		if (mood.isEmpty() || mood.equals(NEUTRAL_MOOD)) {
			return mood;
		}
		// A strength of 20 keeps the mood, so it fades to calm just past about 2.3 half-lives.
		return intensityAt(ageMillis, halfLifeMillis) >= FADE_THRESHOLD ? mood : NEUTRAL_MOOD;
	}
}
