// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server.
// Client and server share one process (as in single-player): the host connects the local client to its
// server player; a payload sent here is written and read back with its registered codec, then handed to
// the server receiver with that player.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile class_3222 connectedPlayer;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True when connected and the server has a receiver for this payload. */
    public static boolean canSend(class_8710.class_9154<?> type) {
        return connectedPlayer != null && ServerPlayNetworking.hasGlobalReceiver(type);
    }

    public static void send(class_8710 payload) {
        class_3222 player = connectedPlayer;
        if (player == null) {
            throw new IllegalStateException("Cannot send a payload while not connected to a server");
        }
        ServerPlayNetworking.receive(player, payload);
    }

    /** Stand-in link, called by the host: the local client now plays as this server player. */
    public static void connect(class_3222 serverPlayer) {
        connectedPlayer = serverPlayer;
    }

    /** Stand-in link, called by the host when the local client leaves the server. */
    public static void disconnect() {
        connectedPlayer = null;
    }

    public static class_3222 connectedPlayer() {
        return connectedPlayer;
    }

    public static boolean hasGlobalReceiver(class_8710.class_9154<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Stand-in link: a payload the server sent to this client (already decoded); handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_8710 payload) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(payload.method_56479());
        if (handler != null) {
            // Runs the receiver at once on the calling thread, unlike Fabric, which runs client
            // payload receivers on the client thread.
            handler.receive(payload, new Context(class_310.method_1551()));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
