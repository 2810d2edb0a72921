// Stand-in for Minecraft's save properties (class_5219): the save's own level name, as the game keeps it in its
// level properties.
package net.minecraft;

public class class_5219 {
    /** The save's name (its folder name for a new save). */
    public String levelName = "world";

    public String method_150() {
        return this.levelName;
    }
}
