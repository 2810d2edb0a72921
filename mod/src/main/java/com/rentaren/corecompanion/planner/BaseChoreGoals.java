/*
 * Factories for two fixed task lists that both begin by going to the location remembered as
 * "base", then sort the backpack and deposit items. Maintenance also runs a LightAreaTask with
 * argument 8 between sorting and depositing, and restocking does not. The three local tasks each
 * finish within a single tick. A failed deposit fails the goal before the closing message is
 * spoken.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;

import net.minecraft.class_1263;

public final class BaseChoreGoals {
    private BaseChoreGoals() {
    }

    public static Goal maintainBase() {
        return new SimpleGoal(GoalType.MAINTAIN_BASE, "maintain remembered base", List.of(
                new GotoRememberedLocationTask("base", "go_to_remembered_base"),
                new SortBackpackTask(),
                new LightAreaGoal.LightAreaTask(8, "light_remembered_base"),
                new DepositItemsTask(),
                new FinishTask("Base maintenance pass finished.")
        ));
    }

    public static Goal restockBase() {
        return new SimpleGoal(GoalType.RESTOCK_BASE, "restock remembered base", List.of(
                new GotoRememberedLocationTask("base", "go_to_remembered_base"),
                new SortBackpackTask(),
                new DepositItemsTask(),
                new FinishTask("I restocked the nearest base storage I could find.")
        ));
    }

    /**
     * Speaks its message and succeeds on the first tick, so it only runs once every earlier task
     * in the list has passed.
     */
    private record FinishTask(String message) implements Task {
        @Override
        public String name() {
            return "base_chore_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            context.say(message);
            return TaskStatus.SUCCESS;
        }
    }

    private record SortBackpackTask() implements Task {
        @Override
        public String name() {
            return "sort_backpack";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Any result of sorting is ignored, and this step always succeeds.
            CompanionActionService.sortInventory(context.companion());
            return TaskStatus.SUCCESS;
        }
    }

    private static final class DepositItemsTask implements Task {
        private String failureReason = "";

        @Override
        public String name() {
            return "deposit_base_supplies";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            // Checking for items first means an empty pack counts as success and depositItems is
            // never called.
            if (!hasAnythingToDeposit(context.companion())) {
                context.say("Nothing in my pack to drop off.");
                return TaskStatus.SUCCESS;
            }
            // Uses the same arguments as the farm cycle's deposit step, and any failure message
            // becomes this task's failure reason.
            CompanionActionService.Result result = CompanionActionService.depositItems(
                    context.owner(), context.companion(), null, true, 8);
            if (!result.success()) {
                failureReason = result.message();
                return TaskStatus.FAILED;
            }
            context.say(result.message());
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }

        /**
         * Returns true as soon as it finds a non-empty stack in any backpack slot or in equipment
         * slots 4 and 5. The size bound on that loop keeps a smaller equipment inventory from
         * being read past its end; with five slots, only slot 4 is checked.
         */
        private static boolean hasAnythingToDeposit(CompanionEntity companion) {
            var backpack = companion.getBackpackInventory();
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                if (!backpack.method_5438(slot).method_7960()) {
                    return true;
                }
            }
            class_1263 equipment = companion.getEquipmentInventory();
            // Equipment slots 4 and 5 also hold items that can be deposited.
            for (int slot = 4;
                 slot <= 5 && slot < equipment.method_5439();
                 slot++) {
                if (!equipment.method_5438(slot).method_7960()) {
                    return true;
                }
            }
            return false;
        }
    }
}
