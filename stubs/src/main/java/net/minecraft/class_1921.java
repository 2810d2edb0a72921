// Stand-in for Minecraft's RenderLayer (intermediary class_1921): a named render layer.
package net.minecraft;

public class class_1921 {
    public final String name;

    public class_1921(String name) {
        this.name = name;
    }
}
