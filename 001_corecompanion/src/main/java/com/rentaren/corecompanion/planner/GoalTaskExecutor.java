/*
 * Runs one companion goal at a time as a queue of tasks, advanced by tick(world). start copies the
 * goal's tasks into the queue. tick lazily starts the head task, polls its status on each call and
 * moves on when the task reports success. succeed, fail and cancel each clear the same five
 * fields, so isRunning, which checks only currentGoal, turns false, and the status and HUD methods
 * read those fields to report progress.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GoalTaskExecutor {
    private final CompanionEntity companion;

    private Goal currentGoal;
    /**
     * Holds only the tasks that have not started yet; the running task is polled off the head, so
     * it is never in here.
     */
    private Deque<Task> queuedTasks = new ArrayDeque<>();
    private Task currentTask;
    private int totalTaskCount;
    private int completedTaskCount;

    public GoalTaskExecutor(CompanionEntity companion) {
        this.companion = companion;
    }

    public boolean start(Goal goal, class_3222 owner) {
        if (goal == null || owner == null) {
            return false;
        }

        // A goal that is already running is cancelled first, which stops its current task and
        // tells the owner it was replaced, before any new state is set.
        if (isRunning()) {
            cancel("replaced by " + goal.displayName());
        }

        companion.getActionController().stop();

        currentGoal = goal;
        // A fresh ArrayDeque copy, so polling tasks never touches the goal's own list.
        queuedTasks = new ArrayDeque<>(goal.tasks());
        currentTask = null;
        totalTaskCount = queuedTasks.size();
        completedTaskCount = 0;

        CoreCompanionMod.LOGGER.info(
                "Starting companion goal {} for {}.",
                goal.type().id(),
                owner.method_7334().getName()
        );
        return true;
    }

    public boolean cancel(String reason) {
        if (!isRunning()) {
            return false;
        }

        var owner = companion.getOwner();
        // A task can only be stopped with a context, and one is built only when the companion's
        // world is a class_3218; otherwise the task is dropped without stop being called.
        var context = companion.method_37908() instanceof class_3218 world
                ? new GoalContext(companion, owner, world)
                : null;
        if (currentTask != null && context != null) {
            currentTask.stop(context);
        }

        var goalName = currentGoal == null ? "unknown" : currentGoal.displayName();
        currentGoal = null;
        queuedTasks.clear();
        currentTask = null;
        totalTaskCount = 0;
        completedTaskCount = 0;
        companion.getActionController().stop();

        CoreCompanionMod.LOGGER.info("Cancelled companion goal {}: {}.", goalName, reason);
        if (owner != null) {
            sendOwnerMessage(companion, owner, "Goal cancelled: " + reason);
        }
        return true;
    }

    public void tick(class_3218 world) {
        if (!isRunning()) {
            return;
        }

        var owner = companion.getOwner();
        // The owner checks run on every tick before the task does. The goal fails if the owner is
        // missing, if method_14239 is true for it, or if its method_51469 world differs from the
        // world being ticked.
        if (owner == null || owner.method_14239()) {
            fail("owner is not available");
            return;
        }

        if (owner.method_51469() != world) {
            fail("owner is in another dimension");
            return;
        }

        var context = new GoalContext(companion, owner, world);
        // The next task starts on the first tick after the previous one finished. If the queue is
        // already empty here, as with a goal that has no tasks, the goal succeeds without running
        // anything.
        if (currentTask == null) {
            currentTask = queuedTasks.pollFirst();
            if (currentTask == null) {
                succeed(owner);
                return;
            }
            CoreCompanionMod.LOGGER.info("Companion goal {} task started: {}.", currentGoal.type().id(), currentTask.name());
            currentTask.start(context);
        }

        var status = currentTask.tick(context);
        if (status == TaskStatus.RUNNING) {
            return;
        }

        if (status == TaskStatus.FAILED) {
            var reason = currentTask.failureReason();
            // A null or blank failureReason falls back to a generic message that names the task.
            fail(reason == null || reason.isBlank() ? "task failed: " + currentTask.name() : reason);
            return;
        }

        CoreCompanionMod.LOGGER.info("Companion goal {} task finished: {}.", currentGoal.type().id(), currentTask.name());
        // Capped by totalTaskCount, so the label never shows more tasks done than there were.
        completedTaskCount = Math.min(totalTaskCount, completedTaskCount + 1);
        currentTask = null;
        if (queuedTasks.isEmpty()) {
            succeed(owner);
        }
    }

    public boolean isRunning() {
        return currentGoal != null;
    }

    public String status() {
        if (!isRunning()) {
            return "No active planner goal.";
        }

        var task = currentTask == null ? "starting" : currentTask.name();
        return "Planner goal: " + currentGoal.displayName()
                + " (" + progressLabel() + ", task: " + task + ").";
    }

    public String hudStatusLine() {
        if (!isRunning()) {
            return "";
        }

        var task = currentTask == null ? "starting" : currentTask.name();
        return currentGoal.displayName() + " " + progressLabel() + " - " + task;
    }

    public String hudQueueLine() {
        if (!isRunning() || queuedTasks.isEmpty()) {
            return "";
        }

        // Shows at most the next four waiting task names joined by arrows: a queue of a, b, c, d,
        // e gives a -> b -> c -> d. The running task is not included.
        return queuedTasks.stream()
                .map(Task::name)
                .limit(4)
                .reduce((left, right) -> left + " -> " + right)
                .orElse("");
    }

    private void succeed(class_3222 owner) {
        var goalName = currentGoal == null ? "goal" : currentGoal.displayName();
        var goalId = currentGoal == null ? "unknown" : currentGoal.type().id();
        CoreCompanionMod.LOGGER.info("Companion goal {} succeeded.", goalId);
        currentGoal = null;
        queuedTasks.clear();
        currentTask = null;
        totalTaskCount = 0;
        completedTaskCount = 0;
        sendOwnerMessage(companion, owner, "Goal complete: " + goalName + ".");
    }

    private void fail(String reason) {
        var owner = companion.getOwner();
        var context = companion.method_37908() instanceof class_3218 world
                ? new GoalContext(companion, owner, world)
                : null;
        var goalName = currentGoal == null ? "unknown" : currentGoal.displayName();
        CoreCompanionMod.LOGGER.warn("Companion goal {} failed: {}.", goalName, reason);
        if (currentTask != null && context != null) {
            currentTask.stop(context);
        }
        currentGoal = null;
        queuedTasks.clear();
        currentTask = null;
        totalTaskCount = 0;
        completedTaskCount = 0;
        companion.getActionController().stop();

        if (owner != null) {
            sendOwnerMessage(companion, owner, "Goal failed: " + reason);
        }
    }

    /**
     * Skips a null owner and null or blank messages, so callers can pass an owner that may be
     * missing.
     */
    static void sendOwnerMessage(CompanionEntity companion, class_3222 owner, String message) {
        if (owner == null || message == null || message.isBlank()) {
            return;
        }

        CompanionLineGenerator.speakIntent(owner, companion, message);
    }

    private String progressLabel() {
        // Counts the running task as in progress. With 3 tasks, 1 completed and one running, this
        // yields 2/3. Math.max keeps the denominator at least 1.
        var total = Math.max(1, totalTaskCount);
        var current = Math.min(total, completedTaskCount + (currentTask == null ? 0 : 1));
        return current + "/" + total;
    }
}
