// Stand-in for Minecraft's CommandExecutionC2SPacket (intermediary class_7472): the command line a player sent.
package net.minecraft;

public record class_7472(String comp_808) {
}
