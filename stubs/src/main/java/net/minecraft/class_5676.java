// Stand-in for Minecraft's CyclingButtonWidget (intermediary class_5676): steps through its values on each click;
// its message reads "option: value".
package net.minecraft;

import java.util.List;
import java.util.function.Function;

public class class_5676<T> extends class_339 {
    private final class_2561 optionText;
    private final List<T> values;
    private final Function<T, class_2561> valueToText;
    private final class_5679<T> callback;
    private T value;

    class_5676(int x, int y, int width, int height, class_2561 optionText, List<T> values, Function<T, class_2561> valueToText,
               T value, class_5679<T> callback) {
        super(x, y, width, height, optionText);
        this.optionText = optionText;
        this.values = values;
        this.valueToText = valueToText;
        this.callback = callback;
        method_32605(value);
    }

    public static <T> class_5677<T> method_32606(Function<T, class_2561> valueToText, T initialValue) {
        return new class_5677<>(valueToText, initialValue);
    }

    public T method_32603() {
        return value;
    }

    public void method_32605(T value) {
        this.value = value;
        method_25355(class_2561.method_43470(optionText.getString() + ": " + valueToText.apply(value).getString()));
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // This always steps forward, wrapping from the last value back to the first. Minecraft's
        // cycling button steps backward when Shift is held.
        int index = values.indexOf(value);
        method_32605(values.get((index + 1) % values.size()));
        callback.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    public static class class_5677<T> {
        private final Function<T, class_2561> valueToText;
        private final T initialValue;
        private List<T> values = List.of();

        class_5677(Function<T, class_2561> valueToText, T initialValue) {
            this.valueToText = valueToText;
            this.initialValue = initialValue;
        }

        public class_5677<T> method_32620(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final class_5677<T> method_32624(T... values) {
            return method_32620(List.of(values));
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 optionText, class_5679<T> callback) {
            // This builds with an empty value list, which makes the first click fail on a modulo
            // by zero. Minecraft's builder throws at build time instead.
            return new class_5676<>(x, y, width, height, optionText, values, valueToText, initialValue, callback);
        }
    }
}
