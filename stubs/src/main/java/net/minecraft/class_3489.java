// Stand-in for Minecraft's ItemTags (intermediary class_3489): the item tags the mod checks, with their members.
package net.minecraft;

public final class class_3489 {
    /**
     * Only three items are in this tag here; the game's tag holds many more.
     */
    public static final class_6862<class_1792> field_58042 = class_6862.method_40092(class_7924.field_41197, class_2960.method_60656("flowers"))
            .add(class_1802.field_8880, class_1802.field_17513, class_1802.field_17514);

    private class_3489() {
    }
}
