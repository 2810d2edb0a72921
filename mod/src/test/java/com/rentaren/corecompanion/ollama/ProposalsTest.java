package com.rentaren.corecompanion.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.planner.GoalType;

import java.util.List;

import net.minecraft.class_2246;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/**
 * Job 16: her proposed plans and /corecompanion proposal yes|no. A "get ready"-style request goes to
 * CompanionGoalReasoner; the model's plan (JSON) names the goals the request's words name, and becomes her offer.
 */
class ProposalsTest {
    @Test
    void anAcceptedProposalRunsItsPlanADeclinedOrLateOneDoesNot() throws Throwable {
        InHost.run(ProposalsTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        host.type("/corecompanion setup female", "/corecompanion start bonded");
        host.await("Companion: You said You have just been summoned");
        // A request naming no goal gets no plan; she asks what they'd like (once her 8 s speech gap after the
        // greeting is over).
        Thread.sleep(8100);
        host.type("get ready for the nether");
        String vague = host.await("Companion: You said The player asked you to get ready");
        assertTrue(vague.contains("Companion: You said The player asked you to get ready"), vague);
        // A vague request leaves no offer to answer.
        assertTrue(host.type("/corecompanion proposal yes").contains("There's no plan to answer right now."));

        // Its words name wood: she offers to get wood.
        String offer = host.type("gear me up, we need wood") + host.await("[Yes]   [No]");
        assertTrue(offer.contains("[Yes]   [No]"), offer);
        host.type("/corecompanion proposal no");
        // A declined offer starts nothing.
        assertFalse(host.companion().getGoalTaskExecutor().isRunning());
        // An answer after the 30 s window starts nothing, and uses the offer up.
        host.type("gear me up, we need wood");
        host.await("[Yes]   [No]");
        // The 30 s window is 600 ticks at 20 per second; 601 is one past it.
        host.type("!tick 601", "/corecompanion proposal yes");
        assertFalse(host.companion().getGoalTaskExecutor().isRunning());
        // The late yes used the offer up, so a second yes finds none.
        assertTrue(host.type("/corecompanion proposal yes").contains("There's no plan to answer right now."));

        // The block placed here must be gone once the accepted plan finishes.
        host.game.world.method_8652(new class_2338(4, 64, 4), class_2246.field_10431.method_9564(), 3);
        host.type("gear me up, we need wood");
        host.await("[Yes]   [No]");
        host.type("/corecompanion proposal yes");
        assertTrue(host.companion().getGoalTaskExecutor().status().contains("get 1 wood plank"), host.companion().getGoalTaskExecutor().status());
        host.await("[toast] Goal complete: get 1 wood plank");
        assertTrue(host.game.world.method_8320(new class_2338(4, 64, 4)).method_26215(), "the accepted plan cut no wood");
    }

    @Test
    void theModelsPlanKeepsOnlyKnownGoalsAndNeverDeathDropRecovery() {
        // The object is found inside surrounding text, and "yes" counts as act. Unknown "dance"
        // and recover_death_drops are dropped, torches with no amount get 0, and the line is
        // trimmed.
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
}
