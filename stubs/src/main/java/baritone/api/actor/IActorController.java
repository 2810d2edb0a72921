// Stand-in for the Baritone fork's IActorController, compile-only: the inputs Baritone gives the pathing actor.
package baritone.api.actor;

import baritone.api.utils.Rotation;
import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3965;

public interface IActorController {
    void lookAt(Rotation rotation);

    void setMoveForward(boolean forced);

    void setMoveBack(boolean forced);

    void setMoveLeft(boolean forced);

    void setMoveRight(boolean forced);

    void setJump(boolean forced);

    void setSneak(boolean forced);

    void setSprint(boolean forced);

    boolean startBreaking(class_2338 pos, class_2350 side);

    boolean continueBreaking(class_2338 pos, class_2350 side);

    void stopBreaking();

    boolean useBlock(class_1268 hand, class_3965 hit);

    boolean useItem(class_1268 hand);

    double reachDistance();

    void clearInput();
}
