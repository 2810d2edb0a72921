// Stand-in for Minecraft's AnimalEntity (intermediary class_1429): age, love ticks and an optional breeding item.
package net.minecraft;

/**
 * Age and love ticks count toward zero each tick; unlike the game, the love call keeps no record
 * of the player.
 */
public abstract class class_1429 extends class_1314 {
    public int breedingAge;
    public int loveTicks;
    public class_1792 breedingItem;

    protected class_1429(class_1299<? extends class_1429> type, class_1937 world) {
        super(type, world);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (breedingAge < 0) {
            breedingAge++;
        }
        if (loveTicks > 0) {
            loveTicks--;
        }
    }

    @Override
    public boolean method_6109() {
        return breedingAge < 0;
    }

    public int method_5618() {
        return breedingAge;
    }

    public boolean method_6481(class_1799 stack) {
        return breedingItem != null && stack.method_31574(breedingItem);
    }

    public boolean method_19184() {
        return loveTicks <= 0;
    }

    public void method_6480(class_1657 player) {
        loveTicks = 600;
    }
}
