// Stand-in for Minecraft's NativeImage (intermediary class_1011): a width, a height and ARGB pixels in an array.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (or any image ImageIO reads). */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) {
            throw new IOException("Not an image");
        }
        class_1011 image = new class_1011(read.getWidth(), read.getHeight());
        read.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_61940(int x, int y) {
        return pixels[y * width + x];
    }

    /**
     * Frees nothing here; the game's NativeImage releases its native memory on close.
     */
    @Override
    public void close() {
    }
}
