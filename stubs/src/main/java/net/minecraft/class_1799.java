// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item, a count, damage and a map of
// components (starting from the item's defaults). Splits, merges and copies for real.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);

    private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9331<?>, Object> components;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
        this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components);
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    public boolean method_31573(class_6862<class_1792> tag) {
        return tag.contains(method_7909());
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    private void setCount(int count) {
        if (this != field_8037) {
            this.count = count;
        }
    }

    public void method_7933(int amount) {
        setCount(count + amount);
    }

    public void method_7934(int amount) {
        setCount(count - amount);
    }

    public void method_58408(int maxCount) {
        if (method_7947() > maxCount) {
            setCount(maxCount);
        }
    }

    public int method_7914() {
        return method_7960() ? 1 : item.maxCount;
    }

    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 split = method_46651(taken);
        method_7934(taken);
        return split;
    }

    public class_1799 method_7972() {
        return method_46651(method_7947());
    }

    public class_1799 method_46651(int count) {
        if (method_7960() || count <= 0) {
            return field_8037;
        }
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && a.damage == b.damage && a.components.equals(b.components);
    }

    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a.method_7947() == b.method_7947() && method_31577(a, b);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) {
        return (T) components.get(type);
    }

    public <T> T method_58695(class_9331<T> type, T fallback) {
        T value = method_58694(type);
        return value != null ? value : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean method_7963() {
        return !method_7960() && item.maxDamage > 0;
    }

    public int method_7936() {
        return method_7960() ? 0 : item.maxDamage;
    }

    public int method_7919() {
        return damage;
    }

    /**
     * Unlike the game, the user and slot are ignored: creative players still wear the item and
     * Unbreaking never spares a point.
     */
    public void method_7970(int amount, class_1309 user, class_1304 slot) {
        if (method_7963()) {
            damage(amount);
        }
    }

    void setDamage(int damage) {
        this.damage = damage;
    }

    /** Adds damage; a tool whose damage reaches its maximum breaks (the stack empties). */
    void damage(int amount) {
        damage += amount;
        if (damage >= method_7936()) {
            method_7934(1);
            damage = 0;
        }
    }

    public class_2561 method_7964() {
        return method_7909().method_7848();
    }

    /**
     * Unlike the game's tool rules, any tool with a speed is fast on every block that needs a
     * tool: shears give 1.5 on stone.
     */
    public float method_7924(class_2680 state) {
        return !method_7960() && item.miningSpeed > 0 && state.method_29291() ? item.miningSpeed : 1.0F;
    }

    /**
     * True for any tool with a speed on any block, where the game checks the tool's rules for that
     * block.
     */
    public boolean method_7951(class_2680 state) {
        return !method_7960() && item.miningSpeed > 0;
    }

    /** Finishes eating or drinking: one item is used up and what is left of the stack is returned. */
    public class_1799 method_7910(class_1937 world, class_1309 user) {
        // Unlike the game, the eater gets no food or effects here.
        method_7934(1);
        return this;
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
