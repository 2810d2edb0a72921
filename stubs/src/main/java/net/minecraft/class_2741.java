// Stand-in for Minecraft's Properties (intermediary class_2741): the block state properties the mod and the block stand-ins use.
package net.minecraft;

public final class class_2741 {
    public static final class_2746 field_12508 = new class_2746("waterlogged");
    public static final class_2746 field_12537 = new class_2746("open");
    public static final class_2746 field_12528 = new class_2746("occupied");
    public static final class_2754<class_2756> field_12533 = new class_2754<>("half");
    public static final class_2754<class_2350> field_12481 = new class_2754<>("facing");
    public static final class_2754<class_2742> field_12483 = new class_2754<>("part");
    public static final class_2758 field_12556 = new class_2758("age", 7);

    private class_2741() {
    }
}
