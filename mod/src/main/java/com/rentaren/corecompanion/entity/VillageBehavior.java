/*
 * Runs the idle routines of a companion for which isUnownedVillageCandidate holds. tickAmbient
 * starts at most one random ambient action per cooldown, and tickSleep claims a bed, walks to it
 * and puts the companion to sleep while shouldSleep allows. State between ticks is a claimed bed
 * head position and two cooldown counters. A non-null claim marks the sleep routine active and
 * also blocks ambient actions. Bed lookups go through villageSleepBedInfo, which resolves either
 * half of a bed into a matched head and foot pair, and through isSleepBedUsable, which reads other
 * companions' villageBehavior claims so that two companions don't take the same bed.
 */
package com.rentaren.corecompanion.entity;

import net.minecraft.class_12195;
import net.minecraft.class_12206;
import net.minecraft.class_1588;
import net.minecraft.class_1923;
import net.minecraft.class_2244;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2383;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

final class VillageBehavior {
    /**
     * Horizontal reach of the bed search on each side. With the vertical reach of 4, one search
     * visits 37 * 37 * 9 = 12321 positions, so searches are spaced by the interval below.
     */
    private static final int VILLAGE_SLEEP_BED_SEARCH_RADIUS = 18;
    private static final int VILLAGE_SLEEP_VERTICAL_SEARCH_RADIUS = 4;
    private static final int VILLAGE_SLEEP_SEARCH_INTERVAL_TICKS = 120;
    /**
     * A bed counts as reached within 2.2 blocks of either half. The comparison uses the square
     * (4.84), so no square root is needed.
     */
    private static final double VILLAGE_SLEEP_CLOSE_DISTANCE_SQUARED = 2.2 * 2.2;
    private static final double VILLAGE_SLEEP_NAVIGATION_SPEED = 0.78;

    private final CompanionEntity companion;
    /**
     * Head position of the claimed bed. It is set by a successful search or by startSleep, and
     * cleared when the bed stops validating or stopSleep or resetSleepState runs. Other companions
     * read it to avoid the same bed.
     */
    private class_2338 villageSleepBedPos;
    /**
     * Ticks left before the next bed search. It counts down only while no bed is claimed, and zero
     * means the next tickSleep searches at once.
     */
    private int villageSleepSearchCooldownTicks;
    /**
     * Not touched by resetSleepState or stopSleep, so ambient timing carries on across sleep.
     */
    private int villageAmbientActionCooldownTicks;

    VillageBehavior(CompanionEntity companion) {
        this.companion = companion;
    }

    boolean isSleepRoutineActive() {
        return this.villageSleepBedPos != null;
    }

    /**
     * Drops the claim without calling method_18400, unlike stopSleep.
     */
    void resetSleepState() {
        this.villageSleepBedPos = null;
        this.villageSleepSearchCooldownTicks = 0;
    }

    void tickAmbient(class_3218 world) {
        // Returning here leaves the cooldown unchanged, so it stays frozen while any of these
        // conditions holds.
        if (!this.companion.isUnownedVillageCandidate()
                || this.companion.isBusyWithAction()
                || this.companion.isStaying()
                || this.companion.isHoldingHands()
                || this.companion.isShoulderCarried()
                || this.companion.isLeadingPlayer()
                || this.companion.method_5765()
                || this.villageSleepBedPos != null
                || this.companion.method_6113()
                || this.companion.isEmoting()) {
            return;
        }

        if (this.villageAmbientActionCooldownTicks > 0) {
            this.villageAmbientActionCooldownTicks--;
            return;
        }

        // The cooldown is rearmed before any branch is chosen, so a roll in which no branch fires
        // still waits a full cooldown.
        this.villageAmbientActionCooldownTicks = 160 + this.companion.method_59922().method_43048(200);
        // Branches are tried in order and at most one runs. The hostile check needs no roll. Each
        // later branch draws its own fresh value from the random source, so its threshold applies
        // only after the earlier branches have fallen through.
        if (this.hasNearbyHostile(world, 12.0)) {
            this.companion.getActionController().startAttackHostiles(1, 12);
            this.companion.rememberCompanionEvent("VILLAGE_AMBIENT_DEFENSE", "The village companion noticed a nearby hostile mob and moved to fight it.");
        } else if (this.companion.method_59922().method_43057() < 0.35F && this.hasNearbyMatureCrop(world, 14)) {
            // The harvest count is 2 plus method_43048(3), searched within 14 blocks.
            this.companion.getActionController().startHarvest(2 + this.companion.method_59922().method_43048(3), 14);
            this.companion.rememberCompanionEvent("VILLAGE_AMBIENT_FARM", "The village companion decided to harvest nearby mature crops.");
        } else if (this.companion.method_59922().method_43057() < 0.25F && this.hasNearbyPlayer(world, 8.0)) {
            this.companion.startEmote("wave", 40);
            this.companion.rememberCompanionEvent("VILLAGE_AMBIENT_GREETING", "The village companion waved at someone passing nearby.");
        } else if (this.companion.method_59922().method_43057() < 0.18F) {
            this.companion.startEmote("sit", 80);
            this.companion.rememberCompanionEvent("VILLAGE_AMBIENT_REST", "The village companion paused to rest for a moment.");
        }
    }

