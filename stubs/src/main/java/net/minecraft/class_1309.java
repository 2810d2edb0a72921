// Stand-in for Minecraft's LivingEntity (intermediary class_1309): health, death, equipment per slot,
// status effects, attributes, sleeping and plain straight-line travel.
package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

/**
 * Living entity with health, equipment slots, status effects and attributes; several game rules
 * are simplified, as the notes below say.
 */
public abstract class class_1309 extends class_1297 {
    public float field_6283;
    public float field_6220;
    public float field_6241;
    public float field_6259;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private final Map<class_1320, class_1324> attributes = new HashMap<>();
    private float health;
    private float movementSpeed;
    private boolean jumping;
    private class_1268 activeHand;
    private int handSwingTicks = -1;
    private class_2338 sleepingPosition;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        // Attributes come from the builder registered for the type (by Fabric, else the game's own), else the plain living defaults.
        class_5132.class_5133 builder = FabricDefaultAttributeRegistry.get(type);
        if (builder == null) {
            builder = type.attributes;
        }
        if (builder == null) {
            builder = new class_5132.class_5133().add(class_5134.field_23716).add(class_5134.field_23719)
                .add(class_5134.field_23724).add(class_5134.field_23725);
        }
        builder.build().baseValues.forEach((attribute, base) -> attributes.put(attribute, new class_1324(attribute, base)));
        this.health = method_6063();
        this.movementSpeed = (float) attributeValue(class_5134.field_23719);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = field_6283;
        field_6259 = field_6241;
        effects.values().removeIf(effect -> !effect.tick());
        if (handSwingTicks >= 0 && ++handSwingTicks >= 6) {
            handSwingTicks = -1;
        }
        if (method_5805()) {
            method_6007();
        }
    }

    // Runs the entity's own decisions, then travels by its velocity.
    public void method_6007() {
        tickAi();
        method_6091(class_243.field_1353);
    }

    protected void tickAi() {
    }

    // Moves by velocity plus the rotated movement input scaled by the movement speed; velocity then decays.
    public void method_6091(class_243 movementInput) {
        class_243 v = method_18798();
        double len = Math.sqrt(movementInput.field_1352 * movementInput.field_1352 + movementInput.field_1350 * movementInput.field_1350);
        if (len > 1.0E-7) {
            double scale = movementSpeed / Math.max(1.0, len);
            double sin = Math.sin(Math.toRadians(method_36454()));
            double cos = Math.cos(Math.toRadians(method_36454()));
            double sx = movementInput.field_1352 * scale;
            double fz = movementInput.field_1350 * scale;
            v = new class_243(v.field_1352 + sx * cos - fz * sin, v.field_1351 + movementInput.field_1351 * scale, v.field_1350 + fz * cos + sx * sin);
        }
        // Unlike the game, there is no gravity or ground friction: velocity just halves after each
        // move.
        if (v.field_1352 != 0.0 || v.field_1351 != 0.0 || v.field_1350 != 0.0) {
            method_5784(class_1313.field_6308, v);
            method_18800(v.field_1352 * 0.5, v.field_1351 * 0.5, v.field_1350 * 0.5);
        }
    }

    // --- rotation ---

    @Override
    public float method_73188() {
        return field_6283;
    }

    @Override
    public float method_5791() {
        return field_6241;
    }

    @Override
    public void method_5847(float headYaw) {
        field_6241 = headYaw;
    }

    @Override
    public void method_5636(float bodyYaw) {
        field_6283 = bodyYaw;
    }

    // --- health and death ---

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, method_6063()));
    }

    public float method_6063() {
        return (float) attributeValue(class_5134.field_23716);
    }

    public void method_6025(float amount) {
        if (health > 0.0F) {
            method_6033(health + amount);
        }
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0F;
    }

    // Takes the damage; at zero health the entity drops its loot and inventory and is removed (players stay).
    // Fires Fabric's after-damage, after-death and killed-other-entity events as the real game does.
    // An invulnerable entity is hurt only by the void and by a player in creative mode.
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (!method_5805() || isInvulnerable() && !source.method_49708(class_8111.field_42347)
                && !(source.method_5529() instanceof class_3222 attacker && attacker.method_68878())) {
            return false;
        }
        // Unlike the game, armor, the hurt cooldown and knockback are skipped, so the full amount
        // comes off health at once.
        method_6033(health - amount);
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (health <= 0.0F) {
            method_16077(world, source, source.method_5529() instanceof class_1657);
            method_6099(world, source, source.method_5529() instanceof class_1657);
            method_16078(world);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
            if (source.method_5529() != null) {
                ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(world, source.method_5529(), this, source);
            }
            if (!(this instanceof class_1657)) {
                method_5650(class_5529.KILLED);
            }
        }
        return true;
    }

    // The type's loot: one of its loot item.
    protected void method_16077(class_3218 world, class_1282 source, boolean causedByPlayer) {
        if (method_5864().loot != null) {
            method_5775(world, new class_1799(class_7923.field_41178.method_63535(method_5864().loot)));
        }
    }

    protected void method_6099(class_3218 world, class_1282 source, boolean causedByPlayer) {
    }

    protected void method_16078(class_3218 world) {
    }

    // --- equipment ---

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    public class_1799 method_6079() {
        return method_6118(class_1304.field_6171);
    }

    public void method_6104(class_1268 hand) {
        // The hand is ignored and the swing always lasts 6 ticks, while the game records the hand
        // and changes the swing length with haste and mining fatigue.
        handSwingTicks = 0;
    }

    public void method_23667(class_1268 hand, boolean fromServer) {
        method_6104(hand);
    }

    public float method_6055(float tickDelta) {
        return handSwingTicks < 0 ? 0.0F : (handSwingTicks + tickDelta) / 6.0F;
    }

    public void method_6019(class_1268 hand) {
        activeHand = hand;
    }

    public boolean method_6115() {
        return activeHand != null;
    }

    public class_1799 method_6030() {
        return activeHand == null ? class_1799.field_8037 : method_5998(activeHand);
    }

    public void method_6021() {
        activeHand = null;
    }

    // --- effects and attributes ---

    public Collection<class_1293> method_6026() {
        return effects.values();
    }

    public boolean method_6092(class_1293 effect) {
        // This replaces any held effect of the same type and always returns true, while the game
        // merges it with the held effect and can refuse it.
        effects.put(effect.method_5579(), effect);
        return true;
    }

    public class_1324 method_5996(class_1320 attribute) {
        return attributes.get(attribute);
    }

    public double attributeValue(class_1320 attribute) {
        class_1324 instance = method_5996(attribute);
        return instance == null ? 0.0 : instance.value();
    }

    /** Stand-in link: what a hit from this entity deals, the attack damage attribute plus what the main-hand item adds to it. */
    public float attackDamage() {
        double[] damage = {attributeValue(class_5134.field_23721)};
        class_9285 modifiers = method_6047().method_58694(class_9334.field_49636);
        if (modifiers != null) {
            modifiers.method_57482(class_1304.field_6173, (attribute, modifier) -> damage[0] += attribute == class_5134.field_23721 ? modifier.comp_2449() : 0.0);
        }
        return (float) damage[0];
    }

    public float method_6029() {
        return movementSpeed;
    }

    public void method_6125(float speed) {
        this.movementSpeed = speed;
    }

    public void method_6100(boolean jumping) {
        this.jumping = jumping;
    }

    public float method_6106() {
        // The value is fixed and jump boost adds nothing, unlike the game.
        return 0.42F;
    }

    // No line-of-sight blocking here: anything alive in the same world within 128 blocks is seen.
    public boolean method_6057(class_1297 entity) {
        return entity.method_37908() == method_37908() && method_5858(entity) < 128.0 * 128.0;
    }

    public boolean method_6101() {
        return false;
    }

    public boolean method_6109() {
        return false;
    }

    // --- sleeping ---

    public boolean method_6113() {
        return sleepingPosition != null;
    }

    public Optional<class_2338> method_18398() {
        return Optional.ofNullable(sleepingPosition);
    }

    public void method_18403(class_2338 pos) {
        sleepingPosition = pos;
        method_18380(class_4050.SLEEPING);
        method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
        method_18799(class_243.field_1353);
    }

    public void method_18400() {
        sleepingPosition = null;
        method_18380(class_4050.field_18076);
    }

    public class_2350 method_18401() {
        // This comes from the entity's yaw, while the game reads the facing of the bed block.
        return sleepingPosition == null ? null : horizontalFacing(method_36454());
    }
}
