// Stand-in for Minecraft's Registry (intermediary class_2378): maps ids to objects and back, in registration order.
// A registry may name the stand-in class that registers its vanilla entries; that class is loaded on the first
// lookup, so lookups see them whichever class the program touches first.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> implements Iterable<T> {
    private final class_2960 defaultId;
    private String bootstrapClass;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    /** defaultId names the entry that lookups of unknown ids give (null: they give null). */
    public class_2378(class_2960 defaultId, String bootstrapClass) {
        this.defaultId = defaultId;
        this.bootstrapClass = bootstrapClass;
    }

    private void bootstrap() {
        if (bootstrapClass != null) {
            String name = bootstrapClass;
            bootstrapClass = null;
            try {
                Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        // A repeated id or entry silently replaces the old mapping here; Minecraft's registry
        // throws on a duplicate key.
        registry.byId.put(id, entry);
        registry.ids.put(entry, id);
        return entry;
    }

    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
        return method_10230(registry, key.method_29177(), entry);
    }

    public class_2960 method_10221(T entry) {
        bootstrap();
        class_2960 id = ids.get(entry);
        return id != null ? id : defaultId;
    }

    public T method_63535(class_2960 id) {
        bootstrap();
        T entry = id == null ? null : byId.get(id);
        return entry != null || defaultId == null ? entry : byId.get(defaultId);
    }

    public boolean method_10250(class_2960 id) {
        bootstrap();
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        return byId.values().iterator();
    }
}
