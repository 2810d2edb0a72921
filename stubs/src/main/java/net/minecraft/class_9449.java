// Stand-in for Minecraft's ChatCommandSignedC2SPacket (intermediary class_9449): the signed command line a player sent.
package net.minecraft;

public record class_9449(String comp_2532) {
}
