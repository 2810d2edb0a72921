// Stand-in for Minecraft's Text (intermediary class_2561): a chat text whose getString() gives its plain words.
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(key, true);
    }

    static class_5250 method_43473() {
        return new class_5250("");
    }

    static class_2561 method_30163(String text) {
        return new class_5250(text == null ? "" : text);
    }
}
