// Stand-in for Minecraft's MobNavigation with door options (intermediary class_5766): plain straight-line navigation.
package net.minecraft;

public class class_5766 extends class_1408 {
    private boolean canPathThroughDoors;

    public class_5766(class_1308 mob, class_1937 world) {
        super(mob, world);
    }

    public void method_6354(boolean canPathThroughDoors) {
        this.canPathThroughDoors = canPathThroughDoors;
    }
}
