package com.rentaren.corecompanion.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.planner.CompanionGoalProposalService;
import com.rentaren.corecompanion.planner.GoalRequest;
import com.rentaren.corecompanion.planner.GoalType;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/**
 * Job 16: her proposed plans and /corecompanion proposal yes|no. The model's plan (JSON) reaches the proposal
 * service through CompanionGoalReasoner.parsePlan; the LLM stand-in answers these unstructured requests in plain
 * text, so in the game a vague request gets her fallback line and the proposal itself is made as the reasoner
 * makes it.
 */
class ProposalsTest {
    private static final GoalRequest TWO_LOGS = new GoalRequest(GoalType.GET_WOOD, 2, "reasoner", GoalRequest.WoodOutput.LOGS);

    @Test
    void anAcceptedProposalRunsItsPlanADeclinedOrLateOneDoesNot() throws Throwable {
        InHost.run(ProposalsTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        host.type("/corecompanion setup female", "/corecompanion start bonded");
        host.await("Companion: You said You have just been summoned");
        // A vague request goes to the reasoner; with no plan in the model's answer she asks what they'd like
        // (once her 8 s speech gap after the greeting is over).
        Thread.sleep(8100);
        host.type("get ready for the nether");
        String vague = host.await("Companion: You said The player asked you to get ready");
        assertTrue(vague.contains("Companion: You said The player asked you to get ready"), vague);
        assertTrue(host.type("/corecompanion proposal yes").contains("There's no plan to answer right now."));

        host.game.world.method_8652(new class_2338(4, 64, 4), class_2246.field_10431.method_9564(), 3);
        host.game.world.method_8652(new class_2338(4, 65, 4), class_2246.field_10431.method_9564(), 3);
        int before = logs(host.game.player.method_31548());
        CompanionGoalProposalService.propose(host.game.player, host.companion(), List.of(TWO_LOGS), "Want me to fetch two logs?");
        assertTrue(host.type("!tick 1").contains("[Yes]   [No]"));
        host.type("/corecompanion proposal yes");
        assertTrue(host.companion().getGoalTaskExecutor().status().contains("get 2 logs"));
        assertTrue(host.until(() -> logs(host.game.player.method_31548()) == before + 2, 3000), "the accepted plan gave no logs");
        host.await("[toast] Goal complete: get 2 logs");

        CompanionGoalProposalService.propose(host.game.player, host.companion(), List.of(TWO_LOGS), "Shall I get logs?");
        host.type("/corecompanion proposal no");
        assertFalse(host.companion().getGoalTaskExecutor().isRunning());
        // An answer after the 30 s window starts nothing, and uses the offer up.
        CompanionGoalProposalService.propose(host.game.player, host.companion(), List.of(TWO_LOGS), "Logs, maybe?");
        host.type("!tick 601", "/corecompanion proposal yes");
        assertFalse(host.companion().getGoalTaskExecutor().isRunning());
        assertTrue(host.type("/corecompanion proposal yes").contains("There's no plan to answer right now."));
    }

    @Test
    void theModelsPlanKeepsOnlyKnownGoalsAndNeverDeathDropRecovery() {
        CompanionGoalReasoner.GoalPlan plan = CompanionGoalReasoner.parsePlan("Sure! {\"act\": \"yes\", \"goals\": ["
            + "{\"type\":\"wood\",\"amount\":3}, {\"type\":\"recover_death_drops\"}, {\"type\":\"dance\"}, {\"type\":\"torches\"}],"
            + " \"line\": \" Wood, then torches? \"} trailing");
        assertTrue(plan.act());
        assertEquals(List.of(new CompanionGoalReasoner.PlannedGoal(GoalType.GET_WOOD, 3),
            new CompanionGoalReasoner.PlannedGoal(GoalType.GET_TORCHES, 0)), plan.goals());
        assertEquals("Wood, then torches?", plan.line());
        // act with no usable goal, no object, or broken JSON: no plan.
        assertFalse(CompanionGoalReasoner.parsePlan("{\"act\": true, \"goals\": [{\"type\":\"dance\"}]}").act());
        assertFalse(CompanionGoalReasoner.parsePlan("You said Decide now.").act());
        assertFalse(CompanionGoalReasoner.parsePlan("{\"act\": true, \"goals\": [").act());
    }

    private static int logs(class_1263 inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (inventory.method_5438(slot).method_31574(class_1802.field_8583)) {
                count += inventory.method_5438(slot).method_7947();
            }
        }
        return count;
    }
}
