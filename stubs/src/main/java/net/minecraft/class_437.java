// Stand-in for Minecraft's Screen (intermediary class_437): a title, a size and its widgets.
// The client inits a screen when it is set (so its widgets exist); a click goes to the first widget under the mouse;
// keys and typed characters go to the focused widget; drawing does nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public List<class_339> method_25396() {
        return children;
    }

    /** Sets up the screen for the client at the given size and builds its widgets. */
    public final void method_25423(int width, int height) {
        this.field_22787 = class_310.method_1551();
        this.field_22793 = field_22787.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25426();
    }

    public void method_25410(int width, int height) {
        method_25423(width, height);
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    /**
     * Unlike Minecraft's Screen, a widget added here is also drawn by render, since both add
     * methods fill one list.
     */
    protected <T extends class_339> T method_25429(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
        focused = null;
    }

    public void method_25395(class_339 widget) {
        if (focused != null) {
            focused.method_25365(false);
        }
        focused = widget;
        if (widget != null) {
            widget.method_25365(true);
        }
    }

    protected void method_48265(class_339 widget) {
        method_25395(widget);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 child : children) {
            child.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 child : List.copyOf(children)) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Escape closes the screen when it allows that; other keys go to the focused widget. */
    public boolean method_25404(class_11908 input) {
        if (input.comp_4795() == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(input);
    }

    public boolean method_25400(class_11905 input) {
        return focused != null && focused.method_25400(input);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }
}
