// Stand-in for Minecraft's CommandSource (intermediary class_2172): what a command's sender offers for suggestions.
package net.minecraft;

import java.util.Collection;
import java.util.List;

public interface class_2172 {
    /** Entity names offered when completing an entity argument (a mixin adds the companion's aliases). */
    default Collection<String> method_9269() {
        return List.of();
    }
}
