// Stand-in for Minecraft's ChatHud (intermediary class_338): records the chat lines shown on the client.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {
    public final List<class_2561> messages = new ArrayList<>();

    public void method_1812(class_2561 message) {
        // Every line is kept; the game's chat drops lines past 100.
        messages.add(message);
    }
}
