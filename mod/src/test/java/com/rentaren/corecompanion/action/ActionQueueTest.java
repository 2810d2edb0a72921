/*
 * Drives the companion's action commands by typing chat lines in the host game, then checks both
 * the text shown and the state of her CompanionActionController. Each scenario first calls ready,
 * which bonds a companion once per JVM and then resets positions and stops any action. The three
 * scenarios share one game, but each starts from the same spot. Running actions are waited for
 * with host.until, which ticks the game until the condition holds.
 */
package com.rentaren.corecompanion.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_2246;
import net.minecraft.class_2338;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 19: follow, stay, stop, status, surface, the action queue and the action queue panel. */
class ActionQueueTest {
    @Test
    void followStayStopAndSurfaceTakeHerWhereSheIsTold() throws Throwable {
        InHost.run(ActionQueueTest.class, "moves");
    }

    @Test
    void theQueueRunsInTurnShowsInItsPanelAndStopEmptiesIt() throws Throwable {
        InHost.run(ActionQueueTest.class, "queue");
    }

    @Test
    void aFailedQueuedActionDropsTheRestAndBadLinesAreRefused() throws Throwable {
        InHost.run(ActionQueueTest.class, "failures");
    }

    /** A bonded companion (the panel needs a friend), idle beside the player at the spawn point. */
    private static CompanionEntity ready(InHost host) {
        // Only the first scenario in this JVM creates her; later scenarios reuse the same
        // companion because the game is shared.
        if (host.companion() == null) {
            host.type("/corecompanion setup female", "/corecompanion start bonded");
            host.await("is here with you");
            // mine and harvest are debug commands.
            CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(true));
        }
        CompanionEntity companion = host.companion();
        // The player stands at the spawn point and the companion two blocks along z, so every
        // scenario measures distances from the same start.
        host.game.player.method_5808(0.5, 64, 0.5, 0.0F, 0.0F);
        companion.method_5814(0.5, 64, 2.5);
        // Stopping clears anything a previous scenario left running or queued.
        host.type("/corecompanion action stop");
        return companion;
    }

    static void moves(InHost host) {
        CompanionEntity companion = ready(host);
        // The player moves 14 blocks away along x, so follow has to walk her over.
        host.game.player.method_5808(14.5, 64, 0.5, 0.0F, 0.0F);
        assertTrue(host.type("/corecompanion action follow 3").contains("following you from about 3 block(s) away"));
        // A squared distance of 16 means within 4 blocks, which is the follow distance of 3 plus a
        // block of slack; 400 ticks bound the walk.
        assertTrue(host.until(() -> companion.method_5858(host.game.player) <= 16.0D, 400));
        assertTrue(host.type("/corecompanion action status").contains("Companion action: follow 3."));

        assertTrue(host.type("/corecompanion action stay").contains("sitting and staying"));
        // Staying takes effect at once, so the controller is not busy and the last result already
        // reads DONE.
        assertTrue(companion.isStaying());
        assertFalse(companion.getActionController().isBusy());
        assertTrue(host.type("/corecompanion action status").contains("Last result: DONE: stay: Staying here until told otherwise."));
        assertTrue(host.type("/corecompanion action stop").contains("Stopped companion action."));
        assertFalse(companion.isStaying());

        // Down in a pocket under the ground, surface takes her up to the top of her column.
        host.game.world.method_8652(new class_2338(14, 59, 6), class_2246.field_10124.method_9564(), 3);
        // With the line above, this sets the blocks at y 59 and 60 of column 14, 6, which makes
        // the pocket that the comment above describes.
        host.game.world.method_8652(new class_2338(14, 60, 6), class_2246.field_10124.method_9564(), 3);
        // She is put inside the pocket, below the ground surface at y 64.
        companion.method_5814(14.5, 59, 6.5);
        assertTrue(host.type("/corecompanion action surface").contains("safe loaded route to the surface"));
        // Success is read from the HUD outcome line, which holds the last completion text once
        // surface has ended.
        assertTrue(host.until(() -> companion.getActionController().hudLastOutcomeLine().equals("DONE: surface: Reached the surface."), 400));
        // Arrival counts within 1.5 blocks of the spot above the ground (y 64).
        assertTrue(companion.method_23318() > 63.0D, "y=" + companion.method_23318());
    }

    static void queue(InHost host) {
        CompanionEntity companion = ready(host);
        CompanionActionController controller = companion.getActionController();
        // Two ripe wheat crops, at 6 64 0 and 6 64 1, give harvest 2 something to finish.
        host.crop(6, 0, true);
        host.crop(6, 1, true);
        // Mining 8 dirt keeps the controller busy, so the harvest typed next is queued behind it
        // instead of started.
        host.type("/corecompanion action mine dirt 8 3");
        assertTrue(host.type("/corecompanion action queue harvest 2 8").contains("harvest 2 8 (will run after current action finishes)."));
        assertTrue(host.type("/corecompanion action queue").contains("Companion action queue: harvest 2 8."));
        // The panel opens from her interaction screen and must list both the running mine action
        // and the waiting harvest.
        String panel = host.type("!sneak use", "!click Action Queue");
        assertTrue(panel.contains("mine minecraft:dirt (") && panel.contains("harvest 2 8"), panel);

        // Stop from the panel ends the running action and drops what waited behind it.
        host.type("!click Stop");
        // After Stop the queue is empty, and the mine ends as PARTIAL_STOP rather than FAILURE;
        // the harvest behind it never ran.
        assertEquals(List.of(), controller.queuedLabels());
        assertEquals(CompanionActionController.CompletionKind.PARTIAL_STOP, controller.lastActionCompletion().kind());
        assertEquals("mine minecraft:dirt was stopped.", controller.lastActionCompletion().message());

        // Left alone, the queued harvest starts once the mining is done.
        host.type("/corecompanion action mine dirt 1 3", "/corecompanion action queue harvest 2 8");
        // Mining only 1 dirt ends quickly, so the queued harvest starts by itself; 1200 ticks
        // leave room for both actions.
        assertTrue(host.until(() -> controller.lastActionCompletion().message().startsWith("Harvested 2 mature crop(s)"), 1200));
        // Checks the block at the first crop's position, which the harvest should have broken.
        assertTrue(host.game.world.method_8320(new class_2338(6, 64, 0)).method_26215());
        assertTrue(controller.queuedLabels().isEmpty());
    }

    static void failures(InHost host) {
        CompanionEntity companion = ready(host);
        CompanionActionController controller = companion.getActionController();
        // Before anything is queued, clear reports an empty queue, and queue mine without a block
        // id is refused with the usage line.
        assertTrue(host.type("/corecompanion action queue clear").contains("Companion action queue is already empty."));
        assertTrue(host.type("/corecompanion action queue mine").contains("Use `mine <block_id> [amount] [radius]`."));

        // Queuing only records a label; the unknown block id is found when that entry's turn
        // comes, after mining 2 dirt finishes.
        host.type("/corecompanion action mine dirt 2 3", "/corecompanion action queue mine nope", "/corecompanion action queue surface");
        // Queued labels keep the order in which they were typed.
        assertEquals(List.of("mine nope", "surface"), controller.queuedLabels());
        // When mine nope fails, the controller also drops the surface entry behind it, so the
        // queue ends up empty.
        assertTrue(host.until(() -> controller.lastActionCompletion() != null
                && controller.lastActionCompletion().kind() == CompanionActionController.CompletionKind.FAILURE, 1200));
        assertEquals("Unknown block id `minecraft:nope`.", controller.lastActionCompletion().message());
        assertTrue(controller.queuedLabels().isEmpty());

        // A second mine keeps the controller busy while surface waits, so clear has one entry to
        // remove.
        host.type("/corecompanion action mine dirt 2 3", "/corecompanion action queue surface");
        assertTrue(host.type("/corecompanion action queue clear").contains("Cleared companion action queue."));
        assertTrue(controller.queuedLabels().isEmpty());
    }
}
