// Stand-in for Minecraft's PlayerAdvancementTracker (intermediary class_2985): a player's advancement progress.
// Every advancement here has the single criterion its grant names.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class class_2985 {
    private class_3222 field_13391;
    private final Map<class_8779, class_167> progress = new HashMap<>();

    public class_2985(class_3222 owner) {
        this.field_13391 = owner;
    }

    public class_167 method_12882(class_8779 advancement) {
        return progress.computeIfAbsent(advancement, a -> new class_167(Set.of()));
    }

    /** Grants a criterion; true when it was not granted before. */
    public boolean method_12878(class_8779 advancement, String criterion) {
        return progress.computeIfAbsent(advancement, a -> new class_167(Set.of(criterion))).grant(criterion);
    }
}
