// Stand-in for Minecraft's ParticleEffect (intermediary class_2394): what a particle spawn shows; draws nothing.
package net.minecraft;

public interface class_2394 {
}
