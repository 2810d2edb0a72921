// Stand-in for Minecraft's ZombifiedPiglinEntity (intermediary class_1590).
package net.minecraft;

public class class_1590 extends class_1588 implements class_5354 {
    public class_1590(class_1299<? extends class_1590> type, class_1937 world) {
        super(type, world);
    }
}
