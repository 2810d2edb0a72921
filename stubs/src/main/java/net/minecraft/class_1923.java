// Stand-in for Minecraft's ChunkPos (intermediary class_1923): chunk coordinates.
package net.minecraft;

public class class_1923 {
    private class_1923() {
    }

    /** The chunk (16 x 16 columns) of a block position packed into one long. */
    public static long method_37232(class_2338 pos) {
        return (long) (pos.method_10263() >> 4) & 0xFFFFFFFFL | ((long) (pos.method_10260() >> 4) & 0xFFFFFFFFL) << 32;
    }
}
