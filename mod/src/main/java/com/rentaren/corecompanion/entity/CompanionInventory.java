package com.rentaren.corecompanion.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1265;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2371;

/**
 * A fixed-size inventory backed by a list of stacks that starts empty, with at most one change
 * listener. Every change to the contents goes through method_5431, which notifies the listener if
 * one is set. addStack first merges into matching stacks, then fills empty slots, and returns
 * whatever didn't fit.
 */
public final class CompanionInventory implements class_1263 {
    private final class_2371<class_1799> stacks;
    /**
     * Only one listener is held, and addListener replaces any earlier one.
     */
    private class_1265 listener;

    CompanionInventory(int size) {
        this.stacks = class_2371.method_10213(size, class_1799.field_8037);
    }

    /**
     * Returns the backing list itself, so writes through it skip method_5431 and the listener.
     */
    public class_2371<class_1799> getHeldStacks() {
        return this.stacks;
    }

    public void addListener(class_1265 listener) {
        this.listener = listener;
    }

    public int method_5439() {
        return this.stacks.size();
    }

    /**
     * True only when every slot is empty. It is also true for a size-zero inventory.
     */
    public boolean method_5442() {
        for (class_1799 stack : this.stacks) {
            if (!stack.method_7960()) {
                return false;
            }
        }
        return true;
    }

    public class_1799 method_5438(int slot) {
        return this.stacks.get(slot);
    }

    /**
     * The listener is notified only when something was actually removed. Taking from an empty slot
     * is silent.
     */
    public class_1799 method_5434(int slot, int amount) {
        class_1799 removed = class_1262.method_5430(this.stacks, slot, amount);
        if (!removed.method_7960()) {
            this.method_5431();
        }
        return removed;
    }

    public class_1799 method_5441(int slot) {
        class_1799 removed = class_1262.method_5428(this.stacks, slot);
        if (!removed.method_7960()) {
            this.method_5431();
        }
        return removed;
    }

    public void method_5447(int slot, class_1799 stack) {
        // Setting a slot always notifies, even when the new stack is empty.
        this.stacks.set(slot, stack);
        stack.method_58408(this.method_58350(stack));
        this.method_5431();
    }

    public void method_5431() {
        if (this.listener != null) {
            this.listener.method_5453(this);
        }
    }

    /**
     * Every player is accepted.
     */
    public boolean method_5443(class_1657 player) {
        return true;
    }

    /**
     * Empties each slot and then sends a single notification for the whole batch.
     */
    public void method_5448() {
        for (int index = 0; index < this.stacks.size(); index++) {
            this.stacks.set(index, class_1799.field_8037);
        }
        this.method_5431();
    }

    /**
     * Returns the drained non-empty stacks in slot order. It notifies even if nothing was there.
     */
    public List<class_1799> clearToList() {
        List<class_1799> cleared = new ArrayList<>();
        for (int index = 0; index < this.stacks.size(); index++) {
            class_1799 stack = this.stacks.set(index, class_1799.field_8037);
            if (!stack.method_7960()) {
                cleared.add(stack);
            }
        }
        this.method_5431();
        return cleared;
    }

    public class_1799 addStack(class_1799 stack) {
        // An empty input returns the empty stack without notifying.
        if (stack.method_7960()) {
            return class_1799.field_8037;
        }
        class_1799 remaining = stack.method_7972();
        for (int index = 0; index < this.stacks.size(); index++) {
            class_1799 existing = this.stacks.get(index);
            if (existing.method_7960() || !class_1799.method_31577(existing, remaining)) {
                continue;
            }
            // A slot's capacity is the smaller of the stack's own limit and this inventory's
            // limit. For example, limits of 64 and 16 with 10 already present leave space for 6.
            int maxCount = Math.min(existing.method_7914(), this.method_58350(existing));
            int space = maxCount - existing.method_7947();
            if (space <= 0) {
                continue;
            }
            int moved = Math.min(space, remaining.method_7947());
            existing.method_7933(moved);
            remaining.method_7934(moved);
            // Returns as soon as everything is placed, so later slots stay untouched.
            if (remaining.method_7960()) {
                this.method_5431();
                return class_1799.field_8037;
            }
        }
        for (int index = 0; index < this.stacks.size(); index++) {
            if (!this.stacks.get(index).method_7960()) {
                continue;
            }
            // Each empty slot takes up to method_7914 items. With 100 remaining and a limit of 64,
            // one slot gets 64 and the next gets 36.
            int moved = Math.min(remaining.method_7914(), remaining.method_7947());
            this.stacks.set(index, remaining.method_46651(moved));
            remaining.method_7934(moved);
            if (remaining.method_7960()) {
                this.method_5431();
                return class_1799.field_8037;
            }
        }
        // Whatever could not be placed is returned for the caller to handle.
        this.method_5431();
        return remaining;
    }
}
