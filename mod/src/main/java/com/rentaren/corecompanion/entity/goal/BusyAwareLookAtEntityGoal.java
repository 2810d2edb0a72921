package com.rentaren.corecompanion.entity.goal;

import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_1309;
import net.minecraft.class_1361;

/**
 * Look-at goal gated the same way as the look-around goal: a busy or leading companion never
 * starts or keeps staring at nearby entities.
 */
public final class BusyAwareLookAtEntityGoal extends class_1361 {
    private final CompanionEntity companion;

    public BusyAwareLookAtEntityGoal(CompanionEntity companion, Class<? extends class_1309> targetType, float range) {
        super(companion, targetType, range);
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
