/*
 * Builds one prepare-toolkit goal by chaining the torch goal's tasks, the food goal's tasks for 3
 * food, and a final task that hands the owner a pickaxe. The torch count is clamped before use,
 * and the pickaxe task succeeds or fails within a single tick.
 */
package com.rentaren.corecompanion.planner;

import java.util.ArrayList;
import java.util.List;

public final class PrepareToolkitGoal {
    private static final int DEFAULT_TORCHES = 16;
    private static final int DEFAULT_FOOD = 3;

    private PrepareToolkitGoal() {
    }

    public static Goal create(int requestedTorches) {
        // Non-positive requests fall back to 16 and large ones are capped at 64, so 0 gives 16,
        // 100 gives 64 and 10 stays 10.
        int torches = requestedTorches <= 0 ? DEFAULT_TORCHES : Math.min(64, requestedTorches);
        List<Task> tasks = new ArrayList<>();
        tasks.addAll(GetTorchesGoal.create(torches).tasks());
        tasks.addAll(GetFoodGoal.create(DEFAULT_FOOD).tasks());
        tasks.add(new GivePickaxeTask());
        return new SimpleGoal(GoalType.PREPARE_TOOLKIT, "prepare resource toolkit", tasks);
    }

    public static int defaultAmount() {
        return DEFAULT_TORCHES;
    }

    private static final class GivePickaxeTask implements Task {
        private String failureReason = "";

        @Override
        public String name() {
            return "give_pickaxe";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // A returned count of zero or less means no pickaxe was handed over, which fails the
            // whole goal.
            int given = PlannerInventory.givePickaxeToPlayer(context.companion(), context.owner());
            if (given <= 0) {
                failureReason = "I could not find or craft a pickaxe. I need an existing pickaxe, or cobblestone/wood and sticks.";
                return TaskStatus.FAILED;
            }
            context.say("Toolkit ready. I gave you a pickaxe too.");
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
