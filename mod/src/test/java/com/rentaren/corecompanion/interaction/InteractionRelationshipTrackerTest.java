/*
 * Unit-tests InteractionRelationshipTracker without a running game. A temp folder is the config
 * directory, and levels rise through recorded interactions. Each milestone is reported once,
 * progress names the next level and recent events, and a seed to BONDED leaves no next level.
 */
package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractionRelationshipTrackerTest {
    @TempDir
    Path configDir;

    @Test
    void levelRisesWithInteractionsAndReportsEachMilestoneOnce() {
        // Set before load, so that load sees the temp folder and each run starts with no saved
        // relationships.
        System.setProperty("fabric.configDir", configDir.toString());
        InteractionRelationshipTracker.load();
        UUID player = UUID.randomUUID();
        assertEquals(RelationshipLevel.STRANGER, InteractionRelationshipTracker.getLevel(player));

        int milestones = 0;
        // Across three talks of weight 1 exactly one call returns a milestone, a level-up to
        // ACQUAINTANCE; the other calls return null.
        for (int i = 0; i < 3; i++) {
            InteractionRelationshipTracker.RelationshipMilestone m = InteractionRelationshipTracker.recordInteraction(player, "talk", 1);
            if (m != null) {
                milestones++;
                assertEquals(RelationshipLevel.ACQUAINTANCE, m.level());
                assertTrue(m.levelUp());
            }
        }
        assertEquals(1, milestones);
        // A fourth talk does not reach FRIEND, so no milestone comes back.
        assertNull(InteractionRelationshipTracker.recordInteraction(player, "talk", 1));
        InteractionRelationshipTracker.RelationshipProgress progress =
            InteractionRelationshipTracker.progress(player, InteractionRelationshipTracker.getLevel(player));
        assertEquals(RelationshipLevel.FRIEND, progress.nextLevel());
        assertTrue(progress.recentEvents().contains("talk"));

        InteractionRelationshipTracker.seedAtLeast(player, RelationshipLevel.BONDED);
        // BONDED is the top, so progress there has a null nextLevel.
        assertNull(InteractionRelationshipTracker.progress(player, RelationshipLevel.BONDED).nextLevel());
    }
}
