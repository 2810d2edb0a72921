/*
 * Lets a companion break a fall by placing water from a bucket at the block it looks at, then
 * scoop that water back up a few ticks later. placeAtLookTarget finds a bucket, moves it into the
 * main hand and places the water, recording the position. recoverTick is then called each tick
 * with the same instance; it counts down the stored position's timer and, once the companion has
 * settled, is within range and has an empty bucket, removes the water and puts a filled bucket
 * back. Both paths swap items between the main hand and the backpack, and undo the swap when they
 * fail.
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
     * Index used by setMainHandStack when writing into the equipment inventory.
     */
    private static final int EQUIPMENT_MAIN_HAND_SLOT = 4;
    /**
     * Ticks a placed source stays pending before recovery gives up; the counter is armed with this
     * value when water is placed.
     */
    private static final int WATER_CLUTCH_PICKUP_TIMEOUT_TICKS = 120;
    private static final int WATER_CLUTCH_PICKUP_SETTLE_TICKS = 4;
    /**
     * Squared pickup range; recoverClutchWater takes its square root, 5.5 blocks.
     */
    private static final double WATER_CLUTCH_PICKUP_RANGE_SQUARED = 30.25;
    private static final double REACH_DISTANCE = 4.5;

    /**
     * Position of the last placed water; null means nothing is pending. Set and cleared together
     * with waterClutchPickupTicks.
     */
    private class_2338 waterClutchSourcePos;
    private int waterClutchPickupTicks;

    /**
     * Returns true only on the tick the water is actually picked up. The item swaps run inside
     * companion.runWithoutInventoryReactions.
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
     * Only checks for a bucket; whether water can be placed is decided later by tryPlaceWater.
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
        // Ray test of up to 4.5 blocks from the companion; anything other than a block hit means
        // there is nowhere to place.
        class_239 hit = companion.method_5745(REACH_DISTANCE, 1.0F, false);
        if (hit.method_17783() != class_239.class_240.field_1332 || !(hit instanceof class_3965 blockHit)) {
            return false;
        }
        class_2338 against = blockHit.method_17777();
        // The block on the hit face is tried first, then the hit block itself, so water goes
        // beside a solid block or into the targeted block when that block accepts it.
        class_2338 onFace = against.method_10093(blockHit.method_17780());
        return companion.runWithoutInventoryReactions(() ->
                tryUseWaterBucket(world, companion, List.of(onFace, against))
        );
    }

    /**
     * Moves a water bucket into the main hand if needed, tries each candidate in order and stops
     * at the first placement. For a bucket from the backpack, the main-hand item is parked in that
     * bucket's slot during the attempt. On success that slot gets the empty bucket and the hand
     * gets its old item back. On failure both stacks are restored from their copies.
     */
    private boolean tryUseWaterBucket(class_3218 world, CompanionEntity companion, List<class_2338> candidates) {
        class_1799 inHand = companion.method_6047();
        boolean switched = false;
        int bucketBackpackSlot = -1;
        class_1799 displacedMainHand = class_1799.field_8037;
        class_1799 backpackWaterBucket = class_1799.field_8037;
        if (!inHand.method_31574(class_1802.field_8705)) {
            // The first matching slot wins; no water bucket anywhere means nothing changes.
            for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
                if (companion.getBackpackInventory().method_5438(i).method_31574(class_1802.field_8705)) {
                    bucketBackpackSlot = i;
                    break;
                }
            }
            if (bucketBackpackSlot < 0) {
                return false;
            }
            displacedMainHand = inHand.method_7972();
            backpackWaterBucket = companion.getBackpackInventory().method_5438(bucketBackpackSlot).method_7972();
            setMainHandStack(companion, backpackWaterBucket);
            companion.getBackpackInventory().method_5447(bucketBackpackSlot, displacedMainHand);
            switched = true;
            // Re-read so tryPlaceWater receives the stack that now sits in the main hand.
            inHand = companion.method_6047();
        }

        for (class_2338 waterPos : candidates) {
            if (tryPlaceWater(world, companion, inHand, waterPos)) {
                // Arms recovery for this exact position before the inventory is rewritten.
                rememberWaterClutchSource(waterPos);
                if (switched) {
                    companion.getBackpackInventory().method_5447(bucketBackpackSlot, new class_1799(class_1802.field_8550));
                    setMainHandStack(companion, displacedMainHand);
                } else {
                    setMainHandStack(companion, new class_1799(class_1802.field_8550));
                }
                // Clears this field and caps the velocity component compared against -0.05 at
                // -0.05, keeping the other two, so the companion lands slowly; field_6037 is set
                // only when the velocity was changed.
                companion.field_6017 = 0.0;
                class_243 velocity = companion.method_18798();
                if (velocity.field_1351 < -0.05D) {
                    companion.method_18800(velocity.field_1352, -0.05D, velocity.field_1350);
                    companion.field_6037 = true;
                }
                return true;
            }
        }

        if (switched) {
            setMainHandStack(companion, displacedMainHand);
            companion.getBackpackInventory().method_5447(bucketBackpackSlot, backpackWaterBucket);
        }
        return false;
    }

    private void rememberWaterClutchSource(class_2338 pos) {
        // Stores a copy made by method_10062, not the caller's object, and restarts the countdown
        // at 120.
        waterClutchSourcePos = pos == null ? null : pos.method_10062();
        waterClutchPickupTicks = WATER_CLUTCH_PICKUP_TIMEOUT_TICKS;
    }

    /**
     * Check order matters: the countdown and unloaded checks, and water gone from the spot, drop
     * the pending source for good. Not yet settled, farther than 5.5 blocks or no empty bucket
     * only waits for a later tick.
     */
    private boolean recoverClutchWater(class_3218 world, CompanionEntity companion) {
        if (waterClutchSourcePos == null) {
            return false;
        }
        // Post-decrement: after placement at 120 the counter reaches 0 on the 120th call, and the
        // 121st call clears the source.
        if (waterClutchPickupTicks-- <= 0
                || !world.method_24794(waterClutchSourcePos)
                || !world.method_37116(class_1923.method_37232(waterClutchSourcePos))) {
            clearWaterClutchSource();
            return false;
        }
        if (!isStillWaterSource(world, waterClutchSourcePos)) {
            clearWaterClutchSource();
            return false;
        }
        if (!isReadyToRecoverClutchWater(companion) || !waterClutchSourcePos.method_19769(companion.method_19538(), Math.sqrt(WATER_CLUTCH_PICKUP_RANGE_SQUARED))) {
            return false;
        }
        if (!hasEmptyBucketAvailable(companion)) {
            return false;
        }
        if (tryPickupWaterSource(world, companion, waterClutchSourcePos)) {
            // Stops path movement once the water is collected, then forgets the source.
            companion.clearBaritoneMovement();
            clearWaterClutchSource();
            return true;
        }
        return false;
    }

    /**
     * The counter must have fallen to 116 or less, so the first three calls after placement (119,
     * 118, 117) always wait. After that, any of the four companion checks is enough, including a
     * downward speed no faster than 0.05.
     */
    private boolean isReadyToRecoverClutchWater(CompanionEntity companion) {
        if (waterClutchPickupTicks > (WATER_CLUTCH_PICKUP_TIMEOUT_TICKS - WATER_CLUTCH_PICKUP_SETTLE_TICKS)) {
            return false;
        }
        return companion.method_24828()
                || companion.method_5799()
                || companion.method_5869()
                || companion.method_18798().field_1351 >= -0.05D;
    }

    /**
     * Gets an empty bucket into the main hand, removes the water, then decides where the filled
     * bucket goes. Example: with 3 empty buckets in hand and free slot 5, the hand keeps 2 empty
     * buckets and slot 5 gets the water bucket.
     */
    private boolean tryPickupWaterSource(class_3218 world, CompanionEntity companion, class_2338 waterPos) {
        if (!world.method_8505(companion, waterPos) || !isStillWaterSource(world, waterPos)) {
            return false;
        }

        class_1799 inHand = companion.method_6047();
        boolean switched = false;
        int bucketBackpackSlot = -1;
        class_1799 displacedMainHand = class_1799.field_8037;
        class_1799 backpackEmptyBucket = class_1799.field_8037;
        if (!inHand.method_31574(class_1802.field_8550)) {
            bucketBackpackSlot = emptyBucketBackpackSlot(companion);
            if (bucketBackpackSlot < 0) {
                return false;
            }
            displacedMainHand = inHand.method_7972();
            backpackEmptyBucket = companion.getBackpackInventory().method_5438(bucketBackpackSlot).method_7972();
            // With a non-empty hand and a stack of several buckets in the slot, parking the hand
            // item in that slot would overwrite the rest of the stack, so the pickup is refused.
            if (!displacedMainHand.method_7960() && backpackEmptyBucket.method_7947() > 1) {
                return false;
            }

            setMainHandStack(companion, new class_1799(class_1802.field_8550));
            if (displacedMainHand.method_7960()) {
                // The hand was empty, so one bucket is taken from the slot (count 1) and the rest
                // stay in place.
                companion.getBackpackInventory().method_5434(bucketBackpackSlot, 1);
            } else {
                companion.getBackpackInventory().method_5447(bucketBackpackSlot, displacedMainHand);
            }
            switched = true;
        }

        int filledBucketSlot = -1;
        // A stack of buckets cannot turn into one filled bucket in place, so a free backpack slot
        // must exist before any water is removed.
        if (!switched && inHand.method_7947() > 1) {
            filledBucketSlot = freeBackpackSlot(companion);
            if (filledBucketSlot < 0) {
                return false;
            }
        }

        if (!removeWaterSource(world, waterPos)) {
            // Restores the stacks from their copies when the water could not be taken.
            if (switched) {
                setMainHandStack(companion, displacedMainHand);
                companion.getBackpackInventory().method_5447(bucketBackpackSlot, backpackEmptyBucket);
            }
            return false;
        }

        companion.method_23667(class_1268.field_5808, true);
        if (switched) {
            // With an empty hand the filled bucket stays in hand; otherwise it takes the parked
            // slot and the old item returns to the hand.
            if (displacedMainHand.method_7960()) {
                setMainHandStack(companion, new class_1799(class_1802.field_8705));
            } else {
                companion.getBackpackInventory().method_5447(bucketBackpackSlot, new class_1799(class_1802.field_8705));
                setMainHandStack(companion, displacedMainHand);
            }
        } else if (filledBucketSlot >= 0) {
            class_1799 remaining = inHand.method_7972();
            remaining.method_7934(1);
            companion.getBackpackInventory().method_5447(filledBucketSlot, new class_1799(class_1802.field_8705));
            setMainHandStack(companion, remaining);
        } else {
            setMainHandStack(companion, new class_1799(class_1802.field_8705));
        }
        return true;
    }

    /**
     * Fails unless the block's fluid matches class_3612.field_15910. If the block has the
     * class_2741.field_12508 property, only that property is set to false and the block stays;
     * otherwise the whole block is replaced. Both writes use flag 3.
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

    private int emptyBucketBackpackSlot(CompanionEntity companion) {
        for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
            if (companion.getBackpackInventory().method_5438(i).method_31574(class_1802.field_8550)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First slot whose stack is empty, or -1 when the backpack is full.
     */
    private int freeBackpackSlot(CompanionEntity companion) {
        for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
            if (companion.getBackpackInventory().method_5438(i).method_7960()) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasEmptyBucketAvailable(CompanionEntity companion) {
        return companion.method_6047().method_31574(class_1802.field_8550) || emptyBucketBackpackSlot(companion) >= 0;
    }

    private void clearWaterClutchSource() {
        waterClutchSourcePos = null;
        waterClutchPickupTicks = 0;
    }

    /**
     * Needs the companion to be allowed to modify the position and the stack item to implement
     * class_5633. The target block must pass method_26215 or method_45474. A synthetic hit at the
     * block centre, with face field_11036, is passed to the placing call. The follow-up call with
     * the stack runs only after placement succeeds.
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

    private void setMainHandStack(CompanionEntity companion, class_1799 stack) {
        // Null becomes the empty stack. method_5431 is called after every write.
        companion.getEquipmentInventory().method_5447(EQUIPMENT_MAIN_HAND_SLOT, stack == null ? class_1799.field_8037 : stack);
        companion.getEquipmentInventory().method_5431();
    }
}
