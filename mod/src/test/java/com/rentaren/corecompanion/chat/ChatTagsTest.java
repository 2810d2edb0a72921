package com.rentaren.corecompanion.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.Loopback;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.CompanionExpression;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import org.junit.jupiter.api.Test;

/**
 * Job 7 with the test's own loopback LLM (config ollamaUrl, then /corecompanion reload): a reply's hidden tag lines
 * run expression and memory (mood, goal: ChatTest; plan: PlannerTest); the prompt carries the world context; model
 * failures are told to the player. (A "get ready" request's proposal: ProposalsTest.)
 */
class ChatTagsTest {
    /**
     * Written by the test thread and read by the server's request handler; volatile makes each new
     * answer visible to the handler for the next chat.
     */
    private static volatile Loopback.Answer answer;
    /**
     * Created once in start and kept for all scenarios; its recorded requests let tags read back
     * the prompt that was sent.
     */
    private static Loopback llm;

    @Test
    void tagLinesOfTheReplyRunAndThePromptCarriesTheWorld() throws Throwable {
        InHost.run(ChatTagsTest.class, "tags");
    }

    @Test
    void aSocialActionTagStartsHerEmoteAndARefusedOneIsSaid() throws Throwable {
        InHost.run(ChatTagsTest.class, "socialAction");
    }

    @Test
    void modelFailuresAreToldToThePlayer() throws Throwable {
        InHost.run(ChatTagsTest.class, "failures");
    }

    static void tags(InHost host) throws Exception {
        CompanionEntity companion = start(host);
        // The player stands at 3.5, 64, 4.5, so both the remembered home and the prompt's position
        // must come out as block 3 64 4.
        host.game.player.method_5808(3.5, 64, 4.5, 0, 0);
        answer = Loopback.ollamaChat("""
            Then this spot is home.
            COMPANION_EXPRESSION: happy
            COMPANION_MEMORY: base home""");
        // Both tag lines must be stripped from the shown chat and acted on: her expression turns
        // HAPPY within 100, and home is stored at the player's block.
        String shown = host.type("I like this spot") + host.await("Companion: Then this spot is home.");
        assertFalse(shown.contains("COMPANION_"), shown);
        assertTrue(host.until(() -> CompanionExpression.HAPPY == companion.getCatExpression(), 100));
        assertEquals(new net.minecraft.class_2338(3, 64, 4),
            CompanionPersistentMemory.findRememberedLocation(host.game.player, "home").orElseThrow().pos());

        // The last recorded request belongs to this chat, so its messages are exactly what the
        // model was given.
        String prompt = llm.requests.getLast().messages();
        assertTrue(prompt.contains("Player position: 3 64 4"), prompt);
        assertTrue(prompt.contains("Player's latest message: I like this spot"), prompt);
        assertTrue(prompt.contains("Current goal:") && prompt.contains("Inventory context:"), prompt);
    }

    static void socialAction(InHost host) throws Exception {
        CompanionEntity companion = start(host);
        // She is placed 2 blocks along x from the player, so the owner is close for the wave
        // emote.
        companion.method_5808(host.game.player.method_23317() + 2, host.game.player.method_23318(), host.game.player.method_23321(), 0, 0);
        answer = Loopback.ollamaChat("Hi!\nCOMPANION_SOCIAL_ACTION: {\"action\":\"wave\",\"target\":\"owner\",\"hand\":\"auto\","
            + "\"style\":\"playful\",\"reason\":\"player_requested\",\"requires_ack\":false}");
        String shown = host.type("wave at me") + host.await("Companion: Hi!");
        assertTrue(host.until(() -> "wave".equals(companion.getEmoteId()), 100), shown);

        // This pause spaces the second model request. The handhold answer is then refused by the
        // relationship check, and the reason is printed instead of hands being held.
        pause();
        answer = Loopback.ollamaChat("Sure.\nCOMPANION_SOCIAL_ACTION: {\"action\":\"handhold\",\"target\":\"owner\",\"hand\":\"auto\","
            + "\"style\":\"gentle\",\"reason\":\"player_requested\",\"requires_ack\":false}");
        shown = host.type("hold my hand") + host.await("social action skipped");
        assertTrue(shown.contains("Companion social action skipped: The relationship is not close enough for handholding yet."), shown);
        assertFalse(companion.isHoldingHands());
    }

    static void failures(InHost host) throws Exception {
        start(host);
        // An HTTP 500 whose JSON error field must be passed through into the message the player
        // sees.
        answer = new Loopback.Answer(500, "{\"error\":\"model crashed\"}".getBytes());
        String shown = host.type("tell me a story") + host.await("CoreCompanion error");
        assertTrue(shown.contains("CoreCompanion error from Ollama: Ollama returned HTTP 500: model crashed"), shown);

        pause();
        // A reply made only of spaces counts as no reply at all.
        answer = Loopback.ollamaChat("   ");
        shown = host.type("tell me another") + host.await("didn't respond");
        assertTrue(shown.contains("(Companion didn't respond)"), shown);
    }

    /** Starts the test's LLM once and points the run's config at it, as a player edits the file and reloads. */
    private static synchronized CompanionEntity start(InHost host) throws Exception {
        // The method is synchronized, so only one server is ever created and the config reload
        // happens once.
        if (llm == null) {
            llm = new Loopback(request -> request.path().equals("/api/chat") ? answer : Loopback.Answer.json("{}"));
            Loopback.configure("core_companion.json", "ollamaUrl", llm.url(), "catFeatures", true);
            host.type("/corecompanion reload");
        }
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        pause();
        return host.companion();
    }

    /** Chat requests are spaced by the mod (1.5 s between two model requests of a player). */
    private static void pause() {
        try {
            // 1600 ms leaves 100 ms beyond the 1.5 s spacing. An interrupt is restored on the
            // thread rather than lost.
            Thread.sleep(1600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
