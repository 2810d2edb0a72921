/*
 * Runs a new player through the village start, then wins over one of the candidates it brings by
 * offering food until she takes the player as owner. companions snapshots every companion in the
 * world, and it is taken right after the start while all of them are still unowned. locate_village
 * is checked three times: with no active companion, from a point with a known offset, and from far
 * beyond its search range.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** Job 27: a village candidate bonds once a friend, and locate_village. */
class VillageTest {
    @Test
    void aVillageCandidateBondsOnceAFriend() throws Throwable {
        InHost.run(VillageTest.class, "village");
    }

    private static List<CompanionEntity> companions(InHost host) {
        List<CompanionEntity> found = new ArrayList<>();
        for (Object entity : host.game.world.method_27909()) {
            if (entity instanceof CompanionEntity companion) {
                found.add(companion);
            }
        }
        return found;
    }

    static void village(InHost host) {
        class_3222 player = host.game.player;
        host.await("first-time setup");
        host.type("/place structure minecraft:village_plains 20 64 20");
        host.type("/corecompanion setup female");
        // The candidates it brings: FirstJoinVillageTest.
        host.shows("/corecompanion start village", "Look for new faces among the villagers and win one over.");
        List<CompanionEntity> candidates = companions(host);
        // With no bond yet the player has no active companion, so the action refuses instead of
        // searching.
        host.shows("/corecompanion action locate_village", "No active companion found.");

        // Food offered from the interaction menu wins her over; at friend she bonds.
        CompanionEntity chosen = candidates.getFirst();
        // Sixteen bread in this slot cover every offer the loop below can make.
        player.method_5673(class_1304.field_6171, new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654("bread")), 16));
        // At most six rounds, stopping once she has an owner. Each round places the player one
        // block east of her so the sneak-use menu reaches her, then clicks Offer Food and lets 40
        // ticks pass.
        for (int offer = 0; offer < 6 && chosen.getOwnerUuid() == null; offer++) {
            player.method_5808(chosen.method_23317() + 1.0, chosen.method_23318(), chosen.method_23321(), 0, 0);
            host.shows("!sneak use", "[Offer Food]");
            host.type("!click Offer Food", "!tick 40");
        }
        assertEquals(player.method_5667(), chosen.getOwnerUuid());
        assertEquals(chosen, CompanionManager.getFor(player).orElseThrow());
        // Bonding clears her candidate status, so she stops counting among the village's unowned
        // strangers.
        assertFalse(chosen.isUnownedVillageCandidate());

        // From 320.5, -379.5 the village at 20, 20 is about 300 blocks west and 400 south, a
        // distance of 500 by Pythagoras, hence south-west.
        player.method_5808(320.5, 64, -379.5, 0, 0);
        host.shows("/corecompanion action locate_village", "Nearest village is about 500 blocks south-west at 20 64 20.");
        // At 5000.5, 5000.5 the village is about 7000 blocks away, past the 1600-block reach the
        // reply names.
        player.method_5808(5000.5, 64, 5000.5, 0, 0);
        host.shows("/corecompanion action locate_village", "I could not locate a village within about 1600 blocks from here.");
    }
}
