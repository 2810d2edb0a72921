// Stand-in for Baritone's EventState, compile-only: before or after the game's own handling.
package baritone.api.event.events.type;

/**
 * Baritone also has POST; only PRE exists here.
 */
public enum EventState {
    PRE
}
