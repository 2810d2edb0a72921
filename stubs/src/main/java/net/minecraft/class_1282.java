// Stand-in for Minecraft's DamageSource (intermediary class_1282): the damage type key, direct source and attacker.
package net.minecraft;

public class class_1282 {
    private final class_5321<class_8110> type;
    private final class_1297 source;
    private final class_1297 attacker;

    public class_1282(class_5321<class_8110> type, class_1297 source, class_1297 attacker) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
    }

    public boolean method_49708(class_5321<class_8110> key) {
        return type.equals(key);
    }

    public String method_5525() {
        return type.method_29177().method_12832();
    }

    public class_1297 method_5526() {
        return source;
    }

    // "<name> died" or "<name> was slain by <attacker>".
    public class_2561 method_5506(class_1309 killed) {
        // The game builds a translatable death message; this stub builds plain English text.
        String name = killed.method_5476().getString();
        return class_2561.method_43470(attacker == null ? name + " died" : name + " was slain by " + attacker.method_5476().getString());
    }

    public class_1297 method_5529() {
        return attacker;
    }
}
