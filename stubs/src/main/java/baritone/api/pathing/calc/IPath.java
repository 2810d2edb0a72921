// Stand-in for Baritone's IPath, compile-only: the positions of a path and the movements between them.
package baritone.api.pathing.calc;

import java.util.List;

import baritone.api.pathing.movement.IMovement;
import baritone.api.utils.BetterBlockPos;

public interface IPath {
    List<BetterBlockPos> positions();

    List<IMovement> movements();
}
