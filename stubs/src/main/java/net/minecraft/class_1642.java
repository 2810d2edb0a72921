// Stand-in for Minecraft's ZombieEntity (intermediary class_1642): a hostile mob that targets the nearest player and
// walks up to its target to hit it (its melee attack goal). Plain: no burning by day, no babies, no reinforcements.
package net.minecraft;

public class class_1642 extends class_1588 {
    public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5959() {
        field_6201.method_6277(2, new class_1366(this, 1.0, false));
        // Only targets players; Minecraft's also target villagers.
        field_6185.method_6277(2, new class_1400<>(this, class_1657.class, true));
    }
}
