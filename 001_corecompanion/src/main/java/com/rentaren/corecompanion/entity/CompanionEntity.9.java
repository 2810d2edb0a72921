/*
 * Controls a companion mob from two sides: an outside path controller sends movement, look, jump
 * and held-item requests through the baritone methods, and an inventory watcher reports newly
 * received items. setBaritoneMovement stores the requested movement in fields, method_6091 and the
 * inner jump control use them, and clearBaritoneMovement resets them and restores the default
 * speed. Inventory reactions compare the live equipment and backpack inventories with snapshot
 * lists. queueInventoryReactionCheck marks a check as pending, and
 * processPendingInventoryReactions compares the two and then refreshes the snapshots. Backpack
 * slots whose items were swapped into equipment slot 4 are recorded so the swap can be undone
 * later.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.function.BooleanSupplier;
import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    /**
     * clearBaritoneMovement puts this speed back through method_6125, but only when method_6029
     * differs from it.
     */
    private static final double DEFAULT_MOVEMENT_SPEED = 0.28D;
    private static final int EQUIPMENT_SLOTS = 6;
    private static final int BACKPACK_SLOTS = 27;
    /**
     * recentCompanionEventForPrompt turns ticks into seconds at 20 per second, so this limit is
     * 120 seconds.
     */
    private static final int RECENT_COMPANION_EVENT_MAX_AGE_TICKS = 2400;

    private final CompanionInventory equipmentInventory = new CompanionInventory(EQUIPMENT_SLOTS);
    private final CompanionInventory backpackInventory = new CompanionInventory(BACKPACK_SLOTS);
    /**
     * The snapshots have the same sizes as the inventories because copyInventorySnapshot and the
     * count helpers index them slot for slot.
     */
    private final class_2371<class_1799> equipmentSnapshot = class_2371.method_10213(EQUIPMENT_SLOTS, class_1799.field_8037);
    private final class_2371<class_1799> backpackSnapshot = class_2371.method_10213(BACKPACK_SLOTS, class_1799.field_8037);
    /**
     * setBaritoneMovement stores each ground-jump request here, and the control resets it on its
     * next method_6234 call.
     */
    private final CompanionJumpControl companionJumpControl;
    private final GoalTaskExecutor goalTaskExecutor;
    /**
     * While true, method_6091 ignores its own movementInput and moves using the baritone fields
     * below.
     */
    private boolean baritoneActive;
    private float baritoneForward;
    private float baritoneStrafe;
    private float baritoneMovementSpeed;
    private boolean baritoneSwimUp;
    private boolean baritoneSwimDown;
    private boolean baritoneClimbUp;
    private boolean baritoneClimbDown;
    private float baritoneIntendedYaw;
    private float baritoneIntendedPitch;
    private int baritoneIntendedLookAge = Integer.MIN_VALUE;
    /**
     * -1 means nothing is borrowed. restoreBaritoneBorrow sets it back to -1 after a swap, and
     * also when the slot is out of range.
     */
    private int baritoneToolBorrowSlot = -1;
    private int baritoneThrowawayBorrowSlot = -1;
    private long throwawayHotUntilAge = Long.MIN_VALUE;
    private boolean ownerInventoryOpen;
    private String recentCompanionEvent = "";
    private long recentCompanionEventTick = Long.MIN_VALUE;
    private boolean handholdSpringActive;
    private boolean suppressInventoryReactions;
    /**
     * While this is set, queueInventoryReactionCheck under suppression leaves the snapshots alone,
     * so the pending comparison keeps its old baseline.
     */
    private boolean inventoryReactionPending;
    /**
     * Together with method_18276, this turns on the ledge clamp in method_18796.
     * clearBaritoneMovement resets it.
     */
    private boolean baritoneBridgeGuard;

    /**
     * Copies equipment slots 0 to 5 into six class_1304 slots in a fixed order. Slot 4 goes to
     * field_6173, and that is the slot restoreBaritoneBorrow swaps.
     */
    private void syncEquipmentStacks() {
        method_5673(class_1304.field_6169, equipmentInventory.method_5438(0));
        method_5673(class_1304.field_6174, equipmentInventory.method_5438(1));
        method_5673(class_1304.field_6172, equipmentInventory.method_5438(2));
        method_5673(class_1304.field_6166, equipmentInventory.method_5438(3));
        method_5673(class_1304.field_6173, equipmentInventory.method_5438(4));
        method_5673(class_1304.field_6171, equipmentInventory.method_5438(5));
    }

    public String recentCompanionEventForPrompt() {
        if (recentCompanionEvent == null || recentCompanionEvent.isBlank() || recentCompanionEventTick == Long.MIN_VALUE) {
            return "";
        }
        // The clamp at zero keeps the age from going negative if the current method_8510 value is
        // below the recorded tick.
        long ageTicks = Math.max(0L, method_37908().method_8510() - recentCompanionEventTick);
        if (ageTicks > RECENT_COMPANION_EVENT_MAX_AGE_TICKS) {
            return "";
        }
        // Example: an event 130 ticks old gives 6.5 seconds, which rounds to 7, so the result is
        // "<event> (7 seconds ago).".
        long seconds = Math.max(0L, Math.round(ageTicks / 20.0D));
        return recentCompanionEvent + " (" + seconds + " seconds ago).";
    }

    /**
     * Suppression lasts only while the action runs. The old value comes back in finally, so nested
     * calls and exceptions still restore it correctly.
     */
    public boolean runWithoutInventoryReactions(BooleanSupplier action) {
        boolean previousValue = suppressInventoryReactions;
        suppressInventoryReactions = true;
        try {
            return action.getAsBoolean();
        } finally {
            // The snapshots are refreshed before the flag is restored, so changes made by the
            // action become the new baseline and are never reported later as received items.
            updateInventorySnapshots();
            suppressInventoryReactions = previousValue;
        }
    }

    private void queueInventoryReactionCheck() {
        // When method_8608 returns true, no check is queued at all.
        if (method_37908().method_8608()) {
            return;
        }
        if (suppressInventoryReactions) {
            // Refreshing the baseline now would wipe out an earlier change that has not been
            // processed yet, so this is skipped while a check is pending.
            if (!inventoryReactionPending) {
                updateInventorySnapshots();
            }
            return;
        }
        inventoryReactionPending = true;
    }

    private void processPendingInventoryReactions() {
        if (!inventoryReactionPending || method_37908().method_8608()) {
            return;
        }
        // The flag is cleared before the comparison, so each queued change is handled at most
        // once.
        inventoryReactionPending = false;

        InventoryAddition addition = findNetInventoryAddition();

        // The snapshots are refreshed before the busy checks. Items added while the executor runs
        // or an action is busy are taken in silently instead of being reported later.
        updateInventorySnapshots();
        if (addition == null) {
            return;
        }

        if (goalTaskExecutor.isRunning() || isBusyWithAction() || suppressInventoryReactions) {
            return;
        }
        PassiveReactionService.inventoryReceived(this, addition.stack(), addition.inventoryName());
        // The "favourite gift" interaction with value 6 and the HAPPY expression are applied only
        // when an owner is present.
        if (CompanionFoodPreferences.isFavoriteGift(this, addition.stack())) {
            class_3222 owner = getOwner();
            if (owner != null) {
                InteractionRelationshipTracker.recordInteraction(
                        InteractionHandler.relationshipKeyFor(this, owner),
                        "favourite gift",
                        6
                );
                setCatExpression(CompanionExpression.HAPPY);
            }
        }
    }

    /**
     * Equipment is checked first. Only the first addition found is reported, even if several slots
     * gained items.
     */
    private InventoryAddition findNetInventoryAddition() {
        InventoryAddition equipmentAddition = findNetInventoryAddition(equipmentInventory, equipmentSnapshot, "equipment");
        if (equipmentAddition != null) {
            return equipmentAddition;
        }
        return findNetInventoryAddition(backpackInventory, backpackSnapshot, "backpack");
    }

    /**
     * Scans slots in order and returns the first non-empty slot that grew compared with its
     * baseline, but only if the matching item also grew across both inventories together.
     */
    private InventoryAddition findNetInventoryAddition(CompanionInventory inventory, class_2371<class_1799> baseline, String inventoryName) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            if (current.method_7960()) {
                continue;
            }
            int slotAddedCount = slotAddedCount(current, baseline.get(slot));
            if (slotAddedCount <= 0) {
                continue;
            }
            // Only report items that are new overall, not moved between slots.
            int netAdded = countCurrentInventory(current) - countSnapshotInventory(current);
            if (netAdded <= 0) {
                continue;
            }
            // Example: a slot goes from 5 to 8 matching items while 2 of them were taken from
            // another slot. slotAddedCount is 3, the net gain is 1, so a stack of min(3, 1) = 1 is
            // reported.
            return new InventoryAddition(current.method_46651(Math.min(slotAddedCount, netAdded)), inventoryName);
        }
        return null;
    }

    /**
     * When the baseline is empty or does not match under method_31577, the whole current count
     * counts as new. A stack that shrank gives a negative result, which the caller skips.
     */
    private int slotAddedCount(class_1799 current, class_1799 baseline) {
        if (!baseline.method_7960() && class_1799.method_31577(current, baseline)) {
            return current.method_7947() - baseline.method_7947();
        }
        return current.method_7947();
    }

    private int countCurrentInventory(class_1799 target) {
        return countMatchingStack(equipmentInventory, target)
                + countMatchingStack(backpackInventory, target);
    }

    private int countSnapshotInventory(class_1799 target) {
        return countMatchingStack(equipmentSnapshot, target)
                + countMatchingStack(backpackSnapshot, target);
    }

    /**
     * This version reads a live class_1263 inventory. The list version below reads snapshots. Both
     * add up the counts of non-empty stacks that match the target under method_31577.
     */
    private static int countMatchingStack(class_1263 inventory, class_1799 target) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && class_1799.method_31577(stack, target)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private static int countMatchingStack(class_2371<class_1799> stacks, class_1799 target) {
        int count = 0;
        for (class_1799 stack : stacks) {
            if (!stack.method_7960() && class_1799.method_31577(stack, target)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private void updateInventorySnapshots() {
        copyInventorySnapshot(equipmentInventory, equipmentSnapshot);
        copyInventorySnapshot(backpackInventory, backpackSnapshot);
    }

    /**
     * Each slot is written as method_7972 of the live stack rather than the stack object itself.
     * The loop follows the inventory size, so the snapshot must be at least that long.
     */
    private static void copyInventorySnapshot(CompanionInventory inventory, class_2371<class_1799> snapshot) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            snapshot.set(slot, inventory.method_5438(slot).method_7972());
        }
    }

    /**
     * Records the field_6012 value at the moment of the call, and hasFreshBaritoneIntendedLook
     * measures against it.
     */
    public void setBaritoneIntendedLook(float yaw, float pitch) {
        baritoneIntendedYaw = yaw;
        baritoneIntendedPitch = pitch;
        baritoneIntendedLookAge = field_6012;
    }

    /**
     * Example: a look set when field_6012 is 100 counts as fresh while field_6012 is 100, 101 or
     * 102.
     */
    public boolean hasFreshBaritoneIntendedLook() {
        return field_6012 - baritoneIntendedLookAge <= 2;
    }

    public float getBaritoneIntendedYaw() {
        return baritoneIntendedYaw;
    }

    public float getBaritoneIntendedPitch() {
        return baritoneIntendedPitch;
    }

    public void setBaritoneToolBorrowSlot(int slot) {
        baritoneToolBorrowSlot = slot;
    }

    public int getBaritoneToolBorrowSlot() {
        return baritoneToolBorrowSlot;
    }

    public void setBaritoneThrowawayBorrowSlot(int slot) {
        baritoneThrowawayBorrowSlot = slot;
    }

    public int getBaritoneThrowawayBorrowSlot() {
        return baritoneThrowawayBorrowSlot;
    }

    public boolean isThrowawayHot() {
        return field_6012 <= throwawayHotUntilAge;
    }

    public void clearThrowawayHot() {
        throwawayHotUntilAge = Long.MIN_VALUE;
    }

    public boolean isOwnerInventoryOpen() {
        return ownerInventoryOpen;
    }

    public void setOwnerInventoryOpen(boolean open) {
        ownerInventoryOpen = open;
    }

    public void restoreBaritoneToolBorrow() {
        restoreBaritoneBorrow(false);
    }

    public void restoreBaritoneThrowawayBorrow() {
        restoreBaritoneBorrow(true);
    }

    /**
     * The throwaway swap is undone before the tool swap. If the tool was borrowed first, this
     * reverse order returns the item that was in slot 4 before both borrows.
     */
    public void restoreBaritoneMainHandBorrows() {
        restoreBaritoneBorrow(true);
        restoreBaritoneBorrow(false);
    }

    // Swaps the main hand item back into the backpack slot it was borrowed from.
    private void restoreBaritoneBorrow(boolean throwaway) {
        int slot = throwaway ? baritoneThrowawayBorrowSlot : baritoneToolBorrowSlot;
        // A slot of -1 or any slot outside the backpack only clears the record, so calling restore
        // with nothing borrowed changes no items.
        if (slot < 0 || slot >= backpackInventory.method_5439()) {
            if (throwaway) {
                baritoneThrowawayBorrowSlot = -1;
            } else {
                baritoneToolBorrowSlot = -1;
            }
            return;
        }
        // Both stacks are taken with method_7972 before either slot is written, so the swap does
        // not depend on which write happens first. Both inventories then get method_5431.
        class_1799 inHand = equipmentInventory.method_5438(4).method_7972();
        class_1799 displaced = backpackInventory.method_5438(slot).method_7972();
        equipmentInventory.method_5447(4, displaced);
        backpackInventory.method_5447(slot, inHand);
        equipmentInventory.method_5431();
        backpackInventory.method_5431();
        if (throwaway) {
            baritoneThrowawayBorrowSlot = -1;
        } else {
            baritoneToolBorrowSlot = -1;
        }
    }

    public void setBaritoneMovement(float forward, float strafe, boolean sprint, boolean jump, boolean sneak, float movementSpeed) {
        boolean inWater = method_5799();
        boolean submerged = method_5869();
        boolean climbing = method_6101();
        // Jump and sneak mean swimming while method_5799 is true, and climbing only when out of
        // it.
        boolean swimUp = jump && inWater;
        boolean swimDown = sneak && inWater;
        boolean climbUp = jump && climbing && !inWater;
        boolean climbDown = sneak && climbing && !inWater;
        // A ground jump needs no climbing, and either no method_5799 or field_5976 while not
        // method_5869. Example: forward 1 with jump on dry level ground gives true unless the step
        // check below turns it off.
        boolean groundJump = jump && !climbing && (!inWater || (field_5976 && !submerged));
        if (groundJump && shouldSuppressSmallPathStepJump(forward, strafe)) {
            groundJump = false;
        }
        baritoneActive = true;
        baritoneForward = forward;
        baritoneStrafe = strafe;
        baritoneMovementSpeed = movementSpeed;
        baritoneSwimUp = swimUp;
        baritoneSwimDown = swimDown;
        baritoneClimbUp = climbUp;
        baritoneClimbDown = climbDown;
        method_5728(sprint);
        companionJumpControl.setBaritoneJumpRequested(groundJump);
    }

    // Skips a jump when standing on a dirt path and the block ahead is only a small step up.
    private boolean shouldSuppressSmallPathStepJump(float forward, float strafe) {
        // Only a grounded, dry entity with no field_5976 and a vertical speed of at most 0.08 is
        // checked. Otherwise the jump is kept.
        if (!method_24828() || method_5799() || field_5976 || Math.abs(method_18798().field_1351) > 0.08D) {
            return false;
        }
        // The block is sampled 0.08 below the feet so that the block being stood on is read, not
        // the air above it.
        class_2338 standingPos = class_2338.method_49637(method_23317(), method_23318() - 0.08D, method_23321());
        class_2680 standingState = method_37908().method_8320(standingPos);
        if (!standingState.method_27852(class_2246.field_10194)) {
            return false;
        }
        class_243 horizontal = method_18798().method_18805(1.0D, 0.0D, 1.0D);
        // When horizontal speed is below 0.02 (squared length under 0.0004), the direction comes
        // from yaw and inputs instead. Example: yaw 0 with forward 1 and strafe 0 gives (0, 0, 1).
        if (horizontal.method_1027() < 0.0004D) {
            double yaw = Math.toRadians(method_36454());
            double forwardX = -Math.sin(yaw);
            double forwardZ = Math.cos(yaw);
            double strafeX = Math.cos(yaw);
            double strafeZ = Math.sin(yaw);
            horizontal = new class_243(forwardX * forward + strafeX * strafe, 0.0D, forwardZ * forward + strafeZ * strafe);
        }
        if (horizontal.method_1027() < 0.0004D) {
            return false;
        }
        class_243 direction = horizontal.method_1029();
        // Two distances are probed so that a step a bit more than one block ahead is still caught.
        return isSmallPathStepAhead(standingPos, standingState, direction, 0.75D)
                || isSmallPathStepAhead(standingPos, standingState, direction, 1.15D);
    }

    private boolean isSmallPathStepAhead(
            class_2338 standingPos,
            class_2680 standingState,
            class_243 direction,
            double distance
    ) {
        class_2338 aheadPos = class_2338.method_49637(
                method_23317() + direction.field_1352 * distance,
                method_23318() - 0.08D,
                method_23321() + direction.field_1350 * distance
        );
        // A probe that lands in the block being stood on is not a step.
        if (aheadPos.equals(standingPos)) {
            return false;
        }
        class_2680 aheadState = method_37908().method_8320(aheadPos);
        // The block ahead must not be air, and the space above it must give method_1110 true for
        // its shape. Otherwise the jump is kept.
        if (aheadState.method_26215() || !method_37908().method_8320(aheadPos.method_10084()).method_26220(method_37908(), aheadPos.method_10084()).method_1110()) {
            return false;
        }
        class_265 standingShape = standingState.method_26220(method_37908(), standingPos);
        class_265 aheadShape = aheadState.method_26220(method_37908(), aheadPos);
        if (standingShape.method_1110() || aheadShape.method_1110()) {
            return false;
        }
        double standingTop = standingPos.method_10264() + standingShape.method_1105(class_2350.class_2351.field_11052);
        double aheadTop = aheadPos.method_10264() + aheadShape.method_1105(class_2350.class_2351.field_11052);
        // Example: a standing top of 64.9 and a top ahead of 65.0 differ by 0.1, so the jump is
        // suppressed. A top ahead of 66.0 differs by 1.1, so the jump is kept.
        return aheadTop - standingTop <= 0.125D;
    }

    /**
     * Besides the latched fields, this cancels any pending jump request, calls method_6100(false)
     * and turns off sprinting.
     */
    public void clearBaritoneMovement() {
        baritoneActive = false;
        baritoneBridgeGuard = false;
        baritoneForward = 0.0F;
        baritoneStrafe = 0.0F;
        baritoneMovementSpeed = 0.0F;
        baritoneSwimUp = false;
        baritoneSwimDown = false;
        baritoneClimbUp = false;
        baritoneClimbDown = false;
        companionJumpControl.setBaritoneJumpRequested(false);
        method_6100(false);
        method_5728(false);
        if (method_6029() != DEFAULT_MOVEMENT_SPEED) {
            method_6125((float) DEFAULT_MOVEMENT_SPEED);
        }
    }

    @Override
    public void method_6091(class_243 movementInput) {
        // While the handhold spring is active, no movement is applied at all.
        if (handholdSpringActive) {
            return;
        }
        if (baritoneActive) {
            // The latched speed is set before super.method_6091 so that this call moves at the
            // controller's speed.
            method_6125(baritoneMovementSpeed);

            double verticalInput = 0.0D;
            // Vertical input of ±0.85 is given only when method_5799 is true and exactly one of up
            // or down is requested.
            if (method_5799()) {
                if (baritoneSwimUp && !baritoneSwimDown) {
                    verticalInput = 0.85D;
                } else if (baritoneSwimDown && !baritoneSwimUp) {
                    verticalInput = -0.85D;
                }
            }
            super.method_6091(new class_243(baritoneStrafe, verticalInput, baritoneForward));

            // These run after super.method_6091 and overwrite vertical velocity with ±0.2 while
            // climbing. Up wins when both are set.
            if (baritoneClimbUp && method_6101()) {
                class_243 velocity = method_18798();
                method_18800(velocity.field_1352, 0.2D, velocity.field_1350);
            }
            if (baritoneClimbDown && !baritoneClimbUp && method_6101()) {
                class_243 velocity = method_18798();
                method_18800(velocity.field_1352, -0.2D, velocity.field_1350);
            }
            if (method_5799()) {
                class_243 velocity = method_18798();
                // Each call nudges vertical velocity by 0.035, capped at ±0.10. Example: 0.08
                // rising becomes min(0.10, 0.115) = 0.10.
                if (baritoneSwimUp && !baritoneSwimDown && velocity.field_1351 < 0.10D) {
                    method_18800(velocity.field_1352, Math.min(0.10D, velocity.field_1351 + 0.035D), velocity.field_1350);
                } else if (baritoneSwimDown && !baritoneSwimUp && velocity.field_1351 > -0.10D) {
                    method_18800(velocity.field_1352, Math.max(-0.10D, velocity.field_1351 - 0.035D), velocity.field_1350);
                }
            }
            return;
        }

        super.method_6091(movementInput);
    }

    public void setBaritoneBridgeGuard(boolean guard) {
        baritoneBridgeGuard = guard;
    }

    // Keeps the companion from walking off ledges while sneaking or bridging.
    @Override
    protected class_243 method_18796(class_243 movement, class_1313 movementType) {
        // The clamp applies only to movement that is level or downward, of type field_6308 or
        // field_6305, while sneaking or guarded, and only when companionClipsAtLedge holds.
        if (movement.field_1351 <= 0.0D && (movementType == class_1313.field_6308 || movementType == class_1313.field_6305)
                && (method_18276() || baritoneBridgeGuard)
                && companionClipsAtLedge()) {
            double x = movement.field_1352;
            double z = movement.field_1350;
            double stepHeight = method_49476();
            // Each axis shrinks by 0.05 at a time while method_8587 is true for the box moved by
            // the candidate offset and lowered by the step height. Then both axes shrink together
            // for the diagonal.
            while (x != 0.0D && method_37908().method_8587(this, method_5829().method_989(x, -stepHeight, 0.0D))) {
                x = shrinkTowardZero(x);
            }
            while (z != 0.0D && method_37908().method_8587(this, method_5829().method_989(0.0D, -stepHeight, z))) {
                z = shrinkTowardZero(z);
            }
            while (x != 0.0D && z != 0.0D
                    && method_37908().method_8587(this, method_5829().method_989(x, -stepHeight, z))) {
                x = shrinkTowardZero(x);
                z = shrinkTowardZero(z);
            }
            // Vertical movement passes through unchanged. Only the horizontal parts are clamped.
            return new class_243(x, movement.field_1351, z);
        }
        return super.method_18796(movement, movementType);
    }

    /**
     * Values in [-0.05, 0.05) become zero, which guarantees the loops end. Example: 0.12 becomes
     * 0.07, then 0.02, then 0.
     */
    private static double shrinkTowardZero(double value) {
        double step = 0.05D;
        if (value < step && value >= -step) {
            return 0.0D;
        }
        return value > 0.0D ? value - step : value + step;
    }

    private boolean companionClipsAtLedge() {
        if (method_24828()) {
            return true;
        }
        // When method_24828 is false, the clamp applies only if field_6017 is below the step
        // height and method_8587 is false for the box moved down by field_6017 minus the step
        // height.
        return field_6017 < method_49476()
                && !method_37908().method_8587(this, method_5829().method_989(0.0D, field_6017 - method_49476(), 0.0D));
    }

    private static final class CompanionJumpControl extends class_1334 {
        private final CompanionEntity companion;
        private boolean baritoneJumpRequested;

        private CompanionJumpControl(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        private void setBaritoneJumpRequested(boolean requested) {
            baritoneJumpRequested = requested;
        }

        @Override
        public void method_6234() {
            // method_6100 receives the normal field_6365 request or the baritone request. Both are
            // cleared afterwards, so each request lasts one call.
            companion.method_6100(field_6365 || baritoneJumpRequested);
            field_6365 = false;
            baritoneJumpRequested = false;
        }
    }
}
