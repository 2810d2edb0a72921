/*
 * Checks, in one scenario run inside the host game, that the mod starts up, shows the first-join
 * setup prompt, spawns a companion on command and reports where she is. The steps depend on their
 * order: the prompt must appear before spawn is typed, and where is checked against the companion
 * that spawn created.
 */
package com.rentaren.corecompanion;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.entity.CompanionEntity;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 4: the start from fabric.mod.json's entrypoints, the first-join setup prompt, spawn and where. */
class StartTest {
    @Test
    void startsFromTheEntrypointsGreetsANewPlayerAndSpawnsHerWhereSheSays() throws Throwable {
        InHost.run(StartTest.class, "scenario");
    }

    static void scenario(InHost host) {
        // await ticks until the prompt text appears, or until about 2000 ticks pass, so the check
        // for the gender choices covers everything shown since the game began.
        assertTrue(host.await("first-time setup").contains("[Female]   [Male]"));
        String spawned = host.type("/corecompanion spawn");
        assertTrue(spawned.contains("Spawned"), spawned);
        CompanionEntity companion = host.companion();
        assertNotNull(companion);
        String where = host.type("/corecompanion where");
        // The expected coordinates come from the companion that host.companion() returns, the
        // living one nearest the player, so where must name that same companion.
        String position = companion.method_24515().method_10263() + " " + companion.method_24515().method_10264() + " "
            + companion.method_24515().method_10260();
        assertTrue(where.contains("is at " + position + " in minecraft:overworld"), where);
    }
}
