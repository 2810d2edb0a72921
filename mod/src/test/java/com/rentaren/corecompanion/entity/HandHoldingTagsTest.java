package com.rentaren.corecompanion.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.Loopback;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;

import org.junit.jupiter.api.Test;

/**
 * Job 32 with the test's own loopback LLM (the LLM stand-in never writes a social-action tag): the reply's
 * COMPANION_SOCIAL_ACTION line takes or lets go of the player's hand, once they are dating.
 */
class HandHoldingTagsTest {
    /**
     * Volatile so that each reply the scenario sets is seen when the loopback answers a chat
     * request.
     */
    private static volatile String reply = "";

    @Test
    void aHandholdTagInHerReplyTakesAndReleasesThePlayersHandWhenDating() throws Throwable {
        InHost.run(HandHoldingTagsTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        // Only /api/chat gets the scripted reply. Any other path gets an empty JSON object.
        Loopback llm = new Loopback(request -> request.path().equals("/api/chat") ? Loopback.ollamaChat(reply) : Loopback.Answer.json("{}"));
        Loopback.configure("core_companion.json", "ollamaUrl", llm.url());
        host.type("/corecompanion reload", "/corecompanion spawn", "!tick 40");
        CompanionEntity companion = host.companion();

        // Refused before dating: ChatTagsTest.socialAction.
        reply = "Of course.\nCOMPANION_SOCIAL_ACTION: {\"action\":\"handhold\",\"target\":\"owner\",\"hand\":\"left\",\"style\":\"gentle\","
                + "\"reason\":\"player_requested\",\"requires_ack\":false}";
        // The hand-holding tag only takes effect once they are dating, so the level is raised
        // before asking.
        InteractionRelationshipTracker.seedAtLeast(host.game.player.method_5667(), RelationshipLevel.DATING);
        pause();
        host.type("hold my hand");
        assertTrue(host.until(companion::isHoldingHands, 400));

        reply = "Alright.\nCOMPANION_SOCIAL_ACTION: {\"action\":\"release_handhold\",\"target\":\"owner\",\"hand\":\"auto\",\"style\":\"gentle\","
                + "\"reason\":\"release_requested\",\"requires_ack\":false}";
        // Without the pause, the second request could fall inside the 1.5 s spacing of the first.
        pause();
        host.type("you can let go now");
        assertTrue(host.until(() -> !companion.isHoldingHands(), 400));
    }

    /** The mod spaces a player's model requests by 1.5 s. */
    private static void pause() throws InterruptedException {
        Thread.sleep(1600);
    }
}
