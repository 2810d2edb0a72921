// Stand-in for the Baritone fork's IActorCapabilities, compile-only: what the pathing actor can do.
package baritone.api.actor;

public interface IActorCapabilities {
    boolean canSprint();

    boolean hasWaterBucket();

    int frostWalkerLevel();

    double waterMovementEfficiency();
}
