// Stand-in for Minecraft's EntityAttributes (intermediary class_5134): the attributes the mod reads.
package net.minecraft;

public final class class_5134 {
    public static final class_1320 field_23716 = new class_1320("max_health", 20.0);
    public static final class_1320 field_23717 = new class_1320("follow_range", 32.0);
    public static final class_1320 field_23719 = new class_1320("movement_speed", 0.7);
    public static final class_1320 field_23721 = new class_1320("attack_damage", 2.0);
    public static final class_1320 field_23723 = new class_1320("attack_speed", 4.0);
    public static final class_1320 field_23724 = new class_1320("armor", 0.0);
    public static final class_1320 field_23725 = new class_1320("armor_toughness", 0.0);

    private class_5134() {
    }
}
