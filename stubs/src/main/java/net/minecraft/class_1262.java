// Stand-in for Minecraft's Inventories (intermediary class_1262): splitting stacks out of a list and saving/loading a list of stacks.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_1262 {
    private class_1262() {
    }

    public static class_1799 method_5430(List<class_1799> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).method_7960() && amount > 0
                ? stacks.get(slot).method_7971(amount) : class_1799.field_8037;
    }

    public static class_1799 method_5428(List<class_1799> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, class_1799.field_8037) : class_1799.field_8037;
    }

    /** Saves the non-empty stacks as a list of {Slot, id, count, damage} maps under "Items". */
    public static void method_5426(class_11372 view, class_2371<class_1799> stacks) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int slot = 0; slot < stacks.size(); slot++) {
            class_1799 stack = stacks.get(slot);
            if (!stack.method_7960()) {
                // Only id, count and damage are saved, whereas the game writes each whole stack
                // with its codec, so other components such as custom names or enchantments are
                // lost here.
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Slot", slot);
                item.put("id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
                item.put("count", stack.method_7947());
                item.put("damage", stack.method_7919());
                items.add(item);
            }
        }
        view.put("Items", items);
    }

    public static void method_5429(class_11368 view, class_2371<class_1799> stacks) {
        if (view.get("Items") instanceof List<?> items) {
            for (Object entry : items) {
                Map<?, ?> item = (Map<?, ?>) entry;
                int slot = (Integer) item.get("Slot");
                if (slot >= 0 && slot < stacks.size()) {
                    class_1799 stack = new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654((String) item.get("id"))), (Integer) item.get("count"));
                    stack.setDamage((Integer) item.get("damage"));
                    stacks.set(slot, stack);
                }
            }
        }
    }
}
