package com.rentaren.corecompanion.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.CompanionPathSyncPayload;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_243;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Job 36: the status HUD panel drawn each frame from the server's status, and the path overlay drawn after the entities. */
class StatusHudTest {
    @Test
    void theHudShowsHerStatusFromTheServer() throws Throwable {
        InHost.run(StatusHudTest.class, "hud");
    }

    @Test
    void thePathOverlayDrawsTheSyncedPathOnlyWithPathDebugOn() throws Throwable {
        InHost.run(StatusHudTest.class, "pathOverlay");
    }

    private static CompanionEntity spawned(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        return host.companion();
    }

    static void hud(InHost host) {
        // With the third navigation flag off, no path goal line joins the panel, so the exact text
        // below holds.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withCompanionStatusHud(true).withBaritoneNavigationOptions(true, true, false));
        spawned(host);
        host.type("/corecompanion action follow");
        String shown = host.type("!hud");
        // The panel lines come in a fixed order. The match stops before the food value.
        assertTrue(shown.contains("[hud]\n  Companion\n  Mood: Neutral   busy\n  Job: follow 4\n  HP 20/20  Food "), shown);

        // Nothing is drawn over an open screen, nor with the HUD turned off.
        host.type("!modmenu");
        assertTrue(host.type("!hud").contains("[hud] (nothing drawn)"));
        host.type("!close");
        assertTrue(host.type("!hud").contains("Mood: Neutral"));
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withCompanionStatusHud(false));
        assertTrue(host.type("!hud").contains("[hud] (nothing drawn)"));
    }

    static void pathOverlay(InHost host) {
        CompanionEntity companion = spawned(host);
        // What the Baritone backend sends while she walks a path (the host runs without Baritone); a repeated waypoint draws nothing.
        CompanionPathSyncPayload path = new CompanionPathSyncPayload(companion.method_5628(),
            List.of(new class_2338(0, 64, 0), new class_2338(0, 64, 0), new class_2338(0, 64, 3), new class_2338(3, 64, 3)),
            List.of(new class_2338(5, 64, 5)), List.of(), List.of("goal 3 64 3"));

        // With the third flag off, the path still arrives but no lines are drawn and the goal is
        // not shown in the HUD.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withBaritoneNavigationOptions(true, true, false));
        CoreCompanionNetworking.sendCompanionPathSync(companion, path);
        host.game.tick(1);
        assertTrue(host.game.worldVertices.isEmpty(), host.game.worldVertices.toString());
        assertFalse(host.type("!hud").contains("goal 3 64 3"));

        // Turning the flag on draws the path already received on the next tick, without sending it
        // again.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withBaritoneNavigationOptions(true, true, true));
        host.game.tick(1);
        List<Vector3f> lines = host.game.worldVertices.get("lines");
        // Two path segments and the twelve edges of the block to break, two vertices each, seen from the camera.
        assertEquals(2 * 2 + 12 * 2, lines.size());
        class_243 eye = host.game.client.field_1724.method_33571();
        // Vertices are relative to the camera: the first is the centre of block (0, 64, 0), which
        // is (0.5, 64.5, 0.5), minus the eye position.
        Vector3f first = new Vector3f((float) (0.5 - eye.field_1352), (float) (64.5 - eye.field_1351), (float) (0.5 - eye.field_1350));
        assertTrue(first.equals(lines.getFirst(), 1e-4F), lines.getFirst().toString());
        String shown = host.type("!hud");
        assertTrue(shown.contains("\n  goal 3 64 3"), shown);

        // An empty snapshot clears her path.
        CoreCompanionNetworking.sendCompanionPathSync(companion, new CompanionPathSyncPayload(companion.method_5628(), List.of(), List.of(), List.of(), List.of()));
        host.game.tick(1);
        assertTrue(host.game.worldVertices.isEmpty(), host.game.worldVertices.toString());
    }
}
