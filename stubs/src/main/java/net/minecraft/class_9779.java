// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): the partial tick of a frame.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    float method_60637(boolean ignoreFreeze);
}
