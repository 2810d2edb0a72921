/*
 * Wires the client-side voice features. register binds voice-ask to V, forwards each incoming
 * SpeakPayload's text to CompanionTtsService.speak, and hooks tick to the end of every client
 * tick. register must run before the first tick, because tick reads voiceAskKey without a null
 * check.
 */
package com.rentaren.corecompanion.client.voice;

import com.rentaren.corecompanion.network.SpeakPayload;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

public final class CoreCompanionVoiceClient {
	private static class_304 voiceAskKey;

	private CoreCompanionVoiceClient() {
	}

	public static void register() {
		voiceAskKey = KeyBindingHelper.registerKeyBinding(new class_304(
			"key.core_companion.voice_ask",
			class_3675.class_307.field_1668,
			GLFW.GLFW_KEY_V,
			"category.core_companion"
		));
		ClientPlayNetworking.registerGlobalReceiver(SpeakPayload.ID, (payload, context) -> CompanionTtsService.speak(payload.text()));
		ClientTickEvents.END_CLIENT_TICK.register(CoreCompanionVoiceClient::tick);
	}

	private static void tick(class_310 client) {
		// Loops while method_1436 returns true, so several presses in one tick each reach toggle.
		// A press that fails the field check is consumed without effect.
		while (voiceAskKey.method_1436()) {
			if (client.field_1724 != null && client.field_1755 == null) {
				VoiceInputController.toggle(client);
			}
		}
	}
}
