// Stand-in for Minecraft's BlockState (intermediary class_2680): a block plus property values.
// States are interned per block, so equal states are the same object.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return this.block;
    }

    public boolean method_27852(class_2248 block) {
        return this.block == block;
    }

    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.contains(this.block);
    }

    public boolean method_26215() {
        return this.block.air;
    }

    /** Whether placing a block here may replace this one (air, fluids, fire, plants). */
    public boolean method_45474() {
        return this.block.replaceable;
    }

    public class_3610 method_26227() {
        return this.block.fluid.method_15785();
    }

    public class_265 method_26220(class_1937 world, class_2338 pos) {
        // A full cube or nothing here; the game uses each block's own shape.
        return this.block.collides ? class_265.FULL : class_265.EMPTY;
    }

    public boolean method_26234(class_1937 world, class_2338 pos) {
        return this.block.collides;
    }

    /** Full blocks stand anywhere; the others need a solid block below. */
    public boolean method_26184(class_1937 world, class_2338 pos) {
        // The game asks the block, and most blocks can be placed anywhere; this stub requires a
        // colliding block below for every non-colliding one.
        return this.block.collides || world.method_8320(pos.method_10074()).block.collides;
    }

    public float method_26214(class_1937 world, class_2338 pos) {
        return this.block.hardness;
    }

    public boolean method_29291() {
        return this.block.toolRequired;
    }

    public class_2498 method_26231() {
        // Always the stone sounds here, whatever the block.
        return class_2498.field_11544;
    }

    public boolean method_26229() {
        return this.block.method_9542(this);
    }

    public void method_26199(class_3218 world, class_2338 pos, class_5819 random) {
        this.block.method_9514(this, world, pos, random);
    }

    public class_1269 method_55781(class_1937 world, class_1657 player, class_3965 hit) {
        return this.block.method_55766(this, world, hit.method_17777(), player, hit);
    }

    public boolean method_28498(class_2769<?> property) {
        return this.values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return (T) this.values.get(property);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(this.values);
        // Any value is accepted here; the game throws IllegalArgumentException when the value is
        // not one the property allows.
        changed.put(property, value);
        return this.block.state(changed);
    }

    @Override
    public String toString() {
        // Values print as {half=lower, open=false}; the game prints [half=lower,open=false].
        return "Block{" + class_7923.field_41175.method_10221(this.block) + "}" + (this.values.isEmpty() ? "" : this.values.toString());
    }
}
