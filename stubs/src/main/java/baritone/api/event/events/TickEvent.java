// Stand-in for Baritone's TickEvent, compile-only: one game tick, numbered in order.
package baritone.api.event.events;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import baritone.api.event.events.type.EventState;

public final class TickEvent {
    private static final AtomicInteger COUNT = new AtomicInteger();

    public final EventState state;
    public final Type type;
    public final int count;

    private TickEvent(EventState state, Type type, int count) {
        this.state = state;
        this.type = type;
        this.count = count;
    }

    public static BiFunction<EventState, Type, TickEvent> createNextProvider() {
        int count = COUNT.incrementAndGet();
        return (state, type) -> new TickEvent(state, type, count);
    }

    /**
     * Only IN exists here. Baritone's Type also has OUT.
     */
    public enum Type {
        IN
    }
}
