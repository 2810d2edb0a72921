// Stand-in for the Baritone fork's IActorInventory, compile-only: the pathing actor's items and tool choice.
package baritone.api.actor;

import java.util.List;
import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_2680;

public interface IActorInventory {
    class_1799 selectedStack();

    boolean selectSlot(int slot);

    OptionalInt bestToolSlot(class_2680 state);

    double miningSpeed(class_2680 state);

    OptionalInt throwawayBlockSlot();

    boolean hasItem(Predicate<? super class_1799> desired);

    boolean selectItem(Predicate<? super class_1799> desired);

    int countItems(Predicate<? super class_1799> desired);

    boolean hasSpaceFor(class_1799 stack);

    List<class_1799> itemStacks();
}
