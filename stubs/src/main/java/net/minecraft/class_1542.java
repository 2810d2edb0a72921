// Stand-in for Minecraft's ItemEntity (intermediary class_1542): a dropped stack lying in the world with a pickup delay.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack;
    public int pickupDelay;

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(class_1299.ITEM, world);
        this.stack = stack;
        method_5814(x, y, z);
    }

    @Override
    public void method_5773() {
        // Never despawns or merges; Minecraft does both.
        super.method_5773();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
    }

    public class_1799 method_6983() {
        return stack;
    }

    public void method_6982(int delay) {
        pickupDelay = delay;
    }
}
