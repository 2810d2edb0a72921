// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): profile, inventory, abilities, hunger,
// the open screen handler, a sleep timer, and every message sent to the player recorded in a plain list.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public abstract class class_1657 extends class_1309 {
    // A message the player was shown: kind is "chat", "system" or "action_bar".
    public record Message(String kind, class_2561 text) {
    }

    public final List<Message> messages = new ArrayList<>();
    private final GameProfile profile;
    private final class_1661 inventory;
    private final class_1656 abilities = new class_1656();
    private final class_1702 hungerManager = new class_1702();
    private final class_1730 enderChest = new class_1730();
    // The player's own inventory screen handler: the current one while no other screen is open.
    public final class_1703 field_7498 = new class_1703(null, 0) {
        @Override
        public boolean method_7597(class_1657 player) {
            return true;
        }

        @Override
        public class_1799 method_7601(class_1657 player, int slot) {
            return class_1799.field_8037;
        }
    };
    public class_1703 field_7512 = field_7498;
    /** Ticks asleep, up to 100 (then the player may reset the time by sleeping). */
    private int sleepTimer;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.PLAYER, world);
        this.profile = profile;
        this.inventory = new class_1661(this);
        setUuid(profile.id());
        method_5996(class_5134.field_23719).setBaseValue(0.1);
        method_6125(0.1F);
    }

    // Records a message for the player; the host prints the list.
    public void receive(String kind, class_2561 text) {
        messages.add(new Message(kind, text));
    }

    public void method_7353(class_2561 message, boolean overlay) {
        receive(overlay ? "action_bar" : "system", message);
    }

    public GameProfile method_7334() {
        return profile;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.name());
    }

    // The main hand is the selected hotbar slot of the inventory (the first: the player here never changes slots).
    @Override
    public class_1799 method_6118(class_1304 slot) {
        return slot == class_1304.field_6173 ? inventory.method_5438(0) : super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) {
            inventory.method_5447(0, stack);
        } else {
            super.method_5673(slot, stack);
        }
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public class_1702 method_7344() {
        return hungerManager;
    }

    public class_1730 method_7274() {
        return enderChest;
    }

    // Drops a stack in front of the player.
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        return method_73183() instanceof class_3218 world ? method_5775(world, stack) : null;
    }

    // On death the player drops everything carried: the inventory and what is equipped.
    @Override
    protected void method_16078(class_3218 world) {
        // Ignores the keepInventory rule; Minecraft drops nothing when it is on.
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            method_5775(world, inventory.method_5441(slot));
        }
        for (class_1304 slot : class_1304.values()) {
            method_5775(world, method_6118(slot));
            method_5673(slot, class_1799.field_8037);
        }
    }

    // Asleep, the sleep timer runs; a sleeper wakes when day comes (no night, no thunder).
    @Override
    public void method_5773() {
        super.method_5773();
        sleepTimer = method_6113() ? Math.min(sleepTimer + 1, 100) : 0;
        class_1937 world = method_73183();
        if (method_6113() && !world.method_8608() && !world.method_23886() && !world.method_8546()) {
            method_7358(false, true);
        }
    }

    /** Tries to sleep in the bed (the game's Either of a failure reason or success): here the reason's text, or empty
     *  when the player lies down (sleep timer from 0). */
    public Optional<class_2561> method_7269(class_2338 pos) {
        // Always succeeds here; Minecraft refuses when it is day, monsters are near or the bed is
        // too far.
        method_18403(pos);
        sleepTimer = 0;
        return Optional.empty();
    }

    public void method_7358(boolean skipSleepTimer, boolean updateSleepingPlayers) {
        // Both flags are ignored; Minecraft uses them to set the sleep timer and update sleeping
        // players.
        method_18400();
    }

    // The player's movement step (the mod's PlayerEntityShoulderCarryMovementMixin hooks its end).
    @Override
    public void method_6007() {
        super.method_6007();
    }

    public boolean method_7276() {
        return method_6113() && sleepTimer >= 100;
    }
}
