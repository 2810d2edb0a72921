// Stand-in for Minecraft's AdvancementFrame (intermediary class_189): task, goal or challenge.
package net.minecraft;

import java.util.Locale;

public enum class_189 {
    TASK, GOAL, CHALLENGE;

    public String method_15434() {
        return name().toLowerCase(Locale.ROOT);
    }
}
