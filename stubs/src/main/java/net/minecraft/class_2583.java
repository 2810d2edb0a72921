// Stand-in for Minecraft's Style (intermediary class_2583): immutable colour, bold/italic/underline and click/hover events.
package net.minecraft;

public record class_2583(class_124 color, boolean bold, boolean italic, boolean underlined, class_2558 clickEvent, class_2568 hoverEvent) {
    public static final class_2583 field_24360 = new class_2583(null, false, false, false, null, null);

    public class_2583 method_10977(class_124 formatting) {
        return switch (formatting) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            // Every other constant becomes the colour; the real Style sets flags for non-colour
            // formatting.
            default -> new class_2583(formatting, bold, italic, underlined, clickEvent, hoverEvent);
        };
    }

    public class_2583 method_10982(boolean bold) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10978(boolean italic) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_30938(boolean underlined) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, bold, italic, underlined, clickEvent, hoverEvent);
    }
}
