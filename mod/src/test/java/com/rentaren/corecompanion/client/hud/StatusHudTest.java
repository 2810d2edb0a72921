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

    private static List<String> drawn(InHost host) {
        return host.game.hud.texts.stream().map(text -> text.text()).toList();
    }

    static void hud(InHost host) {
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withCompanionStatusHud(true).withBaritoneNavigationOptions(true, true, false));
        spawned(host);
        host.type("/corecompanion action follow");
        List<String> shown = drawn(host);
        assertTrue(shown.containsAll(List.of("Companion", "Mood: Neutral", "busy", "Job: follow 4")), shown.toString());
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("HP 20/20  Food ")), shown.toString());

        // Nothing is drawn over an open screen, nor with the HUD turned off.
        host.type("!modmenu");
        assertEquals(List.of(), drawn(host));
        host.type("!close");
        assertFalse(drawn(host).isEmpty());
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withCompanionStatusHud(false));
        host.game.tick(1);
        assertEquals(List.of(), drawn(host));
    }

    static void pathOverlay(InHost host) {
        CompanionEntity companion = spawned(host);
        // What the Baritone backend sends while she walks a path (the host runs without Baritone); a repeated waypoint draws nothing.
        CompanionPathSyncPayload path = new CompanionPathSyncPayload(companion.method_5628(),
            List.of(new class_2338(0, 64, 0), new class_2338(0, 64, 0), new class_2338(0, 64, 3), new class_2338(3, 64, 3)),
            List.of(new class_2338(5, 64, 5)), List.of(), List.of("goal 3 64 3"));

        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withBaritoneNavigationOptions(true, true, false));
        CoreCompanionNetworking.sendCompanionPathSync(companion, path);
        host.game.tick(1);
        assertTrue(host.game.worldVertices.isEmpty(), host.game.worldVertices.toString());
        assertFalse(drawn(host).contains("goal 3 64 3"));

        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withBaritoneNavigationOptions(true, true, true));
        host.game.tick(1);
        List<Vector3f> lines = host.game.worldVertices.get("lines");
        // Two path segments and the twelve edges of the block to break, two vertices each, seen from the camera.
        assertEquals(2 * 2 + 12 * 2, lines.size());
        class_243 eye = host.game.client.field_1724.method_33571();
        Vector3f first = new Vector3f((float) (0.5 - eye.field_1352), (float) (64.5 - eye.field_1351), (float) (0.5 - eye.field_1350));
        assertTrue(first.equals(lines.getFirst(), 1e-4F), lines.getFirst().toString());
        assertTrue(drawn(host).contains("goal 3 64 3"), drawn(host).toString());

        // An empty snapshot clears her path.
        CoreCompanionNetworking.sendCompanionPathSync(companion, new CompanionPathSyncPayload(companion.method_5628(), List.of(), List.of(), List.of(), List.of()));
        host.game.tick(1);
        assertTrue(host.game.worldVertices.isEmpty(), host.game.worldVertices.toString());
    }
}
