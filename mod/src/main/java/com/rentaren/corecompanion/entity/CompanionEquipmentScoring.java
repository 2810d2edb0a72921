/*
 * Turns item stacks into comparable numeric scores, where higher is better. Zero means an empty
 * stack, and -1 marks a stack that doesn't fit. armorScore sums the armor attribute modifiers for
 * the expected slot. mainHandScore weights two attack-side modifiers and adds a fixed bonus chosen
 * by the item id suffix. Both add a small bonus for remaining durability that stays below any
 * whole-point gap.
 */
package com.rentaren.corecompanion.entity;

import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.class_9285;
import net.minecraft.class_9334;

final class CompanionEquipmentScoring {
    private CompanionEquipmentScoring() {
    }

    static double armorScore(class_1799 stack, class_1304 expectedSlot) {
        if (stack.method_7960()) {
            return 0.0D;
        }
        class_10192 equippable = stack.method_58694(class_9334.field_54196);
        // A stack with no equippable component, or one meant for another slot, scores -1. That is
        // below an empty slot's 0, so it ranks under wearing nothing.
        if (equippable == null || equippable.comp_3174() != expectedSlot) {
            return -1.0D;
        }
        // A one-element array lets the lambda add to the total, because captured locals must be
        // effectively final.
        double[] score = new double[] {0.0D};
        class_9285 modifiers = stack.method_58694(class_9334.field_49636);
        if (modifiers != null) {
            modifiers.method_57482(expectedSlot, (attribute, modifier) -> {
                if (attribute.equals(class_5134.field_23724)) {
                    score[0] += modifier.comp_2449();
                } else if (attribute.equals(class_5134.field_23725)) {
                    // The second attribute counts at a quarter. For example, modifiers of 6 and 2
                    // give 6.5.
                    score[0] += modifier.comp_2449() * 0.25D;
                }
            });
        }
        if (stack.method_7963() && stack.method_7936() > 0) {
            // The durability bonus is the remaining fraction times 0.05. With a maximum of 100 and
            // damage of 40, that is 0.6 × 0.05 = 0.03. Math.max keeps over-damaged stacks from
            // going negative.
            score[0] += (Math.max(0, stack.method_7936() - stack.method_7919()) / (double) stack.method_7936()) * 0.05D;
        }
        return score[0];
    }

    static double mainHandScore(class_1799 stack) {
        if (stack.method_7960()) {
            return 0.0D;
        }
        double[] score = new double[] {0.0D};
        class_9285 modifiers = stack.method_58694(class_9334.field_49636);
        if (modifiers != null) {
            modifiers.method_57482(class_1304.field_6173, (attribute, modifier) -> {
                if (attribute.equals(class_5134.field_23721)) {
                    // The first attribute is doubled and the second scaled by 0.2. Amounts of 6
                    // and -2.4 give 12 − 0.48 = 11.52 before the name bonus.
                    score[0] += modifier.comp_2449() * 2.0D;
                } else if (attribute.equals(class_5134.field_23723)) {
                    score[0] += modifier.comp_2449() * 0.2D;
                }
            });
        }
        // The bonus comes from the registry id path. For example, "iron_sword" matches "_sword"
        // for +5. "iron_pickaxe" does not end in "_axe", so it reaches the "_pickaxe" branch.
        String path = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        if (path.endsWith("_sword")) {
            score[0] += 5.0D;
        } else if (path.endsWith("_axe")) {
            score[0] += 4.2D;
        } else if (path.endsWith("_pickaxe")) {
            score[0] += 3.6D;
        } else if (path.endsWith("_shovel")) {
            score[0] += 2.8D;
        } else if (path.endsWith("_hoe")) {
            score[0] += 2.4D;
        }
        // The check runs before the durability bonus, so durability alone never makes a stack
        // without useful modifiers or a tool suffix count as a weapon.
        if (score[0] <= 0.0D) {
            return -1.0D;
        }
        if (stack.method_7963() && stack.method_7936() > 0) {
            score[0] += (Math.max(0, stack.method_7936() - stack.method_7919()) / (double) stack.method_7936()) * 0.1D;
        }
        return score[0];
    }
}
