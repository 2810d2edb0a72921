// Stand-in for Minecraft's ModelPartData (intermediary class_5610): a part definition with named children; builds ModelParts.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_5610 {
    private final List<float[]> cuboids;
    private final class_5603 transform;
    private final Map<String, class_5610> children = new HashMap<>();

    class_5610(List<float[]> cuboids, class_5603 transform) {
        this.cuboids = cuboids;
        this.transform = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(List.copyOf(builder.cuboids), transform);
        // Here a child added under a name already in use drops that name's existing children.
        // Minecraft's ModelPartData copies them into the new child.
        children.put(name, child);
        return child;
    }

    class_630 build() {
        Map<String, class_630> parts = new HashMap<>();
        children.forEach((name, child) -> parts.put(name, child.build()));
        class_630 part = new class_630(cuboids, parts);
        part.method_2851(transform.x(), transform.y(), transform.z());
        part.field_3654 = transform.pitch();
        part.field_3675 = transform.yaw();
        part.field_3674 = transform.roll();
        return part;
    }
}
