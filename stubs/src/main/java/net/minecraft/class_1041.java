// Stand-in for Minecraft's Window (intermediary class_1041): a 1920x1080 window at GUI scale 2, so screens are 960x540.
package net.minecraft;

public final class class_1041 {
    public int method_4486() {
        return 960;
    }

    public int method_4502() {
        return 540;
    }
}
