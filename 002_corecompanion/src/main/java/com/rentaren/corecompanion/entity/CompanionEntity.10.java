package com.rentaren.corecompanion.entity;

import baritone.api.BaritoneAPI;

import com.rentaren.corecompanion.CoreCompanionMod;
import net.minecraft.class_1263;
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

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final class_2371<class_1799> equipmentSnapshot = class_2371.method_10213(6, class_1799.field_8037);
    private final class_2371<class_1799> backpackSnapshot = class_2371.method_10213(27, class_1799.field_8037);
    private final CompanionJumpControl companionJumpControl;
    private boolean baritoneActive;
    private float baritoneForward;
    private float baritoneStrafe;
    private float baritoneMovementSpeed;
    private boolean baritoneSwimUp;
    private boolean baritoneSwimDown;
    private boolean baritoneClimbUp;
    private boolean baritoneClimbDown;
    /** Per-tick jump request latch. Armed by ground; consumed by the jump control. */
    private boolean baritoneJumpArmed = true;
    /** A jump was planned and its takeoff kick has not been applied yet. */
    private boolean baritoneLaunchPending;
    private double baritonePlannedJumpBlocks = Double.NaN;
    private double baritonePlannedJumpDy;
    private double baritonePlannedJumpAxisX = Double.NaN;
    private double baritonePlannedJumpAxisZ = Double.NaN;
    private long baritonePlannedJumpAge = Long.MIN_VALUE;
    private boolean baritoneAirborneJumpYawLock;
    private float baritoneJumpLockYaw;
    private boolean wasOnGroundLastTravel;
    private float baritoneIntendedYaw;
    private float baritoneIntendedPitch;
    private int baritoneIntendedLookAge = Integer.MIN_VALUE;
    private class_2338 plannedBreakAim;
    private int baritoneToolBorrowSlot = -1;
    private int baritoneThrowawayBorrowSlot = -1;
    private long throwawayHotUntilAge = Long.MIN_VALUE;
    private boolean ownerInventoryOpen;
    private boolean handholdSpringActive;
    private boolean baritoneBridgeGuard;

    /** Finds a stack that was added to the inventory since the last snapshot, counting only the net gain. */
    private InventoryAddition findNetInventoryAddition(CompanionInventory inventory, class_2371<class_1799> snapshot,
            String inventoryName) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            if (current.method_7960()) {
                continue;
            }
            // An empty snapshot slot or a different item means the whole current count is new;
            // otherwise only the rise in count since the snapshot is.
            int slotAdded = slotAddedCount(current, snapshot.get(slot));
            if (slotAdded <= 0) {
                continue;
            }
            // Only the net gain across both inventories counts, so a stack merely moved between
            // slots or inventories is not reported as new.
            int netAdded = countCurrentInventory(current) - countSnapshotInventory(current);
            if (netAdded > 0) {
                // The returned copy takes the smaller of the slot gain and the net gain. For
                // example, a slot going from 5 to 12 while the whole inventory only gained 3
                // yields a stack of 3.
                return new InventoryAddition(current.method_46651(Math.min(slotAdded, netAdded)), inventoryName);
            }
        }
        return null;
    }

    private int slotAddedCount(class_1799 current, class_1799 previous) {
        if (!previous.method_7960() && class_1799.method_31577(current, previous)) {
            return current.method_7947() - previous.method_7947();
        }
        return current.method_7947();
    }

    private int countCurrentInventory(class_1799 target) {
        return countMatchingStack(equipmentInventory, target) + countMatchingStack(backpackInventory, target);
    }

    private int countSnapshotInventory(class_1799 target) {
        return countMatchingStack(equipmentSnapshot, target) + countMatchingStack(backpackSnapshot, target);
    }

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

    private static void copyInventorySnapshot(CompanionInventory inventory, class_2371<class_1799> snapshot) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            // Each snapshot slot holds its own copy, so later changes to the live stacks cannot
            // alter the baseline.
            snapshot.set(slot, inventory.method_5438(slot).method_7972());
        }
    }

    public void setBaritoneIntendedLook(float yaw, float pitch) {
        baritoneIntendedYaw = yaw;
        baritoneIntendedPitch = pitch;
        baritoneIntendedLookAge = field_6012;
    }

    public boolean hasFreshBaritoneIntendedLook() {
        // Long math so that the never-set age does not overflow into "fresh".
        return (long) field_6012 - baritoneIntendedLookAge <= 2;
    }

    public float getBaritoneIntendedYaw() {
        return baritoneIntendedYaw;
    }

    public float getBaritoneIntendedPitch() {
        return baritoneIntendedPitch;
    }

    /** Applies the intended look; while airborne after a jump the body yaw stays locked to the jump yaw. */
    public void commitBaritoneAim() {
        if (!hasFreshBaritoneIntendedLook()) {
            return;
        }
        float yaw = getBaritoneIntendedYaw();
        float pitch = getBaritoneIntendedPitch();
        // The lock holds only while airborne; landing lets the normal aim apply again.
        if (baritoneAirborneJumpYawLock && !this.method_24828()) {
            // Head yaw may follow the intended look, but only within 60 degrees of the locked yaw.
            method_36456(baritoneJumpLockYaw);
            this.method_5636(baritoneJumpLockYaw);
            // For example, with the lock at 90 and the intended look at 180, the head turns to
            // 150.
            this.method_5847(CompanionJumpMath.clampYawAround(baritoneJumpLockYaw, yaw, 60.0F));
            this.method_36457(pitch);
            return;
        }
        applyBaritoneAim(yaw, pitch);
    }

    /** Turns the body onto the gap axis. */
    public void commitBaritoneBridgeYaw(double gapDx, double gapDz) {
        CompanionJumpMath.Axis axis = CompanionJumpMath.gapAxis(gapDx, gapDz);
        // A degenerate gap with no finite axis leaves the yaw unchanged.
        if (!CompanionJumpMath.gapAxisFinite(axis.x(), axis.z())) {
            return;
        }
        float yaw = CompanionJumpMath.axisYaw(axis.x(), axis.z());
        method_36456(yaw);
        this.method_5636(yaw);
    }

    /** Target of the current planned break. */
    public void setPlannedBreakAim(class_2338 pos) {
        plannedBreakAim = pos;
    }

    public class_2338 getPlannedBreakAim() {
        return plannedBreakAim;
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
        // Starts at Long.MIN_VALUE, so the check is false until an expiry age is set, and clearing
        // puts it back there.
        return field_6012 <= throwawayHotUntilAge;
    }

    public void clearThrowawayHot() {
        throwawayHotUntilAge = Long.MIN_VALUE;
    }

    /** Whether the owner has the companion's inventory open. */
    public boolean isOwnerInventoryOpen() {
        return ownerInventoryOpen;
    }

    public void setOwnerInventoryOpen(boolean open) {
        ownerInventoryOpen = open;
    }

    /** Swaps the borrowed tool back into its backpack slot. */
    public void restoreBaritoneToolBorrow() {
        restoreBaritoneBorrow(false);
    }

    /** Swaps the borrowed throwaway block back into its backpack slot. */
    public void restoreBaritoneThrowawayBorrow() {
        restoreBaritoneBorrow(true);
    }

    /** Restores both main-hand borrows. */
    public void restoreBaritoneMainHandBorrows() {
        // The throwaway borrow is undone before the tool borrow. If both were borrowed, the
        // chained swaps leave each item back in its own backpack slot.
        restoreBaritoneBorrow(true);
        restoreBaritoneBorrow(false);
    }

    private void restoreBaritoneBorrow(boolean throwaway) {
        int slot = throwaway ? baritoneThrowawayBorrowSlot : baritoneToolBorrowSlot;
        if (slot >= 0 && slot < backpackInventory.method_5439()) {
            // Slot 4 of the equipment inventory is treated as the main hand. Both sides are copied
            // before either is written, so neither stack is lost in the swap.
            class_1799 main = equipmentInventory.method_5438(4).method_7972();
            class_1799 backpack = backpackInventory.method_5438(slot).method_7972();
            equipmentInventory.method_5447(4, backpack);
            backpackInventory.method_5447(slot, main);
            equipmentInventory.method_5431();
            backpackInventory.method_5431();
            if (throwaway) {
                baritoneThrowawayBorrowSlot = -1;
            } else {
                baritoneToolBorrowSlot = -1;
            }
        } else {
            // No valid slot to swap back into: just forget the borrow.
            if (throwaway) {
                baritoneThrowawayBorrowSlot = -1;
            } else {
                baritoneToolBorrowSlot = -1;
            }
        }
    }

    /** Takes the Baritone control state for the next travel tick: heading, speed, swimming, climbing and jumping. */
    public void setBaritoneMovement(float forward, float strafe, boolean sprint, boolean jump, boolean sneak, float movementSpeed) {
        boolean inWater = this.method_5799();
        boolean inFluid = this.method_5869();
        boolean ladder = this.method_6101();
        boolean swimUp = jump && inWater;
        boolean swimDown = sneak && inWater;
        boolean climbUp = jump && ladder && !inWater;
        boolean climbDown = sneak && ladder && !inWater;
        // Ground jumps only out of water, or from shallow water against a wall.
        boolean groundJump = jump && !ladder
            && (!inWater || (this.field_5976 && !inFluid));
        if (groundJump && this.shouldSuppressSmallPathStepJump(forward, strafe)) {
            groundJump = false;
        }
        baritoneActive = true;
        baritoneForward = forward;
        baritoneStrafe = strafe;
        // Sprinting raises speed by 30%, so a speed of 0.1 becomes 0.13.
        baritoneMovementSpeed = sprint ? movementSpeed * 1.3F : movementSpeed;
        baritoneSwimUp = swimUp;
        baritoneSwimDown = swimDown;
        baritoneClimbUp = climbUp;
        baritoneClimbDown = climbDown;
        this.method_5728(sprint);
        // The gate lets one jump through per arm. The latch is re-armed by the ground, so a held
        // jump key does not keep re-jumping.
        CompanionJumpMath.JumpGate gate = CompanionJumpMath.gateGroundJump(
                groundJump, this.method_24828(), baritoneJumpArmed);
        baritoneJumpArmed = gate.armed();
        // A ladder climb also raises the jump request, even though climbUp excludes ground jumps.
        companionJumpControl.setBaritoneJumpRequested(gate.assertJump() || climbUp);
    }

    /** Skips the jump when standing on a path block and only a small step lies ahead. */
    private boolean shouldSuppressSmallPathStepJump(float forward, float strafe) {
        if (!CompanionPathStepMath.groundStateAllowsSuppression(
                this.method_24828(), this.method_5799(), this.field_5976,
                this.method_18798().field_1351)) {
            return false;
        }

        // Sampling 0.08 below the feet picks the block being stood on, even when standing on one
        // shorter than a full cube.
        class_2338 standingPos = class_2338.method_49637(this.method_23317(), this.method_23318() - 0.08, this.method_23321());
        class_2680 standingState = this.method_73183().method_8320(standingPos);
        // Suppression applies only when standing on this one block type; on anything else the jump
        // stays as requested.
        if (!standingState.method_27852(class_2246.field_10194)) {
            return false;
        }

        class_243 velocity = this.method_18798();
        CompanionPathStepMath.Heading heading = CompanionPathStepMath.resolveHeading(
                velocity.field_1352, velocity.field_1350, forward, strafe, this.method_36454());
        if (heading == null) {
            return false;
        }

        // Two probe distances cover both the next block and one slightly further, so a step is
        // still caught when the heading crosses block boundaries at an angle.
        return this.isSmallPathStepAhead(standingPos, standingState, heading, 0.75)
            || this.isSmallPathStepAhead(standingPos, standingState, heading, 1.15);
    }

    private boolean isSmallPathStepAhead(class_2338 standingPos, class_2680 standingState, CompanionPathStepMath.Heading heading, double distance) {
        class_2338 aheadPos = class_2338.method_49637(
                this.method_23317() + heading.x() * distance,
                this.method_23318() - 0.08,
                this.method_23321() + heading.z() * distance);
        // A probe that lands in the standing block gives no step information.
        if (aheadPos.equals(standingPos)) {
            return false;
        }

        class_2680 aheadState = this.method_73183().method_8320(aheadPos);
        class_2338 abovePos = aheadPos.method_10084();
        boolean headroomBlocked = !this.method_73183().method_8320(abovePos).method_26220(this.method_73183(), abovePos).method_1110();
        class_265 standingShape = standingState.method_26220(this.method_73183(), standingPos);
        class_265 aheadShape = aheadState.method_26220(this.method_73183(), aheadPos);
        return CompanionPathStepMath.aheadIsSmallStep(
                aheadState.method_26215(),
                headroomBlocked,
                standingShape.method_1110(),
                aheadShape.method_1110(),
                standingPos.method_10264(),
                standingShape.method_1110() ? 0.0 : standingShape.method_1105(class_2350.class_2351.field_11052),
                aheadPos.method_10264(),
                aheadShape.method_1110() ? 0.0 : aheadShape.method_1105(class_2350.class_2351.field_11052));
    }

    public void clearBaritoneMovement() {
        clearBaritoneMovementInputs();
        baritoneLaunchPending = false;
        baritonePlannedJumpBlocks = Double.NaN;
        baritonePlannedJumpAxisX = Double.NaN;
        baritonePlannedJumpAxisZ = Double.NaN;
        baritoneAirborneJumpYawLock = false;
    }

    /**
     * Zeroes the movement inputs but keeps the planned jump and the airborne yaw lock.
     * {@link #clearBaritoneMovement()} clears those too.
     */
    public void clearBaritoneMovementInputs() {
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
        baritoneJumpArmed = true;
        this.method_6100(false);
        this.method_5728(false);
        // Resets the movement speed to 0.28 after Baritone overrode it in travel. The check avoids
        // rewriting it when it already matches.
        if (this.method_6029() != 0.28) {
            this.method_6125(0.28F);
        }
    }

    /** Plans a jump of {@code blocks} along the gap axis; the takeoff kick is applied in travel. */
    public void setBaritonePlannedJump(double blocks, double dy, double gapDx, double gapDz) {
        baritonePlannedJumpBlocks = blocks;
        baritonePlannedJumpDy = dy;
        CompanionJumpMath.Axis axis = CompanionJumpMath.gapAxis(gapDx, gapDz);
        baritonePlannedJumpAxisX = axis.x();
        baritonePlannedJumpAxisZ = axis.z();
        baritonePlannedJumpAge = field_6012;
        baritoneLaunchPending = true;
    }

    /** A planned jump stays usable for 10 ticks. */
    private boolean isBaritonePlannedJumpFresh() {
        // The age starts at Long.MIN_VALUE, so before any plan this subtraction wraps negative and
        // reads as fresh. The finite-axis and NaN-blocks checks in travel are what keep an
        // unplanned jump from firing.
        return field_6012 - baritonePlannedJumpAge <= 10L;
    }

    /**
     * Drives travel from the Baritone inputs; at takeoff of a planned jump the horizontal
     * velocity along the gap axis is kicked up to the speed the jump needs.
     */
    @Override
    public void method_6091(class_243 movementInput) {
        // While the handhold spring is active, all travel, including vanilla movement, is skipped
        // for this tick.
        if (handholdSpringActive) {
            return;
        }
        if (baritoneActive) {
            this.method_6125(this.baritoneMovementSpeed);
            double verticalInput = 0.0D;
            if (this.method_5799()) {
                if (this.baritoneSwimUp && !this.baritoneSwimDown) {
                    verticalInput = 0.85D;
                } else if (this.baritoneSwimDown && !this.baritoneSwimUp) {
                    verticalInput = -0.85D;
                }
            }

            // Vertical input is only nonzero in water. Up wins only when down is not also held,
            // and the reverse, so both held cancel out.
            super.method_6091(new class_243(this.baritoneStrafe, verticalInput, this.baritoneForward));

            // Just left the ground upward: lock yaw onto the planned gap axis, or the current yaw.
            if (this.wasOnGroundLastTravel
                && !this.method_24828()
                && this.method_18798().field_1351 > 0.0D
                && !this.method_6101()
            && !this.method_5799()) {
                baritoneAirborneJumpYawLock = true;
                baritoneJumpLockYaw = CompanionJumpMath.gapAxisFinite(
                        baritonePlannedJumpAxisX, baritonePlannedJumpAxisZ) && isBaritonePlannedJumpFresh()
                    ? CompanionJumpMath.axisYaw(baritonePlannedJumpAxisX, baritonePlannedJumpAxisZ)
                    : this.method_36454();
                if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
                    boolean planFresh = baritoneLaunchPending && isBaritonePlannedJumpFresh()
                            && !Double.isNaN(baritonePlannedJumpBlocks);
                    CoreCompanionMod.LOGGER.info("[Takeoff] planFresh={} blocks={} dy={} lockYaw={} vXZ={}",
                            planFresh,
                            String.format("%.1f", baritonePlannedJumpBlocks),
                            String.format("%.1f", baritonePlannedJumpDy),
                            String.format("%.1f", baritoneJumpLockYaw),
                            String.format("%.3f", Math.hypot(this.method_18798().field_1352, this.method_18798().field_1350)));
                }
            } else if (this.method_24828() || this.method_6101() || this.method_5799()) {
                baritoneAirborneJumpYawLock = false;
            }

            // The kick is applied once per plan: on the takeoff tick of a fresh plan with finite
            // blocks. It is then consumed by clearing pending and the axis.
            if (baritoneLaunchPending && isBaritonePlannedJumpFresh() && wasOnGroundLastTravel
                    && !this.method_24828() && this.method_18798().field_1351 > 0.0D
                    && !Double.isNaN(baritonePlannedJumpBlocks)) {
                double axisX = baritonePlannedJumpAxisX;
                double axisZ = baritonePlannedJumpAxisZ;
                // Without a usable gap axis, the current facing is used. Yaw 0 gives the axis (0,
                // 1).
                if (!CompanionJumpMath.gapAxisFinite(axisX, axisZ)) {
                    double yawRad = java.lang.Math.toRadians(this.method_36454());
                    axisX = -java.lang.Math.sin(yawRad);
                    axisZ = java.lang.Math.cos(yawRad);
                }
                class_243 launchVel = this.method_18798();
                // cur is the velocity already along the axis. Only the shortfall to the needed
                // speed is added, and never against the axis.
                double cur = launchVel.field_1352 * axisX + launchVel.field_1350 * axisZ;
                // Air control is only counted when moving forward, as 0.02 per tick added to the
                // reach.
                double airInput = baritoneForward > 0.0F ? 0.02 : 0.0;
                double need = CompanionJumpMath.requiredTakeoffSpeed(
                        baritonePlannedJumpBlocks, this.method_6106(), airInput, baritonePlannedJumpDy);
                // The kick is capped by Baritone's actorParkourForwardKick setting.
                double kick = java.lang.Math.min(BaritoneAPI.getSettings().actorParkourForwardKick.value,
                        CompanionJumpMath.forwardKick(cur, need));
                // A zero or negative kick leaves the velocity untouched, so the jump is never
                // slowed along its axis.
                if (kick > 0.0) {
                    this.method_18800(launchVel.field_1352 + axisX * kick, launchVel.field_1351, launchVel.field_1350 + axisZ * kick);
                }
                if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
                    CoreCompanionMod.LOGGER.info("[Kick] cur={} need={} kick={} axis=({},{})",
                        String.format("%.3f", cur), String.format("%.3f", need),
                        String.format("%.3f", kick), String.format("%.2f", axisX), String.format("%.2f", axisZ));
                }
                baritoneLaunchPending = false;
                baritonePlannedJumpAxisX = Double.NaN;
                baritonePlannedJumpAxisZ = Double.NaN;
            }

            if (this.baritoneClimbUp && this.method_6101()) {
                class_243 velocity = this.method_18798();
                this.method_18800(velocity.field_1352, 0.2D, velocity.field_1350);
            }

            if (this.baritoneClimbDown && !this.baritoneClimbUp && this.method_6101()) {
                class_243 velocity = this.method_18798();
                this.method_18800(velocity.field_1352, -0.2D, velocity.field_1350);
            }

            if (this.method_5799()) {
                class_243 velocity = this.method_18798();
                // Swimming nudges vertical speed by 0.035 per tick toward ±0.1 without
                // overshooting. For example, 0.08 rises to 0.1, not 0.115.
                if (this.baritoneSwimUp && !this.baritoneSwimDown && velocity.field_1351 < 0.1D) {
                    this.method_18800(velocity.field_1352, Math.min(0.1D, velocity.field_1351 + 0.035D), velocity.field_1350);
                } else if (this.baritoneSwimDown && !this.baritoneSwimUp && velocity.field_1351 > -0.1D) {
                    this.method_18800(velocity.field_1352, Math.max(-0.1D, velocity.field_1351 - 0.035D), velocity.field_1350);
                }
            }

            // Updated only while Baritone drives travel, so a takeoff is detected relative to the
            // previous Baritone tick.
            this.wasOnGroundLastTravel = this.method_24828();
        } else {
            super.method_6091(movementInput);
        }
    }

    public void setBaritoneBridgeGuard(boolean guard) {
        baritoneBridgeGuard = guard;
    }

    /** Keeps a sneaking or bridge-guarded companion from walking off ledges. */
    @Override
    protected class_243 method_18796(class_243 motion, class_1313 mover) {
        // Clipping only applies to self- or player-driven motion that is not rising, so upward
        // jumps and pushes from others pass through unchanged.
        if (motion.field_1351 <= 0.0
            && (mover == class_1313.field_6308 || mover == class_1313.field_6305)
            && (this.method_18276() || baritoneBridgeGuard)
            && this.companionClipsAtLedge()) {
            double x = motion.field_1352;
            double z = motion.field_1350;
            double maxDown = this.method_49476();
            // Each axis is shrunk alone first, then both together for the diagonal, until a box
            // shifted down by the step height no longer finds free space under it.
            while (x != 0.0
                && this.method_73183().method_8587(this, this.method_5829().method_989(x, -maxDown, 0.0))) {
                x = shrinkTowardZero(x);
            }
            while (z != 0.0
                && this.method_73183().method_8587(this, this.method_5829().method_989(0.0, -maxDown, z))) {
                z = shrinkTowardZero(z);
            }
            while (x != 0.0 && z != 0.0
                && this.method_73183().method_8587(this, this.method_5829().method_989(x, -maxDown, z))) {
                x = shrinkTowardZero(x);
                z = shrinkTowardZero(z);
            }
            return new class_243(x, motion.field_1351, z);
        }
        return super.method_18796(motion, mover);
    }

    private static double shrinkTowardZero(double value) {
        double step = 0.05;
        // Steps of 0.05 toward zero; anything within ±0.05 snaps to 0. This keeps the loops
        // finite.
        return value < step && value >= -step ? 0.0 : value > 0.0 ? value - step : value + step;
    }

    private boolean companionClipsAtLedge() {
        // In the air, the companion still counts as at a ledge if it has fallen less than the step
        // height and the ground is still within that distance below.
        return this.method_24828()
            || (this.field_6017 < this.method_49476()
                && !this.method_73183().method_8587(
                    this, this.method_5829().method_989(0.0, this.field_6017 - this.method_49476(), 0.0)));
    }

    private static final class CompanionJumpControl extends class_1334 {
        private final CompanionEntity companion;
        private boolean baritoneJumpRequested;

        private CompanionJumpControl(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        private void setBaritoneJumpRequested(boolean baritoneJumpRequested) {
            this.baritoneJumpRequested = baritoneJumpRequested;
        }

        @Override
        public void method_6234() {
            // Either the vanilla jump flag or the Baritone request triggers a jump. Both are
            // cleared every tick, so a request lasts a single tick unless set again.
            this.companion.method_6100(this.field_6365 || this.baritoneJumpRequested);
            this.field_6365 = false;
            this.baritoneJumpRequested = false;
        }
    }
}
