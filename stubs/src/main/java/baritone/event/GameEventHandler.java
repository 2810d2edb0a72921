// Stand-in for Baritone's GameEventHandler, compile-only: takes the game ticks that drive Baritone.
package baritone.event;

import baritone.api.event.events.TickEvent;

public interface GameEventHandler {
    void onTick(TickEvent event);
}
