/*
 * Prepares a run folder the way a past session would leave it. It holds a config with the female
 * preset, a memory file for the player with a bonded start, and world/entities.json with one
 * companion at a fixed UUID, position and owner. The scenario checks that the loaded companion
 * keeps that UUID, owner, x and z before any tick. It also checks that her join line does not say
 * she was just summoned and that only one companion is within 512 of her. After the game stops,
 * the entities file must hold her UUID and owner again.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import standin.host.HostGame;

/**
 * Job 3: a returning bonded player whose world save holds his companion finds her where she was, with her saved UUID and
 * owner, and she is not summoned again; when the game stops she is saved with the world once more.
 */
class ReturningPlayerWorldSaveTest {
    /**
     * Built the way offline-mode player UUIDs are, from "OfflinePlayer:" plus the host player's
     * name, so it matches the joining player.
     */
    static final UUID PLAYER = UUID.nameUUIDFromBytes(("OfflinePlayer:" + HostGame.PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
    /**
     * This UUID is written into the saved entity and expected back after loading.
     */
    static final UUID HER = UUID.fromString("78a9512f-e5a1-45ea-bf09-deb9307678a5");

    @Test
    void herSavedSelfIsLoadedWithTheWorldInsteadOfANewOne() throws Throwable {
        Path run = InHost.runDir();
        Files.createDirectories(run.resolve("config/core_companion/memory"));
        Files.createDirectories(run.resolve("world"));
        Files.writeString(run.resolve("config/core_companion.json"), "{\"characterPreset\": \"female\"}");
        // Both timestamps are set one hour back, 3_600_000 ms.
        long anHourAgo = System.currentTimeMillis() - 3_600_000L;
        Files.writeString(run.resolve("config/core_companion/memory/" + PLAYER + ".json"), """
            {"playerName": "Steve", "firstSeenAt": %d, "lastSeenAt": %d, "loginCount": 1, "startMode": "bonded"}
            """.formatted(anHourAgo, anHourAgo));
        // The entity file is written before the run, so the world loads her from it.
        Files.writeString(run.resolve("world/entities.json"), """
            [{"id": "ai_companion:companion", "Pos": [6.5, 64.0, -3.5], "Rotation": [90.0, 0.0], "UUID": "%s",
              "CustomName": "Companion", "Owner": "%s", "VillageRole": "female"}]
            """.formatted(HER, PLAYER));
        InHost.run(ReturningPlayerWorldSaveTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        // Before the first tick she stands where she was saved.
        CompanionEntity companion = host.companion();
        // Checked before awaiting anything, when she can only have come from the file.
        assertEquals(HER, companion.method_5667());
        assertTrue(companion.isOwnedBy(PLAYER));
        assertEquals(6.5, companion.method_23317());
        assertEquals(-3.5, companion.method_23321());
        String joined = host.await("Companion: ");
        assertFalse(joined.contains("just been summoned"), joined);
        // method_1014(512) widens her box by 512, and a single match means no second companion was
        // summoned.
        assertEquals(1, host.game.world.method_8390(CompanionEntity.class, companion.method_5829().method_1014(512), e -> true).size());
        assertTrue(host.type("/corecompanion where").contains("Companion is at "));

        host.game.stop();
        // Stopping the game rewrites entities.json, and reading it back shows she was saved with
        // her owner.
        String saved = Files.readString(InHost.runDir().resolve("world/entities.json"));
        assertTrue(saved.contains(HER.toString()) && saved.contains("\"Owner\": \"" + PLAYER + "\""), saved);
    }
}
