/*
 * Builds a planner goal that lists, in order, a move to the location remembered as base, an
 * explore action on the companion's controller, and a closing message.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

public final class PatrolBaseGoal {
    /**
     * Both values go straight to startExplore, so every patrol uses radius 24 and 4 stops.
     */
    private static final int PATROL_RADIUS = 24;
    private static final int PATROL_STOPS = 4;

    private PatrolBaseGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(
                GoalType.PATROL_BASE,
                "patrol remembered base",
                List.of(
                        new GotoRememberedLocationTask("base", "go_to_remembered_base"),
                        new ActionWaitTask(
                                "patrol_base_area",
                                context -> context.companion().getActionController()
                                        .startExplore(PATROL_RADIUS, PATROL_STOPS)
                        ),
                        new FinishTask()
                )
        );
    }

    /**
     * Speaks a fixed line and reports success on its first tick.
     */
    private record FinishTask() implements Task {
        @Override
        public String name() {
            return "patrol_base_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            context.say("I finished a patrol around the remembered base.");
            return TaskStatus.SUCCESS;
        }
    }
}
