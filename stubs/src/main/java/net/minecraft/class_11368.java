// Stand-in for Minecraft's ReadView (intermediary class_11368): saved data read from a plain map
// (the map a class_11372 wrote); missing keys give the defaults.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_11368 {
    private final Map<String, Object> data;

    public class_11368(Map<String, Object> data) {
        this.data = data;
    }

    /**
     * Returns the stored object as is, whereas the game's ReadView offers only typed getters.
     */
    public Object get(String key) {
        return data.get(key);
    }

    @SuppressWarnings("unchecked")
    public class_11368 method_71434(String key) {
        return new class_11368(data.get(key) instanceof Map<?, ?> child ? (Map<String, Object>) child : Map.of());
    }

    public boolean method_71433(String key, boolean fallback) {
        return data.get(key) instanceof Boolean value ? value : fallback;
    }

    public Optional<Integer> method_71439(String key) {
        return data.get(key) instanceof Integer value ? Optional.of(value) : Optional.empty();
    }

    public Optional<String> method_71441(String key) {
        return data.get(key) instanceof String value ? Optional.of(value) : Optional.empty();
    }

    public <T> Iterable<T> method_71437(String key, Codec<T> codec) {
        List<T> values = new ArrayList<>();
        if (data.get(key) instanceof List<?> list) {
            for (Object entry : list) {
                T value = codec.read(entry);
                if (value != null) {
                    values.add(value);
                }
            }
        }
        return values;
    }
}
