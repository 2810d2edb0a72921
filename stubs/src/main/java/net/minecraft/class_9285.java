// Stand-in for Minecraft's AttributeModifiersComponent (intermediary class_9285): attribute modifiers an item
// gives in a slot.
package net.minecraft;

import java.util.List;
import java.util.function.BiConsumer;

public record class_9285(List<Entry> modifiers) {
    public record Entry(class_1320 attribute, class_1322 modifier, class_1304 slot) {
    }

    public void method_57482(class_1304 slot, BiConsumer<class_1320, class_1322> consumer) {
        for (Entry entry : modifiers) {
            // Exact slot match; no slot groups.
            if (entry.slot() == slot) {
                consumer.accept(entry.attribute(), entry.modifier());
            }
        }
    }
}
