// Stand-in for Minecraft's EntityRendererFactory (intermediary class_5617): makes an entity renderer from a context.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T, ?> create(class_5618 context);

    /** What a renderer is made with (nothing is needed here). */
    class class_5618 {
    }
}
