package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import standin.host.HostGame;

/**
 * Job 3 (and job 34's saved choice): a player who set up a bonded start in an earlier session (the run folder holds
 * what that session saved) joins again: no setup, the login is counted, she is spawned bonded, greets him from her
 * memory of him, and teleports back on her own when lost because he allowed it last time.
 */
class ReturningPlayerTest {
    /**
     * Name-based UUID of "OfflinePlayer:" plus the host's player name; the memory and relationship
     * files only reach him if it equals the UUID the host gives its player.
     */
    static final UUID PLAYER = UUID.nameUUIDFromBytes(("OfflinePlayer:" + HostGame.PLAYER_NAME).getBytes(StandardCharsets.UTF_8));

    @Test
    void aReturningBondedPlayerIsGreetedFromMemoryAndHisCompanionComesBack() throws Throwable {
        Path config = InHost.runDir().resolve("config");
        Files.createDirectories(config.resolve("core_companion/memory"));
        Files.writeString(config.resolve("core_companion.json"), "{\"characterPreset\": \"female\"}");
        // 3 * 3,600,000 ms = 10,800,000 ms, three hours.
        long threeHoursAgo = System.currentTimeMillis() - 3 * 3_600_000L;
        // One earlier login, also counted for the world named "world"; the single event's detail
        // is the text the greeting must quote.
        Files.writeString(config.resolve("core_companion/memory/" + PLAYER + ".json"), """
            {"playerName": "Steve", "firstSeenAt": %d, "lastSeenAt": %d, "loginCount": 1, "worldLogins": {"%s": 1},
             "startMode": "bonded", "autoTeleportWhenLost": true, "biomes": ["minecraft:plains"],
             "events": [{"type": "shared moment", "detail": "We built a cabin by the lake together.", "priority": 70, "at": %d, "count": 1}]}
            """.formatted(threeHoursAgo, threeHoursAgo, "world", threeHoursAgo));
        // The saved relationship, expected to load as BONDED.
        Files.writeString(config.resolve("core_companion/relationships.json"),
            "{\"" + PLAYER + "\": {\"points\": 100, \"level\": 5, \"lastInteractionAt\": 0, \"recentEvents\": []}}");
        InHost.run(ReturningPlayerTest.class, "scenario");
    }

    static void scenario(InHost host) {
        // Waiting for the event's own words shows the greeting was built from memory.
        String greeting = host.await("We built a cabin by the lake together");
        assertTrue(greeting.contains("Companion: "), greeting);
        assertFalse(greeting.contains("first-time setup"), greeting);
        // The saved 1 plus this login gives 2, for both the total and the "world" count.
        assertTrue(CompanionPersistentMemory.describeForPrompt(host.game.player).contains("Logins you remember: 2 (this save/world: 2)"));
        // The save is known by its level name: another save is new to her.
        host.game.server.method_27728().levelName = "Second Save";
        // The total goes on to 3, but this is the first login for the new level name.
        CompanionPersistentMemory.LoginMemory second = CompanionPersistentMemory.rememberLogin(host.game.player);
        assertTrue(second.firstWorldLogin() && second.loginCount() == 3 && second.worldName().equals("Second Save"), second.toString());
        CompanionEntity companion = host.companion();
        assertTrue(companion != null && companion.isOwnedBy(PLAYER));
        assertEquals(RelationshipLevel.BONDED, InteractionRelationshipTracker.getLevel(PLAYER));

        // He allowed it last time: lost, she comes back without asking.
        host.type("/tp 200 64 0");
        // Waits up to 100 ticks for her to be within 4 blocks (4 * 4 = 16 squared).
        assertTrue(host.until(() -> companion.method_5858(host.game.player) < 4 * 4, 100));
        // Because autoTeleportWhenLost was saved as true, she must not ask.
        assertFalse(CompanionPersistentMemory.describeForPrompt(host.game.player).contains("Companion asked to teleport back"));
    }
}
