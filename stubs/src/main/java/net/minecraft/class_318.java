// Stand-in for Minecraft's ScreenshotRecorder (intermediary class_318): nothing is drawn, so a screenshot is a black image of the framebuffer's size.
package net.minecraft;

import java.util.function.Consumer;

public final class class_318 {
    private class_318() {
    }

    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        callback.accept(new class_1011(framebuffer.width, framebuffer.height));
    }
}