    /**
     * Failing ownership, shouldSleep or the 8-block hostile check goes through stopSleep, which
     * releases the claim and wakes a companion sleeping through this routine.
     */
    void tickSleep(class_3218 world) {
        if (!this.companion.isUnownedVillageCandidate()) {
            this.stopSleep();
            return;
        }
        if (!this.shouldSleep(world)) {
            this.stopSleep();
            return;
        }
        if (this.hasNearbyHostile(world, 8.0)) {
            this.stopSleep();
            return;
        }
        // Returns without releasing the claim, so the bed stays reserved while the companion is
        // busy.
        if (!this.canUseSleep()) {
            return;
        }
        // While method_6113 holds, the claimed bed is validated again every tick, and navigation,
        // path movement and velocity are cleared to keep the companion still. If the bed became
        // occupied by someone else or broken, stopSleep wakes the companion.
        if (this.companion.method_6113()) {
            if (this.currentSleepBed(world) == null) {
                this.stopSleep();
                return;
            }
            this.companion.method_5942().method_6340();
            this.companion.clearBaritoneMovement();
            this.companion.method_18799(class_243.field_1353);
            return;
        }

        // currentSleepBed can itself clear the claim when the stored bed no longer validates.
        VillageSleepBed bed = this.currentSleepBed(world);
        if (bed == null) {
            if (this.villageSleepSearchCooldownTicks > 0) {
                this.villageSleepSearchCooldownTicks--;
                return;
            }
            bed = this.findNearestSleepBed(world);
            // A failed search stores null and still arms the 120-tick cooldown, so a companion
            // with no free bed nearby rescans at most every 120 ticks.
            this.villageSleepBedPos = bed == null ? null : bed.head();
            this.villageSleepSearchCooldownTicks = VILLAGE_SLEEP_SEARCH_INTERVAL_TICKS;
        }
        if (bed == null) {
            return;
        }

        // Distance is measured to the nearer half, so approaching from the head side counts too.
        double distanceSquared = Math.min(this.squaredDistanceToBedPart(bed.head()), this.squaredDistanceToBedPart(bed.foot()));
        if (distanceSquared <= VILLAGE_SLEEP_CLOSE_DISTANCE_SQUARED) {
            this.startSleep(bed);
            return;
        }

        // A path is requested only when method_6357 returns true. It targets the horizontal centre
        // of the foot block (x + 0.5, z + 0.5) at the block's own y.
        if (this.companion.method_5942().method_6357()) {
            this.companion.method_5942().method_6337(
                    bed.foot().method_10263() + 0.5,
                    bed.foot().method_10264(),
                    bed.foot().method_10260() + 0.5,
                    VILLAGE_SLEEP_NAVIGATION_SPEED
            );
        }
    }

    // Sleep only when the day/night game rule is on and it is night or thundering.
    private boolean shouldSleep(class_3218 world) {
        return ((class_12195) world.method_75728().method_75694(class_12206.field_63756)).method_75643(world)
                && (world.method_23886() || world.method_8546());
    }

    /**
     * Checked after the stop conditions, so a busy companion keeps its claim instead of losing it.
     */
    private boolean canUseSleep() {
        return this.companion.method_5805()
                && !this.companion.isBusyWithAction()
                && !this.companion.isStaying()
                && !this.companion.isHoldingHands()
                && !this.companion.isShoulderCarried()
                && !this.companion.isLeadingPlayer()
                && !this.companion.method_5765()
                && !this.companion.isEmoting()
                && !this.companion.hasActiveEatingProcess()
                && !this.companion.hasBedCuddleOwner();
    }

    /**
     * Each call reads the world again and rewrites the claim to the resolved head, so a stored
     * position is always kept as a head.
     */
    private VillageSleepBed currentSleepBed(class_3218 world) {
        if (this.villageSleepBedPos == null) {
            return null;
        }
        VillageSleepBed bed = this.villageSleepBedInfo(world, this.villageSleepBedPos);
        if (bed == null || !this.isSleepBedUsable(world, bed)) {
            this.villageSleepBedPos = null;
            return null;
        }
        this.villageSleepBedPos = bed.head();
        return bed;
    }

