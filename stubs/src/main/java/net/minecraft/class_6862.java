// Stand-in for Minecraft's TagKey (intermediary class_6862): a named set of registry entries.
// Membership is plain state: the stand-ins that define tagged objects add them with add().
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public record class_6862<T>(class_5321<? extends class_2378<T>> registry, class_2960 id) {
    /**
     * Real TagKey holds no members; equal keys share this set.
     */
    private static final Map<class_6862<?>, Set<Object>> MEMBERS = new HashMap<>();

    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }

    /** Puts entries into this tag (stand-in helper for the stubs that define the vanilla tags). */
    @SafeVarargs
    public final class_6862<T> add(T... entries) {
        Set<Object> set = MEMBERS.computeIfAbsent(this, k -> new HashSet<>());
        Collections.addAll(set, entries);
        return this;
    }

    public boolean contains(Object entry) {
        Set<Object> set = MEMBERS.get(this);
        return set != null && set.contains(entry);
    }
}
