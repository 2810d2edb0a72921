// Stand-in for the Baritone fork's PlannedStep, compile-only: the kind, ends, distance and height change of a planned step.
package baritone.api.actor;

import baritone.api.utils.BetterBlockPos;

public record PlannedStep(Type type, BetterBlockPos src, BetterBlockPos dest, double dist, double dy) {
    public enum Type {
        PARKOUR,
        SWIM,
        BRIDGE
    }
}
