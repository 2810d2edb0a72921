/*
 * Holds a combat mode per companion entity, which decides whether relationship perks may start
 * defending on their own. The map is weak-keyed, so an entry lasts only while the companion object
 * is still referenced elsewhere. All access goes through synchronized methods because WeakHashMap
 * is not thread-safe. A companion with no entry is treated as DEFEND.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class CompanionCombatPolicyService {
    private static final Map<CompanionEntity, Mode> MODES = new WeakHashMap<>();

    private CompanionCombatPolicyService() {
    }

    /**
     * STATUS reports without storing. Every other parsed mode replaces the companion's entry and
     * returns a confirmation line.
     */
    public static synchronized String apply(CompanionEntity companion, String rawMode) {
        Mode mode = Mode.from(rawMode);
        if (mode == Mode.STATUS) {
            return describe(companion);
        }
        MODES.put(companion, mode);
        return switch (mode) {
            case PASSIVE -> "Combat mode set to passive. Relationship perks will not auto-start defense.";
            case DEFEND -> "Combat mode set to defend. She may defend you when relationship perks trigger.";
            case ASSIST -> "Combat mode set to assist. She may defend quickly when relationship perks trigger.";
            case STATUS -> describe(companion);
        };
    }

    public static synchronized String describe(CompanionEntity companion) {
        Mode mode = mode(companion);
        return "Combat mode: " + mode.id() + " - " + mode.description();
    }

    public static synchronized Mode mode(CompanionEntity companion) {
        return MODES.getOrDefault(companion, Mode.DEFEND);
    }

    /**
     * DEFEND and ASSIST both allow auto-defence; only PASSIVE blocks it.
     */
    public static synchronized boolean allowsAutoDefend(CompanionEntity companion) {
        return mode(companion) != Mode.PASSIVE;
    }

    public enum Mode {
        PASSIVE("passive", "direct combat commands only"),
        DEFEND("defend", "auto-defend when the owner is hurt"),
        ASSIST("assist", "auto-defend sooner when the owner is hurt"),
        STATUS("status", "show current combat mode");

        private final String id;
        private final String description;

        Mode(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public String id() {
            return id;
        }

        public String description() {
            return description;
        }

        /**
         * Input is trimmed, lower-cased and hyphens become underscores, but inner spaces stay. Any
         * string not listed, including typos such as "pasive", falls through to DEFEND. Null or
         * empty input reports status.
         */
        static Mode from(String rawMode) {
            String normalized = rawMode == null ? "" : rawMode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
            return switch (normalized) {
                case "", "status", "show" -> STATUS;
                case "passive", "off", "hold_fire", "no_auto" -> PASSIVE;
                case "assist", "protect", "guard_close" -> ASSIST;
                default -> DEFEND;
            };
        }
    }
}
