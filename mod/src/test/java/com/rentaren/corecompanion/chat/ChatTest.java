package com.rentaren.corecompanion.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import org.junit.jupiter.api.Test;

/** Job 7 with the LLM stand-in: chat and /corecompanion ask, fixed answers, plan phrases, reply tags, lost-teleport answers. */
class ChatTest {
    @Test
    void chatIsAnsweredByTheLlmAndTheTagsInItsReplyRun() throws Throwable {
        InHost.run(ChatTest.class, "llmReplyAndTags");
    }

    @Test
    void fixedAnswersAndPlanPhrasesAreHandledWithoutTheChatModel() throws Throwable {
        InHost.run(ChatTest.class, "fixedAnswersAndPlans");
    }

    @Test
    void aYesToTheLostTeleportQuestionBringsHerBackAndIsNotChat() throws Throwable {
        InHost.run(ChatTest.class, "lostTeleportAnswer");
    }

    static void llmReplyAndTags(InHost host) {
        CompanionEntity companion = companion(host);
        // Waits out the spacing after any request from an earlier case.
        pause();
        String reply = host.type("hello there") + host.await("Companion: You said hello there.");
        assertTrue(reply.contains("Companion: You said hello there."), reply);

        // The stand-in says back what it was told, so the player's words lead it to reply with tags.
        pause();
        // She must be following, not staying, so the stay tag's effect can be seen.
        host.type("/corecompanion action follow");
        // The reply line ends before the first tag, so it reads "You said ok". The tags then set
        // stay, mood "curious" and goal "build a cabin".
        reply = host.type("ok COMPANION_BARITONE: stay COMPANION_SET_MOOD: curious | new spot COMPANION_SET_GOAL: build a cabin")
            + host.await("Companion action: ");
        assertTrue(reply.contains("Companion: You said ok\n"), reply);
        assertTrue(companion.isStaying());
        assertEquals("curious", CompanionPersistentMemory.getCurrentMood(host.game.player));
        assertTrue(CompanionPersistentMemory.describeForPrompt(host.game.player).contains("Current goal: build a cabin"));
    }

    static void fixedAnswersAndPlans(InHost host) {
        CompanionEntity companion = companion(host);
        pause();
        String reply = host.type("/corecompanion ask where are you?") + host.await("coordinates");
        // Built from her block position, to match the coordinates the fixed answer gives.
        String position = companion.method_24515().method_10263() + " " + companion.method_24515().method_10264() + " "
            + companion.method_24515().method_10260();
        assertTrue(reply.contains("You are at coordinates " + position + " in minecraft:overworld"), reply);

        pause();
        reply = host.type("are you hungry?") + host.await("hunger");
        // The answer uses her actual hunger, out of 20.
        assertTrue(reply.contains("Your hunger is " + companion.getCompanionHunger() + " out of 20"), reply);

        pause();
        host.type("/corecompanion action follow");
        // The planner goal starts at once (her line about it is spoken only when it started).
        reply = host.type("get some wood") + host.await("asked you to \"get wood\"");
        assertTrue(reply.contains("asked you to \"get wood\" and you've set off to do it"), reply);
        // Stops the goal so later cases start idle.
        host.type("/corecompanion action stop");
    }

    static void lostTeleportAnswer(InHost host) {
        CompanionEntity companion = companion(host);
        host.type("/corecompanion action stop", "/corecompanion action follow");
        // The player goes far away (more than 100 blocks); she asks whether she may come back.
        host.game.player.method_5808(companion.method_23317() + 150, companion.method_23318(), companion.method_23321(), 0, 0);
        String asked = host.await("yes or no");
        assertTrue(asked.contains("asking whether you may teleport back"), asked);
        // An unclear answer leaves the question open.
        pause();
        host.type("maybe later");
        // Squared distances: she must still be more than 100 blocks away, and within 10 after the
        // yes.
        assertTrue(companion.method_5858(host.game.player) > 100 * 100);
        pause();
        String answered = host.type("yes") + host.await("next time");
        // The yes is taken as the answer to her question and never reaches the chat model.
        assertFalse(answered.contains("You said yes"), answered);
        assertTrue(companion.method_5858(host.game.player) < 10 * 10, answered);
        pause();
        answered = host.type("no") + host.await("keep asking");
        assertFalse(answered.contains("You said no"), answered);
        // Saying no turns off automatic teleporting for this player.
        assertFalse(CompanionPersistentMemory.autoTeleportWhenLost(host.game.player));
    }

    private static CompanionEntity companion(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        return host.companion();
    }

    /** Chat requests are spaced by the mod (1.5 s between two model requests of a player). */
    private static void pause() {
        try {
            Thread.sleep(1600);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
