// Stand-in for Minecraft's TexturedModelData (intermediary class_5607): model data with a texture size; bakes a ModelPart tree.
package net.minecraft;

public class class_5607 {
    private final class_5609 data;
    public final int textureWidth;
    public final int textureHeight;

    private class_5607(class_5609 data, int textureWidth, int textureHeight) {
        this.data = data;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    public static class_5607 method_32110(class_5609 data, int textureWidth, int textureHeight) {
        return new class_5607(data, textureWidth, textureHeight);
    }

    public class_630 method_32109() {
        // Texture size is unused here; Minecraft bakes UVs with it.
        return data.method_32111().build();
    }
}
