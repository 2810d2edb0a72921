// Stand-in for Minecraft's Frustum (intermediary class_4604): the view volume; everything is visible.
package net.minecraft;

public class class_4604 {
    public boolean method_23093(class_238 box) {
        // Always visible here; Minecraft's Frustum tests the box.
        return true;
    }
}
