// Stand-in for Minecraft's EnvironmentAttributes (intermediary class_12206): the attribute keys a world's
// environment is asked for.
package net.minecraft;

public final class class_12206 {
    public static final class_12206 field_63756 = new class_12206("bed_rule");

    private final String name;

    private class_12206(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
