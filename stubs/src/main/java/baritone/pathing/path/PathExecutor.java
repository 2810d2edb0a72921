// Stand-in for Baritone's PathExecutor, compile-only: a path being walked, its position, blocks to break and place.
package baritone.pathing.path;

import java.util.Set;

import baritone.api.pathing.calc.IPath;
import net.minecraft.class_2338;

public interface PathExecutor {
    IPath getPath();

    int getPosition();

    Set<class_2338> toBreak();

    Set<class_2338> toPlace();
}
