// Stand-in for Minecraft's DrawContext (intermediary class_332): drawing does nothing; the strings it is asked
// to draw are kept in order in texts (with their left/top position), so a host can show what a screen or the HUD says.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_332 {
    /** A string that was drawn, at its left/top position. */
    public record DrawnText(String text, int x, int y) {
    }

    public final List<DrawnText> texts = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        texts.add(new DrawnText(text, centerX - textRenderer.method_1727(text) / 2, y));
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        texts.add(new DrawnText(text, x, y));
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y));
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text.getString(), x, y));
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
    }

    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf overrideCameraAngle,
                             int x1, int y1, int x2, int y2) {
    }
}
