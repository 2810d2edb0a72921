/*
 * Keeps per-companion Baritone diagnostics: the latest live debug lines and a bounded history of
 * path failures, each with a timestamp, reason, position and debug lines. Both maps are
 * WeakHashMaps keyed by entity, so an entry can vanish once nothing else strongly references that
 * companion. Every public method is synchronized on the class, so callers on different threads see
 * consistent maps. `recentFailures` turns the history into numbered text lines, newest first.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2338;

public final class CompanionBaritoneDebugLog {
	private static final int MAX_FAILURES = 8;
	private static final Map<CompanionEntity, List<String>> LIVE = new WeakHashMap<>();
	private static final Map<CompanionEntity, ArrayDeque<FailureRecord>> FAILURES = new WeakHashMap<>();

	private CompanionBaritoneDebugLog() {
	}

	public static synchronized void updateLive(CompanionEntity companion, List<String> lines) {
		if (companion == null) {
			return;
		}
		if (lines == null || lines.isEmpty()) {
			LIVE.remove(companion);
			return;
		}
		// Stores a copy, so later changes to the caller's list do not change what `live` returns.
		LIVE.put(companion, List.copyOf(lines));
	}

	public static synchronized List<String> live(CompanionEntity companion) {
		List<String> lines = LIVE.get(companion);
		// Returns a copy, or an empty list when nothing is stored or the companion is null.
		return lines == null ? List.of() : List.copyOf(lines);
	}

	public static synchronized void clearLive(CompanionEntity companion) {
		if (companion != null) {
			LIVE.remove(companion);
		}
	}

	public static synchronized void recordFailure(CompanionEntity companion, String reason, List<String> debugLines) {
		if (companion == null) {
			return;
		}
		ArrayDeque<FailureRecord> failures = FAILURES.computeIfAbsent(companion, ignored -> new ArrayDeque<>());
		// Oldest entries are evicted first, so at most MAX_FAILURES are kept once the new record
		// is added.
		while (failures.size() >= MAX_FAILURES) {
			failures.removeFirst();
		}
		failures.addLast(new FailureRecord(
			System.currentTimeMillis(),
			reason == null || reason.isBlank() ? "path failed" : reason.trim(),
			companion.method_24515(),
			debugLines == null ? List.of() : List.copyOf(debugLines)
		));
	}

	// Newest failure first.
	public static synchronized List<String> recentFailures(CompanionEntity companion) {
		ArrayDeque<FailureRecord> failures = FAILURES.get(companion);
		if (failures == null || failures.isEmpty()) {
			return List.of();
		}
		long now = System.currentTimeMillis();
		List<String> lines = new ArrayList<>();
		int index = 1;
		// Iterates in reverse insertion order, so the newest failure is numbered 1.
		for (FailureRecord failure : failures.reversed()) {
			// Whole seconds, rounded down and clamped to zero if the clock went backwards; 2,500
			// ms gives "1. 2s ago: path failed at (x y z)".
			long ageSeconds = Math.max(0L, (now - failure.timestampMillis()) / 1000L);
			lines.add(String.format(
				Locale.ROOT,
				"%d. %ss ago: %s at %s",
				index++,
				ageSeconds,
				failure.reason(),
				format(failure.pos())
			));
			for (String debugLine : failure.debugLines()) {
				lines.add("   " + debugLine);
			}
		}
		return lines;
	}

	/**
	 * Prints the three components of the position in parentheses, or "(unknown)" for null.
	 */
	static String format(class_2338 pos) {
		if (pos == null) {
			return "(unknown)";
		}
		return "(" + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + ")";
	}

	private record FailureRecord(long timestampMillis, String reason, class_2338 pos, List<String> debugLines) {
	}
}
