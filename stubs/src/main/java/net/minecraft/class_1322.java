// Stand-in for Minecraft's EntityAttributeModifier (intermediary class_1322): id, amount and operation.
package net.minecraft;

public record class_1322(class_2960 id, double comp_2449, class_1323 operation) {
    // Stand-in for EntityAttributeModifier.Operation.
    public enum class_1323 {
        ADD_VALUE, ADD_MULTIPLIED_BASE, field_6331
    }
}
