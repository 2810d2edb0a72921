// Stand-in for Fabric API's KeyBindingHelper: registered key bindings in a list the host can press by name.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    public static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        // The same binding can be added twice here, unlike Fabric, which rejects duplicates.
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }
}
