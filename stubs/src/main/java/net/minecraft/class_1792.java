// Stand-in for Minecraft's Item (intermediary class_1792): an item type with its settings
// (stack size, durability, default components such as food) and its use hooks.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1792 implements class_1935 {
    final int maxCount;
    final int maxDamage;
    final float miningSpeed;
    final Map<class_9331<?>, Object> components;

    public class_1792(class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.miningSpeed = settings.miningSpeed;
        this.components = settings.components;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Always passes, even for food; Minecraft's starts eating an item with a consumable
        // component.
        return class_1269.field_5811;
    }

    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    /** After mining a block with this item: a tool takes one point of damage. */
    public void method_7879(class_1799 stack, class_1937 world, class_2680 state, class_2338 pos, class_1309 miner) {
        // Wears even on blocks that break at once; Minecraft spares zero-hardness blocks.
        if (miningSpeed > 0 && stack.method_7963()) {
            stack.damage(1);
        }
    }

    /** The name from the language files (item.NAMESPACE.PATH), else the id's path in words. */
    public class_2561 method_7848() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        if (class_2477.text("item." + id.method_12836() + "." + id.method_12832()) != null) {
            return class_2561.method_43471("item." + id.method_12836() + "." + id.method_12832());
        }
        String path = id.method_12832();
        StringBuilder name = new StringBuilder();
        for (String word : path.split("_")) {
            if (!word.isEmpty()) {
                name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return class_2561.method_43470(name.toString());
    }

    @Override
    public String toString() {
        return class_7923.field_41178.method_10221(this).toString();
    }

    // Stand-in for Item.Settings (intermediary class_1792.class_1793).
    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        float miningSpeed;
        final Map<class_9331<?>, Object> components = new HashMap<>();

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 method_7894(class_1814 rarity) {
            return this;
        }

        public class_1793 method_63686(class_5321<class_1792> key) {
            return this;
        }

        /** A tool: one per stack, with durability, faster on blocks that need a tool. */
        class_1793 tool(int maxDamage, float miningSpeed) {
            this.maxCount = 1;
            this.maxDamage = maxDamage;
            this.miningSpeed = miningSpeed;
            return this;
        }

        <T> class_1793 component(class_9331<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
