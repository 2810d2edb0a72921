/*
 * Stores a player's start mode through CompanionPersistentMemory as the lowercase enum name and
 * reads it back, with any null, unknown or unreadable value treated as UNSET.
 */
package com.rentaren.corecompanion.companion;

import com.rentaren.corecompanion.memory.CompanionPersistentMemory;

import java.util.Locale;

import net.minecraft.class_3222;

/**
 * Persists how a player chose to start the adventure: bonded or village.
 */
public final class CompanionStartMode {
    public enum Mode {
        UNSET,
        BONDED,
        VILLAGE
    }

    private CompanionStartMode() {
    }

    public static Mode modeFor(class_3222 player) {
        if (player == null) {
            return Mode.UNSET;
        }
        return parse(CompanionPersistentMemory.getStartMode(player));
    }

    public static boolean chosenFor(class_3222 player) {
        return modeFor(player) != Mode.UNSET;
    }

    public static boolean villageStartFor(class_3222 player) {
        return modeFor(player) == Mode.VILLAGE;
    }

    public static void set(class_3222 player, Mode mode) {
        if (player == null) {
            return;
        }
        // A null mode is stored as "unset", which parse maps back to UNSET.
        CompanionPersistentMemory.setStartMode(player, (mode == null ? Mode.UNSET : mode).name().toLowerCase(Locale.ROOT));
    }

    private static Mode parse(String value) {
        if (value == null) {
            return Mode.UNSET;
        }
        // Trimming and lowercasing let stored values like " Village " still match.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "bonded" -> Mode.BONDED;
            case "village" -> Mode.VILLAGE;
            default -> Mode.UNSET;
        };
    }
}
