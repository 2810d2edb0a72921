// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): one line of text with a cursor, a selection,
// a length limit, an input filter and a change listener; typing works when focused.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private int selectionEnd;
    private class_2561 placeholder;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = value -> true;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged();
        }
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    public void method_1852(String value) {
        if (!textPredicate.test(value)) {
            return;
        }
        text = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = selectionEnd = text.length();
        onChanged();
    }

    public String method_1882() {
        return text;
    }

    public void method_1875(int position) {
        cursor = selectionEnd = Math.max(0, Math.min(text.length(), position));
    }

    public void method_1884(int position) {
        selectionEnd = Math.max(0, Math.min(text.length(), position));
    }

    public String method_1866() {
        return text.substring(Math.min(cursor, selectionEnd), Math.max(cursor, selectionEnd));
    }

    /** Replaces the selection (or inserts at the cursor) within the length limit and the filter. */
    public void method_1867(String insert) {
        int start = Math.min(cursor, selectionEnd);
        int end = Math.max(cursor, selectionEnd);
        int room = maxLength - text.length() + (end - start);
        String added = insert.length() > room ? insert.substring(0, Math.max(0, room)) : insert;
        String updated = text.substring(0, start) + added + text.substring(end);
        if (!textPredicate.test(updated)) {
            return;
        }
        text = updated;
        cursor = selectionEnd = start + added.length();
        onChanged();
    }

    public void method_1862(boolean visible) {
        this.field_22764 = visible;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!method_25370() || !field_22764) {
            return false;
        }
        // Typed text goes in unfiltered here; Minecraft's field also drops invalid characters and
        // ignores typing while not editable.
        method_1867(input.method_74226());
        return true;
    }

    /** Backspace deletes the selection or the character before the cursor. */
    @Override
    public boolean method_25404(class_11908 input) {
        // Only backspace (key code 259) is handled in this stub; Minecraft's text field also
        // handles delete, arrows, home, end and the select-all, copy, cut and paste shortcuts.
        if (!method_25370() || !field_22764 || input.comp_4795() != 259) {
            return false;
        }
        if (cursor == selectionEnd && cursor > 0) {
            cursor--;
        }
        method_1867("");
        return true;
    }

    private void onChanged() {
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }
}
