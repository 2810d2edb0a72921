/*
 * Builds a goal that mines log-tagged blocks while collecting log drops. It then hands up to the
 * requested count of logs from the companion to the owner and reports how many were given.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class WoodRunGoal {
    private static final class_2960 LOGS_ID = class_2960.method_60656("logs");
    private static final class_6862<class_2248> LOGS_TAG = class_6862.method_40092(class_7924.field_41254, LOGS_ID);
    private static final int DEFAULT_AMOUNT = 8;

    private WoodRunGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Requests of zero or less fall back to 8, and others are capped at 8, so 20 gives 8 and 3
        // gives 3.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, 8);
        return new SimpleGoal(GoalType.WOOD_RUN, "wood run for " + amount + " logs", List.of(
            new ActionWaitTask("mine_logs", context -> context.companion().getActionController()
                .startMineTagCollectingDrops(LOGS_TAG, "#minecraft:logs", amount, 24, PlannerInventory::isLogStack)),
            new GiveLogsTask(amount)
        ));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    private record GiveLogsTask(int amount) implements Task {
        @Override
        public String name() {
            return "deliver_logs";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            int available = PlannerInventory.countLogs(context.companion());
            // The task succeeds even with no logs, so the goal ends with a message rather than a
            // failure.
            if (available <= 0) {
                context.say("I finished the wood run, but I could not pick up any logs.");
                return TaskStatus.SUCCESS;
            }

            // Asks for at most the requested amount, so with amount 8 and 5 logs held it asks for
            // 5. The message uses the count that the transfer returns.
            int delivered = PlannerInventory.giveLogsToPlayer(context.companion(), context.owner(), Math.min(amount, available));
            context.say("Wood run done. I brought " + delivered + " log" + (delivered == 1 ? "" : "s") + ".");
            return TaskStatus.SUCCESS;
        }
    }
}
