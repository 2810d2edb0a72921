// Stand-in for Fabric API's ServerLifecycleEvents: events the host fires around saving and stopping the server.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only two of Fabric API's server lifecycle events; others such as SERVER_STARTED and
 * SERVER_STOPPED are absent.
 */
public final class ServerLifecycleEvents {
    public static final Event<BeforeSave> BEFORE_SAVE = new Event<>(listeners -> (server, flush, force) -> {
        for (BeforeSave listener : listeners) {
            listener.onBeforeSave(server, flush, force);
        }
    });
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(listeners -> server -> {
        for (ServerStopping listener : listeners) {
            listener.onServerStopping(server);
        }
    });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface BeforeSave {
        void onBeforeSave(MinecraftServer server, boolean flush, boolean force);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
