/*
 * A single task walks through four phases on repeated tick calls: travel to the death position,
 * sweep up nearby drops, follow the owner back, then hand the items over. The fields phase and
 * phaseStarted are shared by all phases, and advance clears phaseStarted so that each phase's
 * start-up code runs once on its first tick. Picked-up stacks are held as copies in recovered
 * until handover, and stop spills any that are left at the companion's feet.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;

/**
 * Goes to where the player died, picks up the dropped items there and hands
 * them back to the player once they have respawned.
 */
public final class RecoverDeathDropsGoal {
    private static final int GRAB_RADIUS = 6;
    /**
     * Compared against squared distance, so handover begins once the companion is within 3 blocks
     * of the owner.
     */
    private static final double HANDOVER_DISTANCE_SQUARED = 9.0D;
    // The player may take a while to respawn; don't give up sitting on their
    // items forever, but a fairly long wait is fine.
    private static final int RETURN_TIMEOUT_TICKS = 30 * 60;

    private RecoverDeathDropsGoal() {
    }

    public static Goal create(class_2338 deathPos) {
        return new SimpleGoal(GoalType.RECOVER_DEATH_DROPS, "recover dropped items", List.of(new RecoverTask(deathPos)));
    }

    private static final class RecoverTask implements Task {
        private enum Phase { GOTO_DEATH, GRAB, RETURN, HANDOVER }

        private final class_2338 deathPos;
        private final List<class_1799> recovered = new ArrayList<>();
        private Phase phase = Phase.GOTO_DEATH;
        private boolean phaseStarted;
        /**
         * The action ids are kept so that a completion can be matched to the action this task
         * started, not to one started elsewhere.
         */
        private long gotoActionId;
        private long returnActionId;
        private int returnTicks;
        private String failureReason = "";

        private RecoverTask(class_2338 deathPos) {
            this.deathPos = deathPos;
        }

        @Override
        public String name() {
            return "recover_death_drops";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            return switch (phase) {
                case GOTO_DEATH -> tickGotoDeath(context);
                case GRAB -> tickGrab(context);
                case RETURN -> tickReturn(context);
                case HANDOVER -> tickHandover(context);
            };
        }

