package com.rentaren.corecompanion.ollama;

/**
 * Consecutive-failure circuit breaker for LLM calls. Once the breaker trips it short-circuits
 * further attempts for {@code openDurationMillis}, then lets exactly one probe through
 * (HALF_OPEN). The probe's result decides whether to close (success) or re-open (failure).
 *
 * <p>Thread-safe: all state is guarded by {@code this}.
 */
public final class LlmCircuitBreaker {
    public enum State { CLOSED, OPEN, HALF_OPEN }

    private final int failureThreshold;
    private final long openDurationMillis;

    private State state = State.CLOSED;
    private int consecutiveFailures = 0;
    private long openedAtMillis = 0L;

    public LlmCircuitBreaker(int failureThreshold, long openDurationMillis) {
        // The threshold is clamped to at least 1 and the duration to at least 0. A zero duration
        // lets the next allowRequest probe immediately.
        this.failureThreshold = Math.max(1, failureThreshold);
        this.openDurationMillis = Math.max(0, openDurationMillis);
    }

    public synchronized State state() {
        return state;
    }

    /**
     * Returns true if a call should proceed. Transitions OPEN -> HALF_OPEN once the backoff has
     * elapsed. While HALF_OPEN, only the first caller gets true (the probe); others get false
     * until recordSuccess/recordFailure resolves it.
     */
    public synchronized boolean allowRequest(long nowMillis) {
        return switch (state) {
            case CLOSED -> true;
            case OPEN -> {
                if (nowMillis - openedAtMillis >= openDurationMillis) {
                    // Changing state inside this synchronized call guarantees that exactly one
                    // caller gets the probe. Later callers hit HALF_OPEN and get false.
                    state = State.HALF_OPEN;
                    yield true;
                }
                yield false;
            }
            case HALF_OPEN -> false;
        };
    }

    public synchronized void recordSuccess(long nowMillis) {
        // Any success closes the breaker from any state and resets the failure count.
        state = State.CLOSED;
        consecutiveFailures = 0;
    }

    public synchronized void recordFailure(long nowMillis) {
        // A failed probe reopens the breaker immediately and restarts the backoff from nowMillis.
        // consecutiveFailures is left unchanged.
        if (state == State.HALF_OPEN) {
            trip(nowMillis);
            return;
        }
        consecutiveFailures++;
        if (consecutiveFailures >= failureThreshold) {
            trip(nowMillis);
        }
    }

    private void trip(long nowMillis) {
        state = State.OPEN;
        openedAtMillis = nowMillis;
    }
}
