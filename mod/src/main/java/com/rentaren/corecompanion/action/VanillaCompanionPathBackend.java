/*
 * Implements the path backend by forwarding each call to the object returned by the companion's
 * method_5942. startMovingTo aims at the block centre by adding 0.5 to x and z and keeps y
 * unchanged, so block (10, 64, -3) becomes (10.5, 64, -2.5).
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_2338;

public final class VanillaCompanionPathBackend implements CompanionPathBackend {
    @Override
    public String name() {
        return "vanilla-companion-navigation";
    }

    @Override
    public String status() {
        return "Using internal companion EntityNavigation. The Baritone source fork now has actor contracts and actor-based pathing reads, but the planner backend is not active yet.";
    }

    @Override
    public void startMovingTo(CompanionEntity companion, class_2338 target, double speed) {
        companion.method_5942().method_6337(target.method_10263() + 0.5D, target.method_10264(), target.method_10260() + 0.5D, speed);
    }

    @Override
    public boolean isIdle(CompanionEntity companion) {
        return companion.method_5942().method_6357();
    }

    @Override
    public void stop(CompanionEntity companion) {
        companion.method_5942().method_6340();
    }
}
