// Stand-in for Minecraft's CustomPayload (intermediary class_8710): a mod packet that names its type id.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    // Stand-in for CustomPayload.Id (intermediary class_8710.class_9154): the payload's identifier.
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
