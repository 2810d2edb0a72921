/*
 * Builds a goal that first runs the torch and food acquisition tasks, then a final task that hands
 * the torches and food to the owner and reports what was given.
 */
package com.rentaren.corecompanion.planner;

import java.util.ArrayList;
import java.util.List;

public final class PrepareMiningTripGoal {
    private static final int DEFAULT_TORCHES = 16;
    private static final int DEFAULT_FOOD = 4;

    private PrepareMiningTripGoal() {}

    public static Goal create(int requestedTorches) {
        // Zero or less falls back to 16, and large requests are capped at 64; for example, 100
        // becomes 64.
        int torches = requestedTorches <= 0 ? DEFAULT_TORCHES : Math.min(64, requestedTorches);
        List<Task> tasks = new ArrayList<>();
        tasks.addAll(GetTorchesGoal.acquireTasks(torches));
        tasks.addAll(GetFoodGoal.acquireTasks(DEFAULT_FOOD));
        tasks.add(new PrepareTask(torches));
        return new SimpleGoal(GoalType.PREPARE_MINING_TRIP, "prepare mining supplies", tasks);
    }

    public static int defaultAmount() {
        return DEFAULT_TORCHES;
    }

    private record PrepareTask(int torches) implements Task {
        @Override
        public String name() {
            return "prepare_mining_supplies";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            int givenTorches = PlannerInventory.giveTorchesToPlayer(context.companion(), context.owner(), torches);
            int givenFood = PlannerInventory.giveFoodToPlayer(context.companion(), context.owner(), DEFAULT_FOOD);
            StringBuilder message = new StringBuilder("Mining prep done.");
            if (givenTorches > 0) {
                message.append(" I gave you ").append(givenTorches).append(" torch");
                message.append(givenTorches == 1 ? "" : "es").append('.');
            }
            if (givenFood > 0) {
                message.append(" I gave you ").append(givenFood).append(" food item");
                message.append(givenFood == 1 ? "" : "s").append('.');
            }
            if (givenTorches == 0 && givenFood == 0) {
                message.append(" I do not have torches or food packed, but I will keep valuables protected by default.");
            }
            context.say(message.toString());
            return TaskStatus.SUCCESS;
        }
    }
}
