// Stand-in for Baritone's IMovement, compile-only: one step of a path.
package baritone.api.pathing.movement;

public interface IMovement {
}
