// Stand-in for Minecraft's RenderLayers (intermediary class_12249): factories of named render layers.
package net.minecraft;

public final class class_12249 {
    private class_12249() {
    }

    /** A solid entity layer with the given texture. */
    public static class_1921 method_75994(class_2960 texture) {
        return new class_1921("entity_solid " + texture);
    }

    /** The leash layer. */
    public static class_1921 method_75981() {
        return new class_1921("leash");
    }

    /** The lines layer. */
    public static class_1921 method_76015() {
        return new class_1921("lines");
    }
}
