// Stand-in for Minecraft's Random (intermediary class_5819): backed by java.util.Random.
package net.minecraft;

import java.util.Random;

public class class_5819 {
    private final Random random = new Random();

    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    public float method_43057() {
        return random.nextFloat();
    }

    public boolean method_43056() {
        return random.nextBoolean();
    }

    public long method_43055() {
        return random.nextLong();
    }
}
