// Stand-in for Minecraft's BedBlock (intermediary class_2244).
package net.minecraft;

public class class_2244 extends class_2383 {
    public static final class_2754<class_2742> field_9967 = class_2741.field_12483;
    public static final class_2746 field_9968 = class_2741.field_12528;

    public class_2244() {
        super(0.2F, true);
        this.property(field_9967, class_2742.field_12557);
        this.property(field_9968, false);
    }
}
