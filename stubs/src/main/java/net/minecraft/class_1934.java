// Stand-in for Minecraft's GameMode (intermediary class_1934).
package net.minecraft;

/**
 * Lacks the game's numeric mode ids.
 */
public enum class_1934 {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String id;

    class_1934(String id) {
        this.id = id;
    }

    public String method_15434() {
        return id;
    }
}
