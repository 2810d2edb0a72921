// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a connected player on the server;
// messages sent to it are recorded (see class_1657.messages), its game mode sits in its interaction manager.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer server;
    public final class_3225 field_13974 = new class_3225(this);
    public class_3244 networkHandler;
    private boolean disconnected;
    private int screenSyncId;
    /** The title of the screen handler last opened with method_17355 (the host opens its screen on the client). */
    public class_2561 openedTitle;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, profile);
        this.server = server;
    }

    public class_3218 method_51469() {
        return (class_3218) method_73183();
    }

    public boolean method_14239() {
        return disconnected;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    @Override
    public boolean method_7325() {
        return field_13974.method_14257() == class_1934.SPECTATOR;
    }

    public boolean method_68878() {
        return field_13974.method_14257() == class_1934.CREATIVE;
    }

    // Opens the factory's screen handler as the player's current one.
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) {
            return OptionalInt.empty();
        }
        int syncId = ++screenSyncId;
        field_7512 = factory.createMenu(syncId, method_31548(), this);
        openedTitle = factory.method_5476();
        return field_7512 == null ? OptionalInt.empty() : OptionalInt.of(syncId);
    }
}
