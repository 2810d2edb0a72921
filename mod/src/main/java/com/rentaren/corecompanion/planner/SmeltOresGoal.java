/*
 * Runs a furnace chore as a goal with one stateful task that moves through GOTO, LOAD, SMELT and
 * COLLECT in that order. The first tick finds and caches the nearest class_3866 or class_3720
 * block entity. Every tick re-reads it, so a removed furnace fails the task in any phase. The
 * companion walks there through its CompanionActionController and loads the most plentiful raw
 * item plus enough fuel. It then waits for the input slot to empty or for the timeout, moves the
 * output into the backpack and asks CompanionLineGenerator to speak.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2609;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3720;
import net.minecraft.class_3866;

public final class SmeltOresGoal {
    /**
     * Passed as all three ranges of the search around the companion's position.
     */
    private static final int FURNACE_SEARCH_RADIUS = 12;
    /**
     * Most items the task aims to have in the input slot, counting what is already there.
     */
    private static final int MAX_BATCH = 16;
    /**
     * Ticks SMELT waits for the input slot to empty before giving up.
     */
    private static final int SMELT_TIMEOUT_TICKS = 4800;

    /**
     * Slot indexes used with method_5438 and method_5447 on the furnace: input, fuel and output.
     */
    private static final int INPUT_SLOT = 0;
    private static final int FUEL_SLOT = 1;
    private static final int OUTPUT_SLOT = 2;

    private SmeltOresGoal() {
    }

    public static Goal create() {
        return new SimpleGoal(GoalType.SMELT_ORES, "smelt ores", List.of(new SmeltTask()));
    }

    /**
     * Only field_8713 and field_8665 stacks count as fuel; null and empty stacks do not.
     */
    private static boolean isFuel(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && (stack.method_31574(class_1802.field_8713) || stack.method_31574(class_1802.field_8665));
    }

    private static final class SmeltTask implements Task {
        private enum Phase {
            GOTO,
            LOAD,
            SMELT,
            COLLECT
        }

        /**
         * Starts at GOTO and only moves forward, with each phase method setting the next one.
         */
        private Phase phase = Phase.GOTO;
        private class_2338 furnacePos;

        private boolean gotoStarted;
        /**
         * Remembers which controller action belongs to this task so the later completion record
         * can be matched to it.
         */
        private long gotoActionId;

        /**
         * smeltedCount is the item count in the input slot after loading, and timedOut tells
         * COLLECT to return leftovers and fail.
         */
        private int smeltTicks;
        private int smeltedCount;
        private boolean timedOut;

        private String failureReason = "";

        @Override
        public String name() {
            return "smelt_ores";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            class_3218 world = context.world();
            CompanionEntity companion = context.companion();
            // The search runs only once, and the position is kept for the rest of the task.
            if (furnacePos == null) {
                furnacePos = findFurnace(world, companion.method_24515());
                if (furnacePos == null) {
                    failureReason = "I couldn't find a furnace nearby to use.";
                    return TaskStatus.FAILED;
                }
            }

            class_2609 furnace = furnaceAt(world, furnacePos);
            if (furnace == null) {
                failureReason = "The furnace I was using is gone.";
                return TaskStatus.FAILED;
            }

            return switch (phase) {
                case GOTO -> tickGoto(context);
                case LOAD -> tickLoad(companion, furnace);
                case SMELT -> tickSmelt(furnace);
                case COLLECT -> tickCollect(context, companion, furnace);
            };
        }

        private TaskStatus tickGoto(GoalContext context) {
            CompanionActionController controller = context.companion().getActionController();
            // startGoto is issued once; an action id of zero right after means the controller did
            // not begin moving.
            if (!gotoStarted) {
                gotoStarted = true;
                controller.startGoto(furnacePos);
                gotoActionId = controller.currentActionId();
                if (gotoActionId == 0L) {
                    failureReason = "I couldn't start walking to the furnace.";
                    return TaskStatus.FAILED;
                }
            }

            // While the controller is busy the task just keeps running.
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }

            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // The last completion must be this goto's and successful; a completion from another
            // action counts as failure, and its message is reused only when it is ours and not
            // blank.
            if (completion == null || completion.id() != gotoActionId || !completion.successful()) {
                failureReason = completion != null && completion.id() == gotoActionId && !completion.message().isBlank()
                        ? completion.message()
                        : "I couldn't reach the furnace.";
                return TaskStatus.FAILED;
            }

            phase = Phase.LOAD;
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickLoad(CompanionEntity companion, class_2609 furnace) {
            // Chosen from the backpack's contents as they are when loading starts.
            class_1792 ore = mostAbundantSmeltable(companion);
            if (ore == null) {
                failureReason = "I don't have any raw iron, copper, or gold to smelt.";
                return TaskStatus.FAILED;
            }

            // The input slot must be empty or hold the same item, and the fuel slot empty or
            // holding accepted fuel, before anything is moved.
            class_1799 input = furnace.method_5438(INPUT_SLOT);
            if (!input.method_7960() && !input.method_31574(ore)) {
                failureReason = "That furnace is busy smelting something else.";
                return TaskStatus.FAILED;
            }

            class_1799 fuel = furnace.method_5438(FUEL_SLOT);
            if (!fuel.method_7960() && !isFuel(fuel)) {
                failureReason = "The furnace fuel slot is occupied by something that will not burn.";
                return TaskStatus.FAILED;
            }

            // Example: four already in the input and twenty in the backpack give space 12 and
            // plannedCount 16, so two fuel items are needed; with more than MAX_BATCH already
            // there, space is negative, nothing is added and only the existing items are planned.
            int space = MAX_BATCH - (input.method_7960() ? 0 : input.method_7947());
            int plannedCount = (input.method_7960() ? 0 : input.method_7947()) + Math.min(Math.max(0, space), countItem(companion, ore));
            // One coal or charcoal smelts eight items.
            int coalNeeded = (int) Math.ceil(plannedCount / 8.0);
            // Fuel is checked before any ore leaves the backpack, so failing here leaves both
            // inventories unchanged.
            if (plannedCount <= 0 || !hasFuelAvailable(companion, furnace, coalNeeded)) {
                failureReason = "I don't have enough coal or charcoal to smelt those ores.";
                return TaskStatus.FAILED;
            }

            int existing = input.method_7960() ? 0 : input.method_7947();
            // The move uses the same space limit as the plan, so smeltedCount comes out equal to
            // plannedCount.
            int moved = moveOreToFurnace(companion, furnace, ore, Math.max(0, space));
            smeltedCount = existing + moved;

            if (smeltedCount <= 0) {
                failureReason = "I couldn't load the furnace.";
                return TaskStatus.FAILED;
            }

            // Fuel is sized from what was actually loaded; if this fails, the ore moved above
            // stays in the input slot.
            if (!ensureFuel(companion, furnace, (int) Math.ceil(smeltedCount / 8.0))) {
                failureReason = "I couldn't load enough fuel for the furnace.";
                return TaskStatus.FAILED;
            }

            smeltTicks = 0;
            phase = Phase.SMELT;
            return TaskStatus.RUNNING;
        }

        /**
         * Only moves to COLLECT, either once the input slot is empty or after more than
         * SMELT_TIMEOUT_TICKS ticks; it never finishes the task itself.
         */
        private TaskStatus tickSmelt(class_2609 furnace) {
            smeltTicks++;
            if (furnace.method_5438(INPUT_SLOT).method_7960()) {
                phase = Phase.COLLECT;
            } else if (smeltTicks > SMELT_TIMEOUT_TICKS) {
                timedOut = true;
                phase = Phase.COLLECT;
            }
            return TaskStatus.RUNNING;
        }

        private TaskStatus tickCollect(GoalContext context, CompanionEntity companion, class_2609 furnace) {
            class_1799 output = furnace.method_5438(OUTPUT_SLOT);
            int collected = 0;
            // A copy goes into the backpack and the remainder from addStack is put back in the
            // output slot, so collected counts only what fit, e.g. 10 ingots with room for 7 leave
            // 3 in the furnace and count 7.
            if (!output.method_7960()) {
                collected = output.method_7947();
                class_1799 remainder = companion.getBackpackInventory().addStack(output.method_7972());
                furnace.method_5447(OUTPUT_SLOT, remainder);
                furnace.method_5431();
                collected -= remainder.method_7947();
            }

            // On timeout any unsmelted input goes back to the backpack the same way, and the task
            // fails with the count collected so far.
            if (timedOut) {
                class_1799 unsmelted = furnace.method_5438(INPUT_SLOT);
                if (!unsmelted.method_7960()) {
                    class_1799 leftover = companion.getBackpackInventory().addStack(unsmelted.method_7972());
                    furnace.method_5447(INPUT_SLOT, leftover);
                    furnace.method_5431();
                }
                failureReason = collected > 0
                        ? "The furnace only finished " + collected + " ingot(s) before timing out."
                        : "The furnace did not finish smelting in time.";
                return TaskStatus.FAILED;
            }

            class_3222 owner = context.owner();
            // Nothing is said when nothing was collected, though the task still succeeds.
            if (owner != null && collected > 0) {
                CompanionLineGenerator.generateAndSpeak(
                        owner,
                        companion,
                        "You just finished smelting "
                                + collected
                                + " ingot(s) for "
                                + owner.method_5477().getString()
                                + " at a furnace. Tell them it's done, in character."
                );
            }

            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }

        private static class_2338 findFurnace(class_3218 world, class_2338 origin) {
            class_2338 best = null;
            double bestDistance = Double.MAX_VALUE;
            // Positions whose chunk fails method_37116 are skipped; among accepted furnaces the
            // smallest method_10262 distance from origin wins, and a tie keeps the one found
            // first.
            for (class_2338 pos : class_2338.method_25996(origin, FURNACE_SEARCH_RADIUS, FURNACE_SEARCH_RADIUS, FURNACE_SEARCH_RADIUS)) {
                if (!world.method_37116(class_1923.method_37232(pos))) {
                    continue;
                }
                if (isOreFurnace(world.method_8321(pos))) {
                    double distance = pos.method_10262(origin);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = pos.method_10062();
                    }
                }
            }
            return best;
        }

        private static class_2609 furnaceAt(class_3218 world, class_2338 pos) {
            // Returns null when the block entity is missing or is not one of the two accepted
            // kinds.
            return world.method_8321(pos) instanceof class_2609 furnace && isOreFurnace(furnace) ? furnace : null;
        }

        private static boolean isOreFurnace(class_2586 blockEntity) {
            return blockEntity instanceof class_3866 || blockEntity instanceof class_3720;
        }

        /**
         * Totals field_33400, field_33401 and field_33402 across the backpack and returns the
         * largest, with ties going to field_33400 first and field_33402 before field_33401, e.g.
         * iron 5, copper 7, gold 5 gives field_33401, and 3, 2, 3 gives field_33400; all zero
         * gives null.
         */
        private static class_1792 mostAbundantSmeltable(CompanionEntity companion) {
            class_1263 backpack = companion.getBackpackInventory();
            int iron = 0;
            int copper = 0;
            int gold = 0;
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (stack.method_31574(class_1802.field_33400)) {
                    iron += stack.method_7947();
                } else if (stack.method_31574(class_1802.field_33401)) {
                    copper += stack.method_7947();
                } else if (stack.method_31574(class_1802.field_33402)) {
                    gold += stack.method_7947();
                }
            }
            if (iron >= copper && iron >= gold && iron > 0) {
                return class_1802.field_33400;
            }
            if (gold >= copper && gold > 0) {
                return class_1802.field_33402;
            }
            return copper > 0 ? class_1802.field_33401 : null;
        }

        private static int countItem(CompanionEntity companion, class_1792 item) {
            class_1263 backpack = companion.getBackpackInventory();
            int count = 0;
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (stack.method_31574(item)) {
                    count += stack.method_7947();
                }
            }
            return count;
        }

        /**
         * Takes up to max items of ore from backpack slots in order, then adds the total to the
         * input slot in one step; the caller has already checked that the slot is empty or holds
         * the same item.
         */
        private static int moveOreToFurnace(CompanionEntity companion, class_2609 furnace, class_1792 ore, int max) {
            if (max <= 0) {
                return 0;
            }

            class_1263 backpack = companion.getBackpackInventory();
            int moved = 0;
            for (int slot = 0; slot < backpack.method_5439() && moved < max; slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (!stack.method_31574(ore)) {
                    continue;
                }
                moved += backpack.method_5434(slot, Math.min(stack.method_7947(), max - moved)).method_7947();
            }

            if (moved > 0) {
                class_1799 input = furnace.method_5438(INPUT_SLOT);
                if (input.method_7960()) {
                    furnace.method_5447(INPUT_SLOT, new class_1799(ore, moved));
                } else {
                    input.method_7933(moved);
                    furnace.method_5447(INPUT_SLOT, input);
                }
                furnace.method_5431();
            }

            return moved;
        }

        /**
         * Matches ensureFuel, which loads one fuel type only: with fuel already in the slot only
         * that type in the backpack counts, otherwise one type alone must cover the need, so
         * needing three with two of each type returns false.
         */
        private static boolean hasFuelAvailable(CompanionEntity companion, class_2609 furnace, int coalNeeded) {
            if (coalNeeded <= 0) {
                return true;
            }

            class_1799 fuel = furnace.method_5438(FUEL_SLOT);
            if (!fuel.method_7960() && !isFuel(fuel)) {
                return false;
            }

            int have = isFuel(fuel) ? fuel.method_7947() : 0;
            if (have >= coalNeeded) {
                return true;
            }

            class_1263 backpack = companion.getBackpackInventory();
            if (isFuel(fuel)) {
                return have + countFuel(backpack, fuel.method_7909()) >= coalNeeded;
            }
            return Math.max(
                    countFuel(backpack, class_1802.field_8713),
                    countFuel(backpack, class_1802.field_8665)
            ) >= coalNeeded;
        }

        private static int countFuel(class_1263 inventory, class_1792 fuelType) {
            int count = 0;
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                class_1799 stack = inventory.method_5438(slot);
                if (stack.method_31574(fuelType)) {
                    count += stack.method_7947();
                }
            }
            return count;
        }

        /**
         * Tops the fuel slot up to coalNeeded; with an empty slot it uses whichever type the
         * backpack holds more of, ties going to field_8713, and the slot is then set to a fresh
         * stack of have plus moved.
         */
        private static boolean ensureFuel(CompanionEntity companion, class_2609 furnace, int coalNeeded) {
            class_1799 fuel = furnace.method_5438(FUEL_SLOT);
            if (!fuel.method_7960() && !isFuel(fuel)) {
                return false;
            }

            int have = isFuel(fuel) ? fuel.method_7947() : 0;
            int need = coalNeeded - have;
            if (need <= 0) {
                return true;
            }

            class_1792 fuelType = isFuel(fuel) ? fuel.method_7909() : null;
            class_1263 backpack = companion.getBackpackInventory();
            if (fuelType == null) {
                fuelType = countFuel(backpack, class_1802.field_8713) >= countFuel(backpack, class_1802.field_8665)
                        ? class_1802.field_8713
                        : class_1802.field_8665;
            }

            int moved = 0;
            for (int slot = 0; slot < backpack.method_5439() && moved < need; slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (!isFuel(stack) || fuelType != null && !stack.method_31574(fuelType)) {
                    continue;
                }
                if (fuelType == null) {
                    fuelType = stack.method_7909();
                }
                moved += backpack.method_5434(slot, Math.min(stack.method_7947(), need - moved)).method_7947();
            }

            if (moved > 0) {
                furnace.method_5447(FUEL_SLOT, new class_1799(fuelType, have + moved));
                furnace.method_5431();
            }

            // Returns false when the backpack ran short, though whatever was moved is still placed
            // in the slot.
            return moved >= need;
        }
    }
}
