// Stand-in for Baritone's MovementDiagonal, compile-only: a diagonal step (target of the mod's mixin).
package baritone.pathing.movement.movements;

import baritone.api.pathing.movement.IMovement;

public abstract class MovementDiagonal implements IMovement {
    // The step's per-tick update checks the player's position (the mod's mixin wraps that check).
    public void updateState() {
        playerInValidPosition();
    }

    /**
     * Always true here; Baritone's checks the player's position.
     */
    protected boolean playerInValidPosition() {
        return true;
    }
}
