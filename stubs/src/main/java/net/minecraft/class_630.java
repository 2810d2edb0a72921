// Stand-in for Minecraft's ModelPart (intermediary class_630): pivot, rotation, cuboids and named children; rendering draws nothing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public final List<float[]> cuboids;
    private final Map<String, class_630> children;

    public class_630(List<float[]> cuboids, Map<String, class_630> children) {
        this.cuboids = cuboids;
        this.children = children;
    }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void method_2851(float x, float y, float z) {
        field_3657 = x;
        field_3656 = y;
        field_3655 = z;
    }

    /**
     * This draws nothing here. Minecraft's ModelPart writes its cuboids' vertices into the given
     * consumer.
     */
    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
    }
}
