/*
 * Estimates how many ticks the companion needs to break a block with a tool. Tool speed is raised
 * by the level found by efficiencyLevel, cut by two companion state checks, then divided by
 * hardness and a harvest factor, and the result is clamped.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_6880;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

final class CompanionMiningMath {

    private CompanionMiningMath() {
    }

    static int breakTicks(CompanionEntity companion, class_2680 state, class_1937 world, class_2338 pos, class_1799 tool) {
        float hardness = state.method_26214(world, pos);
        // Non-positive hardness returns a single tick, which also keeps the division below from
        // using zero.
        if (hardness <= 0.0F) {
            return 1;
        }
        boolean canHarvest = !state.method_29291() || !tool.method_7960() && tool.method_7951(state);
        float speed = tool.method_7960() ? 1.0F : tool.method_7924(state);
        if (speed > 1.0F) {
            int efficiency = efficiencyLevel(tool);
            if (efficiency > 0) {
                // Level squared plus one is added only when the tool already beats bare-hand
                // speed, e.g. level 3 turns speed 8 into 18.
                speed += efficiency * efficiency + 1;
            }
        }
        if (companion.method_5869()) {
            speed /= 5.0F;
        }
        if (!companion.method_24828()) {
            speed /= 5.0F;
        }
        // The harvest factor is 30 when harvestable and 100 otherwise, e.g. speed 18, hardness 3,
        // harvestable gives delta 0.2.
        float delta = speed / hardness / (canHarvest ? 30.0F : 100.0F);
        if (delta <= 0.0F) {
            return 200;
        }
        // Ticks are ceil(1/delta) clamped to 1..600, so the 0.2 example gives 5.
        return Math.max(1, Math.min(600, (int) Math.ceil(1.0F / delta)));
    }

    /**
     * Returns the level of the first entry matching class_1893.field_9131, or 0 for an empty stack
     * or no match.
     */
    private static int efficiencyLevel(class_1799 stack) {
        if (stack.method_7960()) {
            return 0;
        }
        class_9304 enchants = stack.method_58695(class_9334.field_49633, class_9304.field_49385);
        for (Object2IntMap.Entry<class_6880<class_1887>> entry : enchants.method_57539()) {
            if (entry.getKey().method_40225(class_1893.field_9131)) {
                return entry.getIntValue();
            }
        }
        return 0;
    }
}
