// Stand-in for Minecraft's JumpControl (intermediary class_1334): a jump flag the mob reads each tick.
package net.minecraft;

public class class_1334 {
    protected final class_1308 mob;
    protected boolean field_6365;

    public class_1334(class_1308 mob) {
        this.mob = mob;
    }

    public void method_6234() {
        mob.method_6100(field_6365);
        field_6365 = false;
    }
}
