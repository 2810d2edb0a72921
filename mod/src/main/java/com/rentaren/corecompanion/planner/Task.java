/*
 * One goal step: tick reports a TaskStatus; start and stop default to doing nothing, failureReason
 * to empty.
 */
package com.rentaren.corecompanion.planner;

public interface Task {
    String name();

    default void start(GoalContext context) {
    }

    TaskStatus tick(GoalContext context);

    default void stop(GoalContext context) {
    }

    default String failureReason() {
        return "";
    }
}
