/*
 * Makes nearby piglins hostile to the companion, checked on a throttled tick. Each call that
 * passes the guards collects living candidates with method_6109 false inside the companion's box
 * grown by DETECT_RANGE. It passes each one to PiglinBrainInvoker. Brutes are always angered;
 * other piglins are spared while the companion wears gold. A null companion, a world that is not
 * class_3218, a companion that is not alive, or creative mode enabled in the config turns the
 * whole scan off.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.mixin.PiglinBrainInvoker;

import java.util.List;

import net.minecraft.class_238;
import net.minecraft.class_3218;
import net.minecraft.class_4838;
import net.minecraft.class_5418;
import net.minecraft.class_5419;

public final class CompanionPiglinAggro {
    private static final double DETECT_RANGE = 16.0D;
    private static final int CHECK_INTERVAL_TICKS = 20;

    private CompanionPiglinAggro() {
    }

    public static void tick(CompanionEntity companion) {
        // The scan only runs when field_6012 is a multiple of 20. For example, 40 passes while 41
        // returns at once.
        if (companion == null || companion.field_6012 % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        if (!(companion.method_37908() instanceof class_3218 world) || !companion.method_5805()) {
            return;
        }
        if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
            return;
        }
        boolean wearingGold = class_4838.method_63665(companion);
        class_238 box = companion.method_5829().method_1014(DETECT_RANGE);
        List<class_5418> piglins = world.method_8390(class_5418.class, box,
            candidate -> candidate.method_5805() && !candidate.method_6109());
        for (class_5418 piglin : piglins) {
            boolean brute = piglin instanceof class_5419;
            // Gold only spares non-brutes: a class_5419 is angered whether or not wearingGold is
            // true.
            if (!brute && wearingGold) {
                continue;
            }
            PiglinBrainInvoker.coreCompanion$becomeAngryWith(world, piglin, companion);
        }
    }
}
