/*
 * Plays an in-game scenario through InHost for the three companion items used with a right-click.
 * The orb calls her the first time, reports the link on a second use without making another, and
 * recalls her from far off. The bonded egg refuses while she lives, then after removal spawns an
 * owned companion and sets the relationship to BONDED. The unbonded egg adds exactly one unowned
 * companion, named in its message.
 */
package com.rentaren.corecompanion.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;

import org.junit.jupiter.api.Test;

/** Job 5: the Orb of Binding and the bonded and unbonded spawn eggs, right-clicked with the item in hand. */
class CompanionItemsTest {
    @Test
    void theOrbCallsHerTheBondedEggSpawnsOnlyOneAndTheUnbondedEggSpawnsAStranger() throws Throwable {
        InHost.run(CompanionItemsTest.class, "scenario");
    }

    static void scenario(InHost host) {
        // Items are used only after the first-time setup message has appeared.
        host.await("first-time setup");
        host.type("!hold core_companion:orb_of_binding");
        assertTrue(host.type("!use").contains("The Orb of Binding called Companion to you."));
        CompanionEntity called = host.companion();
        assertNotNull(called);
        assertTrue(called.isOwnedBy(host.game.player.method_5667()));
        assertTrue(host.type("!use").contains("The Orb of Binding is already linked to Companion."));
        // assertSame shows the second use kept the same companion and did not make a new one.
        assertSame(called, host.companion());
        // Far off, the orb brings her back.
        host.type("/tp 80 64 0");
        assertTrue(host.type("!use").contains("The Orb of Binding recalled Companion to you."));
        // A squared distance under 16 means she now stands within 4 blocks of the player, who was
        // teleported to 80 64 0.
        assertTrue(called.method_5858(host.game.player) < 4 * 4);

        // The bonded egg refuses while she lives, and keeps the egg.
        host.type("!hold core_companion:bonded_companion_spawn_egg");
        assertTrue(host.type("!use").contains("You already have Companion bonded to you."));
        // A refused use keeps the egg in hand; the successful use below empties the main hand.
        assertFalse(host.game.player.method_6047().method_7960());

        host.type("/corecompanion remove");
        assertTrue(host.type("!use").contains("Spawned bonded companion Companion."));
        assertTrue(host.game.player.method_6047().method_7960());
        CompanionEntity bonded = host.companion();
        assertTrue(bonded.isOwnedBy(host.game.player.method_5667()));
        // Spawning through the bonded egg sets the relationship straight to BONDED.
        assertEquals(RelationshipLevel.BONDED, InteractionRelationshipTracker.getLevel(host.game.player.method_5667()));

        host.type("!hold core_companion:unbonded_companion_spawn_egg");
        String unbonded = host.type("!use");
        assertTrue(unbonded.contains("Spawned unbonded companion "), unbonded);
        List<CompanionEntity> strangers = new ArrayList<>();
        // Every living companion other than the bonded one counts, so exactly one means the
        // unbonded egg spawned a single companion.
        for (class_1297 entity : host.game.world.method_27909()) {
            if (entity instanceof CompanionEntity companion && companion.method_5805() && companion != bonded) {
                strangers.add(companion);
            }
        }
        assertEquals(1, strangers.size());
        assertTrue(strangers.getFirst().isUnownedVillageCandidate());
        assertTrue(unbonded.contains(strangers.getFirst().method_5476().getString()));
    }
}
