// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): a connected player's play connection.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    public final MinecraftServer server;
    public class_3222 field_14140;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.field_14140 = player;
        player.networkHandler = this;
    }

    public class_3222 method_32311() {
        return field_14140;
    }

    // A typed command arrives; the host runs the command line through the dispatcher itself.
    public void method_43667(class_7472 packet) {
    }

    // A signed command arrives; the host runs the command line through the dispatcher itself.
    public void method_58580(class_9449 packet) {
    }
}
