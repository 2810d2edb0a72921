/*
 * Places water from a bucket at the block the companion looks at, then scoops that same water back
 * up. placeAtLookTarget puts a water bucket in the main hand, borrowing one from the backpack if
 * needed. It tries the face-adjacent block, then the hit block, puts the hand back, and records
 * the position with a 120-tick countdown. recoverTick, called per tick, counts down. After the
 * settle ticks, once the companion is in range and grounded, in one of two other states or
 * descending slowly, it fills an empty bucket from that water. The pending position and countdown
 * are the only shared state, and reset clears them.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3612;
import net.minecraft.class_3965;
import net.minecraft.class_5633;

public final class CompanionWaterClutch {
    /**
     * Ray length for picking the look target block.
     */
    private static final double REACH_DISTANCE = 4.5;
    /**
     * Equipment inventory index that setMainHandStack writes as the main hand.
     */
    private static final int EQUIPMENT_MAIN_HAND_SLOT = 4;
    /**
     * Ticks a recorded source stays pending before recovery gives up.
     */
    private static final int WATER_CLUTCH_PICKUP_TIMEOUT_TICKS = 120;
    /**
     * Ticks after placement during which pickup is held back so the water can break the fall.
     */
    private static final int WATER_CLUTCH_PICKUP_SETTLE_TICKS = 4;
    /**
     * Squared pickup range; recoverClutchWater takes its square root, 5.5 blocks, for the distance
     * check.
     */
    private static final double WATER_CLUTCH_PICKUP_RANGE_SQUARED = 5.5 * 5.5;

    /**
     * Position of the last placed water; null means no pickup is pending.
     */
    private class_2338 waterClutchSourcePos;
    /**
     * Countdown for the pending pickup, decremented on each recovery step while a source is
     * pending.
     */
    private int waterClutchPickupTicks;

    /**
     * Returns true only on the step where the water is actually scooped back up; the whole step
     * runs inside runWithoutInventoryReactions.
     */
    public boolean recoverTick(class_3218 world, CompanionEntity companion) {
        return companion.runWithoutInventoryReactions(() -> recoverClutchWater(world, companion));
    }

    public void reset() {
        clearWaterClutchSource();
    }

    public boolean hasPendingSource() {
        return waterClutchSourcePos != null;
    }

    /**
     * Looks in the main hand first, then in every backpack slot.
     */
    public boolean hasWaterBucketAvailable(CompanionEntity companion) {
        if (companion.method_6047().method_31574(class_1802.field_8705)) {
            return true;
        }
        for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
            if (companion.getBackpackInventory().method_5438(i).method_31574(class_1802.field_8705)) {
                return true;
            }
        }
        return false;
    }

    public boolean placeAtLookTarget(class_3218 world, CompanionEntity companion) {
        // Anything other than a block hit within 4.5 blocks places nothing.
        class_239 hit = companion.method_5745(REACH_DISTANCE, 1.0F, false);
        if (hit.method_17783() != class_239.class_240.field_1332 || !(hit instanceof class_3965 blockHit)) {
            return false;
        }

        class_2338 against = blockHit.method_17777();
        // The block on the hit face is tried before the hit block itself, in List.of order.
        class_2338 onFace = against.method_10093(blockHit.method_17780());
        return companion.runWithoutInventoryReactions(() -> tryUseWaterBucket(world, companion, List.of(onFace, against)));
    }

    /**
     * Gets a water bucket into the main hand, swapping in the first matching backpack slot and
     * parking the old hand item there, then tries each candidate in order. On success the borrowed
     * slot gets an empty bucket and the old hand item returns. Without a swap, the hand itself
     * becomes an empty bucket. If every candidate fails, the swap is undone.
     */
    private boolean tryUseWaterBucket(class_3218 world, CompanionEntity companion, List<class_2338> candidates) {
        class_1799 inHand = companion.method_6047();
        int bucketBackpackSlot = -1;
        class_1799 displacedMainHand = class_1799.field_8037;
        class_1799 backpackWaterBucket = class_1799.field_8037;
        if (!inHand.method_31574(class_1802.field_8705)) {
            for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
                if (companion.getBackpackInventory().method_5438(i).method_31574(class_1802.field_8705)) {
                    bucketBackpackSlot = i;
                    break;
                }
            }
            if (bucketBackpackSlot < 0) {
                return false;
            }

            // Both stacks are kept so the hand item and backpack bucket can be restored when no
            // candidate accepts water.
            displacedMainHand = inHand.method_7972();
            backpackWaterBucket = companion.getBackpackInventory().method_5438(bucketBackpackSlot).method_7972();
            setMainHandStack(companion, backpackWaterBucket);
            companion.getBackpackInventory().method_5447(bucketBackpackSlot, displacedMainHand);
            inHand = companion.method_6047();
        }

        for (class_2338 waterPos : candidates) {
            if (tryPlaceWater(world, companion, inHand, waterPos)) {
                rememberWaterClutchSource(waterPos);
                if (bucketBackpackSlot >= 0) {
                    companion.getBackpackInventory().method_5447(bucketBackpackSlot, new class_1799(class_1802.field_8550));
                    setMainHandStack(companion, displacedMainHand);
                } else {
                    setMainHandStack(companion, new class_1799(class_1802.field_8550));
                }
                // Fall distance is cleared, and a downward speed beyond 0.05 is capped, e.g. -0.8
                // becomes -0.05 while horizontal speed is kept.
                companion.field_6017 = 0.0F;
                class_243 velocity = companion.method_18798();
                if (velocity.field_1351 < -0.05) {
                    companion.method_18800(velocity.field_1352, -0.05, velocity.field_1350);
                    companion.field_64356 = true;
                }
                return true;
            }
        }

        // No candidate worked, so the borrowed bucket and the original hand item go back to their
        // slots.
        if (bucketBackpackSlot >= 0) {
            setMainHandStack(companion, displacedMainHand);
            companion.getBackpackInventory().method_5447(bucketBackpackSlot, backpackWaterBucket);
        }
        return false;
    }

    private void rememberWaterClutchSource(class_2338 pos) {
        waterClutchSourcePos = pos == null ? null : pos.method_10062();
        // Each placement restarts the full 120-tick window and replaces any older pending source.
        waterClutchPickupTicks = WATER_CLUTCH_PICKUP_TIMEOUT_TICKS;
    }

    private boolean recoverClutchWater(class_3218 world, CompanionEntity companion) {
        if (waterClutchSourcePos == null) {
            return false;
        }
        // The post-decrement compares the value from before this step, so a count of 0 gives up.
        // That, or a failed world check on the position, drops the pending source.
        if (waterClutchPickupTicks-- <= 0
                || !world.method_24794(waterClutchSourcePos)
                || !world.method_37116(class_1923.method_37232(waterClutchSourcePos))) {
            clearWaterClutchSource();
            return false;
        }

        // Water that no longer passes the fluid check ends the pickup instead of waiting.
        if (!isStillWaterSource(world, waterClutchSourcePos)) {
            clearWaterClutchSource();
            return false;
        }
        // Not ready or out of range only waits; the source stays pending while the countdown runs.
        if (!isReadyToRecoverClutchWater(companion)
                || !waterClutchSourcePos.method_19769(companion.method_73189(), Math.sqrt(WATER_CLUTCH_PICKUP_RANGE_SQUARED))) {
            return false;
        }
        // Lacking an empty bucket also waits rather than dropping the source.
        if (!hasEmptyBucketAvailable(companion)) {
            return false;
        }

        if (tryPickupWaterSource(world, companion, waterClutchSourcePos)) {
            // After a successful scoop, clearBaritoneMovement is called and the pending source is
            // dropped.
            companion.clearBaritoneMovement();
            clearWaterClutchSource();
            return true;
        }
        return false;
    }

    /**
     * With timeout 120 and settle 4, the first three recovery steps after placement see counts 119
     * to 117, all above 116, and are refused. The fourth sees 116 and can proceed if the
     * companion's state allows it.
     */
    private boolean isReadyToRecoverClutchWater(CompanionEntity companion) {
        // Give the placed water a few ticks to break the fall before picking it back up.
        if (waterClutchPickupTicks > WATER_CLUTCH_PICKUP_TIMEOUT_TICKS - WATER_CLUTCH_PICKUP_SETTLE_TICKS) {
            return false;
        }
        return companion.method_24828()
                || companion.method_5799()
                || companion.method_5869()
                || companion.method_18798().field_1351 >= -0.05;
    }

    /**
     * Fills an empty bucket from the water in three ways. A bucket already in hand is filled in
     * place. A stack of buckets in hand sends the filled one to a free backpack slot. Otherwise a
     * bucket is borrowed from the backpack and the hand item is parked in its slot. If the water
     * cannot be removed, any swap is undone.
     */
    private boolean tryPickupWaterSource(class_3218 world, CompanionEntity companion, class_2338 waterPos) {
        if (!world.method_8505(companion, waterPos) || !isStillWaterSource(world, waterPos)) {
            return false;
        }

        class_1799 inHand = companion.method_6047();
        int bucketBackpackSlot = -1;
        class_1799 displacedMainHand = class_1799.field_8037;
        class_1799 backpackBucket = class_1799.field_8037;
        if (!inHand.method_31574(class_1802.field_8550)) {
            bucketBackpackSlot = emptyBucketBackpackSlot(companion);
            if (bucketBackpackSlot < 0) {
                return false;
            }

            displacedMainHand = inHand.method_7972();
            backpackBucket = companion.getBackpackInventory().method_5438(bucketBackpackSlot).method_7972();
            // The hand item can only take the bucket's slot when that slot holds exactly one
            // bucket; with, say, 3 buckets there is nowhere for it, so the pickup is refused.
            if (!displacedMainHand.method_7960() && backpackBucket.method_7947() > 1) {
                return false;
            }

            setMainHandStack(companion, new class_1799(class_1802.field_8550));
            if (displacedMainHand.method_7960()) {
                // With an empty hand, one bucket is taken from the backpack stack instead of
                // swapping slots.
                companion.getBackpackInventory().method_5434(bucketBackpackSlot, 1);
            } else {
                companion.getBackpackInventory().method_5447(bucketBackpackSlot, displacedMainHand);
            }
        }

        int filledBucketSlot = -1;
        // A stack of empty buckets in hand needs a free backpack slot, e.g. 3 buckets become 2 in
        // hand plus 1 water bucket in that slot.
        if (bucketBackpackSlot < 0 && inHand.method_7947() > 1) {
            filledBucketSlot = emptyBackpackSlot(companion);
            if (filledBucketSlot < 0) {
                return false;
            }
        }

        // Only the backpack swap needs undoing; the in-hand cases have not changed anything yet.
        if (!removeWaterSource(world, waterPos)) {
            if (bucketBackpackSlot >= 0) {
                setMainHandStack(companion, displacedMainHand);
                companion.getBackpackInventory().method_5447(bucketBackpackSlot, backpackBucket);
            }
            return false;
        }

        companion.method_23667(class_1268.field_5808, true);
        if (bucketBackpackSlot >= 0) {
            // An empty-handed borrow keeps the water bucket in hand; otherwise it goes into the
            // borrowed slot and the hand item comes back.
            if (displacedMainHand.method_7960()) {
                setMainHandStack(companion, new class_1799(class_1802.field_8705));
            } else {
                companion.getBackpackInventory().method_5447(bucketBackpackSlot, new class_1799(class_1802.field_8705));
                setMainHandStack(companion, displacedMainHand);
            }
        } else if (filledBucketSlot >= 0) {
            inHand.method_7934(1);
            setMainHandStack(companion, inHand);
            companion.getBackpackInventory().method_5447(filledBucketSlot, new class_1799(class_1802.field_8705));
        } else {
            setMainHandStack(companion, new class_1799(class_1802.field_8705));
        }
        return true;
    }

    /**
     * Refuses non-water blocks. A state with the class_2741.field_12508 property has it set to
     * false in place; any other is replaced with the default state of class_2246.field_10124,
     * using update flags 3.
     */
    private boolean removeWaterSource(class_3218 world, class_2338 waterPos) {
        class_2680 state = world.method_8320(waterPos);
        if (!state.method_26227().method_33659(class_3612.field_15910)) {
            return false;
        }
        if (state.method_28498(class_2741.field_12508)) {
            world.method_8652(waterPos, state.method_11657(class_2741.field_12508, false), 3);
            return true;
        }
        world.method_8652(waterPos, class_2246.field_10124.method_9564(), 3);
        return true;
    }

    private boolean isStillWaterSource(class_3218 world, class_2338 pos) {
        return world.method_8316(pos).method_33659(class_3612.field_15910);
    }

    /**
     * First backpack slot holding an empty bucket, or -1.
     */
    private int emptyBucketBackpackSlot(CompanionEntity companion) {
        for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
            if (companion.getBackpackInventory().method_5438(i).method_31574(class_1802.field_8550)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First empty backpack slot, or -1, used for a filled bucket split off a stack.
     */
    private int emptyBackpackSlot(CompanionEntity companion) {
        for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
            if (companion.getBackpackInventory().method_5438(i).method_7960()) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasEmptyBucketAvailable(CompanionEntity companion) {
        return companion.method_6047().method_31574(class_1802.field_8550)
                || emptyBucketBackpackSlot(companion) >= 0;
    }

    private void clearWaterClutchSource() {
        waterClutchSourcePos = null;
        waterClutchPickupTicks = 0;
    }

    /**
     * Needs the world check on the position, a class_5633 item in the stack, and a target that
     * passes either of two state checks. It then places fluid using a made-up upward-facing hit at
     * the block centre. method_7728 runs only after placement succeeds.
     */
    private boolean tryPlaceWater(class_3218 world, CompanionEntity companion, class_1799 stack, class_2338 waterPos) {
        if (!world.method_8505(companion, waterPos) || !(stack.method_7909() instanceof class_5633 fluidItem)) {
            return false;
        }
        class_2680 existing = world.method_8320(waterPos);
        if (!existing.method_26215() && !existing.method_45474()) {
            return false;
        }

        class_3965 hit = new class_3965(class_243.method_24953(waterPos), class_2350.field_11036, waterPos, false);
        if (!fluidItem.method_7731(companion, world, waterPos, hit)) {
            return false;
        }
        fluidItem.method_7728(companion, world, stack, waterPos);
        return true;
    }

    /**
     * Null is stored as the empty stack, and the inventory is notified through method_5431 after
     * each write.
     */
    private void setMainHandStack(CompanionEntity companion, class_1799 stack) {
        companion.getEquipmentInventory().method_5447(EQUIPMENT_MAIN_HAND_SLOT, stack == null ? class_1799.field_8037 : stack);
        companion.getEquipmentInventory().method_5431();
    }
}
