/*
 * Checks whether the companion can build the tiny_house template near its owner, and, as a
 * one-task goal, starts that build and watches it. readinessProblem runs its checks in a fixed
 * order: same world, template found, placements valid, resources carried. It returns the first
 * problem as a player-facing sentence, or an empty string when everything is ready.
 * BuildShelterTask repeats the same checks on its first tick, then hands the resolved placements
 * to the companion's action controller. On later ticks it polls the controller until the action it
 * started reports a result.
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
    private static final String DEFAULT_TEMPLATE = "tiny_house";

    private BuildShelterGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.BUILD_SHELTER, "build a small shelter", List.of(new BuildShelterTask()));
    }

    /**
     * An empty string means ready, and callers test the result with isBlank. A null owner or
     * companion returns before any world access.
     */
    public static String readinessProblem(class_3222 owner, CompanionEntity companion) {
        if (owner == null || companion == null) {
            return "I need an active companion body before I can build a shelter.";
        }

        // The companion's world must be the same instance as the owner's. Otherwise the fallback
        // message at the end is returned.
        if (companion.method_73183() instanceof class_3218 world && owner.method_51469() == world) {
            Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
            if (template.isEmpty()) {
                return "I could not find the tiny_house structure template.";
            }

            class_2350 facing = owner.method_5735();
            // Facing and anchor are computed exactly as in BuildShelterTask.tick, so this check
            // validates the same placements the build will use. Changing one computation without
            // the other would make them disagree.
            class_2338 anchor = owner.method_24515().method_10079(facing, 3);
            List<CompanionStructureTemplates.ResolvedPlacement> placements =
                    CompanionStructureTemplates.resolve(template.get(), anchor, facing);
            String placementProblem = CompanionActionService.validateTemplatePlacement(world, companion, placements);
            if (!placementProblem.isBlank()) {
                return placementProblem;
            }

            // Resources are checked only after placement passes, so a blocked site is reported
            // before any shortage.
            String missing = CompanionStructureTemplates.missingResources(companion, world, placements);
            if (!missing.isBlank()) {
                return "I can't build " + template.get().name() + " yet. I need: " + missing
                        + ". I can currently build with: "
                        + CompanionStructureTemplates.carriedBlockResources(companion) + ".";
            }

            return "";
        }

        return "I need to be in the same loaded world before I can build a shelter.";
    }

    private static final class BuildShelterTask implements Task {
        /**
         * started makes the setup branch run on the first tick only. Later ticks go straight to
         * polling the controller.
         */
        private boolean started;
        /**
         * The id of the build action this task launched. It is used to tell this build's
         * completion apart from that of an earlier action.
         */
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
                // Repeats readinessProblem's checks. A non-blank result fails the task before any
                // build starts, and the sentence is kept for failureReason().
                String readinessProblem = BuildShelterGoal.readinessProblem(context.owner(), context.companion());
                if (!readinessProblem.isBlank()) {
                    failureReason = readinessProblem;
                    return TaskStatus.FAILED;
                }

                class_2350 facing = context.owner().method_5735();
                class_2338 anchor = context.owner().method_24515().method_10079(facing, 3);
                Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
                if (template.isEmpty()) {
                    failureReason = "I could not find the tiny_house structure template.";
                    return TaskStatus.FAILED;
                }

                List<CompanionStructureTemplates.ResolvedPlacement> placements =
                        CompanionStructureTemplates.resolve(template.get(), anchor, facing);
                class_3218 world = context.world();
                String placementProblem = CompanionActionService.validateTemplatePlacement(
                        world,
                        context.companion(),
                        placements
                );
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
                // A zero id after startBuildTemplate is treated as the build not having started.
                if (actionId == 0L) {
                    failureReason = "I could not start building " + template.get().name() + ".";
                    return TaskStatus.FAILED;
                }
            }

            // This is also reached on the very tick the build is started, so a build that is
            // already idle is judged in that same tick.
            CompanionActionController controller = context.companion().getActionController();
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }

            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // A missing completion, or one with another action's id, means this build ended
            // without its own result, and that counts as failure.
            if (completion == null || completion.id() != actionId) {
                failureReason = "Build action ended before it reported a result.";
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
            // Stops whatever the controller is running. GoalTaskExecutor calls this when it
            // cancels or fails the goal.
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
