// Stand-in for Minecraft's ScreenHandlerType (intermediary class_3917): the kind of a screen handler, a registry entry.
package net.minecraft;

public class class_3917<T extends class_1703> {
    public class_3917() {
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41187.method_10221(this);
        return id == null ? super.toString() : id.toString();
    }
}
