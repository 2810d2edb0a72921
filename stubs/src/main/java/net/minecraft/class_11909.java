// Stand-in for Minecraft's Click (intermediary class_11909): a mouse click at a position with a button and the
// modifier keys held (GLFW's bits: 1 is Shift).
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int button, int modifiers) {
    public class_11909(double x, double y, int button) {
        this(x, y, button, 0);
    }

    public int method_74245() {
        return button;
    }

    public boolean hasShift() {
        return (modifiers & 1) != 0;
    }
}
