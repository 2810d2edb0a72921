// Stand-in for Minecraft's ItemGroup (intermediary class_1761): a creative inventory tab (only named by key here).
package net.minecraft;

public final class class_1761 {
    private class_1761() {
    }
}
