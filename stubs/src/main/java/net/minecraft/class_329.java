// Stand-in for Minecraft's InGameHud (intermediary class_329): records overlay (action-bar) messages and holds the chat HUD; drawing does nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_329 {
    public final List<class_2561> overlayMessages = new ArrayList<>();
    private final class_338 chatHud = new class_338();

    public class_338 method_1743() {
        return chatHud;
    }

    // Draws the sleep fade; drawing does nothing here (the mod's InGameHudSleepOverlayMixin hooks it).
    public void method_55799(class_332 context, class_9779 tickCounter) {
    }

    public void method_1758(class_2561 message, boolean tinted) {
        // The tinted flag is ignored; in the game it makes the message cycle through colors.
        overlayMessages.add(message);
    }
}
