// Stand-in for Minecraft's ModelTransform (intermediary class_5603): a pivot and a rotation.
package net.minecraft;

public record class_5603(float x, float y, float z, float pitch, float yaw, float roll) {
    public static final class_5603 field_27701 = new class_5603(0, 0, 0, 0, 0, 0);
}
