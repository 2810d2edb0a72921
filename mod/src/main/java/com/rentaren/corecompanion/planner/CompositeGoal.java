/*
 * Merges several goals into one in order; the result takes the first goal's type and joins all
 * display names with arrows.
 */
package com.rentaren.corecompanion.planner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A single Goal that is the in-order concatenation of the tasks of several goals. Built by {@link #of(List)}.
 */
public record CompositeGoal(GoalType type, String displayName, List<Task> tasks) implements Goal {
    public CompositeGoal {
        // The compact constructor stores an unmodifiable copy of the task list.
        tasks = List.copyOf(tasks);
    }

    public static Goal of(List<Goal> goals) {
        if (goals == null || goals.isEmpty()) {
            throw new IllegalArgumentException("CompositeGoal requires at least one sub-goal");
        }
        if (goals.size() == 1) {
            // A single goal is returned as is, keeping its own record type and name.
            return goals.get(0);
        }
        List<Task> allTasks = new ArrayList<>();
        for (Goal goal : goals) {
            allTasks.addAll(goal.tasks());
        }
        String name = goals.stream().map(Goal::displayName).collect(Collectors.joining(" \u2192 "));
        // For goals "go home" and "tend 16 crops" the name becomes "go home → tend 16 crops", and
        // the type is the first goal's.
        return new CompositeGoal(goals.get(0).type(), name, allTasks);
    }
}
