/*
 * Has the companion build the "camp" structure template three blocks ahead of its owner, turned to
 * face the way the owner faces. The static readiness check and the task's first tick run the same
 * checks in the same order: both entities present, same world, template found, placement valid,
 * resources carried. Each returns a message for the player, and an empty string means ready. The
 * task then starts the build through the companion's action controller and keeps its action id.
 * Later ticks report running while the controller is busy, then match the controller's last
 * completion against that id.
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

public final class MakeCampGoal {
    /**
     * Both the readiness check and the task look up this template name, and each fails with the
     * same message if it is absent.
     */
    private static final String DEFAULT_TEMPLATE = "camp";

    private MakeCampGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.MAKE_CAMP, "set up a starter camp", List.of(new MakeCampTask()));
    }

    /**
     * Returns the first problem found, or an empty string when camp can be built. Each check
     * relies on the ones before it, so the world is known to be a class_3218 before placements are
     * validated.
     */
    public static String readinessProblem(class_3222 owner, CompanionEntity companion) {
        if (owner == null || companion == null) {
            return "I need an active companion body before I can set up camp.";
        }
        // The pattern binds world only when the companion's world is a class_3218 and the owner is
        // in that same instance.
        if (!(companion.method_73183() instanceof class_3218 world) || owner.method_51469() != world) {
            return "I need to be in the same loaded world before I can set up camp.";
        }
        Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
        if (template.isEmpty()) {
            return "I could not find the camp structure template.";
        }
        class_2350 facing = owner.method_5735();
        // The anchor is the owner's block position offset 3 blocks in the facing direction. For
        // example, an owner at x=10 facing east gives an anchor at x=13.
        class_2338 anchor = owner.method_24515().method_10079(facing, 3);
        List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(
                template.get(),
                anchor,
                facing
        );
        String placementProblem = CompanionActionService.validateTemplatePlacement(world, companion, placements);
        if (!placementProblem.isBlank()) {
            return placementProblem;
        }
        String missing = CompanionStructureTemplates.missingResources(companion, world, placements);
        if (!missing.isBlank()) {
            return "I can't set up camp yet. I need: " + missing + ". I can currently build with: "
                    + CompanionStructureTemplates.carriedBlockResources(companion) + ".";
        }
        return "";
    }

    private static final class MakeCampTask implements Task {
        /**
         * Set on the first tick and never cleared, so the setup block runs once per task instance.
         */
        private boolean started;
        /**
         * The controller's id for the build this task started. A value of 0 is treated as no
         * action having started.
         */
        private long actionId;
        private String failureReason = "";

        @Override
        public String name() {
            return "make_camp";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (!started) {
                started = true;
                // The placements from the readiness check are discarded, so the steps below
                // recompute the anchor and placements to pass them to the controller.
                String readinessProblem = MakeCampGoal.readinessProblem(context.owner(), context.companion());
                if (!readinessProblem.isBlank()) {
                    failureReason = readinessProblem;
                    return TaskStatus.FAILED;
                }
                class_2350 facing = context.owner().method_5735();
                class_2338 anchor = context.owner().method_24515().method_10079(facing, 3);
                Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
                if (template.isEmpty()) {
                    failureReason = "I could not find the camp structure template.";
                    return TaskStatus.FAILED;
                }
                List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(
                        template.get(),
                        anchor,
                        facing
                );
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
                    failureReason = "I need more for the camp: " + missing + ". Carried placeable blocks: "
                            + CompanionStructureTemplates.carriedBlockResources(context.companion()) + ".";
                    return TaskStatus.FAILED;
                }
                CompanionActionController controller = context.companion().getActionController();
                controller.startBuildTemplate(template.get().name(), placements);
                // The id is read right after the start call. A value of zero means the controller
                // did not take the build.
                actionId = controller.currentActionId();
                if (actionId == 0L) {
                    failureReason = "I could not start setting up camp.";
                    return TaskStatus.FAILED;
                }
            }

            // This part runs on every tick, the first included, so a build that is not busy by
            // then is judged on that same tick.
            CompanionActionController controller = context.companion().getActionController();
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // A missing completion, or one with another id, counts as failure, so a result left
            // from an earlier action cannot pass as this camp's.
            if (completion == null || completion.id() != actionId) {
                failureReason = "Camp setup ended before it reported a result.";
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
            // Calls the controller's stop without checking actionId or whether this task's build
            // is still the running one.
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }
    }
}
