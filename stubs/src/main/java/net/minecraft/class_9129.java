// Stand-in for Minecraft's RegistryByteBuf (intermediary class_9129): the play-phase packet buffer (no registry access needed here).
package net.minecraft;

public class class_9129 extends class_2540 {
    public class_9129() {
    }
}
