/*
 * Runs a one-tick livestock chore for the companion. It collects the class_1429 entities inside a
 * box of TEND_RADIUS around the companion. It then runs milking, shearing and breeding in that
 * order, and each step draws items only from the companion's backpack. Milking and breeding use up
 * backpack stacks, while shearing wears down a single shears stack found before its loop. The task
 * fails when no animal is found or when all three counts are zero; otherwise it passes the counts
 * to CompanionLineGenerator when an owner is present and succeeds.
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

public final class TendLivestockGoal {
    private static final double TEND_RADIUS = 8.0;

    private TendLivestockGoal() {
    }

    public static Goal create() {
        // Each call builds a new TendTask, so failureReason never carries over from an earlier
        // goal.
        return new SimpleGoal(GoalType.TEND_LIVESTOCK, "tend livestock", List.of(new TendTask()));
    }

    private static final class TendTask implements Task {
        /**
         * Set just before FAILED is returned; it stays empty after a success.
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
            // Only entities that pass class_1309::method_5805 are kept, and an empty list ends the
            // task at once.
            List<class_1429> animals = world.method_8390(class_1429.class, box, class_1309::method_5805);
            if (animals.isEmpty()) {
                failureReason = "I don't see any animals nearby to tend.";
                return TaskStatus.FAILED;
            }

            // All three passes run in this same tick over the same list, and a pass that does
            // nothing does not stop the later ones.
            int milked = milkCows(companion, animals);
            int sheared = shearSheep(world, companion, animals);
            int bred = breedPairs(companion, owner, animals);

            // One action of any kind is enough for success, e.g. zero milked, one sheared and zero
            // bred still succeeds.
            if (milked + sheared + bred == 0) {
                failureReason = "There was nothing to do for the animals nearby (no spare buckets, shears, or breeding food).";
                return TaskStatus.FAILED;
            }

            if (owner != null) {
                CompanionLineGenerator.generateAndSpeak(
                        owner,
                        companion,
                        "You just tended " + owner.method_5477().getString() + "'s animals: milked "
                                + milked + " cow(s), sheared " + sheared + " sheep, and started " + bred
                                + " breeding pair(s). Mention what you did, in character."
                );
            }
            return TaskStatus.SUCCESS;
        }

        @Override
        public String failureReason() {
            return failureReason;
        }

        /**
         * Goes through the list in order, skipping anything that is not a class_10730 or is
         * method_6109, and trades one field_8550 from the backpack for one new field_8103 stack.
         */
        private int milkCows(CompanionEntity companion, List<class_1429> animals) {
            int milked = 0;
            for (class_1429 animal : animals) {
                if (!(animal instanceof class_10730) || animal.method_6109()) {
                    continue;
                }
                // The loop stops at the first animal with no field_8550 left to pay, so three such
                // animals and two field_8550 give a count of two.
                if (!consumeOne(companion, class_1802.field_8550)) {
                    break;
                }
                giveItem(companion, new class_1799(class_1802.field_8103));
                milked++;
            }
            return milked;
        }

        private int shearSheep(class_3218 world, CompanionEntity companion, List<class_1429> animals) {
            // Only the first backpack slot holding field_8868 is used; any other stack of it is
            // ignored.
            InventorySlot shearsSlot = findItem(companion, class_1802.field_8868);
            if (shearsSlot == null) {
                return 0;
            }

            int sheared = 0;
            for (class_1429 animal : animals) {
                if (!(animal instanceof class_1472 sheep) || sheep.method_6629() || sheep.method_6109()) {
                    continue;
                }
                // The stack is read again from the slot on each pass, so shears that wore out on
                // the previous animal end the loop here.
                class_1799 shears = shearsSlot.inventory().method_5438(shearsSlot.slot());
                if (shears.method_7960()) {
                    break;
                }

                sheep.method_6636(world, class_3419.field_15254, shears);
                // Costs one durability point per animal, and an emptied stack is replaced by
                // class_1799.field_8037 in its slot.
                shears.method_7970(1, companion, class_1304.field_6173);
                if (shears.method_7960()) {
                    shearsSlot.inventory().method_5447(shearsSlot.slot(), class_1799.field_8037);
                }
                sheared++;
            }
            return sheared;
        }

        /**
         * Animals are grouped by runtime class so each pair is the same kind, then paired in list
         * order with any odd one left out, e.g. five ready animals give pairs (0,1) and (2,3).
         */
        private int breedPairs(CompanionEntity companion, class_3222 owner, List<class_1429> animals) {
            Map<Class<?>, List<class_1429>> ready = new HashMap<>();
            for (class_1429 animal : animals) {
                // Ready means not method_6109, method_5618 equal to zero and method_19184 true.
                if (!animal.method_6109() && animal.method_5618() == 0 && animal.method_19184()) {
                    ready.computeIfAbsent(animal.getClass(), key -> new ArrayList<>()).add(animal);
                }
            }

            int pairs = 0;
            for (List<class_1429> sameType : ready.values()) {
                for (int i = 0; i + 1 < sameType.size(); i += 2) {
                    class_1429 a = sameType.get(i);
                    class_1429 b = sameType.get(i + 1);
                    // A pair whose food cannot be paid for is skipped, but later pairs in the same
                    // group are still tried.
                    if (consumeBreedingItems(companion, a, b)) {
                        a.method_6480(owner);
                        b.method_6480(owner);
                        pairs++;
                    }
                }
            }
            return pairs;
        }

        /**
         * Finds food for a, then for b with a's slot reserved so one item is not promised twice;
         * nothing is removed unless both are found.
         */
        private static boolean consumeBreedingItems(CompanionEntity companion, class_1429 a, class_1429 b) {
            InventorySlot first = findBreedingItem(companion, a, null);
            if (first == null) {
                return false;
            }
            InventorySlot second = findBreedingItem(companion, b, first);
            if (second == null) {
                return false;
            }
            if (first.sameSlot(second)) {
                // Example: a slot holding two items that both animals accept is found for both, so
                // two are taken from it in one call.
                first.inventory().method_5434(first.slot(), 2);
            } else {
                first.inventory().method_5434(first.slot(), 1);
                second.inventory().method_5434(second.slot(), 1);
            }
            return true;
        }

        /**
         * Returns the first slot whose stack method_6481 accepts for this animal; the reserved
         * slot needs at least two items because one is already promised, so a count of one there
         * is passed over and the search goes on.
         */
        private static InventorySlot findBreedingItem(CompanionEntity companion, class_1429 animal, InventorySlot reserved) {
            class_1263 backpack = companion.getBackpackInventory();
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                class_1799 stack = backpack.method_5438(slot);
                if (!stack.method_7960() && animal.method_6481(stack)) {
                    int available = stack.method_7947();
                    if (reserved != null && reserved.inventory() == backpack && reserved.slot() == slot) {
                        available--;
                    }
                    if (available > 0) {
                        return new InventorySlot(backpack, slot);
                    }
                }
            }
            return null;
        }

        /**
         * Removes a single item from the first slot holding it and reports whether any slot had
         * it.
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
            // Whatever addStack cannot fit is handed to method_5775 in the companion's world.
            class_1799 remainder = companion.getBackpackInventory().addStack(stack);
            if (!remainder.method_7960()) {
                companion.method_5775((class_3218) companion.method_37908(), remainder);
            }
        }

        private record InventorySlot(class_1263 inventory, int slot) {
            /**
             * The inventory is compared by identity along with the slot index, and null never
             * matches.
             */
            private boolean sameSlot(InventorySlot other) {
                return other != null && this.inventory == other.inventory && this.slot == other.slot;
            }
        }
    }
}
