package com.rentaren.corecompanion.client.vision;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.Loopback;
import com.rentaren.corecompanion.memory.VisionContextStore;
import com.rentaren.corecompanion.ollama.PromptDebugDumper;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Job 10: with vision on, the client's screenshot (scaled to 640 wide) is described by the vision model (the LLM
 * stand-in says what it got), the summary goes to the server and into the chat prompt; the look key asks at once.
 */
class VisionTest {
    @Test
    void theScreenIsDescribedSentToTheServerAndPutIntoTheChatPrompt() throws Throwable {
        InHost.run(VisionTest.class, "described");
    }

    @Test
    void withoutAVisionModelTheLookKeySaysSoAndNothingIsSent() throws Throwable {
        InHost.run(VisionTest.class, "noModel");
    }

    static void described(InHost host) throws Exception {
        spawn(host);
        Loopback.configure("core_companion.json", "vision", true, "visionModel", "llava", "promptDebugDumps", true);
        String shown = host.type("/corecompanion reload");
        // Polls up to 400 because the capture, description and send to the server happen after the
        // reload returns. 640x360 is the screenshot after scaling to 640 wide.
        assertTrue(host.until(() -> VisionContextStore.describe(host.game.player)
            .contains("A 640x360 view of the game screen."), 400), VisionContextStore.describe(host.game.player));
        // Output that arrived during the wait carries the warning that the vision and chat models
        // differ.
        shown += host.output();
        assertTrue(shown.contains("Vision and chat use different models"), shown);

        shown = host.type("!key vision_capture");
        assertTrue(shown.contains("Taking a look..."), shown);

        host.type("what do you see?");
        host.await("Companion: You said what do you see");
        String prompt = Files.readString(PromptDebugDumper.debugDirectory().resolve("last_chat_prompt.txt"));
        assertTrue(prompt.contains("What you can see right now:\nVisual summary from about"), prompt);
        assertTrue(prompt.contains("A 640x360 view of the game screen."), prompt);
        Loopback.configure("core_companion.json", "vision", false);
        host.type("/corecompanion reload");
    }

    static void noModel(InHost host) throws Exception {
        spawn(host);
        // An empty vision model is what makes the look key refuse.
        Loopback.configure("core_companion.json", "visionModel", "");
        host.type("/corecompanion reload");
        VisionContextStore.clearForPlayer(host.game.player.method_5667());
        String shown = host.type("!key vision_capture");
        assertTrue(shown.contains("Set a vision model in the CoreCompanion config to use the look key."), shown);
        // The condition is never true, so this only lets 100 pass; any capture that had been sent
        // would have reached the store by then.
        host.until(() -> false, 100);
        assertTrue(VisionContextStore.describe(host.game.player).startsWith("No recent visual summary"));
    }

    private static void spawn(InHost host) {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
    }
}
