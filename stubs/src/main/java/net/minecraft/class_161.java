// Stand-in for Minecraft's Advancement (intermediary class_161): its display (absent for hidden recipe advancements).
package net.minecraft;

import java.util.Optional;

public record class_161(Optional<class_185> comp_1913) {
}
