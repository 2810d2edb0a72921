// Stand-in for Minecraft's PiglinBrain (intermediary class_4838): gold checks and anger toward a target.
package net.minecraft;

public final class class_4838 {
    private class_4838() {
    }

    // True when any armor piece is a golden one.
    public static boolean method_63665(class_1309 entity) {
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            class_1799 stack = entity.method_6118(slot);
            if (!stack.method_7960() && class_7923.field_41178.method_10221(stack.method_7909()).method_12832().startsWith("golden_")) {
                return true;
            }
        }
        return false;
    }

    static void method_24750(class_3218 world, class_5418 piglin, class_1309 target) {
        // Only sets the target; Minecraft's version also records anger in brain memory.
        piglin.setTarget(target);
    }
}
