// Stand-in for Minecraft's AbstractPiglinEntity (intermediary class_5418).
package net.minecraft;

public abstract class class_5418 extends class_1588 {
    protected class_5418(class_1299<? extends class_5418> type, class_1937 world) {
        super(type, world);
    }
}
