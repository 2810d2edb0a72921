/*
 * Runs a goal for one companion as a queue of tasks, moving forward on each tick call. start loads
 * the goal's tasks into a fresh deque. tick checks the owner, takes the next task when none is
 * active, and calls that task's start and then its tick in the same call; it moves on when the
 * task reports anything other than RUNNING or FAILED. succeed, fail and cancel all reset the same
 * fields and notify the owner when there is one; fail and cancel also stop the current task and
 * the action controller. The status methods read this state to build chat and HUD text.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.network.GoalToastPayload;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class GoalTaskExecutor {
    private final CompanionEntity companion;
    /**
     * Non-null exactly while a goal runs, and isRunning reads only this field.
     */
    private Goal currentGoal;
    private Deque<Task> queuedTasks = new ArrayDeque<>();
    private Task currentTask;
    /**
     * Progress counters for progressLabel, zeroed whenever a goal ends.
     */
    private int totalTaskCount;
    private int completedTaskCount;

    public GoalTaskExecutor(CompanionEntity companion) {
        this.companion = companion;
    }

    public boolean start(Goal goal, class_3222 owner) {
        if (goal == null || owner == null) {
            return false;
        }

        // Replacing a running goal goes through cancel, so the owner gets a cancelled toast and a
        // message naming the new goal.
        if (isRunning()) {
            cancel("replaced by " + goal.displayName());
        }

        // The controller is stopped even when nothing was running, so a leftover action does not
        // overlap the new goal's first task.
        companion.getActionController().stop();
        currentGoal = goal;
        // The tasks are copied into a new deque, so polling here leaves the goal's own list
        // untouched. An empty list makes the next tick succeed at once.
        queuedTasks = new ArrayDeque<>(goal.tasks());
        currentTask = null;
        totalTaskCount = queuedTasks.size();
        completedTaskCount = 0;
        CoreCompanionMod.LOGGER.info("Starting companion goal {} for {}.", goal.type().id(), owner.method_7334().name());
        return true;
    }

    public boolean cancel(String reason) {
        if (!isRunning()) {
            return false;
        }

        class_3222 owner = companion.getOwner();
        // If the companion's world is not a class_3218, no GoalContext can be built. The current
        // task is then not stopped, although the controller still is, below.
        GoalContext context = companion.method_73183() instanceof class_3218 world
                ? new GoalContext(companion, owner, world)
                : null;
        if (currentTask != null && context != null) {
            currentTask.stop(context);
        }

        String goalName = currentGoal == null ? "unknown" : currentGoal.displayName();
        currentGoal = null;
        queuedTasks.clear();
        currentTask = null;
        totalTaskCount = 0;
        completedTaskCount = 0;
        companion.getActionController().stop();
        CoreCompanionMod.LOGGER.info("Cancelled companion goal {}: {}.", goalName, reason);

        if (owner != null) {
            CoreCompanionNetworking.sendGoalToast(owner, new GoalToastPayload(GoalToastPayload.KIND_CANCELLED, goalName, reason));
            sendOwnerMessage(companion, owner, "Goal cancelled: " + reason);
        }
        return true;
    }

    public void tick(class_3218 world) {
        if (!isRunning()) {
            return;
        }

        class_3222 owner = companion.getOwner();
        // Each tick checks the owner first. A missing owner, one for which method_14239() returns
        // true, or one whose world is not this world instance fails the whole goal.
        if (owner == null || owner.method_14239()) {
            fail("owner is not available");
            return;
        }

        if (owner.method_51469() != world) {
            fail("owner is in another dimension");
            return;
        }

        GoalContext context = new GoalContext(companion, owner, world);
        if (currentTask == null) {
            // A new task is started and ticked in the same call, so a task that finishes
            // immediately costs only a single tick.
            currentTask = queuedTasks.pollFirst();
            if (currentTask == null) {
                succeed(owner);
                return;
            }

            CoreCompanionMod.LOGGER.info("Companion goal {} task started: {}.", currentGoal.type().id(), currentTask.name());
            currentTask.start(context);
        }

        TaskStatus status = currentTask.tick(context);
        if (status == TaskStatus.RUNNING) {
            return;
        }

        if (status == TaskStatus.FAILED) {
            String reason = currentTask.failureReason();
            // A null or blank reason falls back to "task failed: " followed by the task name.
            fail(reason == null || reason.isBlank() ? "task failed: " + currentTask.name() : reason);
            return;
        }

        // Any status other than RUNNING or FAILED counts as finished.
        CoreCompanionMod.LOGGER.info("Companion goal {} task finished: {}.", currentGoal.type().id(), currentTask.name());
        // Capped so the count never exceeds totalTaskCount.
        completedTaskCount = Math.min(totalTaskCount, completedTaskCount + 1);
        currentTask = null;
        // If the queue is empty, the goal succeeds in this same tick. Otherwise the next task
        // starts on the next call.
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

        String task = currentTask == null ? "starting" : currentTask.name();
        return "Planner goal: " + currentGoal.displayName() + " (" + progressLabel() + ", task: " + task + ").";
    }

    public String hudStatusLine() {
        if (!isRunning()) {
            return "";
        }

        String task = currentTask == null ? "starting" : currentTask.name();
        return currentGoal.displayName() + " " + progressLabel() + " - " + task;
    }

    public String hudQueueLine() {
        if (!isRunning() || queuedTasks.isEmpty()) {
            return "";
        }

        // Lists at most the next four queued task names, joined by " -> ". The current task has
        // already left the queue, so it is not shown.
        return queuedTasks.stream()
                .map(Task::name)
                .limit(4)
                .reduce((left, right) -> left + " -> " + right)
                .orElse("");
    }

    private void succeed(class_3222 owner) {
        String goalName = currentGoal == null ? "goal" : currentGoal.displayName();
        String goalId = currentGoal == null ? "unknown" : currentGoal.type().id();
        CoreCompanionMod.LOGGER.info("Companion goal {} succeeded.", goalId);
        currentGoal = null;
        queuedTasks.clear();
        currentTask = null;
        totalTaskCount = 0;
        completedTaskCount = 0;
        CoreCompanionNetworking.sendGoalToast(owner, new GoalToastPayload(GoalToastPayload.KIND_COMPLETE, goalName, ""));
        sendOwnerMessage(companion, owner, "Goal complete: " + goalName + ".");
    }

    private void fail(String reason) {
        class_3222 owner = companion.getOwner();
        // owner may be null here. The context is still built with it so that the current task can
        // be stopped.
        GoalContext context = companion.method_73183() instanceof class_3218 world
                ? new GoalContext(companion, owner, world)
                : null;
        String goalName = currentGoal == null ? "unknown" : currentGoal.displayName();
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
            CoreCompanionNetworking.sendGoalToast(owner, new GoalToastPayload(GoalToastPayload.KIND_FAILED, goalName, reason));
            // Failure messages pass throttle false, whereas cancel and succeed use the overload
            // that passes true.
            sendOwnerMessage(companion, owner, "Goal failed: " + reason, false);
        }
    }

    static void sendOwnerMessage(CompanionEntity companion, class_3222 owner, String message) {
        sendOwnerMessage(companion, owner, message, true);
    }

    static void sendOwnerMessage(CompanionEntity companion, class_3222 owner, String message, boolean throttle) {
        if (owner == null || message == null || message.isBlank()) {
            return;
        }
        CompanionLineGenerator.speakIntent(owner, companion, message, throttle);
    }

    private String progressLabel() {
        int total = Math.max(1, totalTaskCount);
        // The running task counts as in progress. With three tasks, one finished and the second
        // running, this gives "2/3"; before the first task is taken it gives "0/3". Because total
        // is at least 1, a goal with no tasks shows "0/1".
        int current = Math.min(total, completedTaskCount + (currentTask == null ? 0 : 1));
        return current + "/" + total;
    }
}
