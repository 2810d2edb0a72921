// Stand-in for Minecraft's EditBoxWidget (intermediary class_7529): multi-line text with a length and line limit.
package net.minecraft;

public class class_7529 extends class_339 {
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;
    private int maxLines = Integer.MAX_VALUE;
    public final class_2561 placeholder;

    class_7529(int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.placeholder = placeholder;
    }

    public static class_11576 method_71507() {
        return new class_11576();
    }

    public void method_44402(int maxLength) {
        this.maxLength = maxLength;
        method_44400(text);
    }

    public void method_71506(int maxLines) {
        this.maxLines = maxLines;
        method_44400(text);
    }

    /** Sets the text, cut to the line and length limits. */
    public void method_44400(String value) {
        String[] lines = value.split("\n", -1);
        String limited = lines.length > maxLines ? String.join("\n", java.util.Arrays.copyOf(lines, maxLines)) : value;
        text = limited.length() > maxLength ? limited.substring(0, maxLength) : limited;
    }

    public String method_44405() {
        return text;
    }

    @Override
    public boolean method_25400(class_11905 input) {
        if (!method_25370() || !field_22764) {
            return false;
        }
        // This always appends at the end of the text. Minecraft's edit box inserts at the cursor,
        // replaces any selection and filters out characters it does not allow.
        method_44400(text + input.method_74226());
        return true;
    }

    /** Builder (the project never names this type; the number is a placeholder). Flags are kept but unused. */
    public static class class_11576 {
        private int x;
        private int y;
        private class_2561 placeholder;
        public boolean textShadow;
        public boolean hasBackground;
        public boolean hasOverlay;

        public class_11576 method_71508(int x) {
            this.x = x;
            return this;
        }

        public class_11576 method_71512(int y) {
            this.y = y;
            return this;
        }

        public class_11576 method_71510(class_2561 placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public class_11576 method_71513(boolean value) {
            this.textShadow = value;
            return this;
        }

        public class_11576 method_71515(boolean value) {
            this.hasBackground = value;
            return this;
        }

        public class_11576 method_71511(boolean value) {
            this.hasOverlay = value;
            return this;
        }

        public class_7529 method_71509(class_327 textRenderer, int width, int height, class_2561 message) {
            return new class_7529(x, y, width, height, placeholder, message);
        }
    }
}
