/*
 * Checks that vanilla /tp finds the companion by name. She is spawned, set to stay and moved to
 * (12.5, 64, -7.5), and /tp Mita takes the player there. When she is renamed Steve, /tp Steve
 * resolves to the player himself. When she is renamed Mira, lower-case /tp mira finds her and
 * Companion no longer does. Finally, a command source built for the player lists the names offered
 * for completion.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;

import java.util.List;

import net.minecraft.class_2168;

import org.junit.jupiter.api.Test;

/** Job 35: her names ("Mita" and her configured name) work in vanilla entity selectors and their suggestions. */
class EntitySelectorTest {
    @Test
    void aVanillaCommandFindsHerByName() throws Throwable {
        InHost.run(EntitySelectorTest.class, "scenario");
    }

    private static List<Double> playerAt(InHost host) {
        return List.of(host.game.player.method_23317(), host.game.player.method_23318(), host.game.player.method_23321());
    }

    private static void rename(InHost host, String name) {
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().toBuilder().companionName(name).buildSanitized());
        // The game runs 20 ticks after the new name is applied, before the next command is typed.
        host.game.tick(20);
    }

    static void scenario(InHost host) {
        host.type("/corecompanion spawn", "/corecompanion action stay");
        // She is moved right after stay is set, so she remains at the spot the player teleports
        // to.
        host.companion().method_5808(12.5, 64, -7.5, 0.0F, 0.0F);

        String shown = host.type("/tp Mita");
        assertTrue(shown.contains("Teleported Steve to Companion"), shown);
        assertEquals(List.of(12.5, 64.0, -7.5), playerAt(host));

        // An online player's name comes before hers: named Steve, "/tp Steve" takes the player to himself.
        rename(host, "Steve");
        host.game.player.method_5808(0.5, 64, 0.5, 0.0F, 0.0F);
        assertTrue(host.type("/tp Steve").contains("Teleported Steve to Steve"));
        // He has not moved from 0.5, 64, 0.5, where he was just placed.
        assertEquals(List.of(0.5, 64.0, 0.5), playerAt(host));

        rename(host, "Mira");
        host.type("/tp mira");
        // Lower-case mira matches the configured Mira.
        assertEquals(List.of(12.5, 64.0, -7.5), playerAt(host));
        assertTrue(host.type("/tp Companion").contains("No entity was found"));

        // Completing an entity argument offers her names.
        class_2168 source = new class_2168(host.game.server, host.game.world, host.game.player.method_19538(), host.game.player, 4);
        // Mita comes first, then the current name. Steve, the earlier name, is no longer offered.
        assertEquals(List.of("Mita", "Mira"), List.copyOf(source.method_9269()));
    }
}
