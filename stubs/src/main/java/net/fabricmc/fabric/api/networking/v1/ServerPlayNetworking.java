// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to a player.
// Client and server share one process (as in single-player): a payload sent to the player connected through
// ClientPlayNetworking is written and read back with its registered codec, then handed to the client receiver.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True when the player is the connected client and that client has a receiver for this payload. */
    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return player != null && player == ClientPlayNetworking.connectedPlayer() && ClientPlayNetworking.hasGlobalReceiver(type);
    }

    public static void send(class_3222 player, class_8710 payload) {
        class_8710 received = PayloadTypeRegistry.transfer(PayloadTypeRegistry.playS2C(), payload);
        // A payload for any player other than the connected client is encoded and then dropped,
        // whereas Fabric sends it to that player.
        if (player == ClientPlayNetworking.connectedPlayer()) {
            ClientPlayNetworking.receive(received);
        }
    }

    /** Stand-in link: a payload the in-process client sent for this player; decoded, then handed to its receiver on the server's next tick. */
    @SuppressWarnings("unchecked")
    public static void receive(class_3222 player, class_8710 payload) {
        class_8710 received = PayloadTypeRegistry.transfer(PayloadTypeRegistry.playC2S(), payload);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(received.method_56479());
        if (handler != null) {
            // As in the game, the server handles the packets its client sent during its next tick.
            MinecraftServer server = player.method_51469().method_8503();
            server.queue(() -> handler.receive(received, new Context(server, player)));
        }
    }

    public static boolean hasGlobalReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, class_3222 player) {
    }
}
