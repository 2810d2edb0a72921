// Stand-in for Minecraft's PlayerManager (intermediary class_3324): the list of connected players.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** The host adds a player when it joins and removes it when it leaves. */
    public void addPlayer(class_3222 player) {
        this.players.add(player);
    }

    public void removePlayer(class_3222 player) {
        this.players.remove(player);
    }

    public List<class_3222> method_14571() {
        return this.players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : this.players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public class_3222 method_14566(String name) {
        for (class_3222 player : this.players) {
            if (player.method_5477().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }
}
