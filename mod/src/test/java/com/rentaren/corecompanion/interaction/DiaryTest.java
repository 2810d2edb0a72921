/*
 * Plays an in-game scenario through InHost in which the player, raised to CLOSE, asks the
 * companion for her diary twice. The first time no memory summary exists yet, so she only says she
 * has written nothing and no diary reaches the inventory. After three remembered places and 3600
 * ticks let a summary write an entry, the second ask puts a copied book titled "Companion's Diary"
 * in the player's inventory.
 */
package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.class_9302;
import net.minecraft.class_9334;
import org.junit.jupiter.api.Test;

/** Job 30: her diary book, a copy she hands over when she agrees, once her memory summaries hold something. */
class DiaryTest {
    @Test
    void withNothingWrittenSheSaysSoThenHandsOverHerDiary() throws Throwable {
        InHost.run(DiaryTest.class, "scenario");
    }

    static void scenario(InHost host) {
        class_3222 player = host.game.player;
        host.type("/corecompanion spawn", "!tick 40");
        InteractionRelationshipTracker.seedAtLeast(player.method_5667(), RelationshipLevel.CLOSE);
        // The reply can arrive after type returns, so the awaited text is appended and the check
        // searches both.
        assertTrue((host.type("!sneak use", "!click Ask For Her Diary") + host.await("not written anything")).contains("they asked to read your diary, but you have not written anything down yet"));
        assertEquals(null, diary(player.method_31548()));

        // The periodic memory summary (every 180 s, once four events wait) writes her first entry.
        host.type("/corecompanion remember base", "/corecompanion remember farm", "/corecompanion remember home", "!tick 3600");
        // The entry can appear some time after the ticks have run, so this polls
        // hasWrittenAnything with a bound of 400 instead of checking once.
        assertTrue(host.until(() -> CompanionDiaryService.hasWrittenAnything(player), 400));
        assertTrue((host.type("!sneak use", "!click Ask For Her Diary") + host.await("private diary")).contains("You said Steve is asking Companion to hand over a copy of her private diary"));
        class_9302 book = diary(player.method_31548());
        assertEquals("Companion's Diary", book.title().raw());
        // In written-book terms generation 0 is an original and 1 is a copy of it.
        assertEquals(1, book.generation());
        assertTrue(!book.pages().isEmpty());
    }

    /**
     * Returns the book component of the first slot that passes both the item check and isDiary, or
     * null when no slot does, which the first ask relies on.
     */
    private static class_9302 diary(class_1661 inventory) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_31574(class_1802.field_8360) && CompanionDiaryService.isDiary(stack)) {
                return stack.method_58694(class_9334.field_49606);
            }
        }
        return null;
    }
}
