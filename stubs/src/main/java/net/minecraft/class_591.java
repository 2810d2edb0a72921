// Stand-in for Minecraft's PlayerEntityModel (intermediary class_591): the player's biped model.
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    public class_591(class_630 root) {
        super(root);
    }

    // Poses the player's parts for a render state (the mod's PlayerEntityModelMixin adjusts them at its end).
    public void method_62110(class_10055 state) {
    }
}
