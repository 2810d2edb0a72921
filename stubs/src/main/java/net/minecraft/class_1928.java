// Stand-in for Minecraft's GameRules (intermediary class_1928): integer rules by key, at their defaults
// until set.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Declares one rule and stores ints per key; unset keys read the key's default.
 */
public class class_1928 {
    public static final class_4313 field_28357 = new class_4313("playersSleepingPercentage", 100);

    private final Map<class_4313, Integer> values = new HashMap<>();

    public int method_8356(class_4313 key) {
        return this.values.getOrDefault(key, key.defaultValue);
    }

    public void set(class_4313 key, int value) {
        this.values.put(key, value);
    }

    public static final class class_4313 {
        private final String name;
        private final int defaultValue;

        class_4313(String name, int defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
