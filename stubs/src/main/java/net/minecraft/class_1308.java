// Stand-in for Minecraft's MobEntity (intermediary class_1308): goal and target selectors, navigation,
// look and jump controls, an attack target, leash and AI flags in plain fields.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    protected final class_1355 field_6201 = new class_1355();
    protected final class_1355 field_6185 = new class_1355();
    protected class_1334 field_6204;
    private final class_1333 lookControl;
    private final class_1408 navigation;
    private class_1309 target;
    private boolean aiDisabled;
    private boolean persistent;
    private class_1297 leashHolder;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        this.field_6204 = new class_1334(this);
        this.lookControl = new class_1333(this);
        this.navigation = method_5965(world);
        if (world instanceof class_3218) {
            method_5959();
        }
    }

    public static class_5132.class_5133 method_26828() {
        return new class_5132.class_5133().add(class_5134.field_23716).add(class_5134.field_23719)
            .add(class_5134.field_23724).add(class_5134.field_23725).add(class_5134.field_23717);
    }

    protected class_1408 method_5965(class_1937 world) {
        return new class_1408(this, world);
    }

    protected void method_5959() {
    }

    // AI step of a tick: goals, targets, navigation, the mob's own logic, then look and jump controls.
    @Override
    protected void tickAi() {
        if (aiDisabled) {
            return;
        }
        field_6185.tick();
        field_6201.tick();
        navigation.tick();
        if (method_37908() instanceof class_3218 world) {
            method_5958(world);
        }
        lookControl.tick();
        field_6204.method_6234();
    }

    protected void method_5958(class_3218 world) {
    }

    public class_1408 method_5942() {
        return navigation;
    }

    public class_1333 method_5988() {
        return lookControl;
    }

    public class_1309 method_5968() {
        return target;
    }

    public void setTarget(class_1309 target) {
        this.target = target;
    }

    // Hits the target for its attack damage.
    public boolean method_6121(class_3218 world, class_1297 target) {
        // Only deals damage; the game's mob attack also knocks the target back and applies weapon
        // enchantment effects.
        return target.method_64397(world, new class_1282(class_8111.MOB_ATTACK, this, this), attackDamage());
    }

    public boolean method_5987() {
        return aiDisabled;
    }

    public void method_5977(boolean aiDisabled) {
        this.aiDisabled = aiDisabled;
    }

    public void method_5971() {
        persistent = true;
    }

    public boolean method_5974(double distanceSquared) {
        return !persistent;
    }

    public boolean method_60953() {
        return leashHolder != null;
    }

    public void method_65894() {
        leashHolder = null;
    }

    // Right-click by a player; the plain mob does nothing.
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }

    public class_1269 interact(class_1657 player, class_1268 hand) {
        return method_5992(player, hand);
    }

    public boolean method_71002(class_1297 entity) {
        return true;
    }
}
