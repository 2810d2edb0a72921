// Stand-in for Minecraft's EquippableComponent (intermediary class_10192): the slot an item is worn in and its look.
package net.minecraft;

import java.util.Optional;

public record class_10192(class_1304 comp_3174, Optional<class_5321<class_10394>> comp_3176) {
}
