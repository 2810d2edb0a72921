// Stand-in for Minecraft's KeyBinding (intermediary class_304): a named key with a press counter.
// The host presses a binding (press()); each wasPressed() call takes one press off the counter.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    public final class_3675.class_307 type;
    public final int code;
    public final class_11900 category;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    public String method_1431() {
        return translationKey;
    }

    /** Stand-in link, called by the host: the player pressed this key once. */
    public void press() {
        timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** A key-binding category. */
    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
