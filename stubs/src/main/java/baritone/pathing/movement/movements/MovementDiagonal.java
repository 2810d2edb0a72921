// Stand-in for Baritone's MovementDiagonal, compile-only: a diagonal step (target of the mod's mixin).
package baritone.pathing.movement.movements;

import baritone.api.pathing.movement.IMovement;

public abstract class MovementDiagonal implements IMovement {
}
