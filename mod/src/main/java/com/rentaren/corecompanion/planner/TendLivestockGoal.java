/*
 * Builds a one-task goal whose task does all its work in one tick. It collects living animals in a
 * box around the companion and runs three passes over that same list, all drawing on the
 * companion's backpack: first it trades one backpack item for a new product stack per eligible
 * animal, then it shears with the first matching tool, then it pairs ready animals of the same
 * class and spends breeding food on each pair. The task fails if no animals are found or if all
 * three passes do nothing. Otherwise it succeeds and, when there is an owner, asks the line
 * generator to voice the three counts.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10730;
import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1429;
import net.minecraft.class_1472;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

/** Automatic livestock care: milk cows with buckets, shear sheep with shears, and breed ready pairs with food from the backpack. */
public final class TendLivestockGoal {
    /**
     * Amount by which the companion's bounding box is grown in tick before the entity query, so
     * the scan reaches this far beyond the companion's own extent.
     */
    private static final double TEND_RADIUS = 8.0;

    private TendLivestockGoal() {
    }

    /**
     * The goal holds a single TendTask, and that task's tick only ever returns FAILED or SUCCESS,
     * so the whole job finishes in one call.
     */
    public static Goal create() {
        return new SimpleGoal(GoalType.TEND_LIVESTOCK, "tend livestock", List.of(new TendTask()));
    }

    private static final class TendTask implements Task {
        /**
         * Starts empty and is only overwritten on a failure path; a later success does not clear
         * it.
         */
        private String failureReason = "";

        @Override
        public String name() {
            return "tend_livestock";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            class_3218 world = context.world();
            CompanionEntity companion = context.companion();
            class_3222 owner = context.owner();

            class_238 box = companion.method_5829().method_1014(TEND_RADIUS);
            // The method_5805 predicate filters the query, and this one list feeds all three
            // passes in order.
            List<class_1429> animals = world.method_8390(class_1429.class, box, class_1309::method_5805);
            if (animals.isEmpty()) {
                failureReason = "I don't see any animals nearby to tend.";
                return TaskStatus.FAILED;
            }

            // Every pass runs even when an earlier one did nothing, and only the sum decides
            // success. Example: no buckets and no shears but two ready animals with food gives 0 +
            // 0 + 1 = 1, which is a success.
            int milked = milkCows(companion, animals);
            int sheared = shearSheep(world, companion, animals);
            int bred = breedPairs(companion, owner, animals);

            if (milked + sheared + bred == 0) {
                failureReason = "There was nothing to do for the animals nearby (no spare buckets, shears, or breeding food).";
                return TaskStatus.FAILED;
            }

            // Without an owner the task still succeeds, just with nothing said; the prompt names
            // the owner and includes all three counts.
            if (owner != null) {
                CompanionLineGenerator.generateAndSpeak(owner, companion,
                        "You just tended " + owner.method_5477().getString() + "'s animals: milked "
                                + milked + " cow(s), sheared " + sheared + " sheep, and started "
                                + bred + " breeding pair(s). Mention what you did, in character.");
            }
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }


        /**
         * Walks the list in order, skipping animals that are not of the checked class or for which
         * method_6109 is true. It stops at the first eligible animal for which the backpack has
         * none of the consumed item left. Example: three eligible animals and two of that item
         * return 2.
         */
        private int milkCows(CompanionEntity companion, List<class_1429> animals) {
            int milked = 0;
            for (class_1429 animal : animals) {
                if (!(animal instanceof class_10730) || animal.method_6109()) {
                    continue;
                }
                // The item is consumed before the product is given, so a failed lookup ends the
                // pass without creating anything.
                if (!consumeOne(companion, class_1802.field_8550)) {
                    break;
                }
                // giveItem adds a fresh stack to the backpack and hands any part that does not fit
                // to method_5775.
                giveItem(companion, new class_1799(class_1802.field_8103));
                milked++;
            }
            return milked;
        }

        /**
         * Finds the tool slot once, up front, and returns 0 with no tool. Inside the loop it
         * re-reads that slot on each iteration, because every shear damages the tool and can use
         * it up.
         */
        private int shearSheep(class_3218 world, CompanionEntity companion, List<class_1429> animals) {
            InventorySlot shearsSlot = findItem(companion, class_1802.field_8868);
            if (shearsSlot == null) {
                return 0;
            }
            int sheared = 0;
            for (class_1429 animal : animals) {
                // Skips non-matching animals and those for which method_6629 or method_6109 is
                // true; the pattern variable gives typed access for the shear call.
                if (!(animal instanceof class_1472 sheep) || sheep.method_6629() || sheep.method_6109()) {
                    continue;
                }
                class_1799 shears = shearsSlot.inventory().method_5438(shearsSlot.slot());
                // An emptied slot means the tool broke on the previous shear, so the remaining
                // sheep are left alone.
                if (shears.method_7960()) {
                    break;
                }
                sheep.method_6636(world, class_3419.field_15254, shears);
                shears.method_7970(1, companion, class_1304.field_6173);
                // If the damage used the stack up, the slot is set to the empty stack explicitly
                // before the next read.
                if (shears.method_7960()) {
                    shearsSlot.inventory().method_5447(shearsSlot.slot(), class_1799.field_8037);
                }
                sheared++;
            }
            return sheared;
        }

