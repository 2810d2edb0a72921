// Stand-in for Minecraft's AbstractFurnaceBlockEntity (intermediary class_2609): slots input (0), fuel (1),
// output (2). Each tick while it has something to smelt and fuel burning it cooks; 200 ticks turn one raw
// ore into its ingot. Coal or charcoal burn 1600 ticks each.
package net.minecraft;

import java.util.Map;

public abstract class class_2609 extends class_2624 {
    /**
     * Only these three recipes exist here; the game looks up smelting recipes, so any smeltable
     * item cooks there, and it accepts any fuel.
     */
    private static final Map<String, String> SMELTS = Map.of(
            "minecraft:raw_iron", "minecraft:iron_ingot",
            "minecraft:raw_copper", "minecraft:copper_ingot",
            "minecraft:raw_gold", "minecraft:gold_ingot");
    private int burnTime;
    private int cookTime;

    protected class_2609(class_2338 pos, class_2680 state) {
        super(pos, state, 3);
    }

    @Override
    void tick(class_1937 world) {
        class_1799 input = this.method_5438(0);
        class_1799 fuel = this.method_5438(1);
        class_1799 output = this.method_5438(2);
        String result = input.method_7960() ? null : SMELTS.get(class_7923.field_41178.method_10221(input.method_7909()).toString());
        class_1792 resultItem = result == null ? null : class_7923.field_41178.method_63535(class_2960.method_60654(result));
        boolean canSmelt = resultItem != null
                && (output.method_7960() || output.method_31574(resultItem) && output.method_7947() < output.method_7914());
        if (this.burnTime > 0) {
            this.burnTime--;
        }
        if (canSmelt && this.burnTime == 0 && (fuel.method_31574(class_1802.field_8713) || fuel.method_31574(class_1802.field_8665))) {
            fuel.method_7934(1);
            this.burnTime = 1600;
        }
        if (!canSmelt || this.burnTime == 0) {
            // The game lowers cook progress by two per tick when the fuel runs out, rather than
            // clearing it at once.
            this.cookTime = 0;
            return;
        }
        if (++this.cookTime >= 200) {
            this.cookTime = 0;
            input.method_7934(1);
            if (output.method_7960()) {
                this.method_5447(2, new class_1799(resultItem));
            } else {
                output.method_7933(1);
            }
        }
    }
}
