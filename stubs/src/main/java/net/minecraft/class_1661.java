// Stand-in for Minecraft's PlayerInventory (intermediary class_1661): the player's 36 main slots (0-8 the hotbar).
package net.minecraft;

public class class_1661 extends class_1277 {
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        // 36 slots only; Minecraft's inventory also holds armor and the offhand.
        super(36);
        this.field_7546 = player;
    }

    /** Puts the stack into matching stacks first, then empty slots; what fits leaves the given stack. */
    public boolean method_7394(class_1799 stack) {
        int before = stack.method_7947();
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int slot = 0; slot < method_5439() && !stack.method_7960(); slot++) {
                class_1799 current = stacks.get(slot);
                if (pass == 0 && !current.method_7960() && class_1799.method_31577(current, stack)) {
                    int moved = Math.min(stack.method_7947(), method_58350(current) - current.method_7947());
                    if (moved > 0) {
                        current.method_7933(moved);
                        stack.method_7934(moved);
                    }
                } else if (pass == 1 && current.method_7960()) {
                    stacks.set(slot, stack.method_7971(method_58350(stack)));
                }
            }
        }
        return stack.method_7947() < before;
    }
}
