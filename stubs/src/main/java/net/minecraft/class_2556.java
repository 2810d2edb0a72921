// Stand-in for Minecraft's MessageType (intermediary class_2556): only its Parameters type is used (passed along, unread).
package net.minecraft;

public class class_2556 {
    // Stand-in for MessageType.Parameters (intermediary class_2556.class_7602): how a chat message is shown.
    public static final class class_7602 {
    }
}
