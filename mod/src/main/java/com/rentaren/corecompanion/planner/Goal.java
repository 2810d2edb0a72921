/*
 * Exposes a goal's type, display name and ordered task list.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

public interface Goal {
    GoalType type();

    String displayName();

    List<Task> tasks();
}
