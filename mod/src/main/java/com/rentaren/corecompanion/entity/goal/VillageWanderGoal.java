package com.rentaren.corecompanion.entity.goal;

import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_1394;

public final class VillageWanderGoal extends class_1394 {
    private final CompanionEntity companion;

    public VillageWanderGoal(CompanionEntity companion, double speed) {
        super(companion, speed);
        this.companion = companion;
    }

    /**
     * Wander only when the parent allows it too; the parent call is last so it is skipped whenever
     * any companion state already rules wandering out.
     */
    @Override
    public boolean method_6264() {
        // Only unowned village candidates wander, and never while busy, staying, leading,
        // sleeping, in the village sleep routine or emoting.
        return companion.isUnownedVillageCandidate()
                && !companion.isBusyWithAction()
                && !companion.isStaying()
                && !companion.isLeadingPlayer()
                && !companion.method_6113()
                && !companion.isVillageSleepRoutineActive()
                && !companion.isEmoting()
                && super.method_6264();
    }

    /**
     * The same conditions are rechecked each tick, so entering any blocking state stops a wander
     * already in progress.
     */
    @Override
    public boolean method_6266() {
        return companion.isUnownedVillageCandidate()
                && !companion.isBusyWithAction()
                && !companion.isStaying()
                && !companion.isLeadingPlayer()
                && !companion.method_6113()
                && !companion.isVillageSleepRoutineActive()
                && !companion.isEmoting()
                && super.method_6266();
    }
}
