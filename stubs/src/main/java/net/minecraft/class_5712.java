// Stand-in for Minecraft's GameEvent (intermediary class_5712): game event constants; emitting one does nothing.
package net.minecraft;

public class class_5712 {
    public static final class_6880<class_5712> field_28164 = class_6880.of(new class_5712());
}
