// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): the client's connection; only its type is used.
package net.minecraft;

public class class_634 {
}
