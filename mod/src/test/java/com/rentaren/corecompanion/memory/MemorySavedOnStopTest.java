/*
 * Plays an in-game scenario through InHost that checks the companion's memory is written to disk
 * when the game stops. It chats once, stops the game, then reads the player's memory JSON. The
 * file must hold a lastSeenAt no earlier than the stop and the player's line among its
 * interactions.
 */
package com.rentaren.corecompanion.memory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.InHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** Job 12: when the game stops (the player disconnects, the world is saved), her memory of the player is on disk. */
class MemorySavedOnStopTest {
    @Test
    void memoryIsWrittenWhenThePlayerLeavesAndTheServerStops() throws Throwable {
        InHost.run(MemorySavedOnStopTest.class, "stopped");
    }

    static void stopped(InHost host) throws Exception {
        host.type("/corecompanion spawn", "hello there");
        host.await("Companion: You said hello there.");
        // Taken just before stop, so a lastSeenAt at or after this time shows the file was written
        // during the stop, not before it.
        long leftAt = System.currentTimeMillis();
        host.game.stop();

        // The file sits at core_companion/memory/ under the config directory, named after the
        // player's UUID.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("core_companion/memory/" + host.game.player.method_5667() + ".json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertTrue(saved.get("lastSeenAt").getAsLong() >= leftAt, saved.toString());
        assertTrue(saved.getAsJsonArray("interactions").toString().contains("\"player\":\"hello there\""), saved.toString());
    }
}
