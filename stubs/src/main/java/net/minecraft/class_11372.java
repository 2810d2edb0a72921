// Stand-in for Minecraft's WriteView (intermediary class_11372): saved data written into a plain map
// (nested views are nested maps, lists are lists of codec-written values).
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_11372 {
    private final Map<String, Object> data;

    public class_11372() {
        this(new LinkedHashMap<>());
    }

    private class_11372(Map<String, Object> data) {
        this.data = data;
    }

    /** The written data (read it back with new class_11368(data())). */
    public Map<String, Object> data() {
        return data;
    }

    public void put(String key, Object value) {
        data.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public class_11372 method_71461(String key) {
        return new class_11372((Map<String, Object>) data.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>()));
    }

    public void method_71465(String key, int value) {
        data.put(key, value);
    }

    public void method_71469(String key, String value) {
        data.put(key, value);
    }

    public void method_71472(String key, boolean value) {
        data.put(key, value);
    }

    public void method_71478(String key) {
        data.remove(key);
    }

    public <T> class_11373<T> method_71467(String key, Codec<T> codec) {
        List<Object> list = new ArrayList<>();
        data.put(key, list);
        return value -> list.add(codec.write(value));
    }

    // Stand-in for WriteView.ListAppender (intermediary class_11372.class_11373): adds values to a saved list.
    public interface class_11373<T> {
        void method_71484(T value);
    }
}
