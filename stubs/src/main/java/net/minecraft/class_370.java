// Stand-in for Minecraft's SystemToast (intermediary class_370): a toast with a title and a description; the toast manager records it.
package net.minecraft;

public class class_370 {
    public final class_9037 type;
    public final class_2561 title;
    public final class_2561 description;

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.method_1999(new class_370(type, title, description));
    }

    /** A toast kind with how long it shows. */
    public record class_9037(long displayDuration) {
    }
}
