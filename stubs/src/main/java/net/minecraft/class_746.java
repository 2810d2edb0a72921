// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): the local player's client copy of a server player
// (same profile and entity id). Messages shown to it go to the HUD: overlay ones to the action bar, others to the chat HUD.
package net.minecraft;

public class class_746 extends class_1657 {
    private final class_1657 serverPlayer;

    public class_746(class_638 world, class_1657 serverPlayer) {
        super(world, serverPlayer.method_7334());
        this.serverPlayer = serverPlayer;
        method_5838(serverPlayer.method_5628());
        sync();
    }

    /** Stand-in link, called by the host each tick: copies the server player's position, look, velocity, pose and sleep. */
    public void sync() {
        method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(),
                serverPlayer.method_36454(), serverPlayer.method_36455());
        method_18799(serverPlayer.method_18798());
        method_18380(serverPlayer.method_18376());
        if (serverPlayer.method_6113() != method_6113()) {
            serverPlayer.method_18398().ifPresentOrElse(this::method_18403, this::method_18400);
        }
    }

    /** Stand-in link (client and server share one process): the server's copy of this player. */
    public class_1657 serverPlayer() {
        return serverPlayer;
    }

    /** Closes the open container: on the server the handler closes and the player's own one is current again. */
    public void method_7346() {
        // Unlike Minecraft, no close packet is sent; the server handler closes at once.
        serverPlayer.field_7512.method_7595(serverPlayer);
        serverPlayer.field_7512 = serverPlayer.field_7498;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        class_310 client = class_310.method_1551();
        if (overlay) {
            client.field_1705.method_1758(message, false);
        } else {
            client.field_1705.method_1743().method_1812(message);
        }
    }
}
