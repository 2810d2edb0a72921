// Stand-in for Minecraft's MutableText (intermediary class_5250): its words (a translatable text shows its key's
// text from the language files, or the key), a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class class_5250 implements class_2561 {
    private final String words;
    private final boolean translatable;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String words) {
        this(words, false);
    }

    class_5250(String words, boolean translatable) {
        this.words = words;
        this.translatable = translatable;
    }

    @Override
    public String getString() {
        String text = translatable ? class_2477.text(words) : null;
        StringBuilder out = new StringBuilder(text == null ? words : text);
        for (class_2561 sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    public class_2583 style() {
        return style;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) {
        style = styler.apply(style);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.method_10977(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) {
            method_27692(formatting);
        }
        return this;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String toString() {
        // Returns the plain string here, while Minecraft's MutableText.toString gives a debug form
        // that lists its content, style and siblings.
        return getString();
    }
}