        /**
         * Groups eligible animals by exact runtime class so only same-class animals pair, then
         * takes them two at a time in list order. Example: five ready animals of one class give
         * pairs (0,1) and (2,3), and the fifth is left. A pair counts only if food for both
         * animals is taken.
         */
        private int breedPairs(CompanionEntity companion, class_3222 owner, List<class_1429> animals) {
            Map<Class<?>, List<class_1429>> ready = new HashMap<>();
            for (class_1429 animal : animals) {
                // Eligible means method_6109 is false, method_5618 returns zero and method_19184
                // is true.
                if (!animal.method_6109() && animal.method_5618() == 0 && animal.method_19184()) {
                    ready.computeIfAbsent(animal.getClass(), key -> new ArrayList<>()).add(animal);
                }
            }
            int pairs = 0;
            for (List<class_1429> sameType : ready.values()) {
                for (int i = 0; i + 1 < sameType.size(); i += 2) {
                    class_1429 a = sameType.get(i);
                    class_1429 b = sameType.get(i + 1);
                    // Food is taken before either animal is touched, so a pair without enough food
                    // is left unchanged and the loop moves on to the next pair.
                    if (consumeBreedingItems(companion, a, b)) {
                        // The owner is passed straight through and may be null here, since tick
                        // does not check it before this pass.
                        a.method_6480(owner);
                        b.method_6480(owner);
                        pairs++;
                    }
                }
            }
            return pairs;
        }

        /** Takes one breeding item per animal; if both want the same stack, the stack needs two items. */
        private static boolean consumeBreedingItems(CompanionEntity companion, class_1429 a, class_1429 b) {
            // The first search reserves nothing. The second passes the first result so that one
            // item in that slot counts as already spoken for. Example: a single slot holding one
            // accepted item satisfies the first animal but not the second, so nothing is consumed.
            InventorySlot first = findBreedingItem(companion, a, null);
            if (first == null) {
                return false;
            }
            InventorySlot second = findBreedingItem(companion, b, first);
            if (second == null) {
                return false;
            }
            // When both picks share a slot, two items are removed from it at once.
            // findBreedingItem only returns the reserved slot if it holds at least two.
            if (first.sameSlot(second)) {
                first.inventory().method_5434(first.slot(), 2);
            } else {
                first.inventory().method_5434(first.slot(), 1);
                second.inventory().method_5434(second.slot(), 1);
            }
            return true;
        }

        /**
         * Returns the first backpack slot whose non-empty stack method_6481 accepts for this
         * animal and still has at least one item once the reserved slot's item is subtracted.
         * Returns null if no slot qualifies.
         */
        private static InventorySlot findBreedingItem(CompanionEntity companion, class_1429 animal, InventorySlot reserved) {
            class_1263 backpack = companion.getBackpackInventory();
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (stack.method_7960() || !animal.method_6481(stack)) {
                    continue;
                }
                int available = stack.method_7947();
                // The reserved slot is matched by inventory reference and index, the same identity
                // that sameSlot uses.
                if (reserved != null && reserved.inventory() == backpack && reserved.slot() == slot) {
                    available--;
                }
                if (available > 0) {
                    return new InventorySlot(backpack, slot);
                }
            }
            return null;
        }

        /**
         * Removes one item from the first backpack slot holding the given item. It returns false
         * and changes nothing when no slot matches.
         */
        private static boolean consumeOne(CompanionEntity companion, class_1792 item) {
            class_1263 backpack = companion.getBackpackInventory();
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                if (backpack.method_5438(slot).method_31574(item)) {
                    backpack.method_5434(slot, 1);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first slot holding the item without looking at its durability, or null when
         * there is none.
         */
        private static InventorySlot findItem(CompanionEntity companion, class_1792 item) {
            class_1263 backpack = companion.getBackpackInventory();
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                if (backpack.method_5438(slot).method_31574(item)) {
                    return new InventorySlot(backpack, slot);
                }
            }
            return null;
        }

        private static void giveItem(CompanionEntity companion, class_1799 stack) {
            class_1799 remainder = companion.getBackpackInventory().addStack(stack);
            if (!remainder.method_7960()) {
                // The leftover is passed to method_5775 along with the companion's world, cast to
                // the server world type.
                companion.method_5775((class_3218) companion.method_73183(), remainder);
            }
        }

        /**
         * Identifies a slot by inventory reference plus index, so two records match only when they
         * point at the same inventory object.
         */
        private record InventorySlot(class_1263 inventory, int slot) {
            private boolean sameSlot(InventorySlot other) {
                return other != null && inventory == other.inventory && slot == other.slot;
            }
        }
    }
}
