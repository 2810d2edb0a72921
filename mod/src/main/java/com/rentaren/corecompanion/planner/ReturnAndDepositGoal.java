/*
 * Builds a two-step goal that first walks the companion to the owner's remembered "base" location
 * and then deposits its items there. The return task does its checks and starts a goto only on its
 * first tick, then polls the action controller until it is idle and matches the completion against
 * the action id it started. The deposit task makes one deposit attempt in a single tick and
 * reports the result.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.List;
import java.util.Optional;

public final class ReturnAndDepositGoal {
    private ReturnAndDepositGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.RETURN_AND_DEPOSIT, "return home and deposit items", List.of(
            new ReturnHomeTask(),
            new DepositTask()
        ));
    }

    private static final class ReturnHomeTask implements Task {
        private boolean started;
        private long actionId;
        private String failureReason = "";

        @Override
        public String name() {
            return "return_to_base";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // started is set before the checks, so a failed lookup or dimension mismatch is
            // reported once and is not retried on later ticks.
            if (!this.started) {
                this.started = true;
                Optional<CompanionPersistentMemory.RememberedLocationView> location = CompanionPersistentMemory.findRememberedLocation(context.owner(), "base");
                if (location.isEmpty()) {
                    this.failureReason = "I do not know a remembered base yet. Use /corecompanion remember base home first.";
                    return TaskStatus.FAILED;
                }
                // The owner's current dimension is turned into its identifier string so it can be
                // compared with the stored dimension text.
                String currentDimension = context.owner().method_51469().method_27983().method_29177().toString();
                // A blank stored dimension is treated as matching any dimension, and only a
                // non-blank value that differs blocks the trip.
                if (!location.get().dimension().isBlank() && !location.get().dimension().equals(currentDimension)) {
                    this.failureReason = "`" + location.get().name() + "` is in " + location.get().dimension() + ". Recall or travel there first.";
                    return TaskStatus.FAILED;
                }
                context.companion().getActionController().startGoto(location.get().pos());
                // The id is read straight after startGoto; 0 means no action began.
                this.actionId = context.companion().getActionController().currentActionId();
                if (this.actionId == 0L) {
                    this.failureReason = "The return-to-base action did not start.";
                    return TaskStatus.FAILED;
                }
            }
            CompanionActionController controller = context.companion().getActionController();
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // A missing completion or one with another id means this goto was replaced, so the
            // task fails rather than assuming it arrived.
            if (completion == null || completion.id() != this.actionId) {
                this.failureReason = "The return-to-base action ended before it reported a result.";
                return TaskStatus.FAILED;
            }
            if (!completion.successful()) {
                // The controller's message is passed through as-is, even when it is blank.
                this.failureReason = completion.message();
                return TaskStatus.FAILED;
            }
            return TaskStatus.SUCCESS;
        }

        @Override
        public void stop(GoalContext context) {
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return this.failureReason;
        }
    }

    private static final class DepositTask implements Task {
        private String failureReason = "";

        @Override
        public String name() {
            return "deposit_items";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // One call does the whole deposit, so this task never returns RUNNING.
            CompanionActionService.Result result = CompanionActionService.depositItems(context.owner(), context.companion(), null, true, 8);
            if (result.success()) {
                context.say("I returned and deposited what I could.");
                return TaskStatus.SUCCESS;
            }
            // The service message is appended after a fixed prefix so the player sees that the
            // return itself worked.
            this.failureReason = "I returned, but I could not deposit items: " + result.message();
            return TaskStatus.FAILED;
        }

        @Override
        public String failureReason() {
            return this.failureReason;
        }
    }
}
