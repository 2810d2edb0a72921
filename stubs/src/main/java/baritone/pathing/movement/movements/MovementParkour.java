// Stand-in for Baritone's MovementParkour, compile-only: a jump across a gap.
package baritone.pathing.movement.movements;

import baritone.api.pathing.movement.IMovement;

public abstract class MovementParkour implements IMovement {
}
