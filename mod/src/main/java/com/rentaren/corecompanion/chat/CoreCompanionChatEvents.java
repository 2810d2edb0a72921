/*
 * Hooks server chat so that plain messages, after filters and a lost-companion check, are answered
 * by CoreCompanionResponder. The answer is scheduled on the server thread after a short delay.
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
            // Blank messages and those starting with "/" or "#" are ignored.
            if (content.isEmpty() || content.startsWith("/") || content.startsWith("#")) {
                return;
            }

            // The lost-teleport handler sees chat before the normalChatEnabled gate, so it still
            // works when normal chat is turned off. Returning true consumes the message.
            if (CompanionLostTeleportService.handleChat(sender, content)) {
                return;
            }

            if (!CoreCompanionMod.config().normalChatEnabled()) {
                return;
            }

            // Answer on the server thread after a short delay.
            CompletableFuture.delayedExecutor(150, TimeUnit.MILLISECONDS)
                    .execute(() -> sender.method_51469().method_8503().execute(() -> {
                        // This check runs after the delay, so a change to the sender during those
                        // 150 ms stops the reply.
                        if (!sender.method_14239()) {
                            CoreCompanionResponder.ask(sender, content, true);
                        }
                    }));
        });
    }
}
