// Stand-in for Minecraft's EntityAttributeInstance (intermediary class_1324): a base value plus modifiers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attribute instance holding a base value and modifiers keyed by id.
 */
public class class_1324 {
    public final class_1320 attribute;
    private double baseValue;
    private final Map<class_2960, class_1322> modifiers = new LinkedHashMap<>();

    public class_1324(class_1320 attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public boolean method_6196(class_2960 id) {
        return modifiers.containsKey(id);
    }

    public void method_26835(class_1322 modifier) {
        if (modifiers.containsKey(modifier.id())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.id(), modifier);
    }

    public void method_6200(class_2960 id) {
        modifiers.remove(id);
    }

    // Base plus additions, then base-multiplied, then total-multiplied modifiers.
    public double value() {
        double value = baseValue;
        for (class_1322 m : modifiers.values()) {
            if (m.operation() == class_1322.class_1323.ADD_VALUE) {
                value += m.comp_2449();
            }
        }
        double result = value;
        for (class_1322 m : modifiers.values()) {
            if (m.operation() == class_1322.class_1323.ADD_MULTIPLIED_BASE) {
                result += value * m.comp_2449();
            }
        }
        for (class_1322 m : modifiers.values()) {
            if (m.operation() == class_1322.class_1323.field_6331) {
                result *= 1.0 + m.comp_2449();
            }
        }
        // Unlike the game, the result is not clamped to the attribute's range.
        return result;
    }
}
