/*
 * Builds a shelter goal that places a fixed structure template three blocks from the owner's
 * position, in the direction the owner faces. readinessProblem runs its checks in order: both
 * entities present, one shared server world, template found, placement valid, then blocks carried.
 * It returns the first problem as a spoken message, or an empty string when everything passes. The
 * single task repeats those checks on its first tick and starts a build action on the companion's
 * controller, keeping that action's id. On later ticks it waits until the controller is idle, then
 * judges the result by the completion carrying that same id.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.action.CompanionStructureTemplates;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class BuildShelterGoal {
    /**
     * The template name looked up by both readinessProblem and the task; any message about a
     * missing template names it too.
     */
    private static final String DEFAULT_TEMPLATE = "tiny_house";

    private BuildShelterGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.BUILD_SHELTER, "build a small shelter", List.of(new BuildShelterTask()));
    }

    /**
     * Callers treat a blank result as ready. The checks stop at the first problem, so the resource
     * message only appears once the placement itself is acceptable.
     */
    public static String readinessProblem(class_3222 owner, CompanionEntity companion) {
        if (owner == null || companion == null) {
            return "I need an active companion body before I can build a shelter.";
        }
        // The pattern binding supplies the world used by every later check, and the owner must be
        // in that same world instance, not just a world of the same kind.
        if (!(companion.method_37908() instanceof class_3218 world) || owner.method_51469() != world) {
            return "I need to be in the same loaded world before I can build a shelter.";
        }

        Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
        if (template.isEmpty()) {
            return "I could not find the " + DEFAULT_TEMPLATE + " structure template.";
        }

        class_2350 facing = owner.method_5735();
        // The anchor is the owner's block position moved three blocks along the facing direction;
        // resolve turns the template into concrete placements from that anchor and facing.
        class_2338 anchor = owner.method_24515().method_10079(facing, 3);
        List<CompanionStructureTemplates.ResolvedPlacement> placements =
                CompanionStructureTemplates.resolve(template.get(), anchor, facing);

        // A non-blank result from the placement check is passed on to the player unchanged.
        String placementProblem = CompanionActionService.validateTemplatePlacement(world, companion, placements);
        if (!placementProblem.isBlank()) {
            return placementProblem;
        }

        // A non-blank result lists what is lacking, and the reply also lists the placeable blocks
        // the companion carries now, so the player can see the gap.
        String missing = CompanionStructureTemplates.missingResources(companion, world, placements);
        if (!missing.isBlank()) {
            return "I can't build " + template.get().name() + " yet. I need: " + missing
                    + ". I can currently build with: "
                    + CompanionStructureTemplates.carriedBlockResources(companion) + ".";
        }
        return "";
    }

    /**
     * started makes the setup run once. actionId ties the controller's later completion to the
     * build this task started, and failureReason is what failureReason() reports after FAILED.
     */
    private static final class BuildShelterTask implements Task {
        private boolean started;
        private long actionId;
        private String failureReason = "";

        @Override
        public String name() {
            return "build_shelter";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (!started) {
                started = true;
                // The readiness check runs again when the task starts, so it reflects the world at
                // that moment. The template and placements are then resolved afresh from the
                // owner's current position and facing.
                String readinessProblem = readinessProblem(context.owner(), context.companion());
                if (!readinessProblem.isBlank()) {
                    failureReason = readinessProblem;
                    return TaskStatus.FAILED;
                }

                class_2350 facing = context.owner().method_5735();
                // The anchor is recomputed here, so the shelter is placed relative to where the
                // owner stands on the first tick, not when readinessProblem was last asked.
                class_2338 anchor = context.owner().method_24515().method_10079(facing, 3);
                Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
                if (template.isEmpty()) {
                    failureReason = "I could not find the " + DEFAULT_TEMPLATE + " structure template.";
                    return TaskStatus.FAILED;
                }
                List<CompanionStructureTemplates.ResolvedPlacement> placements =
                        CompanionStructureTemplates.resolve(template.get(), anchor, facing);
                class_3218 world = context.world();
                String placementProblem = CompanionActionService.validateTemplatePlacement(world, context.companion(), placements);
                if (!placementProblem.isBlank()) {
                    failureReason = placementProblem;
                    return TaskStatus.FAILED;
                }
                String missing = CompanionStructureTemplates.missingResources(context.companion(), world, placements);
                if (!missing.isBlank()) {
                    failureReason = "I need more blocks for " + template.get().name() + ": " + missing
                            + ". Carried placeable blocks: "
                            + CompanionStructureTemplates.carriedBlockResources(context.companion()) + ".";
                    return TaskStatus.FAILED;
                }
                CompanionActionController controller = context.companion().getActionController();
                controller.startBuildTemplate(template.get().name(), placements);
                actionId = controller.currentActionId();
                // An id of 0 after startBuildTemplate is taken to mean no action began, so the
                // task fails at once instead of waiting.
                if (actionId == 0L) {
                    failureReason = "I could not start building " + template.get().name() + ".";
                    return TaskStatus.FAILED;
                }
            }

            CompanionActionController controller = context.companion().getActionController();
            // While the controller reports busy the build is still in progress, and the task keeps
            // returning RUNNING.
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // Only a completion whose id matches the started build counts. If the controller went
            // idle with no completion, or with another action's completion, the task fails with
            // the generic message below.
            if (completion != null && completion.id() == actionId) {
                if (!completion.successful()) {
                    failureReason = completion.message();
                    return TaskStatus.FAILED;
                }
                return TaskStatus.SUCCESS;
            }
            failureReason = "Build action ended before it reported a result.";
            return TaskStatus.FAILED;
        }

        @Override
        public void stop(GoalContext context) {
            // Stopping the task halts whatever the action controller is running.
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
