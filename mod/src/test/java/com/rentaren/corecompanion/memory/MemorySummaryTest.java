package com.rentaren.corecompanion.memory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.Loopback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** Job 12: recent events are summarized by the LLM into long-term memory on a timer, and the memory file is saved on a timer. */
class MemorySummaryTest {
    @Test
    void eventsAreSummarizedPeriodicallyAndTheMemoryFileIsSaved() throws Throwable {
        InHost.run(MemorySummaryTest.class, "summarized");
    }

    static void summarized(InHost host) throws Exception {
        host.type("/corecompanion spawn");
        // A 30 s interval and at least 2 events. The reload below applies these settings before
        // the action runs.
        Loopback.configure("core_companion.json", "memorySummaryIntervalSeconds", 30, "memorySummaryMinEvents", 2);
        // The stand-in LLM says back the player's words, so its reply runs the action; the action is an event.
        host.type("/corecompanion reload", "COMPANION_BARITONE: stay");
        host.await("Companion action:");
        // Taken before the timer runs, so the check below can compare against these lines.
        CompanionPersistentMemory.MemorySummaryInput input = CompanionPersistentMemory.summaryInput(host.game.player, 2, 12);
        assertNotNull(input);

        assertTrue(host.until(() -> !CompanionPersistentMemory.listEventSummaries(host.game.player, 5).isEmpty(), 1500));
        String summary = CompanionPersistentMemory.listEventSummaries(host.game.player, 5).getFirst();
        // The reply echoes the player's words, so the summary starts with them.
        assertTrue(summary.startsWith("You said "), summary);
        assertFalse(CompanionPersistentMemory.listOpinions(host.game.player).isEmpty());
        // The summarized events are not summarized again.
        CompanionPersistentMemory.MemorySummaryInput next = CompanionPersistentMemory.summaryInput(host.game.player, 1, 12);
        // After summarizing, either nothing is pending or none of the first input's lines come
        // back.
        assertTrue(next == null || next.eventLines().stream().noneMatch(input.eventLines()::contains));

        Path file = FabricLoader.getInstance().getConfigDir().resolve("core_companion/memory/" + host.game.player.method_5667() + ".json");
        // The summary is encoded the way Gson writes it, so quotes and escapes match the file's
        // text.
        assertTrue(host.until(() -> read(file).contains(new Gson().toJson(summary)), 1300), read(file));
    }

    private static String read(Path file) {
        try {
            // A file not yet written reads as empty, so until() keeps polling instead of throwing.
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
