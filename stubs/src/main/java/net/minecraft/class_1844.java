// Stand-in for Minecraft's PotionContentsComponent (intermediary class_1844): the effects a potion gives.
package net.minecraft;

import java.util.List;

public record class_1844(List<class_1293> effects) {
    public boolean method_57405() {
        return !effects.isEmpty();
    }

    public Iterable<class_1293> method_57397() {
        return effects;
    }

    /** Gives the drinker each effect, its duration scaled by durationMultiplier. */
    public void method_62839(class_1309 entity, float durationMultiplier) {
        for (class_1293 effect : effects) {
            // Instant effects are added, not applied at once as in Minecraft.
            entity.method_6092(new class_1293(effect.method_5579(), (int) (effect.method_5584() * durationMultiplier), effect.method_5578()));
        }
    }
}
