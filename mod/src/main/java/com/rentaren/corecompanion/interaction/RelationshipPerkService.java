/*
 * Reacts to player damage by letting the player's companion help, gated by relationship level and
 * by the companion being free. Once the level reaches FRIEND, the emergency item, food and defense
 * perks are each tried in that order, so a single hit can trigger more than one of them. Each perk
 * keeps its own wall-clock cooldown per player in a static map, and clearForPlayer resets all
 * three. A perk that fires also triggers a spoken intent line and a weighted memory entry.
 */
package com.rentaren.corecompanion.interaction;

import com.rentaren.corecompanion.action.CompanionCombatPolicyService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.planner.PlannerInventory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;

public final class RelationshipPerkService {
    private static final long FOOD_HELP_COOLDOWN_MS = 25_000L;
    private static final long DEFEND_COOLDOWN_MS = 18_000L;
    private static final long EMERGENCY_COOLDOWN_MS = 60_000L;
    /**
     * For example, with a maximum health of 20 the emergency perk fires at a health of 6 or less.
     */
    private static final float EMERGENCY_HEALTH_RATIO = 0.30F;

    /**
     * Each value is the epoch millisecond at which the perk may fire again; a missing key means
     * the perk is available now.
     */
    private static final Map<UUID, Long> NEXT_FOOD_HELP_AT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> NEXT_DEFEND_AT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> NEXT_EMERGENCY_AT = new ConcurrentHashMap<>();

    private RelationshipPerkService() {
    }

    /**
     * Non-positive damage and a null player are ignored before any lookup.
     */
    public static void playerDamaged(class_3222 player, float amount) {
        if (player == null || amount <= 0.0F) {
            return;
        }
        CompanionManager.getFor(player)
                .filter(companion -> canUsePerks(player, companion))
                .ifPresent(companion -> {
                    RelationshipLevel level = InteractionHandler.relationshipLevelFor(companion, player);
                    // The FRIEND level is the only gate for defense; the emergency and food perks
                    // add the DATING and CLOSE gates inside their own methods.
                    if (!level.isAtLeast(RelationshipLevel.FRIEND)) {
                        return;
                    }
                    maybeShareEmergencyItem(player, companion, level);
                    maybeShareFood(player, companion, level);
                    maybeStartDefense(player, companion, level);
                });
    }

    /**
     * Removes all three entries, so every perk is available again on the player's next damage
     * event.
     */
    public static void clearForPlayer(UUID playerUuid) {
        NEXT_FOOD_HELP_AT.remove(playerUuid);
        NEXT_DEFEND_AT.remove(playerUuid);
        NEXT_EMERGENCY_AT.remove(playerUuid);
    }

    /**
     * The companion must be alive, in the player's world, and not busy, staying, shoulder-carried
     * or leading the player.
     */
    private static boolean canUsePerks(class_3222 player, CompanionEntity companion) {
        return companion != null
                && companion.method_5805()
                && companion.method_73183() == player.method_51469()
                && !companion.isBusyWithAction()
                && !companion.isStaying()
                && !companion.isShoulderCarried()
                && !companion.isLeadingPlayer();
    }

    private static void maybeShareEmergencyItem(class_3222 player, CompanionEntity companion, RelationshipLevel level) {
        if (!level.isAtLeast(RelationshipLevel.DATING) || player.method_6032() > player.method_6063() * EMERGENCY_HEALTH_RATIO) {
            return;
        }
        long now = System.currentTimeMillis();
        Long next = NEXT_EMERGENCY_AT.get(player.method_5667());
        // Fires once now reaches the stored time, because only a strictly later time blocks it.
        if (next != null && next > now) {
            return;
        }

        class_1799 gift = new class_1799(class_1802.field_8463);
        // Any part of the stack that method_7394 does not absorb is passed to method_7328.
        player.method_31548().method_7394(gift);
        if (!gift.method_7960()) {
            player.method_7328(gift, false);
        }
        player.field_7512.method_7623();
        // The cooldown is set only after the item has been handed over.
        NEXT_EMERGENCY_AT.put(player.method_5667(), now + EMERGENCY_COOLDOWN_MS);
        CompanionLineGenerator.speakIntent(player, companion,
                "you noticed they are about to die, so you are shoving an emergency golden apple into their hands and urging them to eat it fast");
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "relationship perk",
                "Partner relationship perk: companion produced an emergency golden apple at critical health.", 75);
    }

    private static void maybeShareFood(class_3222 player, CompanionEntity companion, RelationshipLevel level) {
        if (!level.isAtLeast(RelationshipLevel.CLOSE)) {
            return;
        }
        // Helps when health is at most 45% of the maximum or the method_7586 value is 12 or lower.
        // For example, with a maximum of 20 and health 9, 9 > 9 is false, so help is given.
        if (player.method_6032() > player.method_6063() * 0.45F
                && player.method_7344().method_7586() > 12) {
            return;
        }
        long now = System.currentTimeMillis();
        Long next = NEXT_FOOD_HELP_AT.get(player.method_5667());
        if (next != null && next > now) {
            return;
        }

        int given = PlannerInventory.giveFoodToPlayer(companion, player, 1);
        // No cooldown is recorded when nothing was given, so the next hit tries again.
        if (given <= 0) {
            return;
        }
        NEXT_FOOD_HELP_AT.put(player.method_5667(), now + FOOD_HELP_COOLDOWN_MS);
        CompanionLineGenerator.speakIntent(player, companion,
                "they are hurt, so you just gave them some of your food to help them recover");
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "relationship perk",
                "Close-friend relationship perk: companion gave food after the player was hurt.", 65);
    }

    private static void maybeStartDefense(class_3222 player, CompanionEntity companion, RelationshipLevel level) {
        if (!CompanionCombatPolicyService.allowsAutoDefend(companion)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long next = NEXT_DEFEND_AT.get(player.method_5667());
        if (next != null && next > now) {
            return;
        }
        // The radius is 20 when the level is BONDED or above or the policy mode is ASSIST, and 14
        // otherwise.
        int radius = level.isAtLeast(RelationshipLevel.BONDED)
                || CompanionCombatPolicyService.mode(companion) == CompanionCombatPolicyService.Mode.ASSIST ? 20 : 14;
        companion.getActionController().startDefend(radius);
        // The cooldown starts right after startDefend, whatever that call achieved.
        NEXT_DEFEND_AT.put(player.method_5667(), now + DEFEND_COOLDOWN_MS);
        CompanionLineGenerator.speakIntent(player, companion,
                "they got hurt, so you are staying on watch for threats to keep them safe");
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "relationship perk",
                "Friend relationship perk: companion started defending after the player was hurt.", 60);
    }
}
