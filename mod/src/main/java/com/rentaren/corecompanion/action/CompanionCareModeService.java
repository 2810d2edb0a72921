/*
 * Keeps one care mode per owner UUID in a shared concurrent map, in memory only, and answers
 * behaviour queries from it. apply parses chat-style input and stores the mode, or reports the
 * current one. currentMode, shouldAutoGuard, retreatHealthRatio and hudLabel all read the same map
 * and fall back to BALANCED when nothing is stored. Modes are keyed by owner rather than by
 * companion entity, so a mode follows the owner's UUID.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Player-facing broad wellbeing modes, stored per owner. They control
 * auto-guarding and the health ratio at which the companion retreats.
 */
public final class CompanionCareModeService {
    /**
     * Key is the owner UUID, or a substitute UUID when no owner is known (see ownerKey and
     * currentMode). The concurrent map allows reads and writes from different threads without
     * extra locking.
     */
    private static final Map<UUID, CareMode> CARE_MODES = new ConcurrentHashMap<>();

    private CompanionCareModeService() {
    }

    /**
     * A blank or "status" argument only reports the mode and leaves the stored value alone. An
     * unrecognised word fails without changing anything.
     */
    public static CompanionActionService.Result apply(class_3222 player, CompanionEntity companion, String rawMode) {
        if (player == null || companion == null) {
            return CompanionActionService.Result.failure("No active companion found. Use /corecompanion spawn first.");
        }

        String normalized = normalize(rawMode);
        if (normalized.isBlank() || normalized.equals("status")) {
            return CompanionActionService.Result.success(companion.method_5476().getString() + " care mode: " + currentMode(companion).description() + ".");
        }

        Optional<CareMode> parsed = CareMode.parse(normalized);
        if (parsed.isEmpty()) {
            return CompanionActionService.Result.failure("Care mode must be status, passive, balanced, guard, retreat, or full.");
        }

        CARE_MODES.put(ownerKey(player, companion), parsed.get());
        return CompanionActionService.Result.success(companion.method_5476().getString() + " care mode set to " + parsed.get().description() + ".");
    }

    /**
     * The lookup key falls back in three steps: the stored owner UUID, then the UUID of the owner
     * player, then the companion's own UUID. When no owner UUID is stored, this can differ from
     * the key apply wrote with (the calling player's UUID), in which case the default is returned.
     */
    public static CareMode currentMode(CompanionEntity companion) {
        if (companion == null) {
            return CareMode.BALANCED;
        }
        UUID key = companion.getOwnerUuid();
        if (key == null) {
            class_3222 owner = companion.getOwner();
            key = owner == null ? companion.method_5667() : owner.method_5667();
        }
        return CARE_MODES.getOrDefault(key, CareMode.BALANCED);
    }

    /**
     * Only GUARD and FULL turn auto-guarding on.
     */
    public static boolean shouldAutoGuard(CompanionEntity companion) {
        CareMode mode = currentMode(companion);
        return mode == CareMode.GUARD || mode == CareMode.FULL;
    }

    /**
     * PASSIVE can only lower the caller's threshold; GUARD, RETREAT and FULL can only raise it.
     * With fallback 0.30, the results are PASSIVE 0.20, BALANCED 0.30, GUARD 0.38, RETREAT 0.55
     * and FULL 0.50. With fallback 0.60, every raising mode returns 0.60.
     */
    public static float retreatHealthRatio(CompanionEntity companion, float fallback) {
        return switch (currentMode(companion)) {
            case PASSIVE -> Math.min(fallback, 0.20F);
            case BALANCED -> fallback;
            case GUARD -> Math.max(fallback, 0.38F);
            case RETREAT -> Math.max(fallback, 0.55F);
            case FULL -> Math.max(fallback, 0.50F);
        };
    }

    public static String hudLabel(CompanionEntity companion) {
        return currentMode(companion).id();
    }

    private static UUID ownerKey(class_3222 player, CompanionEntity companion) {
        UUID ownerUuid = companion.getOwnerUuid();
        return ownerUuid == null ? player.method_5667() : ownerUuid;
    }

    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        // " Full  Guard" becomes "full_guard": input is trimmed and lower-cased, hyphens become
        // underscores, and runs of whitespace become a single underscore.
        return value.trim().toLowerCase(Locale.ROOT).replace('-', '_').replaceAll("\\s+", "_");
    }

    public enum CareMode {
        PASSIVE("passive", "passive self-care"),
        BALANCED("balanced", "balanced self-care"),
        GUARD("guard", "guard mode"),
        RETREAT("retreat", "early-retreat mode"),
        FULL("full", "full self-care and guard mode");

        private final String id;
        private final String description;

        CareMode(String id, String description) {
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
         * Matches the id or the enum name in lower case, then the aliases protective/defend for
         * GUARD and safe/safety for RETREAT. Normalising again is harmless because normalize gives
         * the same result when applied twice.
         */
        private static Optional<CareMode> parse(String rawMode) {
            String normalized = normalize(rawMode);
            for (CareMode mode : values()) {
                if (mode.id.equals(normalized) || mode.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                    return Optional.of(mode);
                }
            }
            if (normalized.equals("protective") || normalized.equals("defend")) {
                return Optional.of(GUARD);
            }
            if (normalized.equals("safe") || normalized.equals("safety")) {
                return Optional.of(RETREAT);
            }
            return Optional.empty();
        }
    }
}
