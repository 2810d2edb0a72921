// Stand-in for Minecraft's GameOptions (intermediary class_315): the camera perspective.
package net.minecraft;

public class class_315 {
    public class_5498 perspective = class_5498.field_26664;

    public class_5498 method_31044() {
        return perspective;
    }
}
