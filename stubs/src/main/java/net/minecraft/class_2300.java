// Stand-in for Minecraft's EntitySelector (intermediary class_2300): a selector naming one player by plain name.
package net.minecraft;

import java.util.List;

public class class_2300 {
    private final String field_10831;

    public class_2300(String playerName) {
        this.field_10831 = playerName;
    }

    // The online player with the selector's name, if any.
    public List<? extends class_1297> method_9816(class_2168 source) {
        // Plain names only; Minecraft also resolves @ selectors.
        class_3222 player = source.method_9211().method_3760().method_14566(field_10831);
        return player == null ? List.of() : List.of(player);
    }
}
