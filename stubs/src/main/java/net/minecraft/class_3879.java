// Stand-in for Minecraft's Model (intermediary class_3879): a root ModelPart and a render-layer factory; rendering draws nothing.
package net.minecraft;

import java.util.function.Function;

public abstract class class_3879<S> {
    protected final class_630 root;
    private final Function<class_2960, class_1921> layerFactory;

    protected class_3879(class_630 root, Function<class_2960, class_1921> layerFactory) {
        this.root = root;
        this.layerFactory = layerFactory;
    }

    public final class_630 method_63512() {
        return root;
    }

    public final class_1921 method_23500(class_2960 texture) {
        return layerFactory.apply(texture);
    }

    /** Poses the parts for a render state. */
    public void method_2819(S state) {
    }
}
