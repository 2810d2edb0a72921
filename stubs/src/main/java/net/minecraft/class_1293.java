// Stand-in for Minecraft's StatusEffectInstance (intermediary class_1293): effect, duration and amplifier.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> effect;
    private int duration;
    private final int amplifier;

    public class_1293(class_6880<class_1291> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public class_6880<class_1291> method_5579() {
        return effect;
    }

    public int method_5584() {
        return duration;
    }

    // One tick less; false once it has run out.
    boolean tick() {
        return --duration > 0;
    }

    public int method_5578() {
        return amplifier;
    }
}
