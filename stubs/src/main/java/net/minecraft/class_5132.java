// Stand-in for Minecraft's DefaultAttributeContainer (intermediary class_5132): base values per attribute.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5132 {
    /**
     * Only base values are stored; Minecraft's container keeps attribute instances and throws on
     * missing ones.
     */
    public final Map<class_1320, Double> baseValues;

    private class_5132(Map<class_1320, Double> baseValues) {
        this.baseValues = baseValues;
    }

    // Stand-in for DefaultAttributeContainer.Builder.
    public static class class_5133 {
        private final Map<class_1320, Double> baseValues = new LinkedHashMap<>();

        public class_5133 method_26868(class_1320 attribute, double baseValue) {
            baseValues.put(attribute, baseValue);
            return this;
        }

        public class_5133 add(class_1320 attribute) {
            return method_26868(attribute, attribute.defaultValue);
        }

        public class_5132 build() {
            return new class_5132(new LinkedHashMap<>(baseValues));
        }
    }
}