        private TaskStatus tickGotoDeath(GoalContext context) {
            CompanionActionController controller = context.companion().getActionController();
            if (!this.phaseStarted) {
                this.phaseStarted = true;
                // The id is read right after starting; a value of 0 means the controller did not
                // begin a goto.
                controller.startGoto(this.deathPos);
                this.gotoActionId = controller.currentActionId();
                if (this.gotoActionId == 0L) {
                    this.failureReason = "I couldn't start travelling to your dropped items.";
                    return TaskStatus.FAILED;
                }
            }
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // A missing completion or one with a different id means the goto was replaced or
            // cleared, so its outcome is unknown.
            if (completion == null || completion.id() != this.gotoActionId) {
                this.failureReason = "The trip to your dropped items ended before it reported a result.";
                return TaskStatus.FAILED;
            }
            if (!completion.successful()) {
                // A blank completion message is swapped for a generic reason so the player always
                // gets an explanation.
                this.failureReason = completion.message().isBlank() ? "I couldn't reach your dropped items." : completion.message();
                return TaskStatus.FAILED;
            }
            // Squared distance to the block centre must be at most 36, or 6 blocks, which matches
            // GRAB_RADIUS; for example, a companion 7 blocks away gives 49 and fails.
            if (context.companion().method_5649(this.deathPos.method_10263() + 0.5D, this.deathPos.method_10264() + 0.5D, this.deathPos.method_10260() + 0.5D) > 36.0D) {
                this.failureReason = "I couldn't get close enough to your dropped items.";
                return TaskStatus.FAILED;
            }
            advance(Phase.GRAB);
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickGrab(GoalContext context) {
            class_3218 world = context.world();
            // The search box is the companion's own bounding box grown by 6 in every direction, so
            // it is centred on where the companion stopped, not on deathPos.
            class_238 box = context.companion().method_5829().method_1014(GRAB_RADIUS);
            // Only item entities that pass method_5805 are collected, all within this one tick.
            List<class_1542> drops = world.method_18023(class_5575.method_31795(class_1542.class), box, class_1297::method_5805);
            for (class_1542 drop : drops) {
                class_1799 stack = drop.method_6983();
                if (stack == null || stack.method_7960()) {
                    continue;
                }
                // A copy is stored before method_31472 is called on the drop, so the items are
                // held only in recovered from this point.
                this.recovered.add(stack.method_7972());
                drop.method_31472();
            }
            // The task moves on even when nothing was found; an empty list then ends as a quiet
            // success at handover.
            advance(Phase.RETURN);
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickReturn(GoalContext context) {
            CompanionActionController controller = context.companion().getActionController();
            class_3222 owner = context.owner();
            if (!owner.method_5805()) {
                // Any follow is stopped and phaseStarted is cleared, so a fresh follow starts once
                // the owner passes method_5805 again.
                if (this.phaseStarted) {
                    controller.stop();
                    this.phaseStarted = false;
                    this.returnActionId = 0L;
                }
                // This counter is not reset on a death, so follow time already spent counts toward
                // the wait, and it starts from 0 again only when a new follow begins.
                this.returnTicks++;
                if (this.returnTicks > RETURN_TIMEOUT_TICKS) {
                    this.failureReason = "I waited, but you didn't respawn in time for me to return your things.";
                    return TaskStatus.FAILED;
                }
                return TaskStatus.RUNNING;
            }
            if (!this.phaseStarted) {
                this.phaseStarted = true;
                this.returnTicks = 0;
                controller.startFollow(2);
                this.returnActionId = controller.currentActionId();
                if (this.returnActionId == 0L) {
                    this.failureReason = "I couldn't start returning your things.";
                    return TaskStatus.FAILED;
                }
            }
            // This distance is checked before the controller state, so reaching the owner wins
            // even on the tick the follow ends.
            if (context.companion().method_5858(owner) <= HANDOVER_DISTANCE_SQUARED) {
                controller.stop();
                advance(Phase.HANDOVER);
                return TaskStatus.RUNNING;
            }
            if (!controller.isBusy()) {
                CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
                // The controller's message is used only when it belongs to this follow and is not
                // blank; otherwise a generic reason is given.
                this.failureReason = completion != null && completion.id() == this.returnActionId && !completion.message().isBlank()
                        ? completion.message()
                        : "I couldn't get back to you to return your things.";
                return TaskStatus.FAILED;
            }
            this.returnTicks++;
            if (this.returnTicks > RETURN_TIMEOUT_TICKS) {
                this.failureReason = "I couldn't get back to you to return your things.";
                return TaskStatus.FAILED;
            }
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickHandover(GoalContext context) {
            class_3222 owner = context.owner();
            if (!owner.method_5805()) {
                // Died again mid-handover; wait for another respawn rather than
                // failing over something trivial.
                advance(Phase.RETURN);
                return TaskStatus.RUNNING;
            }
            // Nothing left to give means success without speaking a line.
            if (this.recovered.isEmpty()) {
                return TaskStatus.SUCCESS;
            }
            // The count is taken before clearing and counts stacks, not individual items.
            int count = this.recovered.size();
            for (class_1799 stack : this.recovered) {
                // A copy is inserted so the stored stack stays as it was; whatever does not fit is
                // left in remaining and dropped with method_7328.
                class_1799 remaining = stack.method_7972();
                owner.method_31548().method_7394(remaining);
                if (!remaining.method_7960()) {
                    owner.method_7328(remaining, false);
                }
            }
            owner.field_7512.method_7623();
            // The list is cleared after delivery so that a later stop cannot spawn the same items
            // again.
            this.recovered.clear();
            CompanionLineGenerator.generateAndSpeak(owner, context.companion(),
                "You just brought " + owner.method_5477().getString() + " their " + count
                    + " dropped item stack(s) back after they died. Hand them over warmly, in character.");
            return TaskStatus.SUCCESS;
        }

        private void advance(Phase next) {
            this.phase = next;
            this.phaseStarted = false;
        }

        @Override
        public void stop(GoalContext context) {
            // The movement action is halted first, and then the undelivered stacks are dropped at
            // the companion's current position.
            context.companion().getActionController().stop();
            // Anything we picked up but couldn't deliver is safer dropped at
            // the companion than silently destroyed.
            CompanionEntity companion = context.companion();
            for (class_1799 stack : this.recovered) {
                if (!stack.method_7960()) {
                    class_1542 drop = new class_1542(
                        context.world(), companion.method_23317(), companion.method_23318(), companion.method_23321(), stack);
                    context.world().method_8649(drop);
                }
            }
            // Clearing after spawning keeps a repeated stop from dropping duplicates.
            this.recovered.clear();
        }

        @Override
        public String failureReason() {
            return this.failureReason;
        }
    }
}
