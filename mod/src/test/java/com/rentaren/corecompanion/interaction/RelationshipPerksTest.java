package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1282;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.class_8111;
import org.junit.jupiter.api.Test;

/** Job 29: relationship perks when the player is hurt (food, golden apple) and her gifts, each from its level on. */
class RelationshipPerksTest {
    @Test
    void perksAndGiftsComeOnlyAtTheirLevels() throws Throwable {
        InHost.run(RelationshipPerksTest.class, "perksAndGifts");
    }

    static void perksAndGifts(InHost host) {
        CompanionEntity companion = spawned(host);
        class_3222 player = host.game.player;
        UUID key = player.method_5667();
        // Four in her backpack, so the close-friend share has stock and exactly one of them moves
        // to the player.
        companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8261, 4));
        // An acquaintance shares nothing, however hurt the player is.
        hurt(host, 4.0F);
        assertEquals(0, count(player.method_31548(), class_1802.field_8261) + count(player.method_31548(), class_1802.field_8463));
        // (A hurt player makes her protective: she may take up guarding, which keeps her busy and so holds back the perks.)
        host.type("/corecompanion action stop");
        // A close friend shares her food with a hurt player, but produces no golden apple.
        InteractionRelationshipTracker.seedAtLeast(key, RelationshipLevel.CLOSE);
        hurt(host, 5.0F);
        // One hurt hands over exactly one, not the whole stack.
        assertEquals(1, count(player.method_31548(), class_1802.field_8261));
        assertEquals(0, count(player.method_31548(), class_1802.field_8463));
        host.type("/corecompanion action stop");
        // When dating, at critical health she hands over an emergency golden apple.
        InteractionRelationshipTracker.seedAtLeast(key, RelationshipLevel.DATING);
        hurt(host, 4.0F);
        // The acquaintance stage was hurt to the same 4.0 and got nothing, so the level gates the
        // golden apple, not the health.
        assertEquals(1, count(player.method_31548(), class_1802.field_8463));
        host.type("/corecompanion action stop");

        // Bonded, she gives the player a flower she carries.
        companion.getBackpackInventory().addStack(new class_1799(class_1802.field_8880));
        // seedAtLeast only raises, so the earlier DATING perks still hold here.
        InteractionRelationshipTracker.seedAtLeast(key, RelationshipLevel.BONDED);
        // The gift needs no hurt, so it is polled for rather than checked after a fixed tick.
        assertTrue(host.until(() -> count(player.method_31548(), class_1802.field_8880) == 1, 400));
        // The gift moves the item out of her backpack; a copy would leave one behind.
        assertEquals(0, count(companion.getBackpackInventory(), class_1802.field_8880));
    }

    /** The player, at full health, is hurt down to the given health. */
    private static void hurt(InHost host, float healthLeft) {
        class_3222 player = host.game.player;
        // Health is reset first, so the hit below always leaves exactly healthLeft. For example, a
        // full health of 20 and healthLeft 4 gives a hit of 16.
        player.method_6033(player.method_6063());
        player.method_64397(host.game.world, new class_1282(class_8111.MOB_ATTACK, null, null), player.method_6063() - healthLeft);
        // Gives her time to react before the caller asserts.
        host.type("!tick 20");
    }

    /**
     * Sums stack sizes over every slot, so items split across slots still count in full.
     */
    private static int count(class_1263 inventory, class_1792 item) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_31574(item)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private static CompanionEntity spawned(InHost host) {
        // Spawns only when none exists, so a companion already present is reused.
        if (host.companion() == null) {
            host.type("/corecompanion spawn", "!tick 40");
        }
        host.output();
        return host.companion();
    }
}
