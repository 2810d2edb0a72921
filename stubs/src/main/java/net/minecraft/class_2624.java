// Stand-in for Minecraft's LockableContainerBlockEntity (intermediary class_2624): a block entity whose
// slots are an inventory.
package net.minecraft;

public abstract class class_2624 extends class_2586 implements class_1263 {
    private final class_1277 inventory;

    protected class_2624(class_2338 pos, class_2680 state, int size) {
        super(pos, state);
        this.inventory = new class_1277(size);
    }

    @Override
    public int method_5439() {
        return this.inventory.method_5439();
    }

    @Override
    public boolean method_5442() {
        return this.inventory.method_5442();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return this.inventory.method_5438(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        return this.inventory.method_5434(slot, amount);
    }

    @Override
    public class_1799 method_5441(int slot) {
        return this.inventory.method_5441(slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        this.inventory.method_5447(slot, stack);
    }

    @Override
    public void method_5431() {
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Always true here; the game also requires the player to be close to the block.
        return true;
    }

    @Override
    public void method_5448() {
        this.inventory.method_5448();
    }
}
