// Stand-in for Minecraft's LightmapTextureManager (intermediary class_765): packs block and sky light into one int.
package net.minecraft;

public final class class_765 {
    private class_765() {
    }

    public static int method_23687(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
