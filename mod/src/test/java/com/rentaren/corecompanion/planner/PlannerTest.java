package com.rentaren.corecompanion.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;

import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2609;

import org.junit.jupiter.api.Test;

/** Job 15 (its chat phrase in ChatTest): plans from a reply's plan tag and a menu job run their steps; the planner's rules. */
class PlannerTest {
    /**
     * InHost.run is handed the scenario method's name as a string, so renaming tagAndMenu breaks
     * this test.
     */
    @Test
    void aReplysPlanTagAndAMenuJobStartPlansAndAnUnreadyShelterDoesNot() throws Throwable {
        InHost.run(PlannerTest.class, "tagAndMenu");
    }

    static void tagAndMenu(InHost host) throws Exception {
        bonded(host);
        // Four logs in two columns of two, at x -6 and -5. That is exactly the doubled batch, so
        // once she gathers them no logs are left near her for the wood run.
        placeLogs(host, -6, -6, 4);
        // Taken before the plan, so the check below asks for exactly four more than she already
        // held.
        int before = logs(host.game.player.method_31548());
        // The stand-in's reply repeats the player's words, so the plan tag below is hers. Bonded, she doubles
        // the batch (a relationship perk).
        Thread.sleep(1600);
        String tagged = host.type("COMPANION_PLAN: {\"goal\":\"get_wood\",\"amount\":2,\"output\":\"logs\"}");
        assertTrue(host.await("Companion plan: Started planner goal: get 4 logs.").contains("Started planner goal: get 4 logs."), tagged);
        assertTrue(host.until(() -> logs(host.game.player.method_31548()) == before + 4, 3000), "the tagged plan gave no logs");
        host.await("[toast] Goal complete: get 4 logs");

        // A menu job: with no logs left near her the wood run starts, then fails with a toast.
        host.until(() -> host.companion().method_5858(host.game.player) < 9.0, 600);
        host.type("!sneak use");
        String menu = host.type("!click Wood Run");
        // The wood run asks for 8 logs, and the four placed above are already in the player's
        // pack.
        assertTrue(menu.contains("Started planner goal: wood run for 8 logs."), menu);
        assertTrue(host.await("[toast] Goal failed").contains("couldn't find any #minecraft:logs"));

        // An unready shelter (no materials, no room) does not start: she says why.
        Thread.sleep(1600);
        // Read before typing, so the awaited line is her exact words. A blank problem would mean
        // the shelter is ready, which this scenario must not be.
        String problem = BuildShelterGoal.readinessProblem(host.game.player, host.companion());
        host.type("build me a shelter please");
        String shelter = host.await("Companion: " + problem);
        assertTrue(!problem.isBlank() && shelter.contains("Companion: " + problem), shelter);
        // A refused goal leaves nothing running.
        assertFalse(host.companion().getGoalTaskExecutor().isRunning());
    }

    @Test
    void smeltingCountsTheOreAlreadyInTheFurnaceOnce() throws Throwable {
        InHost.run(PlannerTest.class, "smelt");
    }

    static void smelt(InHost host) throws Exception {
        bonded(host);
        host.type("/give minecraft:furnace", "!hold minecraft:furnace", "!place 2 63 2");
        // Read at y 64, one above the coordinates given to !place.
        class_2609 furnace = (class_2609) host.game.world.method_8321(new class_2338(2, 64, 2));
        // 4 raw iron already in the furnace and 4 in her pack need one coal for the 8.
        furnace.method_5447(0, InHost.stack("minecraft:raw_iron", 4));
        host.companion().getBackpackInventory().method_5447(0, InHost.stack("minecraft:raw_iron", 4));
        host.companion().getBackpackInventory().method_5447(1, InHost.stack("minecraft:coal", 1));
        Thread.sleep(1600);
        // At vanilla's 200 ticks per item, eight items need 1600 ticks; 1800 leaves some slack.
        host.type("please smelt my ores", "!tick 1800");
        String done = host.await("[toast] Goal");
        assertTrue(done.contains("[toast] Goal complete: smelt ores"), done);
        // Eight ingots: the four already inside plus her four, all smelted on the single coal.
        assertEquals(8, InHost.count(host.companion().getBackpackInventory(), "minecraft:iron_ingot"));
    }

