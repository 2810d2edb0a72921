/*
 * Runs timed, per-player debug sessions that measure how a companion follows its hand-holding
 * target, and reports the figures to the player in chat. startHandhold stores a session keyed by
 * the player's UUID in a shared concurrent map. tick must be called once per server tick: it
 * samples the matching companion into that session, counts the session down, and calls finish when
 * time runs out. stopHandhold ends a session early with the same summary. In WATCH mode a short
 * live line is also sent every fifth tick of the session's age.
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
   public static final int DEFAULT_HANDHOLD_SECONDS = 10;
   public static final int MAX_HANDHOLD_SECONDS = 60;
   private static final int TICKS_PER_SECOND = 20;
   private static final int WATCH_UPDATE_TICKS = 5;
   /**
    * Holds one session per player UUID; ConcurrentHashMap's key iterator tolerates the removals
    * that tick makes while it is looping over the keys.
    */
   private static final Map<UUID, CompanionDebugService.HandholdDebugSession> HANDHOLD_SESSIONS = new ConcurrentHashMap<>();

   private CompanionDebugService() {
   }

   public static void startHandhold(class_3222 player, CompanionEntity companion, CompanionDebugService.HandholdDebugMode mode, int seconds) {
      // Clamps to 1..60 seconds and converts at 20 ticks per second: 0 becomes 1 second (20
      // ticks), and 90 becomes 60 seconds (1200 ticks). The put replaces any running session for
      // this player without sending that session's summary.
      int clampedSeconds = Math.max(1, Math.min(60, seconds));
      HANDHOLD_SESSIONS.put(player.method_5667(), new CompanionDebugService.HandholdDebugSession(mode, clampedSeconds * 20, companion.method_5667()));
      player.method_7353(
         class_2561.method_43470(
            String.format(Locale.ROOT, "Handhold debug %s started for %ds. Move normally; I will capture the numbers.", mode.serializedName(), clampedSeconds)
         ),
         false
      );
   }

   /**
    * Returns false when no session exists. Otherwise it removes the session first, so tick can no
    * longer advance it, and then prints the summary with reason "stopped".
    */
   public static boolean stopHandhold(class_3222 player) {
      CompanionDebugService.HandholdDebugSession session = HANDHOLD_SESSIONS.remove(player.method_5667());
      if (session == null) {
         return false;
      } else {
         finish(player, session, "stopped");
         return true;
      }
   }

   public static void tick(MinecraftServer server) {
      for (UUID playerUuid : HANDHOLD_SESSIONS.keySet()) {
         class_3222 player = server.method_3760().method_14602(playerUuid);
         // A player who can't be looked up, or for whom method_14239 returns true, loses the
         // session silently, with no summary.
         if (player == null || player.method_14239()) {
            HANDHOLD_SESSIONS.remove(playerUuid);
         } else {
            // Re-read by key because the entry may have been removed after the key set yielded it.
            CompanionDebugService.HandholdDebugSession session = HANDHOLD_SESSIONS.get(playerUuid);
            if (session != null) {
               CompanionEntity companion = CompanionManager.getFor(player).orElse(null);
               // Samples only when the player's current companion is the one the session started
               // with; a different or absent companion counts as a missing tick instead.
               if (companion != null && companion.method_5667().equals(session.companionUuid)) {
                  sample(player, companion, session);
               } else {
                  session.missingCompanionTicks++;
                  if (session.mode == CompanionDebugService.HandholdDebugMode.WATCH && session.ageTicks % 5 == 0) {
                     player.method_7353(class_2561.method_43470("HH no active companion found"), true);
                  }
               }

               // Age and countdown advance on every tick, sampled or not, so a 10-second session
               // ends on its 200th tick even if few samples were taken, and ageTicks can exceed
               // sampleCount.
               session.ageTicks++;
               session.ticksRemaining--;
               if (session.ticksRemaining <= 0) {
                  HANDHOLD_SESSIONS.remove(playerUuid);
                  finish(player, session, "finished");
               }
            }
         }
      }
   }

   /**
    * Takes one measurement of the companion against its hand-holding target and folds it into the
    * session's counters, maxima and worst-case line.
    */
   private static void sample(class_3222 player, CompanionEntity companion, CompanionDebugService.HandholdDebugSession session) {
      HandholdRuntimeState state = companion.getHandholdRuntimeState();
      class_243 target = companion.getHandHoldingTarget(player);
      class_243 anchor = companion.getHandHoldingCoarseAnchor(player);
      class_243 pos = companion.method_19538();
      double dx = target.field_1352 - pos.field_1352;
      double dy = target.field_1351 - pos.field_1351;
      double dz = target.field_1350 - pos.field_1350;
      // Gives the straight-line, horizontal and vertical distance from the companion to the
      // target; e.g. dx=3, dy=0, dz=4 gives gap 5.0, horizontal 5.0, y 0.0.
      double gap = Math.sqrt(dx * dx + dy * dy + dz * dz);
      double horizontalGap = Math.sqrt(dx * dx + dz * dz);
      double yGap = Math.abs(dy);
      double handError = state.contactError();
      session.sampleCount++;
      session.totalHandError += handError;
      session.maxHandError = Math.max(session.maxHandError, handError);
      session.maxGap = Math.max(session.maxGap, gap);
      session.maxHorizontalGap = Math.max(session.maxHorizontalGap, horizontalGap);
      session.maxYGap = Math.max(session.maxYGap, yGap);
      session.maxStride = Math.max(session.maxStride, (double)state.strideSpeed());
      session.maxTension = Math.max(session.maxTension, (double)state.smoothedTension());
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

      // Mode 1 counts as drag and mode 2 as reacquire; every other value counts as contact,
      // matching modeName.
      switch (state.contactMode()) {
         case 1:
            session.dragTicks++;
            break;
         case 2:
            session.reacquireTicks++;
            break;
         default:
            session.contactTicks++;
      }

      // lastMode starts at Integer.MIN_VALUE, so the first sample sets it without counting a
      // transition; a mode sequence 0,1,1,2 counts two transitions.
      if (session.lastMode != -2147483648 && session.lastMode != state.contactMode()) {
         session.modeTransitions++;
      }

      session.lastMode = state.contactMode();
      // worstGap starts at negative infinity, so the first sample always fills worstLine; because
      // of >=, a later sample with an equal gap replaces the earlier one.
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

      // Uses the age before tick increments it, so live lines go out at ages 0, 5, 10 and so on;
      // they are sent with the flag true, unlike the summary messages.
      if (session.mode == CompanionDebugService.HandholdDebugMode.WATCH && session.ageTicks % 5 == 0) {
         player.method_7353(
            class_2561.method_43470(
               String.format(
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
               )
            ),
            true
         );
      }
   }

   private static void finish(class_3222 player, CompanionDebugService.HandholdDebugSession session, String reason) {
      // With no samples only one line is sent, which also keeps the average below from dividing by
      // zero.
      if (session.sampleCount <= 0) {
         player.method_7353(class_2561.method_43470("Handhold debug " + reason + ": no samples captured."), false);
      } else {
         // Duration comes from ageTicks, which includes ticks without a companion: 200 ticks shows
         // as 10.0s.
         double seconds = session.ageTicks / 20.0;
         double avgError = session.totalHandError / session.sampleCount;
         player.method_7353(
            class_2561.method_43470(
               String.format(
                  Locale.ROOT,
                  "Handhold debug %s: %.1fs samples=%d active=%d inactive=%d missingCompanion=%d",
                  reason,
                  seconds,
                  session.sampleCount,
                  session.activeTicks,
                  session.inactiveTicks,
                  session.missingCompanionTicks
               )
            ),
            false
         );
         player.method_7353(
            class_2561.method_43470(
               String.format(
                  Locale.ROOT,
                  "Modes: contact=%d drag=%d reacquire=%d transitions=%d sprintTicks=%d recoveringTicks=%d",
                  session.contactTicks,
                  session.dragTicks,
                  session.reacquireTicks,
                  session.modeTransitions,
                  session.sprintTicks,
                  session.recoveringTicks
               )
            ),
            false
         );
         player.method_7353(
            class_2561.method_43470(
               String.format(
                  Locale.ROOT,
                  "Max: gap=%.3f horizontal=%.3f y=%.3f handError avg/max=%.3f/%.3f stride=%.3f tension=%.3f",
                  session.maxGap,
                  session.maxHorizontalGap,
                  session.maxYGap,
                  avgError,
                  session.maxHandError,
                  session.maxStride,
                  session.maxTension
               )
            ),
            false
         );
         player.method_7353(class_2561.method_43470(session.worstLine), false);
      }
   }

   /**
    * Labels contact modes the same way sample counts them, so unknown values read as contact.
    */
   private static String modeName(int mode) {
      return switch (mode) {
         case 1 -> "drag";
         case 2 -> "reacquire";
         default -> "contact";
      };
   }

   private static String formatVec(class_243 vec) {
      return String.format(Locale.ROOT, "(%.2f %.2f %.2f)", vec.field_1352, vec.field_1351, vec.field_1350);
   }

   /**
    * WATCH adds live lines during sampling, while RECORD only produces the summary from finish;
    * the serialized name appears in the start message.
    */
   public static enum HandholdDebugMode {
      WATCH("watch"),
      RECORD("record");

      private final String serializedName;

      private HandholdDebugMode(String serializedName) {
         this.serializedName = serializedName;
      }

      public String serializedName() {
         return this.serializedName;
      }
   }

   /**
    * Mutable per-session state, changed only through the service's static methods. Maxima start at
    * 0.0, so no maximum shown in the summary is ever below zero.
    */
   private static final class HandholdDebugSession {
      private final CompanionDebugService.HandholdDebugMode mode;
      private final UUID companionUuid;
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

      private HandholdDebugSession(CompanionDebugService.HandholdDebugMode mode, int ticksRemaining, UUID companionUuid) {
         this.mode = mode;
         this.ticksRemaining = ticksRemaining;
         this.companionUuid = companionUuid;
      }
   }
}
