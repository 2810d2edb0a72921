// Stand-in for Minecraft's WorldRenderState (the project never names this class; the number is a placeholder): the camera state of a frame.
package net.minecraft;

public class class_12076 {
    public final class_12075 field_63082 = new class_12075();
}
