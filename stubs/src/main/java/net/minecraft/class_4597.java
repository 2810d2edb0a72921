// Stand-in for Minecraft's VertexConsumerProvider (intermediary class_4597): hands out a vertex consumer per render layer.
package net.minecraft;

public interface class_4597 {
    class_4588 method_73477(class_1921 layer);
}
