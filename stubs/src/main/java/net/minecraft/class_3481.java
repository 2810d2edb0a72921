// Stand-in for Minecraft's BlockTags (intermediary class_3481): block tag keys; the Blocks stand-in puts
// the blocks into them.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2248> field_15475 = of("logs");

    private class_3481() {
    }

    static class_6862<class_2248> of(String id) {
        return class_6862.method_40092(class_7924.field_41254, class_2960.method_60656(id));
    }
}
