// Stand-in for Minecraft's Framebuffer (intermediary class_276): the window's pixel size.
package net.minecraft;

public class class_276 {
    public final int width;
    public final int height;

    public class_276(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
