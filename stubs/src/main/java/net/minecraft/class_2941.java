// Stand-in for Minecraft's TrackedDataHandler (intermediary class_2941): names the value type of a tracked data key.
package net.minecraft;

public final class class_2941<T> {
}
