package com.rentaren.corecompanion.client.voice;

import com.rentaren.corecompanion.client.CoreCompanionClient;
import com.rentaren.corecompanion.network.SpeakPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

/**
 * Client wiring for voice input and spoken replies.
 *
 * One keybind, V by default, toggles listening through
 * {@link VoiceInputController}; lines the server sends are spoken with
 * {@link CompanionTtsService}.
 */
public final class CoreCompanionVoiceClient {
    private static class_304 voiceAskKey;

    private CoreCompanionVoiceClient() {
    }

    public static void register() {
        voiceAskKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.core_companion.voice_ask",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_V,
                CoreCompanionClient.KEY_CATEGORY
        ));

        // Speak lines the server sends to this client.
        ClientPlayNetworking.registerGlobalReceiver(SpeakPayload.ID,
                (payload, context) -> CompanionTtsService.speak(payload.text()));

        ClientTickEvents.END_CLIENT_TICK.register(CoreCompanionVoiceClient::tick);
    }

    private static void tick(class_310 client) {
        // Drains every queued press this tick, so two presses in one tick toggle twice rather than
        // once.
        while (voiceAskKey.method_1436()) {
            // Voice questions only make sense in-world with no screen open.
            if (client.field_1724 != null && client.field_1755 == null) {
                VoiceInputController.toggle(client);
            }
        }
    }
}
