// Stand-in for Minecraft's HandledScreen (intermediary class_465): a screen over a screen handler, centred in the window.
// It draws its background, widgets, then (moved to the panel's corner) the slots' stacks, its foreground and the cursor's
// stack; a click that no widget takes clicks the slot under the mouse (a shift-click quick-moves it) through the client.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected int field_25267 = 8;
    protected int field_25268 = 6;
    protected int field_25269 = 8;
    protected int field_25270;
    protected final class_2561 field_29347;

    protected class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
        this.field_29347 = class_2561.method_43471("container.inventory");
        this.field_25270 = field_2779 - 94;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_2389(context, delta, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51448().pushMatrix();
        context.method_51448().translate(field_2776, field_2800);
        for (class_1735 slot : field_2797.field_7761) {
            context.method_51427(slot.method_7677(), slot.field_7873, slot.field_7872);
        }
        method_2388(context, mouseX, mouseY);
        context.method_51427(field_2797.method_34255(), mouseX - field_2776 - 8, mouseY - field_2800 - 8);
        context.method_51448().popMatrix();
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        if (super.method_25402(click, doubled)) {
            return true;
        }
        for (class_1735 slot : field_2797.field_7761) {
            double x = click.comp_4798() - field_2776 - slot.field_7873;
            double y = click.comp_4799() - field_2800 - slot.field_7872;
            if (x >= -1 && x < 17 && y >= -1 && y < 17) {
                method_2383(slot, field_2797.field_7761.indexOf(slot), click.method_74245(),
                        click.hasShift() ? class_1713.field_7794 : class_1713.field_7790);
                return true;
            }
        }
        // A click on no slot does nothing here; Minecraft's HandledScreen sends slot -999 then,
        // dropping the cursor stack.
        return false;
    }

    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    /** Closing it closes the handler on the server too, as the game tells the server. */
    @Override
    public void method_25419() {
        field_22787.field_1724.method_7346();
        super.method_25419();
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        // Only the title is drawn; Minecraft also draws the inventory title at field_25269,
        // field_25270.
        context.method_51439(field_22793, field_22785, field_25267, field_25268, 0xFF404040, false);
    }
}
