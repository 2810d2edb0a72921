// Stand-in for Minecraft's BedRule (intermediary class_12195): whether beds can be slept in.
package net.minecraft;

public final class class_12195 {
    private final boolean canSleep;

    class_12195(boolean canSleep) {
        this.canSleep = canSleep;
    }

    public boolean method_75643(class_1937 world) {
        return this.canSleep;
    }
}
