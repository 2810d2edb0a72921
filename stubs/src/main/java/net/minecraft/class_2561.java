// Stand-in for Minecraft's Text (intermediary class_2561): a chat text whose getString() gives its plain words.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    String getString();

    class_2583 method_10866();

    List<class_2561> method_10855();

    static class_5250 method_43470(String text) {
        return class_5250.literal(text);
    }

    static class_5250 method_43471(String key) {
        return class_5250.translatable(key);
    }

    static class_5250 method_43469(String key, Object... args) {
        return class_5250.translatable(key, args);
    }

    static class_5250 method_43473() {
        return class_5250.literal("");
    }

    static class_2561 method_30163(String text) {
        return class_5250.literal(text == null ? "" : text);
    }

    default class_5250 method_27661() {
        return class_5250.copyOf(this);
    }
}
