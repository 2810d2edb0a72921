// Stand-in for Baritone's Baritone (companion actor fork), compile-only: the host runs without Baritone,
// so the mod takes its vanilla path backend and never builds one of these.
package baritone;

import baritone.api.BaritoneAPI;
import baritone.api.Settings;
import baritone.api.actor.IActorCapabilities;
import baritone.api.actor.IActorContext;
import baritone.api.actor.IActorController;
import baritone.api.cache.IWorldData;
import baritone.api.process.IBuilderProcess;
import baritone.api.process.ICustomGoalProcess;
import baritone.behavior.PathingBehavior;
import baritone.event.GameEventHandler;

public final class Baritone {
    /**
     * In this stub, construction and every getter throw UnsupportedOperationException. Baritone's
     * class builds its behaviors and processes and returns them.
     */
    public Baritone(IActorContext context, IActorController controller, IActorCapabilities capabilities, IWorldData worldData) {
        throw new UnsupportedOperationException("Baritone is not available in this host");
    }

    public static Settings settings() {
        return BaritoneAPI.getSettings();
    }

    public IBuilderProcess getBuilderProcess() {
        throw new UnsupportedOperationException("Baritone is not available in this host");
    }

    public ICustomGoalProcess getCustomGoalProcess() {
        throw new UnsupportedOperationException("Baritone is not available in this host");
    }

    public GameEventHandler getGameEventHandler() {
        throw new UnsupportedOperationException("Baritone is not available in this host");
    }

    public PathingBehavior getPathingBehavior() {
        throw new UnsupportedOperationException("Baritone is not available in this host");
    }
}
