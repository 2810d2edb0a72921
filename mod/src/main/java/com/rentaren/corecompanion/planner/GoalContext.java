/*
 * Bundles the companion, its owner and the world for a task, and say speaks a line to that owner
 * as the companion.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

public record GoalContext(
        CompanionEntity companion,
        class_3222 owner,
        class_3218 world
) {
    public void say(String message) {
        CompanionLineGenerator.speakIntent(owner, companion, message);
    }
}
