/*
 * Builds a goal that makes sure the companion holds enough torches, or the coal and stick sources
 * for them, and then hands torches to the owner. The acquire task works out how many four-torch
 * batches are missing. It mines and picks up coal ore drops a limited number of times, then mines
 * and picks up logs once, each step waiting while the controller is busy. Flags in the task stop
 * each step from repeating, and the task fails when the final supply check still falls short. The
 * give task then asks the inventory helper for up to the requested count.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class GetTorchesGoal {
    /**
     * Block tags that pick which blocks the mining actions target.
     */
    private static final class_6862<class_2248> LOGS_TAG = class_6862.method_40092(
            class_7924.field_41254,
            class_2960.method_60656("logs"));
    private static final class_6862<class_2248> COAL_ORES_TAG = class_6862.method_40092(
            class_7924.field_41254,
            class_2960.method_60656("coal_ores"));
    private static final int DEFAULT_AMOUNT = 16;
    private static final int MAX_AMOUNT = 64;

    private GetTorchesGoal() {
    }

    public static Goal create(int requestedAmount) {
        int amount = clampAmount(requestedAmount);
        return new SimpleGoal(GoalType.GET_TORCHES,
                "get " + amount + " torch" + (amount == 1 ? "" : "es"),
                List.of(new AcquireTorchSuppliesTask(amount), new GiveTorchesTask(amount)));
    }

    public static List<Task> acquireTasks(int requestedAmount) {
        return List.of(new AcquireTorchSuppliesTask(clampAmount(requestedAmount)));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /**
     * Non-positive requests fall back to 16 and larger ones stop at 64.
     */
    public static int clampAmount(int amount) {
        if (amount <= 0) {
            return DEFAULT_AMOUNT;
        }
        return Math.min(amount, MAX_AMOUNT);
    }

    private static final class AcquireTorchSuppliesTask implements Task {
        private final int amount;
        /**
         * Coal mine runs started so far, bounded by coalMineAttemptLimit.
         */
        private int coalMineAttempts;
        /**
         * Marks that the pickup after the latest coal mine run has started; cleared when a new
         * mine run begins.
         */
        private boolean startedCoalCollect;
        /**
         * Wood is mined once and picked up once per task, tracked by this flag and the next.
         */
        private boolean startedWoodMine;
        private boolean startedWoodCollect;
        private String failureReason = "";

        private AcquireTorchSuppliesTask(int amount) {
            this.amount = amount;
        }

        @Override
        public String name() {
            return "acquire_torch_supplies";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (hasTorchSupplies(context)) {
                return TaskStatus.SUCCESS;
            }
            if (context.companion().getActionController().isBusy()) {
                return TaskStatus.RUNNING;
            }

            // Amount 16 with no torches needs 4 batches, so 4 coal and 4 stick equivalents.
            int batchesNeeded = torchBatchesNeeded(context);
            int carriedCoal = PlannerInventory.countCoal(context.companion());
            if (carriedCoal < batchesNeeded) {
                // After a coal mine run, the next idle tick picks up coal drops before any further
                // mining.
                if (coalMineAttempts > 0 && !startedCoalCollect) {
                    startedCoalCollect = true;
                    context.companion().getActionController().startCollectItems(
                            Math.max(1, batchesNeeded - carriedCoal),
                            16,
                            PlannerInventory::isCoalStack,
                            "coal");
                    return TaskStatus.RUNNING;
                }
                // Once the coal attempts are used up, control falls through to wood, and the task
                // fails at the end if coal is still short.
                if (coalMineAttempts < coalMineAttemptLimit(batchesNeeded)) {
                    coalMineAttempts++;
                    startedCoalCollect = false;
                    // Each run mines at most 8 ore blocks; 6 batches with 1 coal carried asks for
                    // 5.
                    int missingCoal = Math.max(1, batchesNeeded - carriedCoal);
                    context.companion().getActionController().startMineTagCollectingDrops(
                            COAL_ORES_TAG,
                            "#minecraft:coal_ores",
                            Math.min(missingCoal, 8),
                            24,
                            PlannerInventory::isCoalStack);
                    return TaskStatus.RUNNING;
                }
            }

            if (!hasEnoughStickSources(context, batchesNeeded)) {
                int logsNeeded = logsNeededFor(context, batchesNeeded);
                if (!startedWoodMine) {
                    startedWoodMine = true;
                    context.companion().getActionController().startMineTagCollectingDrops(
                            LOGS_TAG,
                            "#minecraft:logs",
                            Math.min(logsNeeded, 8),
                            24,
                            PlannerInventory::isLogStack);
                    return TaskStatus.RUNNING;
                }
                if (!startedWoodCollect) {
                    startedWoodCollect = true;
                    context.companion().getActionController().startCollectItems(
                            Math.min(logsNeeded, 64),
                            16,
                            PlannerInventory::isLogStack,
                            "logs");
                    return TaskStatus.RUNNING;
                }
            }

            // Final check after every started step has finished; falling short here means each
            // allowed attempt was spent.
            if (hasTorchSupplies(context)) {
                return TaskStatus.SUCCESS;
            }

            failureReason = "I could not gather enough coal and wood to make " + amount + " torches.";
            return TaskStatus.FAILED;
        }

        private boolean hasTorchSupplies(GoalContext context) {
            // && binds tighter than ||, so this means enough torches already, or enough coal
            // together with enough stick sources.
            return PlannerInventory.countTorches(context.companion()) >= amount
                    || PlannerInventory.countCoal(context.companion()) >= torchBatchesNeeded(context)
                    && hasEnoughStickSources(context, torchBatchesNeeded(context));
        }

        private int torchBatchesNeeded(GoalContext context) {
            int missingTorches = Math.max(0, amount - PlannerInventory.countTorches(context.companion()));
            // Each batch is four torches: 10 missing torches round up to 3 batches, and none
            // missing gives 0.
            return Math.max(0, (int) Math.ceil(missingTorches / 4.0));
        }

        private int coalMineAttemptLimit(int batchesNeeded) {
            // One coal mine run per 8 batches, at least one; 16 batches (64 torches) allow 2 runs.
            return Math.max(1, (int) Math.ceil(batchesNeeded / 8.0));
        }

        private boolean hasEnoughStickSources(GoalContext context, int batchesNeeded) {
            if (batchesNeeded <= 0) {
                return true;
            }
            return stickEquivalent(context) >= batchesNeeded;
        }

        private int stickEquivalent(GoalContext context) {
            // Sticks plus four for each whole pair of wood units; 3 wood units make 1 pair, so
            // they add 4.
            return PlannerInventory.countSticks(context.companion())
                    + (PlannerInventory.countWoodUnits(context.companion()) / 2) * 4;
        }

        private int logsNeededFor(GoalContext context, int batchesNeeded) {
            int missingSticks = Math.max(0, batchesNeeded - stickEquivalent(context));
            // At least one log, plus one more for every 8 further missing sticks, rounded up; 4
            // missing sticks ask for 1 log.
            return Math.max(1, (int) Math.ceil(missingSticks / 8.0));
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    private static final class GiveTorchesTask implements Task {
        private final int amount;
        private String failureReason = "";

        private GiveTorchesTask(int amount) {
            this.amount = amount;
        }

        @Override
        public String name() {
            return "give_torches";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // The helper returns how many torches reached the owner; only 0 or less counts as
            // failure.
            int given = PlannerInventory.giveTorchesToPlayer(context.companion(), context.owner(), amount);
            if (given <= 0) {
                failureReason = "I could not make or transfer any torches.";
                return TaskStatus.FAILED;
            }

            context.say("Here, I got you " + given + " torch" + (given == 1 ? "" : "es") + ".");
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
