package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.InteractionChoicePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;

/** Job 28: the interaction menu (sneak + right-click with an empty hand) and its choices. */
class InteractionMenuTest {
    @Test
    void theMenuOffersWhatHerRelationshipAllowsAndRunsTheChosenEntry() throws Throwable {
        InHost.run(InteractionMenuTest.class, "menuAndChoice");
    }

    @Test
    void aChoiceOnCooldownIsGreyedOutAndRefusedAndOnlyEntriesInReachAreOffered() throws Throwable {
        InHost.run(InteractionMenuTest.class, "cooldownAndHand");
    }

    /**
     * An acquaintance sees only social entries. Friend adds Stay Here, Job Board and Role, and
     * Stay and Follow switch staying on and off.
     */
    static void menuAndChoice(InHost host) {
        CompanionEntity companion = spawned(host);
        // A freshly spawned companion is an acquaintance: social entries only.
        String menu = host.type("!sneak use");
        assertTrue(menu.contains("[screen] " + companion.method_5476().getString()) && menu.contains("[Offer Food]")
                && menu.contains("[Relationship]"), menu);
        // It draws her name and a label over each category.
        assertTrue(menu.contains("\n  " + companion.method_5476().getString() + "\n  Social\n"), menu);
        assertFalse(menu.contains("[Follow Me]") || menu.contains("[Hug]") || menu.contains("[Action Status]"), menu);

        InteractionRelationshipTracker.seedAtLeast(host.game.player.method_5667(), RelationshipLevel.FRIEND);
        // Closes first so the next sneak-use opens a menu built for the new level.
        host.type("!close");
        menu = host.type("!sneak use");
        assertTrue(menu.contains("[Stay Here]") && menu.contains("[Job Board]") && menu.contains("[Role: Guard]"), menu);
        String stay = host.type("!click Stay Here");
        // A command choice also closes the screen.
        assertTrue(stay.contains("[screen closed]") && stay.contains("will sit and stay here."), stay);
        assertTrue(companion.isStaying());
        host.type("!sneak use", "!click Follow Me");
        assertFalse(companion.isStaying());
    }

    /**
     * Cooldowns apply per choice and show in the menu, and reach limits which entries appear.
     */
    static void cooldownAndHand(InHost host) {
        CompanionEntity companion = spawned(host);
        host.type("!close");
        // Two choices of Talk in one tick: the first runs and starts its 20-tick cooldown, the second is refused.
        ClientPlayNetworking.send(new InteractionChoicePayload(companion.method_5628(), "talk"));
        ClientPlayNetworking.send(new InteractionChoicePayload(companion.method_5628(), "talk"));
        host.game.tick(1);
        assertTrue(host.output().contains("That interaction isn't available right now."));
        // Meanwhile the menu shows it greyed out with the time left.
        String menu = host.type("!sneak use");
        // Talk's 20-tick cooldown shows as 1 s left.
        assertTrue(menu.contains("[Talk (1s)]"), menu);
        // The first Talk still runs and gets her answer.
        assertTrue(host.await("You said Hi").contains("You said Hi"));

        // Five blocks away only the far-reaching entries are offered (Talk reaches 7 blocks, Offer Food 3).
        host.type("!close");
        // Staying keeps her from following, so the five-block gap holds.
        companion.setStaying(true);
        host.game.player.method_5808(companion.method_23317() + 5, companion.method_23318(), companion.method_23321(), 0.0F, 0.0F);
        String far = host.type("!sneak use");
        assertTrue(far.contains("[Talk]") && !far.contains("[Offer Food]"), far);
        // Puts the player back within a block and frees her for later scenarios.
        host.game.player.method_5808(companion.method_23317() + 1, companion.method_23318(), companion.method_23321(), 0.0F, 0.0F);
        host.type("!close");
        companion.setStaying(false);
    }

    private static CompanionEntity spawned(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn", "!tick 40");
        }
        // Fails early if spawning gave no companion. output() is read and dropped so that later
        // checks only see new text.
        CompanionEntity companion = host.companion();
        assertNotNull(companion);
        host.output();
        return companion;
    }
}
