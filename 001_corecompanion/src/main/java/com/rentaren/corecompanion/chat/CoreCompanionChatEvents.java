/*
 * Routes ordinary server chat to the companion responder, after filtering out command-like text
 * and giving the lost-companion teleport handler first claim on each message.
 */
package com.rentaren.corecompanion.chat;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.companion.CompanionLostTeleportService;
import com.rentaren.corecompanion.ollama.CoreCompanionResponder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;

public final class CoreCompanionChatEvents {
	private CoreCompanionChatEvents() {
	}

	public static void register() {
		ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
			String content = message.method_44862().trim();

			if (content.isEmpty() || content.startsWith("/") || content.startsWith("#")) {
				return;
			}

			// A true result means the teleport service consumed the message, so the responder
			// never sees it.
			if (CompanionLostTeleportService.handleChat(sender, content)) {
				return;
			}

			if (!CoreCompanionMod.config().normalChatEnabled()) {
				return;
			}

			// The reply is delayed 150 ms and then run back on the server thread, and it is
			// skipped if sender.method_14239() is true at that moment.
			CompletableFuture.delayedExecutor(150, TimeUnit.MILLISECONDS).execute(() -> {
				sender.method_5682().execute(() -> {
					if (!sender.method_14239()) {
						CoreCompanionResponder.ask(sender, content, true);
					}
				});
			});
		});
	}
}
