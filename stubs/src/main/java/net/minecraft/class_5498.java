// Stand-in for Minecraft's Perspective (intermediary class_5498): the camera perspective; only first person is named by the project.
package net.minecraft;

public enum class_5498 {
    field_26664;

    public boolean method_31034() {
        // Always true: the stub lacks Minecraft's two third-person perspectives.
        return this == field_26664;
    }
}
