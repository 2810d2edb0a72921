// Stand-in for Minecraft's AdvancementProgress (intermediary class_167): the criteria granted so far.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_167 {
    private final Set<String> required;
    private final Set<String> granted = new HashSet<>();

    public class_167(Set<String> required) {
        this.required = required;
    }

    boolean grant(String criterion) {
        return granted.add(criterion);
    }

    public boolean method_740() {
        // Every criterion is required; Minecraft allows alternatives.
        return !granted.isEmpty() && granted.containsAll(required);
    }
}
