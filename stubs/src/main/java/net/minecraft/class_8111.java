// Stand-in for Minecraft's DamageTypes (intermediary class_8111): registry keys of the damage types the mod checks.
package net.minecraft;

public final class class_8111 {
    public static final class_5321<class_8110> field_42342 = key("drown");
    public static final class_5321<class_8110> field_42347 = key("out_of_world");
    public static final class_5321<class_8110> field_44869 = key("generic_kill");
    public static final class_5321<class_8110> MOB_ATTACK = key("mob_attack");
    public static final class_5321<class_8110> PLAYER_ATTACK = key("player_attack");

    private class_8111() {
    }

    private static class_5321<class_8110> key(String id) {
        return class_5321.method_29179(class_5321.ofRegistry(class_2960.method_60656("damage_type")), class_2960.method_60656(id));
    }
}