    /**
     * Each bed is met twice in the scan, once per half, and both resolve to the same record. The
     * strict less-than therefore keeps the first bed met among equal distances.
     */
    private VillageSleepBed findNearestSleepBed(class_3218 world) {
        class_2338 center = this.companion.method_24515();
        VillageSleepBed best = null;
        double bestDistanceSquared = Double.MAX_VALUE;
        for (class_2338 pos : class_2338.method_10097(
                center.method_10069(-VILLAGE_SLEEP_BED_SEARCH_RADIUS, -VILLAGE_SLEEP_VERTICAL_SEARCH_RADIUS, -VILLAGE_SLEEP_BED_SEARCH_RADIUS),
                center.method_10069(VILLAGE_SLEEP_BED_SEARCH_RADIUS, VILLAGE_SLEEP_VERTICAL_SEARCH_RADIUS, VILLAGE_SLEEP_BED_SEARCH_RADIUS)
        )) {
            VillageSleepBed bed = this.villageSleepBedInfo(world, pos);
            if (bed == null || !this.isSleepBedUsable(world, bed)) {
                continue;
            }
            double distanceSquared = Math.min(this.squaredDistanceToBedPart(bed.head()), this.squaredDistanceToBedPart(bed.foot()));
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = bed;
            }
        }
        return best;
    }

    /**
     * Accepts either half. The partner is found by stepping along the bed's facing from the foot,
     * or against it from the head. Null is returned unless both halves pass the same world checks
     * as pos and agree on part and facing, which rejects half-broken beds.
     */
    private VillageSleepBed villageSleepBedInfo(class_3218 world, class_2338 pos) {
        if (pos == null || !world.method_24794(pos) || !world.method_37116(class_1923.method_37232(pos))) {
            return null;
        }

        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof class_2244)) {
            return null;
        }
        class_2350 facing = state.method_11654(class_2383.field_11177);
        class_2742 part = state.method_11654(class_2244.field_9967);
        class_2338 head = part == class_2742.field_12560 ? pos.method_10062() : pos.method_10093(facing);
        class_2338 foot = part == class_2742.field_12557 ? pos.method_10062() : pos.method_10093(facing.method_10153());

        if (!world.method_24794(head) || !world.method_24794(foot)
                || !world.method_37116(class_1923.method_37232(head))
                || !world.method_37116(class_1923.method_37232(foot))) {
            return null;
        }

        class_2680 headState = world.method_8320(head);
        class_2680 footState = world.method_8320(foot);
        if (!(headState.method_26204() instanceof class_2244)
                || !(footState.method_26204() instanceof class_2244)
                || headState.method_11654(class_2244.field_9967) != class_2742.field_12560
                || footState.method_11654(class_2244.field_9967) != class_2742.field_12557
                || headState.method_11654(class_2383.field_11177) != facing
                || footState.method_11654(class_2383.field_11177) != facing) {
            return null;
        }

        return new VillageSleepBed(head, foot, facing);
    }

    /**
     * A free bed must also not be claimed by another companion. An occupied bed passes only if
     * this companion's own method_18398 position resolves to the same head.
     */
    private boolean isSleepBedUsable(class_3218 world, VillageSleepBed bed) {
        boolean occupied = this.isSleepBedOccupied(world, bed.head()) || this.isSleepBedOccupied(world, bed.foot());
        if (!occupied) {
            return !this.isSleepBedReservedByOtherCompanion(world, bed);
        }
        // An occupied bed is still usable if this companion is the one sleeping in it.
        return this.companion.method_18398().map(pos -> {
            VillageSleepBed currentBed = this.villageSleepBedInfo(world, pos);
            return currentBed != null && currentBed.head().equals(bed.head());
        }).orElse(false);
    }

    private boolean isSleepBedOccupied(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        // Boolean.TRUE.equals yields false for anything but TRUE.
        return state.method_26204() instanceof class_2244 && Boolean.TRUE.equals(state.method_11654(class_2244.field_9968));
    }

    private boolean isSleepBedReservedByOtherCompanion(class_3218 world, VillageSleepBed bed) {
        // The box spans both halves, with 1.0 added to include the far blocks. For example, a head
        // at (10,64,10) and a foot at (10,64,11) give x 10..11, y 64..65 and z 10..12. The box is
        // then widened with method_1009(20.0, 6.0, 20.0) before the query.
        class_238 bedBox = new class_238(
                Math.min(bed.head().method_10263(), bed.foot().method_10263()),
                Math.min(bed.head().method_10264(), bed.foot().method_10264()),
                Math.min(bed.head().method_10260(), bed.foot().method_10260()),
                Math.max(bed.head().method_10263(), bed.foot().method_10263()) + 1.0,
                Math.max(bed.head().method_10264(), bed.foot().method_10264()) + 1.0,
                Math.max(bed.head().method_10260(), bed.foot().method_10260()) + 1.0
        ).method_1009(20.0, 6.0, 20.0);

        // Another live village candidate blocks the bed if its claim or its method_18398 position
        // resolves to the same head. Comparing resolved heads catches positions stored on either
        // half.
        return !world.method_8390(CompanionEntity.class, bedBox, other -> {
            if (other == this.companion || !other.method_5805() || !other.isUnownedVillageCandidate()) {
                return false;
            }
            // Reading the other instance's private field is allowed because both are
            // VillageBehavior.
            class_2338 otherReserved = other.villageBehavior.villageSleepBedPos;
            if (otherReserved != null) {
                VillageSleepBed reservedBed = this.villageSleepBedInfo(world, otherReserved);
                if (reservedBed != null && reservedBed.head().equals(bed.head())) {
                    return true;
                }
            }
            return other.method_18398().map(pos -> {
                VillageSleepBed sleepingBed = this.villageSleepBedInfo(world, pos);
                return sleepingBed != null && sleepingBed.head().equals(bed.head());
            }).orElse(false);
        }).isEmpty();
    }

    /**
     * Aims at the block's horizontal centre but at its bottom face in y, matching the navigation
     * target in tickSleep.
     */
    private double squaredDistanceToBedPart(class_2338 pos) {
        double dx = this.companion.method_23317() - (pos.method_10263() + 0.5);
        double dy = this.companion.method_23318() - pos.method_10264();
        double dz = this.companion.method_23321() - (pos.method_10260() + 0.5);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The claim is set before method_18403, so isSleepRoutineActive and stopSleep already see this
     * sleep as started by this routine.
     */
    private void startSleep(VillageSleepBed bed) {
        this.villageSleepBedPos = bed.head();
        this.companion.method_5942().method_6340();
        this.companion.getActionController().stop();
        this.companion.clearBaritoneMovement();
        this.companion.method_18799(class_243.field_1353);
        this.companion.method_18403(bed.head());
        this.companion.rememberCompanionEvent("VILLAGE_AMBIENT_SLEEP", "The unclaimed village companion found a bed and went to sleep for the night.");
    }

    /**
     * method_18400 is called only when a claim existed and method_6113 holds. A companion that
     * sleeps without a claim from this class is left asleep.
     */
    void stopSleep() {
        boolean wasSleepingNaturally = this.villageSleepBedPos != null;
        this.villageSleepBedPos = null;
        this.villageSleepSearchCooldownTicks = 0;
        if (wasSleepingNaturally && this.companion.method_6113()) {
            this.companion.method_18400();
            this.companion.rememberCompanionEvent("VILLAGE_AMBIENT_WAKE", "The unclaimed village companion woke up.");
        }
    }

    private boolean hasNearbyHostile(class_3218 world, double radius) {
        // The box limits height to 5 around the companion's bounds, and the squared-distance test
        // limits total distance to the radius. A mob must pass both.
        class_238 box = this.companion.method_5829().method_1009(radius, 5.0, radius);
        double maxDistanceSquared = radius * radius;
        return !world.method_8390(class_1588.class, box, mob -> mob.method_5805()
                && !mob.method_7325()
                && mob.method_5858(this.companion) <= maxDistanceSquared).isEmpty();
    }

    /**
     * Scans up to 3 blocks vertically and returns on the first crop for which method_9825 holds.
     * It only reports whether a crop exists and does not choose a target.
     */
    private boolean hasNearbyMatureCrop(class_3218 world, int radius) {
        class_2338 center = this.companion.method_24515();
        for (class_2338 pos : class_2338.method_25996(center, radius, 3, radius)) {
            class_2338 candidate = pos.method_10062();
            if (!world.method_24794(candidate) || !world.method_37116(class_1923.method_37232(candidate))) {
                continue;
            }
            class_2680 state = world.method_8320(candidate);
            if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasNearbyPlayer(class_3218 world, double radius) {
        double maxDistanceSquared = radius * radius;
        // Loops over every player in the world rather than using a box query, with the same alive,
        // method_7325 and distance filters as the hostile check.
        for (class_3222 player : world.method_18456()) {
            if (player.method_5805() && !player.method_7325() && player.method_5858(this.companion) <= maxDistanceSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built only by villageSleepBedInfo after both halves are checked, so an equal head identifies
     * the same bed.
     */
    private record VillageSleepBed(class_2338 head, class_2338 foot, class_2350 facing) {
    }
}
