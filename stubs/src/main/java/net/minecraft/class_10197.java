// Stand-in for Minecraft's EquipmentRenderer (intermediary class_10197): draws an equipment piece; drawing does nothing.
package net.minecraft;

public class class_10197 {
    public <S> void method_64077(class_10186.class_10190 layerType, class_5321<class_10394> assetId, class_3879<? super S> model,
                                 S state, class_1799 stack, class_4587 matrices, class_11659 queue, int light, int outlineColor) {
    }
}
