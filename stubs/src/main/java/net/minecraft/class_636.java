// Stand-in for Minecraft's ClientPlayerInteractionManager (intermediary class_636): the client's side of clicks that
// the server carries out. Client and server share one process, so a slot click runs at once on the server's handler.
package net.minecraft;

public class class_636 {
    /** Clicks a slot of the open screen handler (by its sync id): the server's copy of the player's handler runs it. */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        // Unlike Minecraft, no click packet is sent.
        class_1657 onServer = player instanceof class_746 client ? client.serverPlayer() : player;
        if (onServer.field_7512.field_7763 == syncId) {
            onServer.field_7512.method_7593(slotId, button, actionType, onServer);
        }
    }
}
