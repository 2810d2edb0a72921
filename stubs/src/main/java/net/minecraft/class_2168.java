// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): who runs a command (player or console),
// where, in which world on which server, with which permission level. Feedback and errors go to the player as
// chat messages (or to standard output for the console).
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 position;
    private final class_1297 entity;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_3218 world, class_243 position, class_1297 entity, int permissionLevel) {
        this.server = server;
        this.world = world;
        this.position = position;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_243 method_9222() {
        return position;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public class_3222 method_44023() {
        return entity instanceof class_3222 player ? player : null;
    }

    /** The source's permission level (0 player, 2 operator, 4 owner). */
    public int method_75037() {
        return permissionLevel;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored here; the game also tells other operators when it is set.
        send(feedback.get());
    }

    public void method_9213(class_2561 error) {
        send(error);
    }

    private void send(class_2561 message) {
        if (method_44023() != null) {
            method_44023().method_7353(message, false);
        } else {
            System.out.println(message.getString());
        }
    }
}
