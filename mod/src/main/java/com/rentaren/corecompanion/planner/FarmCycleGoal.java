/*
 * Builds a farm goal that harvests, then replants, then speaks a closing line. The amount goes
 * through clampAmount, and the display name is singular only for exactly one crop.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

public final class FarmCycleGoal {
    private static final int DEFAULT_AMOUNT = 16;

    private FarmCycleGoal() {
    }

    public static Goal create(int requestedAmount) {
        int amount = clampAmount(requestedAmount);
        // For example, an amount of 1 gives "tend 1 crop" and 5 gives "tend 5 crops".
        return new SimpleGoal(
                GoalType.FARM_CYCLE,
                "tend " + amount + " crop" + (amount == 1 ? "" : "s"),
                List.of(
                        new ActionWaitTask("harvest_crops", context -> context.companion().getActionController().startHarvest(amount, 16)),
                        new ActionWaitTask("replant_crops", context -> context.companion().getActionController().startReplant(amount, 16)),
                        new FinishTask(amount)
                )
        );
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /**
     * Non-positive values become the default of 16 and anything above 32 becomes 32, so -3 gives
     * 16, 40 gives 32 and 7 stays 7.
     */
    public static int clampAmount(int amount) {
        if (amount <= 0) {
            return DEFAULT_AMOUNT;
        }
        return Math.min(amount, 32);
    }

    /**
     * Speaks a fixed line and succeeds on the first tick.
     */
    private record FinishTask(int amount) implements Task {
        @Override
        public String name() {
            return "farm_cycle_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            context.say("I finished the farm pass.");
            return TaskStatus.SUCCESS;
        }
    }
}
