// Stand-in for Minecraft's HandledScreens (intermediary class_3929): screen factories by screen handler type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_3929 {
    public static final Map<class_3917<?>, class_3930<?, ?>> PROVIDERS = new HashMap<>();

    private class_3929() {
    }

    public static <M extends class_1703, U extends class_437> void method_17542(class_3917<? extends M> type, class_3930<M, U> provider) {
        // A repeat registration replaces the first; the game throws instead.
        PROVIDERS.put(type, provider);
    }

    /** Stand-in link, called by the host: opens the registered screen for a handler that the server opened for the player. */
    @SuppressWarnings("unchecked")
    public static <M extends class_1703> boolean open(class_3917<?> type, M handler, class_1661 inventory, class_2561 title) {
        class_3930<M, ?> provider = (class_3930<M, ?>) PROVIDERS.get(type);
        if (provider == null) {
            return false;
        }
        class_310.method_1551().method_1507(provider.create(handler, inventory, title));
        return true;
    }

    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437> {
        U create(T handler, class_1661 inventory, class_2561 title);
    }
}
