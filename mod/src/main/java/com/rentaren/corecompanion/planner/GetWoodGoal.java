/*
 * Builds the two-task get-wood goal: one task gathers logs until the companion carries enough, and
 * the other hands the wood to the owner. Both tasks count carried wood in the requested output,
 * logs or planks, through PlannerInventory. The amount is clamped once in create, so both tasks
 * share the same number.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class GetWoodGoal {
    private static final class_2960 LOGS_ID = class_2960.method_60656("logs");
    /**
     * Block tag for log blocks, passed to the mining action as its target.
     */
    private static final class_6862<class_2248> LOGS_TAG = class_6862.method_40092(class_7924.field_41254, LOGS_ID);
    private static final int DEFAULT_AMOUNT = 4;

    private GetWoodGoal() {
    }

    public static Goal create(int requestedAmount) {
        return create(requestedAmount, GoalRequest.WoodOutput.PLANKS);
    }

    public static Goal create(int requestedAmount, GoalRequest.WoodOutput requestedOutput) {
        // A null output falls back to planks, and the amount is clamped for that output, so
        // create(50, LOGS) becomes 8 and create(0) becomes 4.
        var output = requestedOutput == null ? GoalRequest.WoodOutput.PLANKS : requestedOutput;
        var amount = clampAmount(requestedAmount, output);

        var unit = output == GoalRequest.WoodOutput.LOGS ? "log" : "wood plank";

        // The name is pluralised to match the amount, for example get 1 wood plank or get 8 logs.
        return new SimpleGoal(
                GoalType.GET_WOOD,
                "get " + amount + " " + unit + (amount == 1 ? "" : "s"),
                List.of(
                        new AcquireLogsTask(amount, output),
                        new GiveWoodTask(amount, output)
                )
        );
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    public static int clampAmount(int amount) {
        return clampAmount(amount, GoalRequest.WoodOutput.PLANKS);
    }

    public static int clampAmount(int amount, GoalRequest.WoodOutput output) {
        // A zero or negative request means the default of 4; a positive request is capped at 8 for
        // logs and 32 for planks.
        if (amount <= 0) {
            return DEFAULT_AMOUNT;
        }
        var max = output == GoalRequest.WoodOutput.LOGS ? 8 : 32;
        return Math.min(amount, max);
    }

    private static final class AcquireLogsTask implements Task {
        private final int amount;
        private final GoalRequest.WoodOutput output;
        private final int logsNeeded;
        private boolean startedMine;
        private boolean startedCollect;
        private String failureReason = "";

        private AcquireLogsTask(int amount, GoalRequest.WoodOutput output) {
            this.amount = amount;
            this.output = output;
            // For logs, the logs to mine equal the amount. For planks it is one log per four
            // planks, rounded up and at least 1, so 10 planks need 3 logs.
            this.logsNeeded = output == GoalRequest.WoodOutput.LOGS ? amount : Math.max(1, (int) Math.ceil(amount / 4.0));
        }

        @Override
        public String name() {
            return "acquire_wood";
        }

        @Override
        public void start(GoalContext context) {
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Each phase runs once: mine logs by tag, then collect log stacks, then judge the
            // result. The carried check comes first on every tick, so the task succeeds as soon as
            // enough wood is held.
            if (carriedAmount(context) >= amount) {
                return TaskStatus.SUCCESS;
            }

            // While any controller action is still running, the task just waits.
            if (context.companion().getActionController().isBusy()) {
                return TaskStatus.RUNNING;
            }

            if (!startedMine) {
                startedMine = true;
                context.companion().getActionController().startMineTagCollectingDrops(LOGS_TAG, "#minecraft:logs",
                        logsNeeded, 24, PlannerInventory::isLogStack);
                return TaskStatus.RUNNING;
            }

            if (!startedCollect) {
                // The collect pass starts only after the mining action has ended and the
                // controller is idle.
                startedCollect = true;
                context.companion().getActionController().startCollectItems(logsNeeded, 16, PlannerInventory::isLogStack, "logs");
                return TaskStatus.RUNNING;
            }

            var carried = carriedAmount(context);
            if (carried >= amount) {
                return TaskStatus.SUCCESS;
            }

            // Neither phase is retried; once both have ended short, the task fails with the count
            // it reached, such as 2/4 usable plank(s).
            failureReason = "I could not collect enough wood. I only found " + carried + "/" + amount
                    + " " + unitName() + "(s).";
            return TaskStatus.FAILED;
        }

        private int carriedAmount(GoalContext context) {
            return output == GoalRequest.WoodOutput.LOGS
                    ? PlannerInventory.countLogs(context.companion())
                    : PlannerInventory.countWoodUnits(context.companion());
        }

        private String unitName() {
            return output == GoalRequest.WoodOutput.LOGS ? "log" : "usable plank";
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    private static final class GiveWoodTask implements Task {
        private final int amount;
        private final GoalRequest.WoodOutput output;
        private String failureReason = "";

        private GiveWoodTask(int amount, GoalRequest.WoodOutput output) {
            this.amount = amount;
            this.output = output;
        }

        @Override
        public String name() {
            return "give_wood";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Everything happens in one tick: the task either hands wood over or fails, and never
            // returns RUNNING.
            var carried = output == GoalRequest.WoodOutput.LOGS
                    ? PlannerInventory.countLogs(context.companion())
                    : PlannerInventory.countWoodUnits(context.companion());
            if (carried <= 0) {
                failureReason = "I do not have any wood to give you.";
                return TaskStatus.FAILED;
            }

            var requestedAmount = amount > 0 ? amount : GetWoodGoal.defaultAmount();
            // Gives no more than is carried, so asking for 8 while holding 5 gives 5.
            var targetAmount = Math.min(requestedAmount, carried);

            var given = output == GoalRequest.WoodOutput.LOGS
                    ? PlannerInventory.giveLogsToPlayer(context.companion(), context.owner(), targetAmount)
                    : PlannerInventory.giveWoodToPlayer(context.companion(), context.owner(), targetAmount);
            // When no planks could be handed over, logs are given instead, one per four planks
            // rounded up and limited to what is held. A target of 10 asks for 3 logs, or 2 if only
            // 2 are carried.
            if (given <= 0 && output == GoalRequest.WoodOutput.PLANKS) {
                var availableLogs = PlannerInventory.countLogs(context.companion());
                var logsToGive = Math.min(availableLogs, Math.max(1, (int) Math.ceil(targetAmount / 4.0)));
                var logsGiven = PlannerInventory.giveLogsToPlayer(context.companion(), context.owner(), logsToGive);
                if (logsGiven > 0) {
                    context.say("Here, I found " + logsGiven + " log" + (logsGiven == 1 ? "" : "s")
                            + ". I could not craft that wood into planks, so I brought the logs.");
                    return TaskStatus.SUCCESS;
                }
            }

            // Reached when nothing was given, including when the log fallback also gave none.
            if (given <= 0) {
                failureReason = "I could not transfer the wood to you.";
                return TaskStatus.FAILED;
            }

            var unit = output == GoalRequest.WoodOutput.LOGS ? "log" : "wood plank";
            context.say("Here, I got you " + given + " " + unit + (given == 1 ? "" : "s") + ".");
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
