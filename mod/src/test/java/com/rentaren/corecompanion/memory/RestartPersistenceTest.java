package com.rentaren.corecompanion.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.junit.jupiter.api.Test;

/** Jobs 12/13 across a restart: a remembered place and the relationship level, saved with the world, load back as the mod starts. */
class RestartPersistenceTest {
    @Test
    void aRememberedPlaceAndTheRelationshipSurviveASaveAndALoad() throws Throwable {
        InHost.run(RestartPersistenceTest.class, "scenario");
    }

    static void scenario(InHost host) {
        host.await("first-time setup");
        // Setup, start, the move and the remembered base all happen before the save, so there is
        // something to write.
        host.type("/corecompanion setup female", "/corecompanion start bonded", "/tp 12 64 -7", "/corecompanion remember base");
        // The world is saved; then, as on the next start, the mod loads what is on disk.
        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(host.game.server, true, true);
        CompanionPersistentMemory.load();
        InteractionRelationshipTracker.load();

        String locations = host.type("/corecompanion action locations");
        assertTrue(locations.contains("base `base` at 12, 64, -7 (minecraft:overworld)"), locations);
        // The bonded level comes back as well as the place.
        assertEquals(RelationshipLevel.BONDED, InteractionRelationshipTracker.getLevel(host.game.player.method_5667()));
    }
}
