// Stand-in for Minecraft's AbstractBoatEntity (intermediary class_10255): a vehicle others ride.
package net.minecraft;

public class class_10255 extends class_1297 {
    public class_10255(class_1299<? extends class_10255> type, class_1937 world) {
        super(type, world);
    }
}
