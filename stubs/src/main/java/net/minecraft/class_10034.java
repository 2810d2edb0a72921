// Stand-in for Minecraft's BipedEntityRenderState (intermediary class_10034): the render state of a biped.
package net.minecraft;

public class class_10034 extends class_10042 {
    public boolean field_53410;
}
