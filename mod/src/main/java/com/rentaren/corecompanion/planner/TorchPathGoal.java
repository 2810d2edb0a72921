/*
 * Builds a two-task goal that lays a straight line of torches along the owner's facing direction,
 * starting two blocks in front of the owner, and then announces that it is done. TorchPathTask
 * does its setup on its first tick. It computes the positions and runs the general template check,
 * then the torch-specific checks, then the resource check. After that it starts a line build on
 * the companion's action controller. Later ticks wait for the controller to go idle, and they
 * accept its result only if the completion id matches the action this task started.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.action.CompanionStructureTemplates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

public final class TorchPathGoal {
    private static final int DEFAULT_AMOUNT = 8;

    private TorchPathGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Zero or negative requests fall back to 8, and larger ones are capped at 16, so 20 gives
        // 16. A request of 1 gives the singular "torch" in the description.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, 16);
        return new SimpleGoal(GoalType.TORCH_PATH, "place " + amount + " torch" + (amount == 1 ? "" : "es") + " in a path", List.of(
            new TorchPathTask(amount),
            new FinishTask(amount)
        ));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    private static List<CompanionStructureTemplates.ResolvedPlacement> torchPlacements(List<class_2338> positions) {
        List<CompanionStructureTemplates.ResolvedPlacement> placements = new ArrayList<>();
        for (class_2338 position : positions) {
            placements.add(new CompanionStructureTemplates.ResolvedPlacement(class_2246.field_10336, position));
        }
        return placements;
    }

    /**
     * Offsets run from 0 to count - 1, so the first position is start itself. A count of 3 gives
     * start, then one step and two steps along direction.
     */
    private static List<class_2338> linePositions(class_2338 start, class_2350 direction, int count) {
        List<class_2338> positions = new ArrayList<>();
        for (int offset = 0; offset < count; offset++) {
            positions.add(start.method_10079(direction, offset));
        }
        return positions;
    }

    /**
     * Returns the first problem as a message, or an empty string when every position passes.
     * Positions that already hold a torch are skipped, so a partly built path passes.
     */
    private static String validateTorchPlacements(GoalContext context, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
        for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
            class_2338 position = placement.pos();
            class_2680 current = context.world().method_8320(position);
            if (current.method_27852(class_2246.field_10336)) {
                continue;
            }
            // Any position whose fluid state is not empty is rejected as waterlogged.
            if (!current.method_26227().method_15769()) {
                return "The torch path target is waterlogged at " + format(position) + ".";
            }
            // Tests the torch's default state against the world at this position, and a false
            // result is reported as missing floor support.
            if (!class_2246.field_10336.method_9564().method_26184(context.world(), position)) {
                return "The torch path needs a valid floor support at " + format(position) + ".";
            }
        }
        return "";
    }

    private static String format(class_2338 position) {
        return position.method_10263() + " " + position.method_10264() + " " + position.method_10260();
    }

    private static final class TorchPathTask implements Task {
        private final int length;
        private boolean started;
        private long actionId;
        private String failureReason = "";

        private TorchPathTask(int length) {
            this.length = length;
        }

        @Override
        public String name() {
            return "place_torch_path";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Setting started before the checks means a failed first tick is never retried, and a
            // successful start is never repeated.
            if (!started) {
                started = true;
                class_2350 direction = context.owner().method_5735();
                // The origin is two steps ahead of the owner's block position, so the path never
                // begins on the owner's own block.
                class_2338 origin = context.owner().method_24515().method_10079(direction, 2);
                List<class_2338> positions = TorchPathGoal.linePositions(origin, direction, length);
                List<CompanionStructureTemplates.ResolvedPlacement> placements = TorchPathGoal.torchPlacements(positions);
                String error = CompanionActionService.validateTemplatePlacement(context.world(), context.companion(), placements);
                if (!error.isBlank()) {
                    failureReason = error;
                    return TaskStatus.FAILED;
                }
                error = TorchPathGoal.validateTorchPlacements(context, placements);
                if (!error.isBlank()) {
                    failureReason = error;
                    return TaskStatus.FAILED;
                }
                // Resources are checked last, so placement errors are reported before a shortage
                // of torches.
                String missingResources = CompanionStructureTemplates.missingResources(context.companion(), context.world(), placements);
                if (!missingResources.isBlank()) {
                    failureReason = "I need more normal torches before I can place that torch path: " + missingResources + ".";
                    return TaskStatus.FAILED;
                }
                CompanionActionController controller = context.companion().getActionController();
                controller.startBuildLine(class_2960.method_60656("torch"), class_2246.field_10336, origin, direction, length);
                actionId = controller.currentActionId();
                // An id of 0 after the start call is treated as the action not having started.
                if (actionId == 0L) {
                    failureReason = "The torch path action did not start.";
                    return TaskStatus.FAILED;
                }
            }

            CompanionActionController controller = context.companion().getActionController();
            // This point is also reached on the start tick, so that tick returns RUNNING while the
            // build is busy.
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }

            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // A missing completion, or one with another id, means a different action finished
            // last, so the result cannot be attributed to the torch path.
            if (completion == null || completion.id() != actionId) {
                failureReason = "The torch path action ended before it reported a result.";
                return TaskStatus.FAILED;
            }
            if (!completion.successful()) {
                failureReason = completion.message();
                return TaskStatus.FAILED;
            }
            return TaskStatus.SUCCESS;
        }

        @Override
        public void stop(GoalContext context) {
            // Stops whatever action the controller is running at the time.
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }

    private record FinishTask(int length) implements Task {
        @Override
        public String name() {
            return "torch_path_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // This task succeeds on its first tick after speaking the message.
            context.say("I finished placing the torch path.");
            return TaskStatus.SUCCESS;
        }
    }
}
