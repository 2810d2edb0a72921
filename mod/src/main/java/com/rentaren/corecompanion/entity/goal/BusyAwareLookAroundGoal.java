package com.rentaren.corecompanion.entity.goal;

import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_1376;

/**
 * Look-around goal that stays off while the companion is busy with an action or leading a player;
 * both checks run before the parent's own start and continue tests.
 */
public final class BusyAwareLookAroundGoal extends class_1376 {
    private final CompanionEntity companion;

    public BusyAwareLookAroundGoal(CompanionEntity companion) {
        super(companion);
        this.companion = companion;
    }

    @Override
    public boolean method_6264() {
        return !companion.isBusyWithAction() && !companion.isLeadingPlayer() && super.method_6264();
    }

    @Override
    public boolean method_6266() {
        return !companion.isBusyWithAction() && !companion.isLeadingPlayer() && super.method_6266();
    }
}
