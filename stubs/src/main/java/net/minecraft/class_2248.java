// Stand-in for Minecraft's Block (intermediary class_2248): a block type with plain traits (hardness,
// full-cube collision, replaceable, fluid, what it drops), its interned states, and the hooks the game calls on
// it (random ticks, placement by an item, use by a player), which do nothing for a plain block.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class class_2248 implements class_1935 {
    final float hardness;
    final boolean collides;
    boolean air;
    boolean replaceable;
    boolean toolRequired;
    class_3611 fluid = class_3612.field_15906;
    /** Id of the item dropped when broken; null drops the block's own item. */
    class_2960 dropId;
    /** Makes the block entity of a block that has one (null: none). */
    BiFunction<class_2338, class_2680, class_2586> blockEntity;
    private final Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();

    public class_2248(float hardness, boolean collides) {
        this.hardness = hardness;
        this.collides = collides;
    }

    /** Adds a property with its default value (called from the block classes' constructors). */
    <T extends Comparable<T>> void property(class_2769<T> property, T defaultValue) {
        this.defaults.put(property, defaultValue);
    }

    class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
        return this.states.computeIfAbsent(values, v -> new class_2680(this, v));
    }

    public class_2680 method_9564() {
        return this.state(new LinkedHashMap<>(this.defaults));
    }

    /** The item registered under the block's id (air when there is none). */
    public class_1792 method_8389() {
        return class_7923.field_41178.method_63535(class_7923.field_41175.method_10221(this));
    }

    /** Whether the world gives the block random ticks. */
    protected boolean method_9542(class_2680 state) {
        return false;
    }

    /** A random tick of the world at the block. */
    protected void method_9514(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
    }

    /** The state an item places (null: it can't be placed there). */
    public class_2680 method_9605(class_1750 context) {
        return this.method_9564();
    }

    /** After the state was placed by an item. */
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
    }

    /** A player uses the block (right-clicks it). */
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.field_5811;
    }

    /** The block an item places (air for other items). */
    public static class_2248 method_9503(class_1792 item) {
        return item instanceof class_1747 blockItem ? blockItem.method_7711() : class_2246.field_10124;
    }

    /** Drops what breaking the state drops as item entities at the block. */
    public static void method_9511(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity, class_1297 entity, class_1799 tool) {
        for (class_1799 stack : method_9562(state, world, pos, blockEntity)) {
            world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.25, pos.method_10260() + 0.5, stack));
        }
    }

    /** What breaking the state drops: one of its item, or of the item named by dropId. */
    public static List<class_1799> method_9562(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity) {
        class_2248 block = state.method_26204();
        // One stack whatever the tool, enchantments or state, unlike the game's loot tables, where
        // glass drops nothing without silk touch.
        class_1792 item = block.dropId != null ? class_7923.field_41178.method_63535(block.dropId) : block.method_8389();
        class_1799 stack = new class_1799(item);
        return stack.method_7960() ? List.of() : List.of(stack);
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
