/*
 * Checks hand holding from the sneak-use menu and through a debug-only command. menu raises the
 * relationship to at least dating so the Hold Hands entry appears. Choosing it asks her, and her
 * consent comes back later, so the test awaits the confirmation. Choosing it again lets go.
 * command shows the handhold command is unknown until a debug option is applied, drives start,
 * status and stop, then turns the option off again so a later scenario in the same host starts
 * without it.
 */
package com.rentaren.corecompanion.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.client.render.HandHoldingClientState;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;

import org.junit.jupiter.api.Test;

/** Job 32: hand holding from the menu (she consents through the LLM), and the debug command /corecompanion handhold. */
class HandHoldingTest {
    @Test
    void fromTheMenuSheTakesThePlayersHandAndLetsGoOnTheSecondChoice() throws Throwable {
        InHost.run(HandHoldingTest.class, "menu");
    }

    @Test
    void theHandholdCommandIsForDebuggingOnly() throws Throwable {
        InHost.run(HandHoldingTest.class, "command");
    }

    static void menu(InHost host) {
        CompanionEntity companion = spawned(host);
        String menu = host.type("!sneak use");
        // Before the relationship is raised, the menu offers no Hold Hands entry.
        assertFalse(menu.contains("[Hold Hands]"), menu);
        InteractionRelationshipTracker.seedAtLeast(host.game.player.method_5667(), RelationshipLevel.DATING);
        // Consent arrives after the click, so the click's text is joined with everything up to the
        // confirmation line before both lines are checked.
        String shown = host.type("!sneak use", "!click Hold Hands") + host.await("You hold Companion's hand.");
        assertTrue(shown.contains("You ask Companion to hold hands.") && shown.contains("You said Steve is asking to hold Companion's hand."), shown);
        assertTrue(companion.isHoldingHands());
        // The client-side render state must also pose her arm, not only the server entity hold the
        // hand.
        assertTrue(HandHoldingClientState.shouldPoseCompanionArm(companion.method_5628()));
        // After 40 ticks, choosing the same entry again releases her at once; the release message
        // is in this call's own text, with no wait.
        shown = host.type("!tick 40", "!sneak use", "!click Hold Hands");
        assertTrue(shown.contains("You let go of Companion's hand."), shown);
        assertFalse(companion.isHoldingHands());
    }

    static void command(InHost host) {
        CompanionEntity companion = spawned(host);
        assertTrue(host.type("/corecompanion handhold status").contains("Unknown or incomplete command"));
        // With a debug option on (Mod Menu), the command opens up.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(true));
        host.type("/corecompanion handhold start");
        assertTrue(companion.isHoldingHands());
        String status = host.type("/corecompanion handhold status");
        assertTrue(status.contains("Companion is holding hands, phase "), status);
        assertTrue(host.type("/corecompanion handhold stop").contains("Released Companion's hand."));
        // A second stop finds nothing to release and reports that instead of failing.
        assertTrue(host.type("/corecompanion handhold stop").contains("Companion is not holding your hand."));
        // With no subcommand, the command reports the current state.
        assertTrue(host.type("/corecompanion handhold").contains("Companion is not holding hands."));
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(false));
    }

    /**
     * Spawns and lets 40 ticks pass only when no companion exists yet, then reads off pending
     * output so later checks see only text from the scenario's own commands.
     */
    private static CompanionEntity spawned(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn", "!tick 40");
        }
        host.output();
        return host.companion();
    }
}
