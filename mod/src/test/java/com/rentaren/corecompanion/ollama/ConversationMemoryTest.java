/*
 * Checks that ConversationMemory keeps only a player's latest exchanges, puts them into the built
 * prompt in order next to the other context passed in, and forgets them after clear.
 */
package com.rentaren.corecompanion.ollama;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.config.CoreCompanionConfig;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConversationMemoryTest {
    @Test
    void keepsOnlyTheLastExchangesInThePromptAndClearForgets() {
        // A fresh random id means no earlier history for this player can leak into the prompt
        // checks.
        UUID player = UUID.randomUUID();
        CoreCompanionConfig config = CoreCompanionConfig.defaults();
        // With a limit of 2, the third exchange pushes out the first, so the history holds the
        // second then the third.
        ConversationMemory.remember(player, "first question", "first answer", 2);
        ConversationMemory.remember(player, "second question", "second answer", 2);
        ConversationMemory.remember(player, "third question", "third answer", 2);
        assertTrue(ConversationMemory.hasRecentChat(player));

        String prompt = ConversationMemory.buildPrompt(player, "Steve", "Mita", config, "what now?",
            "remembers the base", "", "plains", "", "", "", "");
        assertFalse(prompt.contains("first question"));
        // The older kept answer must come before the newer question in the prompt.
        assertTrue(prompt.indexOf("second answer") < prompt.indexOf("third question"));
        assertTrue(prompt.contains("remembers the base") && prompt.contains("what now?"));

        ConversationMemory.clear(player);
        assertFalse(ConversationMemory.hasRecentChat(player));
        assertFalse(ConversationMemory.buildPrompt(player, "Steve", "Mita", config, "hi", "", "", "", "", "", "", "")
            .contains("third question"));
    }
}
