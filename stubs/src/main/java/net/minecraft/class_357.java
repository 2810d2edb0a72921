// Stand-in for Minecraft's SliderWidget (intermediary class_357): a value from 0 to 1; a click sets it from the mouse position.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        double value = (click.comp_4798() - (method_46426() + 4)) / (width - 8);
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        // Applied even when the value is unchanged; the game applies only a changed value.
        method_25344();
        method_25346();
    }
}
