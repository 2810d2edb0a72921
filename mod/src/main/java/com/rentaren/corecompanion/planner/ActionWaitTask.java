/*
 * A reusable task that wraps one action-controller action. On the first tick the starter callback
 * starts the action, and the task records the controller's current action id. It then returns
 * RUNNING while the controller is busy. Once idle, it maps the completion with the recorded id to
 * SUCCESS or FAILED.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;

import java.util.function.Consumer;

final class ActionWaitTask implements Task {
    private final String name;
    private final Consumer<GoalContext> starter;
    private boolean started;
    private long actionId;
    private String failureReason = "";

    ActionWaitTask(String name, Consumer<GoalContext> starter) {
        this.name = name;
        this.starter = starter;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public void start(GoalContext context) {
        started = true;
        starter.accept(context);
        // The id is read right after the starter runs. A zero id keeps a "did not start" reason,
        // and the status is still decided in tick.
        actionId = context.companion().getActionController().currentActionId();
        if (actionId == 0L) {
            failureReason = "The action did not start.";
        }
    }

    @Override
    public TaskStatus tick(GoalContext context) {
        if (!started) {
            start(context);
        }
        CompanionActionController controller = context.companion().getActionController();
        if (controller.isBusy()) {
            return TaskStatus.RUNNING;
        }
        CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
        if (completion != null && completion.id() == actionId) {
            return switch (completion.kind()) {
                // A PARTIAL_CONTINUE completion counts as success so the goal moves on, while
                // PARTIAL_STOP fails and carries the completion's message.
                case SUCCESS, PARTIAL_CONTINUE -> TaskStatus.SUCCESS;
                case FAILURE, PARTIAL_STOP -> {
                    failureReason = completion.message();
                    yield TaskStatus.FAILED;
                }
            };
        }
        // A reason set in start is kept; otherwise the generic message explains the missing
        // completion.
        failureReason = failureReason.isBlank() ? "The action ended before it reported a result." : failureReason;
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
