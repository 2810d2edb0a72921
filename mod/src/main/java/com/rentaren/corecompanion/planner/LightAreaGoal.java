/*
 * Builds a one-task planner goal that picks up to a capped number of torch spots around the
 * companion and hands them to the action controller as a build. On its first tick the task
 * searches nearby positions, checks that enough torches are carried, validates the placements and
 * starts the build. It fails with a spoken reason at the first problem. Later ticks poll the
 * controller until the action it started reports a completion with a matching id.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.action.CompanionStructureTemplates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

public final class LightAreaGoal {
    /**
     * Used for zero or negative requests and exposed through defaultAmount.
     */
    private static final int DEFAULT_TORCHES = 8;
    private static final int MAX_TORCHES = 16;

    private LightAreaGoal() {
    }

    public static Goal create(int requestedAmount) {
        int amount = clampAmount(requestedAmount);
        return new SimpleGoal(
                GoalType.LIGHT_AREA,
                "light nearby area",
                List.of(new LightAreaTask(amount, "light_nearby_area"))
        );
    }

    public static int defaultAmount() {
        return DEFAULT_TORCHES;
    }

    /**
     * Non-positive requests become 8 and large ones are capped at 16: 0 gives 8, 5 gives 5, 40
     * gives 16. The task constructor applies this again, so a task built directly is capped too.
     */
    public static int clampAmount(int amount) {
        if (amount <= 0) {
            return DEFAULT_TORCHES;
        }
        return Math.min(amount, MAX_TORCHES);
    }

    static final class LightAreaTask implements Task {
        private final int amount;
        private final String taskName;
        private boolean started;
        private long actionId;
        private String failureReason = "";

        LightAreaTask(int amount, String taskName) {
            this.amount = clampAmount(amount);
            // A null or blank name falls back to light_area; create passes light_nearby_area.
            this.taskName = taskName != null && !taskName.isBlank() ? taskName : "light_area";
        }

        @Override
        public String name() {
            return this.taskName;
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            if (!this.started) {
                this.started = true;
                // The search centres on the companion's method_24515 result, not the owner's. It
                // may return fewer spots than amount, and only an empty result fails here.
                List<CompanionStructureTemplates.ResolvedPlacement> placements = findTorchPlacements(
                        context.world(), context.companion().method_24515(), this.amount
                );
                if (placements.isEmpty()) {
                    this.failureReason = "I could not find safe nearby spots for torches.";
                    return TaskStatus.FAILED;
                }

                // Resources are checked before placement validation here, so a companion short on
                // torches hears that before any placement problem.
                String missing = CompanionStructureTemplates.missingResources(
                        context.companion(), context.world(), placements
                );
                if (!missing.isBlank()) {
                    this.failureReason = "I need more torches before I can light this area: " + missing + ".";
                    return TaskStatus.FAILED;
                }

                String placementProblem = CompanionActionService.validateTemplatePlacement(
                        context.world(), context.companion(), placements
                );
                if (!placementProblem.isBlank()) {
                    this.failureReason = placementProblem;
                    return TaskStatus.FAILED;
                }

                // The build is labelled area_lighting. The id read back right after is what later
                // completions are matched against, and 0 means the build did not start.
                context.companion().getActionController().startBuildTemplate("area_lighting", placements);
                this.actionId = context.companion().getActionController().currentActionId();
                if (this.actionId == 0L) {
                    this.failureReason = "The area-lighting action did not start.";
                    return TaskStatus.FAILED;
                }
            }

            CompanionActionController controller = context.companion().getActionController();
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }

            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // A missing completion, or one for a different id, fails the task rather than report
            // success.
            if (completion == null || completion.id() != this.actionId) {
                this.failureReason = "The area-lighting action ended before it reported a result.";
                return TaskStatus.FAILED;
            }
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

        // Torch spots stay at least 3 blocks from the center and 4 blocks from each other.
        private static List<CompanionStructureTemplates.ResolvedPlacement> findTorchPlacements(
                class_3218 world,
                class_2338 center,
                int amount
        ) {
            List<CompanionStructureTemplates.ResolvedPlacement> placements = new ArrayList<>();
            // 9 is the squared 3-block floor: a candidate 2 across and 2 along (squared distance
            // 8) is rejected, and one 3 across (9) is kept.
            int minDistanceSquared = 9;
            // Candidates come from method_25996 with ranges 7, 3, 7 around the center. The first
            // ones that pass are kept in the order this iterable yields them, so the picks are
            // greedy rather than evenly spread.
            for (class_2338 pos : class_2338.method_25996(center, 7, 3, 7)) {
                // The loop stops as soon as amount spots are kept, so it never returns more than
                // amount.
                if (placements.size() >= amount) {
                    break;
                }
                // method_10062 is applied to each iterated value, and that result is what gets
                // tested and stored.
                class_2338 candidate = pos.method_10062();
                // A candidate is kept only if every test passes. method_24794 must be true, and
                // method_37116 must be true for its chunk. It must meet the distance floor, the
                // state at the spot must give true for method_26215, field_10336's default state
                // must accept the spot via method_26184, and it must be spaced from earlier picks.
                if (!world.method_24794(candidate)
                        || !world.method_37116(class_1923.method_37232(candidate))
                        || candidate.method_10262(center) < minDistanceSquared
                        || !world.method_8320(candidate).method_26215()
                        || !class_2246.field_10336.method_9564().method_26184(world, candidate)
                        || tooCloseToExistingPlacement(placements, candidate)) {
                    continue;
                }
                // Each kept spot becomes a placement of field_10336, the same block whose default
                // state was checked above.
                placements.add(new CompanionStructureTemplates.ResolvedPlacement(class_2246.field_10336, candidate));
            }
            return placements;
        }

        /**
         * A linear scan over the picks so far, which number at most 16 because the amount is
         * clamped.
         */
        private static boolean tooCloseToExistingPlacement(
                List<CompanionStructureTemplates.ResolvedPlacement> placements,
                class_2338 candidate
        ) {
            for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
                // 16.0 is 4 squared: spots exactly 4 apart (squared distance 16) are allowed,
                // while spots 3 apart (9) are rejected.
                if (placement.pos().method_10262(candidate) < 16.0D) {
                    return true;
                }
            }
            return false;
        }
    }
}
