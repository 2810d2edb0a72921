// Stand-in for Minecraft's FluidModificationItem (intermediary class_5633): an item (a bucket) that places its fluid.
package net.minecraft;

public interface class_5633 {
    boolean method_7731(class_1309 user, class_1937 world, class_2338 pos, class_3965 hit);

    default void method_7728(class_1309 user, class_1937 world, class_1799 stack, class_2338 pos) {
    }
}
