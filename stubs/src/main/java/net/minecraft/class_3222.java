// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a connected player on the server;
// messages sent to it are recorded (see class_1657.messages), its game mode sits in its interaction manager;
// it sleeps in a bed only as the game lets it.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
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

    // The game's checks before lying down: the bed within 3 blocks (2 up or down), night or thunder, and no
    // monster within 8 blocks (5 up or down) that is hostile to the player (outside creative).
    @Override
    public Optional<class_2561> method_7269(class_2338 pos) {
        class_2350 facing = method_51469().method_8320(pos).method_11654(class_2383.field_11177);
        if (!bedInRange(pos) && !bedInRange(pos.method_10093(facing.method_10153()))) {
            return Optional.of(class_2561.method_43470("You may not rest now; the bed is too far away"));
        }
        if (!method_51469().method_23886() && !method_51469().method_8546()) {
            return Optional.of(class_2561.method_43470("You can sleep only at night or during thunderstorms"));
        }
        class_238 around = new class_238(pos.method_10263() - 7.5, pos.method_10264() - 5, pos.method_10260() - 7.5,
                pos.method_10263() + 8.5, pos.method_10264() + 5, pos.method_10260() + 8.5);
        if (!method_68878() && !method_51469().method_8390(class_1588.class, around,
                mob -> !(mob instanceof class_5354) || mob.method_5968() == this).isEmpty()) {
            return Optional.of(class_2561.method_43470("You may not rest now; there are monsters nearby"));
        }
        return super.method_7269(pos);
    }

    private boolean bedInRange(class_2338 pos) {
        return Math.abs(method_23317() - (pos.method_10263() + 0.5)) <= 3.0 && Math.abs(method_23318() - pos.method_10264()) <= 2.0
                && Math.abs(method_23321() - (pos.method_10260() + 0.5)) <= 3.0;
    }

    // Opens the factory's screen handler as the player's current one.
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null) {
            return OptionalInt.empty();
        }
        // The sync id here only counts up; the game's wraps back to 1 after 100 and closes any
        // open handler first.
        int syncId = ++screenSyncId;
        field_7512 = factory.createMenu(syncId, method_31548(), this);
        openedTitle = factory.method_5476();
        return field_7512 == null ? OptionalInt.empty() : OptionalInt.of(syncId);
    }
}
