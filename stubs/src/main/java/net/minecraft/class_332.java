// Stand-in for Minecraft's DrawContext (intermediary class_332): drawing does nothing; the strings it is asked
// to draw are kept in order in texts (as in the game, a text whose color has no alpha is not drawn), and the item
// stacks in items (each at its left/top position on the screen, after the matrix stack's translation), so a host
// can show what a screen or the HUD says.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class class_332 {
    /** A string that was drawn, at its left/top position. */
    public record DrawnText(String text, int x, int y) {
    }

    /** An item stack that was drawn (the stack itself), at its left/top position, after the first {@code order} texts. */
    public record DrawnItem(class_1799 stack, int x, int y, int order) {
    }

    public final List<DrawnText> texts = new ArrayList<>();
    public final List<DrawnItem> items = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    private Vector2f onScreen(int x, int y) {
        return matrices.transformPosition(x, y, new Vector2f());
    }

    private void text(String text, int x, int y, int color) {
        if (color >>> 24 == 0) {
            return;
        }
        Vector2f at = onScreen(x, y);
        texts.add(new DrawnText(text, Math.round(at.x), Math.round(at.y)));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        text(text, centerX - textRenderer.method_1727(text) / 2, y, color);
    }

    public void method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        text(text, x, y, color);
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        text(text, x, y, color);
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        text(text.getString(), x, y, color);
    }

    public void method_25302(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_52706(RenderPipeline pipeline, class_2960 sprite, int x, int y, int width, int height) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (!stack.method_7960()) {
            Vector2f at = onScreen(x, y);
            items.add(new DrawnItem(stack, Math.round(at.x), Math.round(at.y), texts.size()));
        }
    }

    /**
     * Stack counts and durability bars, which the game draws here, leave no record in this stub.
     */
    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
    }

    public void method_70856(class_10017 state, float scale, Vector3f translation, Quaternionf rotation, Quaternionf overrideCameraAngle,
                             int x1, int y1, int x2, int y2) {
    }
}
