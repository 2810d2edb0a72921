/*
 * Keeps one companion's timestamped escape attempts in arrival order, along with the time of the
 * latest attempt and the start of a compliance streak. countWithinWindow trims old attempts from
 * the front and counts what is left. The compliance fields use -1 to mean no streak, and clear
 * resets all three.
 */
package com.rentaren.corecompanion.reaction;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-companion rolling escape attempt counter.
 */
public final class EscapeAttemptTracker {
    public enum Kind {
        YANK,
        SNAP,
        REMOVAL
    }

    private record Attempt(Kind kind, long timestampMillis) {
    }

    private final Deque<Attempt> attempts = new ArrayDeque<>();
    private long lastAttemptMillis = -1L;
    // Start of the current compliance streak, or -1 when none is active.
    private long complianceWindowStartMillis = -1L;

    public void recordAttempt(Kind kind, long timestampMillis) {
        attempts.addLast(new Attempt(kind, timestampMillis));
        lastAttemptMillis = timestampMillis;
    }

    /** Trims anything older than the window, then returns how many remain. */
    public int countWithinWindow(long nowMillis, long windowMillis) {
        // With now at 200000 and a window of 120000, the cutoff is 80000, so an attempt at 80000
        // is kept and one at 79999 is removed. Pruning is permanent, so a later call with a wider
        // window cannot count removed attempts.
        long cutoff = nowMillis - windowMillis;
        pruneOlderThan(cutoff);
        return attempts.size();
    }

    public long millisSinceLastAttempt(long nowMillis) {
        // This value follows the newest recorded attempt even after pruning. With no attempt since
        // creation or clear, it returns Long.MAX_VALUE.
        return lastAttemptMillis < 0L ? Long.MAX_VALUE : nowMillis - lastAttemptMillis;
    }

    public void beginComplianceWindow(long nowMillis) {
        this.complianceWindowStartMillis = nowMillis;
    }

    public void clearComplianceWindow() {
        this.complianceWindowStartMillis = -1L;
    }

    public boolean hasActiveComplianceWindow() {
        return complianceWindowStartMillis >= 0L;
    }

    public long complianceWindowDurationMillis(long nowMillis) {
        // Returns 0 when no streak is active, and otherwise the time elapsed since
        // beginComplianceWindow.
        return complianceWindowStartMillis < 0L ? 0L : nowMillis - complianceWindowStartMillis;
    }

    public void clear() {
        attempts.clear();
        lastAttemptMillis = -1L;
        complianceWindowStartMillis = -1L;
    }

    private void pruneOlderThan(long cutoffMillis) {
        // Only the front of the deque is checked, so this relies on attempts being recorded in
        // non-decreasing timestamp order.
        while (!attempts.isEmpty() && attempts.peekFirst().timestampMillis() < cutoffMillis) {
            attempts.removeFirst();
        }
    }
}
