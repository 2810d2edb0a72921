/*
 * Runs the companion's role commands inside a live game through InHost. Each JUnit test passes
 * InHost.run the name of one static scenario below. Every scenario starts from idle(), which
 * spawns the companion only if the host has none, stops her action, queues the idle role and
 * empties her backpack, so the scenarios share one companion and can run in any order. A scenario
 * then queues a role by command, checks the replies with shows, and waits with until for the world
 * or backpack to change. Each scenario ends by queuing idle again.
 */
package com.rentaren.corecompanion.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_1263;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** Job 25: the roles (idle, guard, farmer, miner, hauler), set as the player queues them, act when she is free. */
class RolesTest {
    @Test
    void guardDefendsUntilSetIdle() throws Throwable {
        InHost.run(RolesTest.class, "guard");
    }

    @Test
    void farmerHarvestsThenReplants() throws Throwable {
        InHost.run(RolesTest.class, "farmer");
    }

    @Test
    void minerMinesCoalAndHaulerStoresHerItems() throws Throwable {
        InHost.run(RolesTest.class, "minerAndHauler");
    }

    /** Her, spawned once, idle and with an empty backpack. */
    private static CompanionEntity idle(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        // Stopping first clears anything a previous scenario left running, so the next queue takes
        // effect at once and replies "set to idle" instead of the "will run after current action
        // finishes" reply seen in guard.
        host.type("/corecompanion action stop");
        host.shows("/corecompanion action queue role idle", "Companion role set to idle.");
        CompanionEntity companion = host.companion();
        // Emptying the backpack keeps items from earlier scenarios out of the holds checks.
        companion.getBackpackInventory().method_5448();
        return companion;
    }

    /**
     * Compares each slot's registry id with the id built from the string and stops at the first
     * match; with no match in any slot the result is false.
     */
    private static boolean holds(class_1263 inventory, String id) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (class_7923.field_41178.method_10221(inventory.method_5438(slot).method_7909()).equals(class_2960.method_60654(id))) {
                return true;
            }
        }
        return false;
    }

    static void guard(InHost host) {
        CompanionEntity companion = idle(host);
        // An unknown role name is rejected with the list of valid roles, and guard is then set
        // normally.
        host.shows("/corecompanion action queue role banana", "Role must be idle, guard, farmer, miner, or hauler.");
        host.shows("/corecompanion action queue role guard", "Companion role set to guard.");
        host.shows("/corecompanion action status", "Role: guard.\nCompanion care mode: balanced self-care.\nCompanion action: defend 16.");
        // Guarding never ends on its own: a role queued behind it takes over on the next tick.
        host.shows("/corecompanion action queue role idle", "role idle (will run after current action finishes).");
        // Once idle takes over, the controller must not be busy.
        assertFalse(companion.getActionController().isBusy());
        host.shows("/corecompanion action status", "Role: idle.");
    }

    static void farmer(InHost host) {
        CompanionEntity companion = idle(host);
        class_3218 world = host.game.world;
        // The crop sits 3 blocks along x and 2 along z from her.
        class_2338 crop = host.crop(companion.method_31477() + 3, companion.method_31479() + 2, true);
        host.shows("/corecompanion action queue role farmer", "Companion role set to farmer.");
        // Harvest is seen when the crop position passes method_26215 and wheat reaches her
        // backpack. The second argument bounds the wait.
        assertTrue(host.until(() -> world.method_8320(crop).method_26215() && holds(companion.getBackpackInventory(), "wheat"), 1000));

        // The next run, after the role's pause, plants carried seeds.
        companion.getBackpackInventory().method_5447(5, InHost.stack("wheat_seeds", 3));
        assertTrue(host.until(() -> world.method_8320(crop).method_27852(class_2246.field_10293), 3000));
        // Slot 5 was given 3 seeds. A count of 2 afterwards means exactly one seed from that slot
        // went into the new block, whose field_12556 property must be 0.
        assertEquals(0, world.method_8320(crop).method_11654(class_2741.field_12556));
        assertEquals(2, companion.getBackpackInventory().method_5438(5).method_7947());
        // Queues idle so the farmer role does not keep acting during the next scenario.
        host.type("/corecompanion action queue role idle");
    }

    static void minerAndHauler(InHost host) {
        CompanionEntity companion = idle(host);
        class_3218 world = host.game.world;
        class_2338 ore = companion.method_24515().method_10069(-4, -1, -3);
        world.method_8652(ore, class_2246.field_10418.method_9564(), 3);
        // idle() emptied the backpack, so the pickaxe has to be given before the miner role
        // starts.
        companion.getBackpackInventory().method_5447(0, InHost.stack("stone_pickaxe", 1));
        host.shows("/corecompanion action queue role miner", "Companion role set to miner.");
        // Waiting until the controller is also not busy lets the hauler role be set at once rather
        // than queued behind mining.
        assertTrue(host.until(() -> world.method_8320(ore).method_26215() && !companion.getActionController().isBusy(), 2000));

        // Her position is read again because mining may have moved her.
        class_2338 chestPos = companion.method_24515().method_10069(0, 0, 2);
        world.method_8652(chestPos, class_2246.field_10034.method_9564(), 3);
        companion.getBackpackInventory().method_5447(3, InHost.stack("dirt", 4));
        host.shows("/corecompanion action queue role hauler", "Companion role set to hauler.");
        assertTrue(host.until(() -> !holds(companion.getBackpackInventory(), "dirt"), 200));
        // Checking the chest shows the dirt was stored there, not just dropped from the backpack.
        assertTrue(holds((class_1263) world.method_8321(chestPos), "dirt"));
        host.type("/corecompanion action queue role idle");
        // Replaces the chest block so it does not stay in the world for later scenarios.
        world.method_8652(chestPos, class_2246.field_10124.method_9564(), 3);
    }
}
