package com.rentaren.corecompanion.memory;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import org.junit.jupiter.api.Test;

/** Job 13: places remembered where the player stands, listed, and walked to; the waypoint panel. */
class RememberPlacesTest {
    @Test
    void remembersPlacesWhereThePlayerStandsAndSheWalksToEach() throws Throwable {
        InHost.run(RememberPlacesTest.class, "places");
    }

    @Test
    void theWaypointPanelSavesRenamesSendsHerAndDeletes() throws Throwable {
        InHost.run(RememberPlacesTest.class, "panel");
    }

    static void places(InHost host) {
        bonded(host);
        host.type("/tp 20 64 -10");
        String base = host.type("/corecompanion remember base");
        assertTrue(base.contains("Memory: remembered base `base` at 20, 64, -10 (minecraft:overworld)."), base);
        host.type("/tp -15 64 12", "/corecompanion action remember_location farm wheat", "/tp 0 64 0");
        String all = host.type("/corecompanion action locations");
        assertTrue(all.contains("base `base` at 20, 64, -10") && all.contains("farm `wheat` at -15, 64, 12"), all);
        String farms = host.type("/corecompanion action locations farm");
        assertTrue(farms.contains("farm `wheat`") && !farms.contains("`base`"), farms);

        assertTrue(host.type("/corecompanion action go_home").contains("going to remembered base `base` at 20 64 -10"));
        assertTrue(host.until(() -> near(host.companion(), 20, -10), 600), "she did not reach the base");
        // With no name, go_farm takes the first farm; a name matches loosely ("the_wheat" is "wheat").
        assertTrue(host.type("/corecompanion action go_farm").contains("remembered farm `wheat`"));
        assertTrue(host.until(() -> near(host.companion(), -15, 12), 600), "she did not reach the farm");
        assertTrue(host.type("/corecompanion action goto_memory the_wheat").contains("remembered farm `wheat`"));
        String unknown = host.type("/corecompanion action goto_memory lighthouse");
        assertTrue(unknown.contains("No remembered base, farm, or coordinate matched `lighthouse`"), unknown);

        // Remembering a name again moves it; "home" is a base named home; a plan is kept as a note.
        host.type("/tp 3 64 3", "/corecompanion remember base");
        String moved = host.type("/corecompanion action locations base");
        assertTrue(moved.contains("base `base` at 3, 64, 3") && !moved.contains("20, 64, -10"), moved);
        assertTrue(host.type("/corecompanion remember home").contains("remembered base `home` at 3, 64, 3"));
        // Names written in another script stay apart.
        host.type("/tp 5 64 5", "/corecompanion remember coordinate 東京", "/tp -5 64 9", "/corecompanion remember coordinate 大阪");
        String scripts = host.type("/corecompanion action locations coordinate");
        assertTrue(scripts.contains("`東京` at 5, 64, 5") && scripts.contains("`大阪` at -5, 64, 9"), scripts);
        String events = CompanionPersistentMemory.describeForPrompt(host.game.player, null);
        assertTrue(events.contains("remember coordinate `東京`") && events.contains("remember coordinate `大阪`"), events);
        assertTrue(host.type("/corecompanion remember plan build a bridge").contains("Memory: remembered plan: build a bridge."));
    }

    static void panel(InHost host) {
        bonded(host);
        host.type("/tp 8 64 30");
        host.until(() -> near(host.companion(), 8, 30), 600);
        host.type("!sneak use");
        assertTrue(host.type("!click Waypoints").contains("[screen] Waypoints"));
        // The empty name field, then the name typed into it.
        host.type("!click", "!type camp", "!click Save here");
        assertTrue(host.type("/corecompanion action locations").contains("coordinate `camp` at 8, 64, 30"));

        // The list is drawn, not made of widgets: the player clicks the row's name (Go) with the mouse.
        host.type("/tp 0 64 0");
        host.until(() -> near(host.companion(), 0, 0), 600);
        host.type("!sneak use", "!click Waypoints", "!click [c] camp");
        assertTrue(host.until(() -> near(host.companion(), 8, 30), 600), "she did not go to the waypoint");

        host.type("/tp 8 64 28", "!sneak use", "!click Waypoints");
        // Ren selects the row and copies its name into the field; Rename sends the new name.
        host.type("!click Ren #" + row(host, "camp"), "!type fire", "!click Rename");
        String renamed = host.type("/corecompanion action locations");
        assertTrue(renamed.contains("coordinate `campfire`") && !renamed.contains("`camp`"), renamed);
        host.type("!click Del #" + row(host, "campfire"));
        assertFalse(host.type("/corecompanion action locations").contains("campfire"));
    }

    private static void bonded(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion setup female", "/corecompanion start bonded");
            host.await("is here with you");
        }
    }

    /** The waypoint panel's row of that place, counted from 1 (each row draws its own Go, Ren and Del). */
    private static int row(InHost host, String name) {
        return CompanionPersistentMemory.listRememberedLocations(host.game.player).stream()
            .map(CompanionPersistentMemory.RememberedLocationView::name).toList().indexOf(name) + 1;
    }

    private static boolean near(CompanionEntity companion, int x, int z) {
        return companion.method_5649(x + 0.5, companion.method_23318(), z + 0.5) < 4.0;
    }
}
