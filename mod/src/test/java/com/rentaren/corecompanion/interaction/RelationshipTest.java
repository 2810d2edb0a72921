/*
 * Plays an in-game scenario through InHost in which the player offers bread from the menu until
 * the companion counts as a friend. Each offer moves the bread into her backpack. The Relationship
 * panel then shows the new level, the next one and the offer. The Job Board and Structures entries
 * open their panels.
 */
package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import org.junit.jupiter.api.Test;

/** Job 29: relationship growth from food offers, and the relationship, job board and structure panels. */
class RelationshipTest {
    @Test
    void offeredFoodRaisesHerToFriendWhichThePanelsShow() throws Throwable {
        InHost.run(RelationshipTest.class, "foodAndPanels");
    }

    static void foodAndPanels(InHost host) {
        CompanionEntity companion = spawned(host);
        UUID key = host.game.player.method_5667();
        String noFood = host.type("!sneak use", "!click Offer Food");
        // With nothing held, Offer Food only explains itself, before any bread is given.
        assertTrue(noFood.contains("Hold food in your main hand or off hand to offer it."), noFood);
        // A new companion is an acquaintance (3 points); a friend needs 12, and any food brings at least 3.
        for (int offer = 0; offer < 3 && !InteractionRelationshipTracker.getLevel(key).isAtLeast(RelationshipLevel.FRIEND); offer++) {
            int before = count(companion.getBackpackInventory(), class_1802.field_8261);
            host.type("!tick 20", "!sneak use", "!hold minecraft:bread", "!click Offer Food");
            // Each offer must move exactly one bread into her backpack and leave the main hand
            // empty.
            assertEquals(before + 1, count(companion.getBackpackInventory(), class_1802.field_8261));
            assertTrue(host.game.player.method_6047().method_7960());
        }
        assertEquals(RelationshipLevel.FRIEND, InteractionRelationshipTracker.getLevel(key));
        // Follow Me, missing for an acquaintance, is offered once she is a friend.
        assertTrue(host.type("!sneak use").contains("[Follow Me]"));

        String panel = host.type("!click Relationship");
        // "Offered Bread" is the recent event that the loop's offers recorded.
        assertTrue(panel.contains("Level: Friend") && panel.contains("Next: Close friend in") && panel.contains("Offered Bread"), panel);
        String board = host.type("!close", "!sneak use", "!click Job Board");
        assertTrue(board.contains("Inventory:"), board);
        host.type("!close", "!sneak use", "!click Structures");
        // Structures is checked by the title of the client's current screen rather than by output
        // text.
        assertTrue(host.game.client.field_1755.method_25440().getString().equals("Structure Templates"));
        host.type("!close");
    }

    /**
     * Adds up the stack sizes of every slot holding the item, so bread split over several stacks
     * still counts in full.
     */
    private static int count(class_1263 inventory, class_1792 item) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_31574(item)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    /**
     * Spawns only when no companion exists, and drains the output so later checks see only new
     * text.
     */
    private static CompanionEntity spawned(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn", "!tick 40");
        }
        host.output();
        return host.companion();
    }
}
