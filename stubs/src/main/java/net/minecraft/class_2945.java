// Stand-in for Minecraft's DataTracker (intermediary class_2945): tracked values stored by key index.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2945 {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<Integer, Object> values;

    private class_2945(Map<Integer, Object> values) {
        this.values = values;
    }

    // Hands out keys in declaration order per class, continuing after the keys of its superclasses.
    public static synchronized <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> handler) {
        int id = NEXT_ID.containsKey(entityClass) ? NEXT_ID.get(entityClass) : firstId(entityClass.getSuperclass());
        // No cap on ids here; the real tracker throws past 254.
        NEXT_ID.put(entityClass, id + 1);
        return new class_2940<>(id, handler);
    }

    private static int firstId(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            if (NEXT_ID.containsKey(c)) {
                return NEXT_ID.get(c);
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        if (!values.containsKey(key.id())) {
            throw new IllegalArgumentException("Unknown data key " + key.id());
        }
        return (T) values.get(key.id());
    }

    public <T> void method_12778(class_2940<T> key, T value) {
        values.put(key.id(), value);
    }

    // Stand-in for DataTracker.Builder: collects the default value of each key.
    public static class class_9222 {
        private final Map<Integer, Object> values = new HashMap<>();

        public class_9222(Object entity) {
        }

        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            values.put(key.id(), value);
            return this;
        }

        public class_2945 build() {
            return new class_2945(values);
        }
    }
}
