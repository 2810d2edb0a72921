// Stand-in for Minecraft's RegistryEntry (intermediary class_6880): a value with the key it is registered under
// (if any). Build one with class_6880.of(key, value) or class_6880.of(value).
package net.minecraft;

import java.util.Optional;

public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    default boolean method_40225(class_5321<T> key) {
        return method_40230().map(key::equals).orElse(false);
    }

    default boolean method_55838(class_6880<T> other) {
        return other != null && comp_349() == other.comp_349();
    }

    static <T> class_6880<T> of(class_5321<T> key, T value) {
        return new Entry<>(key, value);
    }

    static <T> class_6880<T> of(T value) {
        return new Entry<>(null, value);
    }

    record Entry<T>(class_5321<T> key, T comp_349) implements class_6880<T> {
        @Override
        public Optional<class_5321<T>> method_40230() {
            return Optional.ofNullable(key);
        }
    }
}
