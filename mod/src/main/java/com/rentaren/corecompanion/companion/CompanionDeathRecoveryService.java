package com.rentaren.corecompanion.companion;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.planner.RecoverDeathDropsGoal;

import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * Death-drop recovery: when the owner dies, a companion at friend level or
 * above in the same world is sent to collect the dropped items and bring
 * them back.
 */
public final class CompanionDeathRecoveryService {
    private CompanionDeathRecoveryService() {
    }

    /** Call while the dying player is still at the death position (before respawn). */
    public static void onOwnerDeath(class_3222 player) {
        if (player == null) {
            return;
        }
        // Capture the death position now, before respawn moves the player.
        class_2338 deathPos = player.method_24515();
        CompanionManager.getFor(player).ifPresent(companion -> tryRecover(player, companion, deathPos));
    }

    private static void tryRecover(class_3222 player, CompanionEntity companion, class_2338 deathPos) {
        // A dead companion or one owned by someone else is skipped.
        if (!companion.method_5805() || !companion.isOwnedBy(player.method_5667())) {
            return;
        }
        // The companion must share the player's world; drops in another dimension are not pursued.
        if (companion.method_73183() != player.method_51469()) {
            return;
        }
        // Only a companion at friend level or above takes on this task.
        if (!InteractionHandler.relationshipLevelFor(companion, player)
                .isAtLeast(RelationshipLevel.FRIEND)) {
            return;
        }
        // If the goal executor refuses the task, no line is spoken, so she never promises a
        // recovery she is not attempting.
        if (!companion.getGoalTaskExecutor().start(RecoverDeathDropsGoal.create(deathPos), player)) {
            return;
        }
        CompanionLineGenerator.generateAndSpeak(player, companion,
                "You just watched " + player.method_5477().getString()
                        + " die. Tell them you'll go get their dropped things and bring them back.");
    }
}
