// Stand-in for Minecraft's AdvancementDisplay (intermediary class_185): title, description, icon and frame.
package net.minecraft;

/**
 * Keeps icon, title, description and frame, without the game's background, toast and position
 * data.
 */
public final class class_185 {
    private final class_2561 title;
    private final class_2561 description;
    private final class_1799 icon;
    private final class_189 frame;

    public class_185(class_1799 icon, class_2561 title, class_2561 description, class_189 frame) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.frame = frame;
    }

    public class_2561 method_811() {
        return title;
    }

    public class_2561 method_817() {
        return description;
    }

    public class_1799 method_821() {
        return icon;
    }

    public class_189 method_815() {
        return frame;
    }
}
