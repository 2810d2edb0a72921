package com.rentaren.corecompanion.action;

/**
 * Lifecycle of a {@link CompanionPathBackend} task as observed by the calling process.
 */
public enum PathStatus {
    /** No active path. */
    IDLE,
    /** The path engine is actively walking toward a goal. */
    PATHING,
    /** Most recent goal reached. */
    REACHED,
    /** Path engine could not produce any route to the goal. */
    UNREACHABLE,
    /** Path engine started but is no longer making progress toward its goal. */
    STUCK;

    /**
     * Whether this status represents a failure of the current target.
     */
    public boolean isFailure() {
        // Idle, pathing and reached count as non-failures; only unreachable and stuck end the
        // current target as failed.
        return this == UNREACHABLE || this == STUCK;
    }

    /** Human-readable sentence describing this status for a prompt. */
    public String describeForPrompt() {
        return switch (this) {
            case IDLE -> "no active path";
            case PATHING -> "currently pathing toward target";
            case REACHED -> "reached the requested target";
            case UNREACHABLE -> "could not find a path to the target";
            case STUCK -> "stuck while pathing — not making progress";
        };
    }
}
