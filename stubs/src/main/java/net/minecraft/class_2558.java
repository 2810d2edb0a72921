// Stand-in for Minecraft's ClickEvent (intermediary class_2558): what clicking a chat text does.
package net.minecraft;

import java.net.URI;

public interface class_2558 {
    /** Copy to clipboard. */
    record class_10606(String value) implements class_2558 {
    }

    /** Open a URL. */
    record class_10608(URI uri) implements class_2558 {
    }

    /** Run a command. */
    record class_10609(String command) implements class_2558 {
    }
}
