/*
 * Builds a goal that gathers a small number of edible items, or melon slices when asked, and then
 * hands them to the owner. The acquire task is a tick-driven loop: it starts one controller
 * action, waits while the controller is busy, starts an item pickup, re-checks the carried count,
 * and moves on to the next action until the count is met or its attempts run out. The give task
 * runs next in the same goal and transfers up to the requested count. acquireTasks returns the
 * acquire step alone, with the same clamping and null handling, for callers that assemble their
 * own task list.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2960;

public final class GetFoodGoal {
    private static final int DEFAULT_AMOUNT = 3;

    // Animals hunted for food, in order; after each hunt the next type is tried.
    private static final List<class_2960> FOOD_MOBS = List.of(
            class_2960.method_60656("pig"),
            class_2960.method_60656("cow"),
            class_2960.method_60656("chicken"),
            class_2960.method_60656("sheep"));

    private GetFoodGoal() {
    }

    public static Goal create(int requestedAmount) {
        return create(requestedAmount, GoalRequest.FoodTarget.GENERIC);
    }

    /**
     * A null target is treated as GENERIC; the description is pluralised by count, so amount 1
     * with MELON reads "get 1 melon slice".
     */
    public static Goal create(int requestedAmount, GoalRequest.FoodTarget foodTarget) {
        int amount = clampAmount(requestedAmount);
        GoalRequest.FoodTarget target = foodTarget == null ? GoalRequest.FoodTarget.GENERIC : foodTarget;
        return new SimpleGoal(GoalType.GET_FOOD,
                target == GoalRequest.FoodTarget.MELON
                        ? "get " + amount + " melon slice" + (amount == 1 ? "" : "s")
                        : "get " + amount + " food item" + (amount == 1 ? "" : "s"),
                List.of(new AcquireFoodTask(amount, target), new GiveFoodTask(amount, target)));
    }

    public static List<Task> acquireTasks(int requestedAmount) {
        return acquireTasks(requestedAmount, GoalRequest.FoodTarget.GENERIC);
    }

    public static List<Task> acquireTasks(int requestedAmount, GoalRequest.FoodTarget foodTarget) {
        GoalRequest.FoodTarget target = foodTarget == null ? GoalRequest.FoodTarget.GENERIC : foodTarget;
        return List.of(new AcquireFoodTask(clampAmount(requestedAmount), target));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /**
     * Non-positive requests fall back to 3 and larger ones stop at 6; clampAmount(0) is 3 and
     * clampAmount(10) is 6.
     */
    public static int clampAmount(int amount) {
        if (amount <= 0) {
            return DEFAULT_AMOUNT;
        }
        return Math.min(amount, 6);
    }

    private static final class AcquireFoodTask implements Task {
        private final int amount;
        private final GoalRequest.FoodTarget foodTarget;
        /**
         * Index of the next FOOD_MOBS entry to hunt.
         */
        private int mobIndex;
        // How many melon mining runs we have started; capped at three.
        private int mineAttempts;
        // True while we are waiting out a hunt / mine so we pick up the drops afterwards.
        private boolean awaitingCollect;
        // Set on the tick we arm a collect, so the next tick re-checks inventory before mining.
        private boolean justCollected;
        private String failureReason = "";

        private AcquireFoodTask(int amount, GoalRequest.FoodTarget foodTarget) {
            this.amount = amount;
            this.foodTarget = foodTarget;
        }

        @Override
        public String name() {
            return "acquire_food";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Checked first on every tick, so food gained any way, including drops picked up
            // during an action, ends the task.
            if (carriedFood(context) >= amount) {
                return TaskStatus.SUCCESS;
            }
            // Only one controller action runs at a time; while it does, nothing new is started.
            if (context.companion().getActionController().isBusy()) {
                return TaskStatus.RUNNING;
            }
            // First idle tick after a hunt or mine: after one more count check, a pickup starts
            // with a filter that matches the target.
            if (awaitingCollect) {
                awaitingCollect = false;
                justCollected = true;
                if (carriedFood(context) >= amount) {
                    return TaskStatus.SUCCESS;
                }
                if (foodTarget == GoalRequest.FoodTarget.MELON) {
                    context.companion().getActionController().startCollectItems(
                            amount,
                            16,
                            PlannerInventory::isMelonSliceStack,
                            "melon slices");
                } else {
                    context.companion().getActionController().startCollectItems(
                            amount,
                            16,
                            PlannerInventory::isFoodStack,
                            "food");
                }
                return TaskStatus.RUNNING;
            }
            // Second idle tick, after the pickup: one more check before the next hunt or mine, so
            // each cycle is action, pickup, check.
            if (justCollected) {
                justCollected = false;
                if (carriedFood(context) >= amount) {
                    return TaskStatus.SUCCESS;
                }
            }
            if (foodTarget == GoalRequest.FoodTarget.MELON) {
                // At most three mine runs; if the third pickup still falls short, the task fails.
                if (mineAttempts < 3) {
                    mineAttempts++;
                    // Mines a third of the missing slices, rounded up, between 1 and 8 blocks;
                    // amount 6 with 0 carried gives (6 + 2) / 3 = 2 blocks, and with 5 carried
                    // gives (1 + 2) / 3 = 1.
                    int blocksToMine = Math.max(1, Math.min(8, (amount - carriedFood(context) + 2) / 3));
                    context.companion().getActionController().startMineCollectingDrops(
                            class_2960.method_60656("melon"),
                            class_2246.field_46283,
                            blocksToMine,
                            24,
                            PlannerInventory::isMelonSliceStack);
                    awaitingCollect = true;
                    return TaskStatus.RUNNING;
                }
                int carried = PlannerInventory.countMelonSlices(context.companion());
                failureReason = "I could not collect enough melon. I only found " + carried + "/" + amount + " slice(s).";
                return TaskStatus.FAILED;
            }
            // Non-melon path: hunts the next animal type, and mobIndex advances even if that hunt
            // finds nothing.
            if (mobIndex < FOOD_MOBS.size()) {
                class_2960 mob = FOOD_MOBS.get(mobIndex++);
                context.companion().getActionController().startHuntEntity(mob, 1, 16);
                awaitingCollect = true;
                return TaskStatus.RUNNING;
            }
            // All four types have been tried without reaching the amount; the reason reports what
            // is carried.
            int carried = PlannerInventory.countFood(context.companion());
            failureReason = "I could not collect enough food. I only found " + carried + "/" + amount + " edible item(s).";
            return TaskStatus.FAILED;
        }

        private int carriedFood(GoalContext context) {
            // Only MELON counts melon slices alone; every other target counts any food item.
            return foodTarget == GoalRequest.FoodTarget.MELON
                    ? PlannerInventory.countMelonSlices(context.companion())
                    : PlannerInventory.countFood(context.companion());
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    private static final class GiveFoodTask implements Task {
        private final int amount;
        private final GoalRequest.FoodTarget foodTarget;
        private String failureReason = "";

        private GiveFoodTask(int amount, GoalRequest.FoodTarget foodTarget) {
            this.amount = amount;
            this.foodTarget = foodTarget;
        }

        @Override
        public String name() {
            return "give_food";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            int carried = foodTarget == GoalRequest.FoodTarget.MELON
                    ? PlannerInventory.countMelonSlices(context.companion())
                    : PlannerInventory.countFood(context.companion());
            if (carried <= 0) {
                failureReason = foodTarget == GoalRequest.FoodTarget.MELON
                        ? "I do not have any melon slices to give you."
                        : "I do not have any food to give you.";
                return TaskStatus.FAILED;
            }
            // Gives no more than requested or carried: amount 3 with 5 carried gives 3, and with 2
            // carried gives 2.
            int targetAmount = Math.min(amount, carried);
            int given = foodTarget == GoalRequest.FoodTarget.MELON
                    ? PlannerInventory.giveMelonSlicesToPlayer(context.companion(), context.owner(), targetAmount)
                    : PlannerInventory.giveFoodToPlayer(context.companion(), context.owner(), targetAmount);
            // A transfer that moves nothing fails; a partial one still succeeds, and the message
            // reports the count actually given.
            if (given <= 0) {
                failureReason = foodTarget == GoalRequest.FoodTarget.MELON
                        ? "I could not transfer the melon slices to you."
                        : "I could not transfer the food to you.";
                return TaskStatus.FAILED;
            }
            if (foodTarget == GoalRequest.FoodTarget.MELON) {
                context.say("Here, I got you " + given + " melon slice" + (given == 1 ? "" : "s") + ".");
            } else {
                context.say("Here, I got you " + given + " food item" + (given == 1 ? "" : "s") + ".");
            }
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
