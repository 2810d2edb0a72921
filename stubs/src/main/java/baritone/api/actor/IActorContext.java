// Stand-in for the Baritone fork's IActorContext, compile-only: the pathing actor, its world, position and look.
package baritone.api.actor;

import java.util.Optional;

import baritone.api.cache.IWorldData;
import baritone.api.utils.BetterBlockPos;
import baritone.api.utils.Rotation;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;

public interface IActorContext {
    class_1937 world();

    IWorldData worldData();

    class_1309 actor();

    BetterBlockPos actorFeet();

    class_243 actorFeetAsVec();

    class_243 actorHead();

    class_243 actorMotion();

    BetterBlockPos viewerPos();

    Rotation actorRotations();

    class_239 objectMouseOver();

    Optional<class_2338> getSelectedBlock();

    boolean isLookingAt(class_2338 pos);

    boolean isActor();
}
