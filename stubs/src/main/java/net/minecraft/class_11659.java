// Stand-in for Minecraft's OrderedRenderCommandQueue (intermediary class_11659): accepts render commands and draws nothing.
package net.minecraft;

public interface class_11659 {
    void method_73491(class_630 part, class_4587 matrices, class_1921 layer, int light, int overlay, class_1058 sprite);

    void method_73483(class_4587 matrices, class_1921 layer, class_11661 renderer);

    /** Custom vertex output (the project never names this type; the number is a placeholder). */
    @FunctionalInterface
    interface class_11661 {
        void render(class_4587.class_4665 entry, class_4588 vertices);
    }
}
