// Stand-in for Minecraft's ScreenHandler (intermediary class_1703): the slots and int properties of an open
// container screen and the stack on the cursor; a slot click picks up or puts down (left button), a shift-click moves
// the slot's stack through the handler's quick move.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    private final List<class_3913> properties = new ArrayList<>();
    private final class_3917<?> type;
    public final int field_7763;
    private class_1799 cursorStack = class_1799.field_8037;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_1799 method_34255() {
        return cursorStack;
    }

    /** A click on a slot. Shift: the slot's stack moves by quick move, again while the same item is left there. Plain:
     *  an empty cursor takes the slot's stack; a cursor stack goes into an empty or matching slot, or swaps with it. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        // The button is ignored: right clicks act like left, unlike Minecraft's halving and
        // one-item placing.
        class_1735 slot = field_7761.get(slotIndex);
        class_1799 inSlot = slot.method_7677();
        if (actionType == class_1713.field_7794) {
            for (class_1799 moved = slot.method_7674(player) ? method_7601(player, slotIndex) : class_1799.field_8037;
                 !moved.method_7960() && class_1799.method_31577(slot.method_7677(), moved); ) {
                moved = method_7601(player, slotIndex);
            }
        } else if (cursorStack.method_7960()) {
            if (!inSlot.method_7960() && slot.method_7674(player)) {
                cursorStack = inSlot;
                slot.method_53512(class_1799.field_8037);
            }
        } else if (inSlot.method_7960() || class_1799.method_31577(inSlot, cursorStack)) {
            if (slot.method_7680(cursorStack)) {
                int amount = Math.min(cursorStack.method_7947(), slot.method_7676(cursorStack) - inSlot.method_7947());
                if (inSlot.method_7960()) {
                    slot.method_53512(cursorStack.method_7971(amount));
                } else {
                    inSlot.method_7933(amount);
                    cursorStack.method_7934(amount);
                    slot.method_7668();
                }
            }
        } else if (slot.method_7680(cursorStack) && slot.method_7674(player)
                && cursorStack.method_7947() <= slot.method_7676(cursorStack)) {
            slot.method_53512(cursorStack);
            cursorStack = inSlot;
        }
    }

    public class_3917<?> type() {
        return type;
    }

    protected static void method_17359(class_1263 inventory, int expectedSize) {
        if (inventory.method_5439() < expectedSize) {
            throw new IllegalArgumentException("Container size " + inventory.method_5439() + " is smaller than expected " + expectedSize);
        }
    }

    protected static void method_17361(class_3913 data, int expectedCount) {
        if (data.method_17389() < expectedCount) {
            throw new IllegalArgumentException("Container data count " + data.method_17389() + " is smaller than expected " + expectedCount);
        }
    }

    protected class_1735 method_7621(class_1735 slot) {
        field_7761.add(slot);
        return slot;
    }

    protected void method_17360(class_3913 data) {
        properties.add(data);
    }

    /** Server and client share one process here, so there is nothing to send. */
    public void method_7623() {
    }

    public abstract boolean method_7597(class_1657 player);

    public abstract class_1799 method_7601(class_1657 player, int slot);

    /** Closing: what the cursor holds goes back to the player's inventory (or drops when it does not fit). */
    public void method_7595(class_1657 player) {
        if (!cursorStack.method_7960()) {
            player.method_31548().method_7394(cursorStack);
            player.method_7328(cursorStack, false);
            cursorStack = class_1799.field_8037;
        }
    }

    /** Moves as much of the stack as fits into slots start..end-1 (merging first, then empty slots). */
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int i = 0; i < end - start && !stack.method_7960(); i++) {
                class_1735 slot = field_7761.get(fromLast ? end - 1 - i : start + i);
                class_1799 current = slot.method_7677();
                if (pass == 0 && !current.method_7960() && class_1799.method_31577(current, stack)) {
                    int amount = Math.min(stack.method_7947(), slot.method_7676(current) - current.method_7947());
                    if (amount > 0) {
                        current.method_7933(amount);
                        stack.method_7934(amount);
                        slot.method_7668();
                        moved = true;
                    }
                } else if (pass == 1 && current.method_7960() && slot.method_7680(stack)) {
                    // Keeps filling empty slots; Minecraft fills only the first empty one and
                    // stops.
                    slot.method_53512(stack.method_7971(Math.min(stack.method_7947(), slot.method_7676(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
