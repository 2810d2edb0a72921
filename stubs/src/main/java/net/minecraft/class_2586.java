// Stand-in for Minecraft's BlockEntity (intermediary class_2586): extra state kept at a block position;
// the world creates one when a block that has one is set, and ticks it with the world.
package net.minecraft;

public abstract class class_2586 {
    protected class_2586(class_2338 pos, class_2680 state) {
    }

    /** Called once per world tick; most block entities do nothing. */
    void tick(class_1937 world) {
    }
}
