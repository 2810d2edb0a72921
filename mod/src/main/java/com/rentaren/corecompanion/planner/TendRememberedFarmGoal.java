/*
 * Builds a four-step goal: walk to the remembered farm location, harvest, replant, then announce
 * that the work is done.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

public final class TendRememberedFarmGoal {
    private TendRememberedFarmGoal() {
    }

    public static Goal create(int requestedAmount) {
        // The requested amount is clamped by FarmCycleGoal before both actions use it; each action
        // also receives 16 as its second argument.
        int amount = FarmCycleGoal.clampAmount(requestedAmount);
        return new SimpleGoal(
                GoalType.TEND_REMEMBERED_FARM,
                "tend remembered farm",
                List.of(
                        new GotoRememberedLocationTask("farm", "go_to_remembered_farm"),
                        new ActionWaitTask(
                                "harvest_remembered_farm",
                                context -> context.companion().getActionController().startHarvest(amount, 16)
                        ),
                        new ActionWaitTask(
                                "replant_remembered_farm",
                                context -> context.companion().getActionController().startReplant(amount, 16)
                        ),
                        new FinishTask()
                )
        );
    }

    private record FinishTask() implements Task {
        @Override
        public String name() {
            return "remembered_farm_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Runs after the earlier tasks in the list, speaks once and succeeds on its first
            // tick.
            context.say("I finished tending the remembered farm.");
            return TaskStatus.SUCCESS;
        }
    }
}
