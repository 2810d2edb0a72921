// Stand-in for Minecraft's SignedMessage (intermediary class_7471): a player's chat message; only its text is kept.
package net.minecraft;

public class class_7471 {
    private final String content;

    public class_7471(String content) {
        this.content = content;
    }

    public String method_44862() {
        return content;
    }
}
