// Stand-in for Minecraft's TextRenderer (intermediary class_327): every character is 6 pixels wide.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    /** The longest start of the text that fits the width. */
    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / 6);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
