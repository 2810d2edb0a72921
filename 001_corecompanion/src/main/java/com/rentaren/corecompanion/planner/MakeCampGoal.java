/*
 * Builds a planner goal whose single task checks that a camp can be set up and then hands the camp
 * template to the companion's action controller. readinessProblem runs the checks in a fixed
 * order: both bodies present, same world, template found, placement valid, resources carried. It
 * returns the first problem as a spoken message, or an empty string when ready. The task repeats
 * these steps on its first tick because readinessProblem returns only text, not the resolved
 * placements. It then polls the controller each tick until the action it started reports a
 * completion.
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
     * readinessProblem and the task both look up this same template name, so changing it affects
     * both.
     */
    private static final String DEFAULT_TEMPLATE = "camp";

    private MakeCampGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(
                GoalType.MAKE_CAMP,
                "set up a starter camp",
                List.of(new MakeCampTask())
        );
    }

    /**
     * An empty string means ready; callers test with isBlank, so any non-blank return blocks the
     * camp. It can be called before the goal is created to explain a refusal up front.
     */
    public static String readinessProblem(class_3222 owner, CompanionEntity companion) {
        if (owner == null || companion == null) {
            return "I need an active companion body before I can set up camp.";
        }
        // The pattern match checks the companion's world type and binds world for the later calls;
        // the owner must report that exact world instance, not just an equal one.
        if (!(companion.method_37908() instanceof class_3218 world) || owner.method_51469() != world) {
            return "I need to be in the same loaded world before I can set up camp.";
        }
        Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
        if (template.isEmpty()) {
            return "I could not find the camp structure template.";
        }

        // The anchor comes from the owner's method_24515 result passed through method_10079 with
        // the owner's facing and 3. The template is resolved with the same facing, so the camp
        // follows the direction the owner faces when this runs.
        class_2350 facing = owner.method_5735();
        class_2338 anchor = owner.method_24515().method_10079(facing, 3);
        List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(
                template.get(), anchor, facing
        );

        String placementProblem = CompanionActionService.validateTemplatePlacement(world, companion, placements);
        if (!placementProblem.isBlank()) {
            return placementProblem;
        }

        // Resources are checked only after placement passes, so a blocked site is reported even
        // when blocks are also lacking. The reply also lists what the companion carries so the
        // owner can see the gap.
        String missing = CompanionStructureTemplates.missingResources(companion, world, placements);
        if (!missing.isBlank()) {
            return "I can't set up camp yet. I need: " + missing + ". I can currently build with: "
                    + CompanionStructureTemplates.carriedBlockResources(companion) + ".";
        }
        return "";
    }

    private static final class MakeCampTask implements Task {
        /**
         * started is set before any check, so the setup branch runs at most once per task instance
         * and later ticks go straight to polling.
         */
        private boolean started;
        /**
         * Id of the build action this task started; it is compared with the controller's last
         * completion so that a result from another action is not taken as this one's.
         */
        private long actionId;
        private String failureReason = "";

        @Override
        public String name() {
            return "make_camp";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (!this.started) {
                this.started = true;
                String readinessProblem = MakeCampGoal.readinessProblem(context.owner(), context.companion());
                if (!readinessProblem.isBlank()) {
                    this.failureReason = readinessProblem;
                    return TaskStatus.FAILED;
                }

                // Facing and anchor are recomputed from the owner at this tick, with the same
                // formula readinessProblem used.
                class_2350 facing = context.owner().method_5735();
                class_2338 anchor = context.owner().method_24515().method_10079(facing, 3);
                Optional<CompanionStructureTemplates.Template> template = CompanionStructureTemplates.find(DEFAULT_TEMPLATE);
                if (template.isEmpty()) {
                    this.failureReason = "I could not find the camp structure template.";
                    return TaskStatus.FAILED;
                }

                List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(
                        template.get(), anchor, facing
                );
                // From here the task uses context.world() for validation and resource checks,
                // while readinessProblem used the companion's own world.
                class_3218 world = context.world();
                String placementProblem = CompanionActionService.validateTemplatePlacement(
                        world, context.companion(), placements
                );
                if (!placementProblem.isBlank()) {
                    this.failureReason = placementProblem;
                    return TaskStatus.FAILED;
                }

                String missing = CompanionStructureTemplates.missingResources(context.companion(), world, placements);
                if (!missing.isBlank()) {
                    this.failureReason = "I need more for the camp: " + missing + ". Carried placeable blocks: "
                            + CompanionStructureTemplates.carriedBlockResources(context.companion()) + ".";
                    return TaskStatus.FAILED;
                }

                CompanionActionController controller = context.companion().getActionController();
                controller.startBuildTemplate(template.get().name(), placements);
                this.actionId = controller.currentActionId();
                // A current action id of 0 right after startBuildTemplate is treated as the build
                // not having started.
                if (this.actionId == 0L) {
                    this.failureReason = "I could not start setting up camp.";
                    return TaskStatus.FAILED;
                }
            }

            // While the controller reports busy the task returns RUNNING; once it is idle, the
            // outcome comes only from lastActionCompletion.
            CompanionActionController controller = context.companion().getActionController();
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }

            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // A missing completion, or one with a different id, means no result was recorded for
            // this task's action, so the task fails rather than assume success.
            if (completion == null || completion.id() != this.actionId) {
                this.failureReason = "Camp setup ended before it reported a result.";
                return TaskStatus.FAILED;
            }
            // A failed build passes the controller's own message through as the failure reason.
            if (!completion.successful()) {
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
}
