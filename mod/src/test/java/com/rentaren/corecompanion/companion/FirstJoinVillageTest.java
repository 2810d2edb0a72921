/*
 * Tests the village start in a host. With no village near, the start only sets the mode to VILLAGE
 * and makes no candidates. After a plains village is placed at (40, 64, 10), a second request
 * spawns three unowned candidates with distinct names within 16 blocks of it. A third request adds
 * none, and the player still has no companion. candidates collects live CompanionEntity instances
 * flagged as unowned village candidates.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** Job 2: the village start: with no village near she says to find one; near a village three strangers wait there. */
class FirstJoinVillageTest {
    @Test
    void aVillageStartFillsANearbyVillageWithThreeStrangers() throws Throwable {
        InHost.run(FirstJoinVillageTest.class, "scenario");
    }

    static void scenario(InHost host) {
        host.await("first-time setup");
        assertTrue(host.type("/corecompanion setup male").contains("How should Companion arrive?"));
        // Before any village exists, the reply only says to find one.
        assertTrue(host.type("/corecompanion start village").contains("Find a village to meet CoreCompanion candidates."));
        assertEquals(CompanionStartMode.Mode.VILLAGE, CompanionStartMode.modeFor(host.game.player));
        assertTrue(candidates(host).isEmpty());

        class_2338 village = new class_2338(40, 64, 10);
        host.type("/place structure minecraft:village_plains 40 64 10");
        assertTrue(host.type("/corecompanion start village").contains("Look for new faces among the villagers and win one over."));
        List<CompanionEntity> found = candidates(host);
        assertEquals(3, found.size());
        Set<String> names = new HashSet<>();
        for (CompanionEntity candidate : found) {
            // method_10262 is compared with 16 * 16 = 256, a squared bound of 16 blocks.
            assertTrue(candidate.method_24515().method_10262(village) < 16 * 16, candidate.method_24515().toString());
            // The names go into a set, so a size of 3 means no two candidates share a name.
            names.add(candidate.method_5476().getString());
        }
        assertEquals(3, names.size());
        // Asked again, the village is already full.
        host.type("/corecompanion start village");
        assertEquals(3, candidates(host).size());
        // Candidates don't count as his companion, so getFor stays empty.
        assertTrue(CompanionManager.getFor(host.game.player).isEmpty());
    }

    private static List<CompanionEntity> candidates(InHost host) {
        List<CompanionEntity> found = new ArrayList<>();
        for (class_1297 entity : host.game.world.method_27909()) {
            if (entity instanceof CompanionEntity companion && companion.method_5805() && companion.isUnownedVillageCandidate()) {
                found.add(companion);
            }
        }
        return found;
    }
}
