package com.rentaren.corecompanion.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.ollama.ConversationMemory;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.junit.jupiter.api.Test;

/**
 * Job 14 and what it forgets: a place, the login count, her mood (a reply tag) and an opinion (a memory summary)
 * survive a world save and a fresh load; the config screen's Clear Memory button sends the payload that forgets them.
 */
class MemoryPersistenceTest {
    @Test
    void memorySurvivesASaveAndAFreshLoadAndClearMemoryForgetsIt() throws Throwable {
        Path config = InHost.runDir().resolve("config");
        Files.createDirectories(config);
        // Memory summaries (which form her opinions) every 30 s, the shortest interval.
        Files.writeString(config.resolve("core_companion.json"), "{\"characterPreset\": \"unset\", \"memorySummaryIntervalSeconds\": 30}");
        InHost.run(MemoryPersistenceTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        host.type("/corecompanion setup female", "/corecompanion start bonded");
        host.await("is here with you");
        host.type("/tp 5 64 -7", "/corecompanion remember base");
        // The reply repeats the player's words, so its mood tag is hers.
        Thread.sleep(1600);
        host.type("COMPANION_MOOD: happy because we found a good base");
        assertTrue(host.until(() -> !CompanionPersistentMemory.listOpinions(host.game.player).isEmpty(), 2000), "no opinion formed");

        // The world save writes the memory; the next start's load reads it back from disk.
        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(host.game.server, true, true);
        CompanionPersistentMemory.load();
        assertTrue(host.type("/corecompanion action locations").contains("base `base` at 5, 64, -7"));
        String prompt = CompanionPersistentMemory.describeForPrompt(host.game.player);
        assertTrue(prompt.contains("Logins you remember: 1 "), prompt);
        assertTrue(prompt.contains("Current mood: happy because we found a good base"), prompt);
        assertFalse(CompanionPersistentMemory.listOpinions(host.game.player).isEmpty());

        host.type("!modmenu");
        String cleared = host.type("!click Clear Memory");
        assertTrue(cleared.contains("[Cleared!]") && cleared.contains("Cleared CoreCompanion memories and chat history."), cleared);
        assertTrue(host.type("/corecompanion action locations").contains("No remembered locations yet."));
        assertTrue(CompanionPersistentMemory.listOpinions(host.game.player).isEmpty());
        assertFalse(ConversationMemory.hasRecentChat(host.game.player.method_5667()));
        // The start mode is kept: she stays bonded.
        assertEquals("bonded", CompanionPersistentMemory.getStartMode(host.game.player));

        // A second press within the 2 s window clears nothing; after it, a press clears again.
        host.type("/corecompanion remember waypoint well", "!click Cleared!");
        assertTrue(host.type("/corecompanion action locations").contains("`well`"));
        Thread.sleep(2100);
        host.type("!click Cleared!");
        assertTrue(host.type("/corecompanion action locations").contains("No remembered locations yet."));

        ServerLifecycleEvents.BEFORE_SAVE.invoker().onBeforeSave(host.game.server, true, true);
        CompanionPersistentMemory.load();
        prompt = CompanionPersistentMemory.describeForPrompt(host.game.player);
        assertTrue(prompt.contains("Logins you remember: 0 ") && !prompt.contains("happy") && !prompt.contains("`base`"), prompt);
    }
}
