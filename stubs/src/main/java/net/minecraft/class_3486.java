// Stand-in for Minecraft's FluidTags (intermediary class_3486): fluid tag keys and their members.
package net.minecraft;

public final class class_3486 {
    public static final class_6862<class_3611> field_15517 = class_6862.method_40092(class_7924.field_41270, class_2960.method_60656("water")).add(class_3612.field_15910);
    public static final class_6862<class_3611> field_15518 = class_6862.method_40092(class_7924.field_41270, class_2960.method_60656("lava")).add(class_3612.field_15908);

    private class_3486() {
    }
}
