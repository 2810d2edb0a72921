package com.rentaren.corecompanion.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.ollama.ConversationMemory;

import org.junit.jupiter.api.Test;

/**
 * Job 14: the config screen's Clear Memory button sends the payload that forgets her places, mood and chat, keeping
 * the start mode; a second press within 2 s clears nothing. (Saving and loading: RestartPersistenceTest.)
 */
class ClearMemoryTest {
    @Test
    void clearMemoryForgetsPlacesMoodAndChatButNotTheStartMode() throws Throwable {
        InHost.run(ClearMemoryTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        // Starting bonded stores the start mode that Clear Memory must keep.
        host.type("/corecompanion setup female", "/corecompanion start bonded");
        host.await("is here with you");
        host.type("/tp 5 64 -7", "/corecompanion remember base");
        // The reply repeats the player's words, so its mood tag is hers.
        Thread.sleep(1600);
        host.type("COMPANION_MOOD: happy because we found a good base");
        // Waits until the chat is recorded. Otherwise the clear could run before there is any chat
        // to forget.
        assertTrue(host.until(() -> ConversationMemory.hasRecentChat(host.game.player.method_5667()), 2000), "no chat");

        host.type("!modmenu");
        String cleared = host.type("!click Clear Memory");
        assertTrue(cleared.contains("[Cleared!]") && cleared.contains("Cleared CoreCompanion memories and chat history."), cleared);
        assertTrue(host.type("/corecompanion action locations").contains("No remembered locations yet."));
        String prompt = CompanionPersistentMemory.describeForPrompt(host.game.player);
        // Both the login count and the mood are cleared by the button.
        assertTrue(prompt.contains("Logins you remember: 0 ") && !prompt.contains("happy"), prompt);
        assertFalse(ConversationMemory.hasRecentChat(host.game.player.method_5667()));
        assertEquals("bonded", CompanionPersistentMemory.getStartMode(host.game.player));

        // A second press within 2 s keeps the waypoint just remembered.
        host.type("/corecompanion remember waypoint well", "!click Cleared!");
        assertTrue(host.type("/corecompanion action locations").contains("`well`"));
        // Just over the 2 s window, so this press clears again.
        Thread.sleep(2100);
        host.type("!click Cleared!");
        assertTrue(host.type("/corecompanion action locations").contains("No remembered locations yet."));
    }
}
