// Stand-in for Baritone's PathingBehavior, compile-only: the current path and any path being calculated.
package baritone.behavior;

import java.util.Optional;

import baritone.pathing.path.PathExecutor;

public interface PathingBehavior {
    PathExecutor getCurrent();

    boolean hasPath();

    Optional<?> getInProgress();

    void forceCancel();
}
