/*
 * Builds a four-step farm goal: go to the remembered farm, harvest, replant, then deposit items.
 * Harvest and replant each use one ActionWaitTask wrapping a controller action. The go-to step
 * succeeds without moving when no farm is remembered for the owner, or when the farm is in another
 * dimension, so the crop work then happens nearby. The amount is clamped by the same rule as
 * FarmCycleGoal.clampAmount, but written out again here.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.List;
import java.util.Optional;

public final class FarmCycleDepositGoal {
    private static final int DEFAULT_AMOUNT = 16;

    private FarmCycleDepositGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Non-positive requests fall back to 16 and large ones are capped at 32; for example 0
        // gives 16, 50 gives 32 and 5 stays 5.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, 32);
        // The harvest and replant lambdas capture the clamped amount and only run when their task
        // is first ticked.
        return new SimpleGoal(
                GoalType.FARM_CYCLE_DEPOSIT,
                "tend " + amount + " crops and deposit items",
                List.of(
                        new GoToFarmTask(),
                        new ActionWaitTask("harvest_crops", context -> context.companion().getActionController().startHarvest(amount, 16)),
                        new ActionWaitTask("replant_crops", context -> context.companion().getActionController().startReplant(amount, 16)),
                        new DepositTask()
                )
        );
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    private static final class GoToFarmTask implements Task {
        private boolean started;
        /**
         * Set when the remembered farm is not used, so any later tick succeeds at once without
         * polling the controller.
         */
        private boolean skippedRememberedFarm;
        private long actionId;
        private String failureReason = "";

        @Override
        public String name() {
            return "go_to_farm";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (!started) {
                started = true;
                // The lookup uses the owner and the name "farm", so it finds the farm remembered
                // for that owner.
                Optional<CompanionPersistentMemory.RememberedLocationView> location =
                        CompanionPersistentMemory.findRememberedLocation(context.owner(), "farm");
                if (location.isEmpty()) {
                    context.say("I do not have a remembered farm, so I will tend nearby crops instead.");
                    skippedRememberedFarm = true;
                    return TaskStatus.SUCCESS;
                }
                // The owner's current dimension id as a string; a remembered farm with a blank
                // dimension is treated as being in any dimension.
                String currentDimension = context.owner().method_51469().method_27983().method_29177().toString();
                if (!location.get().dimension().isBlank() && !location.get().dimension().equals(currentDimension)) {
                    context.say("The remembered farm is in " + location.get().dimension() + ", so I will tend nearby crops here instead.");
                    skippedRememberedFarm = true;
                    return TaskStatus.SUCCESS;
                }
                context.companion().getActionController().startGoto(location.get().pos());
                actionId = context.companion().getActionController().currentActionId();
                // An id of 0 after startGoto is taken to mean the walk never started.
                if (actionId == 0L) {
                    failureReason = "The go-to-farm action did not start.";
                    return TaskStatus.FAILED;
                }
            }
            if (skippedRememberedFarm) {
                return TaskStatus.SUCCESS;
            }
            CompanionActionController controller = context.companion().getActionController();
            // RUNNING continues for as long as the walk keeps the controller busy.
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // Only the completion of the walk this task started decides the result; an idle
            // controller with no matching completion fails.
            if (completion != null && completion.id() == actionId) {
                if (!completion.successful()) {
                    failureReason = completion.message();
                    return TaskStatus.FAILED;
                }
                return TaskStatus.SUCCESS;
            }
            failureReason = "The go-to-farm action ended before it reported a result.";
            return TaskStatus.FAILED;
        }

        @Override
        public void stop(GoalContext context) {
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    private static final class DepositTask implements Task {
        private String failureReason = "";

        @Override
        public String name() {
            return "deposit_farm_items";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // A failed deposit fails the whole goal, with the service's message added after a note
            // that the farm pass itself finished.
            CompanionActionService.Result result = CompanionActionService.depositItems(context.owner(), context.companion(), null, true, 8);
            if (!result.success()) {
                failureReason = "I finished the farm pass, but I could not deposit items: " + result.message();
                return TaskStatus.FAILED;
            }
            context.say("I finished the farm pass and deposited what I could.");
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
