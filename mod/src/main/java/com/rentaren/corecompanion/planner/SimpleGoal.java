/*
 * Immutable goal record whose constructor stores an unmodifiable snapshot of the task list.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

public record SimpleGoal(GoalType type, String displayName, List<Task> tasks) implements Goal {
    public SimpleGoal {
        // List.copyOf throws on a null list or null task, and later changes to the caller's list
        // do not reach the goal.
        tasks = List.copyOf(tasks);
    }
}