    @Test
    void chatPhrasesAndDirectivesPickTheRightGoal() {
        // A request verb and a cue that she is asked are both needed; negations and questions never start a goal.
        assertEquals(Optional.empty(), GoalPlanner.detectPlayerRequest("we chop wood"));
        assertEquals(Optional.empty(), GoalPlanner.detectPlayerRequest("don't get me wood"));
        assertEquals(Optional.empty(), GoalPlanner.detectPlayerRequest("where did you get the wood"));
        GoalRequest logs = GoalPlanner.detectPlayerRequest("get me 300 logs").orElseThrow();
        assertEquals(GoalType.GET_WOOD, logs.type());
        assertEquals(GoalRequest.WoodOutput.LOGS, logs.woodOutput());
        // Amounts are capped: 300 becomes 256.
        assertEquals(256, logs.amount());
        assertEquals("get 8 logs", GoalPlanner.buildGoal(logs).orElseThrow().displayName());
        // The more specific goals are tested first.
        assertEquals(GoalType.FARM_CYCLE_DEPOSIT, type("please harvest the farm and stash it"));
        assertEquals(GoalType.WOOD_RUN, type("please make a wood run"));
        assertEquals(GoalType.LIGHT_AREA, type("please place torches around the area"));
        // A number written as a word counts: "two" gives 2.
        assertEquals(2, GoalPlanner.detectPlayerRequest("bring two torches please").orElseThrow().amount());
        assertEquals(GoalRequest.FoodTarget.MELON, GoalPlanner.detectPlayerRequest("get me some melon").orElseThrow().foodTarget());
        assertTrue(GoalPlanner.detectVaguePrepRequest("Gear me up for the nether"));

        // Directives: a bare name takes the default amount; JSON amounts are clamped; unknown or broken ones are refused.
        assertEquals(GetTorchesGoal.defaultAmount(), GoalPlanner.parseDirective("torches").orElseThrow().amount());
        // An amount of 0 rises to the floor of 1.
        assertEquals(1, GoalPlanner.parseDirective("{\"goal\":\"fish\",\"amount\":0}").orElseThrow().amount());
        // "type" is accepted in place of "goal", and an item id such as oak_log maps to the logs
        // output.
        assertEquals(GoalRequest.WoodOutput.LOGS, GoalPlanner.parseDirective("{\"type\":\"wood\",\"output\":\"oak_log\"}").orElseThrow().woodOutput());
        assertEquals(Optional.empty(), GoalPlanner.parseDirective("{\"goal\":\"dance\"}"));
        // Truncated JSON yields empty rather than an exception.
        assertEquals(Optional.empty(), GoalPlanner.parseDirective("{\"goal\":"));
        // Death-drop recovery is never planned from outside.
        assertEquals(Optional.empty(), GoalPlanner.parseDirective("recover_death_drops").flatMap(GoalPlanner::buildGoal));
        assertEquals(Optional.empty(), GoalPlanner.reasonedRequest(GoalType.RECOVER_DEATH_DROPS, 1));
        assertFalse(GoalPlanner.selectableGoalIds().contains("recover_death_drops"));
        // The count of goals a player may pick; adding or removing one must change it.
        assertEquals(21, GoalPlanner.selectableGoalIds().size());
        // Unlike parseDirective, where 0 becomes 1, a zero amount here falls back to the goal's
        // default.
        assertEquals(FishGoal.defaultAmount(), GoalPlanner.reasonedRequest(GoalType.FISH, 0).orElseThrow().amount());
    }

    private static GoalType type(String message) {
        return GoalPlanner.detectPlayerRequest(message).orElseThrow().type();
    }

    /**
     * A companion already present is reused without checking that she is bonded.
     */
    private static void bonded(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion setup female", "/corecompanion start bonded");
            host.await("is here with you");
        }
    }

    /** A column of oak logs two high, count logs in all, starting at (x, 64, z) and going east. */
    private static void placeLogs(InHost host, int x, int z, int count) {
        for (int i = 0; i < count; i++) {
            // For count 4 at x this fills (x,64), (x,65), (x+1,64) and (x+1,65). Flag 3 updates
            // neighbours and notifies clients.
            host.game.world.method_8652(new class_2338(x + i / 2, 64 + i % 2, z), class_2246.field_10431.method_9564(), 3);
        }
    }

    private static int logs(class_1263 inventory) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            // Only this one item is counted, the log placeLogs puts down.
            if (inventory.method_5438(slot).method_31574(class_1802.field_8583)) {
                count += inventory.method_5438(slot).method_7947();
            }
        }
        return count;
    }
}
