/*
 * Walks the companion to a location remembered for the owner under a name, found through
 * CompanionPersistentMemory, and reports the goto action's own outcome. start looks the place up
 * and launches the goto. tick waits for the controller and then checks that the last completion
 * belongs to this action.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

final class GotoRememberedLocationTask implements Task {
    private final String memoryName;
    private final String taskName;
    private boolean started;
    private long actionId;
    private String failureReason = "";

    GotoRememberedLocationTask(String memoryName, String taskName) {
        // A blank or null name falls back to base, and a blank or null task name falls back to
        // goto_memory.
        this.memoryName = memoryName == null || memoryName.isBlank() ? "base" : memoryName;
        this.taskName = taskName == null || taskName.isBlank() ? "goto_memory" : taskName;
    }

    @Override
    public String name() {
        return taskName;
    }

    @Override
    public void start(GoalContext context) {
        var found = CompanionPersistentMemory.findRememberedLocation(context.owner(), memoryName);
        if (found.isEmpty()) {
            failureReason = "I do not have a remembered location named `" + memoryName + "`.";
            return;
        }

        var location = found.get();
        var currentDimension = context.world().method_27983().method_29177().toString();
        // A location with a blank dimension is accepted in any world; otherwise its dimension must
        // equal the string built from method_27983().method_29177() for the current world.
        if (!location.dimension().isBlank() && !location.dimension().equals(currentDimension)) {
            failureReason = "`" + location.name() + "` is in " + location.dimension() + ", not this dimension.";
            return;
        }

        started = true;
        context.companion().getActionController().startGoto(location.pos());
        actionId = context.companion().getActionController().currentActionId();
        // An action id of 0 is taken to mean no goto was started, which tick turns into a failure.
        if (actionId == 0L) {
            failureReason = "The remembered-location goto action did not start.";
        }
    }

    @Override
    public TaskStatus tick(GoalContext context) {
        // Starts here if the executor did not. A failureReason that is already set blocks a retry,
        // so start runs at most once.
        if (!started && failureReason.isBlank()) {
            start(context);
        }

        if (!failureReason.isBlank()) {
            return TaskStatus.FAILED;
        }

        var controller = context.companion().getActionController();
        if (controller.isBusy()) {
            return TaskStatus.RUNNING;
        }

        var completion = controller.lastActionCompletion();
        // Comparing ids keeps a result from some other action from being taken as this goto's
        // outcome.
        if (completion == null || completion.id() != actionId) {
            failureReason = "The remembered-location goto ended before it reported a result.";
            return TaskStatus.FAILED;
        }

        if (!completion.successful()) {
            // The action's message becomes the reason; if it is null or blank, the executor
            // reports a generic task failure instead.
            failureReason = completion.message();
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
        return failureReason;
    }
}
