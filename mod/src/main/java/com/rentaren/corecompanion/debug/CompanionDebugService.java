/*
 * Captures hand-holding numbers for one player's companion over a chosen number of seconds.
 * startHandhold registers a session tied to that companion's UUID. Each tick call advances every
 * session by one tick, sampling when the player's current companion still matches and counting a
 * missing tick otherwise, then reports a summary when the budget runs out; stopHandhold ends a
 * session early with the same summary. In WATCH mode, sample also sends a live line every fifth
 * tick. Sessions whose player lookup fails are dropped with no summary.
 */
package com.rentaren.corecompanion.debug;

import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.HandholdRuntimeState;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CompanionDebugService {
    private static final int TICKS_PER_SECOND = 20;
    /**
     * At 20 ticks per second this is four live lines a second.
     */
    private static final int WATCH_UPDATE_TICKS = 5;
    /**
     * One session per player; starting again replaces a running session without printing its
     * summary.
     */
    private static final Map<UUID, HandholdDebugSession> HANDHOLD_SESSIONS = new ConcurrentHashMap<>();

    public static final int DEFAULT_HANDHOLD_SECONDS = 10;
    public static final int MAX_HANDHOLD_SECONDS = 60;

    private CompanionDebugService() {
    }

    public static void startHandhold(class_3222 player, CompanionEntity companion, HandholdDebugMode mode, int seconds) {
        // Clamped to 1..60 seconds: 0 becomes 1 (20 ticks) and 90 becomes 60 (1,200 ticks), so no
        // session starts with an empty budget.
        int clampedSeconds = Math.max(1, Math.min(MAX_HANDHOLD_SECONDS, seconds));
        HANDHOLD_SESSIONS.put(player.method_5667(), new HandholdDebugSession(mode, clampedSeconds * TICKS_PER_SECOND, companion.method_5667()));
        player.method_7353(class_2561.method_43470(String.format(
                Locale.ROOT,
                "Handhold debug %s started for %ds. Move normally; I will capture the numbers.",
                mode.serializedName(),
                clampedSeconds
        )), false);
    }

    public static boolean stopHandhold(class_3222 player) {
        // Removed before finishing, so tick cannot also finish this session and print its summary
        // twice.
        HandholdDebugSession session = HANDHOLD_SESSIONS.remove(player.method_5667());
        if (session == null) {
            return false;
        }
        finish(player, session, "stopped");
        return true;
    }

    public static void tick(MinecraftServer server) {
        // Iterating the key view of a ConcurrentHashMap while removing entries does not throw, and
        // removed keys may simply not be visited.
        for (UUID playerUuid : HANDHOLD_SESSIONS.keySet()) {
            class_3222 player = server.method_3760().method_14602(playerUuid);
            // A missing player or one where method_14239 is true ends the session silently.
            if (player == null || player.method_14239()) {
                HANDHOLD_SESSIONS.remove(playerUuid);
                continue;
            }

            // Looked up again by key; null means the entry was removed after its key was read, and
            // it is skipped.
            HandholdDebugSession session = HANDHOLD_SESSIONS.get(playerUuid);
            if (session == null) {
                continue;
            }

            CompanionEntity companion = CompanionManager.getFor(player).orElse(null);
            // Time still elapses without a matching companion, so these ticks count toward the
            // duration but add no sample.
            if (companion == null || !companion.method_5667().equals(session.companionUuid)) {
                session.missingCompanionTicks++;
                if (session.mode == HandholdDebugMode.WATCH && session.ageTicks % WATCH_UPDATE_TICKS == 0) {
                    player.method_7353(class_2561.method_43470("HH no active companion found"), true);
                }
            } else {
                sample(player, companion, session);
            }

            // Both counters move once per call; a 10-second session of 200 ticks finishes on its
            // 200th call.
            session.ageTicks++;
            session.ticksRemaining--;
            if (session.ticksRemaining <= 0) {
                HANDHOLD_SESSIONS.remove(playerUuid);
                finish(player, session, "finished");
            }
        }
    }

    /**
     * gap is the 3-D distance from the current position to the hand target, and horizontalGap
     * drops y. For example, dx=3, dy=12, dz=4 gives gap 13, horizontal 5 and y 12.
     */
    private static void sample(class_3222 player, CompanionEntity companion, HandholdDebugSession session) {
        HandholdRuntimeState state = companion.getHandholdRuntimeState();
        class_243 target = companion.getHandHoldingTarget(player);
        class_243 anchor = companion.getHandHoldingCoarseAnchor(player);
        class_243 pos = companion.method_73189();
        double dx = target.field_1352 - pos.field_1352;
        double dy = target.field_1351 - pos.field_1351;
        double dz = target.field_1350 - pos.field_1350;
        double gap = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double horizontalGap = Math.sqrt(dx * dx + dz * dz);
        double yGap = Math.abs(dy);
        double handError = state.contactError();

        session.sampleCount++;
        // The running sum is divided by sampleCount in finish to give the average error.
        session.totalHandError += handError;
        session.maxHandError = Math.max(session.maxHandError, handError);
        session.maxGap = Math.max(session.maxGap, gap);
        session.maxHorizontalGap = Math.max(session.maxHorizontalGap, horizontalGap);
        session.maxYGap = Math.max(session.maxYGap, yGap);
        session.maxStride = Math.max(session.maxStride, state.strideSpeed());
        session.maxTension = Math.max(session.maxTension, state.smoothedTension());
        if (state.active()) {
            session.activeTicks++;
        } else {
            session.inactiveTicks++;
        }
        if (state.sprinting()) {
            session.sprintTicks++;
        }
        if (state.recovering()) {
            session.recoveringTicks++;
        }
        // Contact mode 1 is drag, 2 is reacquire, anything else is contact.
        switch (state.contactMode()) {
            case CompanionEntity.CONTACT_MODE_DRAG -> session.dragTicks++;
            case CompanionEntity.CONTACT_MODE_REACQUIRE -> session.reacquireTicks++;
            default -> session.contactTicks++;
        }
        // The MIN_VALUE sentinel keeps the first sample from counting as a change. Modes contact,
        // drag, drag, contact give 2 transitions.
        if (session.lastMode != Integer.MIN_VALUE && session.lastMode != state.contactMode()) {
            session.modeTransitions++;
        }
        session.lastMode = state.contactMode();

        // worstGap starts at negative infinity, so the first sample always fills worstLine, and >=
        // lets a later tie replace it.
        if (gap >= session.worstGap) {
            session.worstGap = gap;
            session.worstLine = String.format(
                    Locale.ROOT,
                    "Worst: mode=%s active=%s gap=%.3f h=%.3f y=%.3f err=%.3f target=%s pos=%s anchor=%s",
                    modeName(state.contactMode()),
                    state.active(),
                    gap,
                    horizontalGap,
                    yGap,
                    handError,
                    formatVec(target),
                    formatVec(pos),
                    formatVec(anchor)
            );
        }

        // Checked before ageTicks is incremented, so live lines go out at ages 0, 5, 10 and so on.
        if (session.mode == HandholdDebugMode.WATCH && session.ageTicks % WATCH_UPDATE_TICKS == 0) {
            player.method_7353(class_2561.method_43470(String.format(
                    Locale.ROOT,
                    "HH %s e=%.2f gap=%.2f h=%.2f y=%.2f stride=%.2f tens=%.2f sprint=%s",
                    modeName(state.contactMode()),
                    handError,
                    gap,
                    horizontalGap,
                    yGap,
                    state.strideSpeed(),
                    state.smoothedTension(),
                    state.sprinting()
            )), true);
        }
    }

    private static void finish(class_3222 player, HandholdDebugSession session, String reason) {
        // Without samples only one line is sent, which also keeps the average below from dividing
        // by zero.
        if (session.sampleCount <= 0) {
            player.method_7353(class_2561.method_43470("Handhold debug " + reason + ": no samples captured."), false);
            return;
        }

        // Seconds come from ageTicks, which includes ticks with no companion, while the average
        // covers sampled ticks only; 200 ticks gives 10.0s.
        double seconds = session.ageTicks / (double) TICKS_PER_SECOND;
        double avgError = session.totalHandError / session.sampleCount;
        player.method_7353(class_2561.method_43470(String.format(
                Locale.ROOT,
                "Handhold debug %s: %.1fs samples=%d active=%d inactive=%d missingCompanion=%d",
                reason,
                seconds,
                session.sampleCount,
                session.activeTicks,
                session.inactiveTicks,
                session.missingCompanionTicks
        )), false);
        player.method_7353(class_2561.method_43470(String.format(
                Locale.ROOT,
                "Modes: contact=%d drag=%d reacquire=%d transitions=%d sprintTicks=%d recoveringTicks=%d",
                session.contactTicks,
                session.dragTicks,
                session.reacquireTicks,
                session.modeTransitions,
                session.sprintTicks,
                session.recoveringTicks
        )), false);
        player.method_7353(class_2561.method_43470(String.format(
                Locale.ROOT,
                "Max: gap=%.3f horizontal=%.3f y=%.3f handError avg/max=%.3f/%.3f stride=%.3f tension=%.3f",
                session.maxGap,
                session.maxHorizontalGap,
                session.maxYGap,
                avgError,
                session.maxHandError,
                session.maxStride,
                session.maxTension
        )), false);
        player.method_7353(class_2561.method_43470(session.worstLine), false);
    }

    /**
     * Uses the same mapping as the contact-mode switch in sample, so names and tick counts agree.
     */
    private static String modeName(int mode) {
        return switch (mode) {
            case CompanionEntity.CONTACT_MODE_DRAG -> "drag";
            case CompanionEntity.CONTACT_MODE_REACQUIRE -> "reacquire";
            default -> "contact";
        };
    }

    private static String formatVec(class_243 vec) {
        return String.format(Locale.ROOT, "(%.2f %.2f %.2f)", vec.field_1352, vec.field_1351, vec.field_1350);
    }

    public enum HandholdDebugMode {
        WATCH("watch"),
        RECORD("record");

        private final String serializedName;

        HandholdDebugMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }
    }

    /**
     * Mutable counters start at zero. lastMode and worstGap use sentinels so the first sample can
     * be told apart.
     */
    private static final class HandholdDebugSession {
        private final HandholdDebugMode mode;
        private final UUID companionUuid;
        /**
         * Starts at seconds times 20 and counts down one per tick call until zero ends the
         * session.
         */
        private int ticksRemaining;
        private int ageTicks;
        private int sampleCount;
        private int activeTicks;
        private int inactiveTicks;
        private int contactTicks;
        private int dragTicks;
        private int reacquireTicks;
        private int sprintTicks;
        private int recoveringTicks;
        private int missingCompanionTicks;
        private int modeTransitions;
        private int lastMode = Integer.MIN_VALUE;
        private double totalHandError;
        private double maxHandError;
        private double maxGap;
        private double maxHorizontalGap;
        private double maxYGap;
        private double maxStride;
        private double maxTension;
        private double worstGap = Double.NEGATIVE_INFINITY;
        private String worstLine = "Worst: no movement sample captured.";

        private HandholdDebugSession(HandholdDebugMode mode, int ticksRemaining, UUID companionUuid) {
            this.mode = mode;
            this.ticksRemaining = ticksRemaining;
            this.companionUuid = companionUuid;
        }
    }
}
