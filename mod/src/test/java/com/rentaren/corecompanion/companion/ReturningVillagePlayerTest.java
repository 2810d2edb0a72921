/*
 * Checks that a player whose saved memory already records a village start gets no first-time
 * setup, and still finds a nearby village filled with three unowned companion candidates. The test
 * method writes the config and that player's memory file into the host's run directory before the
 * host starts, so both exist when the mod loads. scenario then runs inside the host, and
 * candidates counts the matching entities in the world each time it is called.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1297;

import org.junit.jupiter.api.Test;

/** Job 3: a player who chose the village start earlier joins near a village: it fills with three strangers, none bonded. */
class ReturningVillagePlayerTest {
    @Test
    void aReturningVillagePlayerFindsTheNearbyVillageFilled() throws Throwable {
        Path config = InHost.runDir().resolve("config");
        Files.createDirectories(config.resolve("core_companion/memory"));
        Files.writeString(config.resolve("core_companion.json"), "{\"characterPreset\": \"male\"}");
        Files.writeString(config.resolve("core_companion/memory/" + ReturningPlayerTest.PLAYER + ".json"),
            "{\"playerName\": \"Steve\", \"loginCount\": 1, \"startMode\": \"village\"}");
        InHost.run(ReturningVillagePlayerTest.class, "scenario");
    }

    static void scenario(InHost host) {
        // The world has a village 50 blocks off (the host's flat world has none of its own).
        String shown = host.type("/place structure minecraft:village_plains 50 64 -20");
        // Polls until exactly three candidates exist, giving up after 400; on failure the message
        // shows the count reached.
        assertTrue(host.until(() -> candidates(host) == 3, 400), "candidates: " + candidates(host));
        shown += host.output();
        // The text gathered from the place command and from all later output is checked, so a
        // setup prompt at any point fails the test.
        assertFalse(shown.contains("first-time setup"), shown);
        assertTrue(CompanionManager.getFor(host.game.player).isEmpty());
        // After 100 more ticks the count must still be three, so the village is neither refilled
        // nor emptied over time.
        host.type("!tick 100");
        assertEquals(3, candidates(host));
    }

    private static int candidates(InHost host) {
        int count = 0;
        for (class_1297 entity : host.game.world.method_27909()) {
            // An entity counts only if it is a companion, passes the check on the second call and
            // is still an unowned village candidate, so bonded companions are skipped.
            if (entity instanceof CompanionEntity companion && companion.method_5805() && companion.isUnownedVillageCandidate()) {
                count++;
            }
        }
        return count;
    }
}
