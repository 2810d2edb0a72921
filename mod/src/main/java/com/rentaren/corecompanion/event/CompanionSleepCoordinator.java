package com.rentaren.corecompanion.event;

import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_1928;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CompanionSleepCoordinator {
    private static final long NIGHT_SKIP_TICKS = 300L;
    /**
     * Per-player flag so the missing-bed line is spoken once per sleep attempt; cleared when the
     * player wakes.
     */
    private static final Set<UUID> BED_MESSAGE_SENT_THIS_SLEEP = ConcurrentHashMap.newKeySet();
    /**
     * Game time each player first had a valid bed setup while asleep; the night skip waits 300
     * ticks from this.
     */
    private static final Map<UUID, Long> READY_SLEEP_STARTED_AT = new HashMap<>();

    private CompanionSleepCoordinator() {
    }

    public static void clearForPlayer(UUID playerUuid) {
        READY_SLEEP_STARTED_AT.remove(playerUuid);
        BED_MESSAGE_SENT_THIS_SLEEP.remove(playerUuid);
    }

    public static void tick(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            CompanionManager.getFor(player).ifPresent(companion -> {
                // A player who woke up releases the companion from cuddling before the awake-state
                // cleanup below.
                if (!player.method_6113() && companion.isBedCuddlingWith(player)) {
                    companion.stopBedCuddle();
                }
            });

            if (!player.method_6113()) {
                READY_SLEEP_STARTED_AT.remove(player.method_5667());
                BED_MESSAGE_SENT_THIS_SLEEP.remove(player.method_5667());
                continue;
            }

            Optional<SleepSetup> sleepSetup = findSleepSetup(player);
            if (sleepSetup.isPresent()) {
                SleepSetup setup = sleepSetup.get();
                setup.companion.startBedCuddle(player, setup.companionBed.head, setup.sharedBed);
                // computeIfAbsent keeps the first ready tick, so repeated ticks do not restart the
                // 300-tick wait.
                long startedAt = READY_SLEEP_STARTED_AT.computeIfAbsent(player.method_5667(), ignored -> player.method_51469().method_8510());
                if (player.method_51469().method_8510() - startedAt >= NIGHT_SKIP_TICKS && canSkipNight(player.method_51469())) {
                    skipNight(player.method_51469());
                    // Returns instead of continuing: skipNight has already woken every sleeper in
                    // the world, so the rest of the loop has nothing left to do.
                    return;
                }
                continue;
            }

            READY_SLEEP_STARTED_AT.remove(player.method_5667());
            showMissingBedMessage(player);
        }
    }

    /**
     * Sleeping players with a companion may not reset the time through the normal route; this
     * coordinator does the skip once both are in bed.
     */
    public static boolean canResetTimeBySleeping(class_3222 player) {
        if (!player.method_6113()) {
            return true;
        }
        return CompanionManager.getFor(player).isEmpty();
    }

    private static void skipNight(class_3218 world) {
        long timeOfDay = world.method_8532();
        // Rounds up to the next multiple of 24000; e.g. 13500 becomes 24000, 30000 becomes 48000.
        long nextMorning = timeOfDay + 24_000L - (timeOfDay % 24_000L);
        world.method_29199(nextMorning);
        world.method_14195();

        // Copied because waking players changes the sleeping list while it is iterated.
        for (class_3222 player : List.copyOf(world.method_18766(class_1309::method_6113))) {
            READY_SLEEP_STARTED_AT.remove(player.method_5667());
            CompanionManager.getFor(player).ifPresent(CompanionEntity::stopBedCuddle);
            player.method_7358(false, true);
        }

        world.method_8448();
    }

    private static boolean canSkipNight(class_3218 world) {
        List<class_3222> players = world.method_18766(player -> !player.method_7325());
        if (players.isEmpty()) {
            return false;
        }

        int readySleepers = 0;
        for (class_3222 player : players) {
            if (!player.method_6113()) {
                continue;
            }
            // Players without a companion always count as ready; those with one count only once a
            // bed setup exists.
            if (CompanionManager.getFor(player).isEmpty() || findSleepSetup(player).isPresent()) {
                readySleepers++;
            }
        }

        return readySleepers >= requiredSleepers(world, players.size());
    }

    private static int requiredSleepers(class_3218 world, int playerCount) {
        int percentage = world.method_64395().method_8356(class_1928.field_28357);
        if (percentage <= 0) {
            return 1;
        }
        // Ceiling of the configured percentage of non-spectators, minimum 1; e.g. 3 players at 50%
        // needs 2.
        return Math.max(1, (int) Math.ceil(playerCount * percentage / 100.0));
    }

    private static Optional<SleepSetup> findSleepSetup(class_3222 player) {
        Optional<CompanionEntity> foundCompanion = CompanionManager.getFor(player);
        if (foundCompanion.isEmpty()) {
            return Optional.empty();
        }
        CompanionEntity companion = foundCompanion.get();
        if (!companion.method_5805()) {
            return Optional.empty();
        }

        class_3218 world = player.method_51469();
        Optional<BedInfo> playerBed = player.method_18398().flatMap(pos -> bedInfo(world, pos));
        if (playerBed.isEmpty()) {
            return Optional.empty();
        }

        return findCompanionBed(world, playerBed.get(), companion)
                .map(companionBed -> new SleepSetup(companion, companionBed, false))
                .or(() -> Optional.of(new SleepSetup(companion, playerBed.get(), true)));
    }

    private static Optional<BedInfo> findCompanionBed(class_3218 world, BedInfo playerBed, CompanionEntity companion) {
        class_2350[] sideDirections = {playerBed.facing.method_10170(), playerBed.facing.method_10160()};
        for (class_2350 side : sideDirections) {
            class_2338 expectedHead = playerBed.head.method_10093(side);
            class_2338 expectedFoot = playerBed.foot.method_10093(side);
            Optional<BedInfo> sideBed = bedInfo(world, expectedHead);
            if (sideBed.isEmpty()) {
                continue;
            }
            BedInfo bed = sideBed.get();
            // A side bed counts only if it lies exactly parallel, facing the same way with head
            // and foot next to the player's.
            if (bed.facing != playerBed.facing || !bed.head.equals(expectedHead) || !bed.foot.equals(expectedFoot)) {
                continue;
            }
            if (isUsableForCompanion(world, bed, companion)) {
                return Optional.of(bed);
            }
        }
        return Optional.empty();
    }

    private static boolean isUsableForCompanion(class_3218 world, BedInfo bed, CompanionEntity companion) {
        boolean occupied = isOccupied(world, bed.head) || isOccupied(world, bed.foot);
        if (!occupied) {
            return true;
        }

        // An occupied bed is still usable when it is the one the companion itself sleeps in.
        return companion.method_18398()
                .flatMap(pos -> bedInfo(world, pos))
                .map(currentBed -> currentBed.head.equals(bed.head))
                .orElse(false);
    }

    private static boolean isOccupied(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return state.method_26204() instanceof class_2244 && Boolean.TRUE.equals(state.method_11654(class_2244.field_9968));
    }

    private static Optional<BedInfo> bedInfo(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (!(state.method_26204() instanceof class_2244)) {
            return Optional.empty();
        }

        class_2350 facing = state.method_11654(class_2383.field_11177);
        class_2742 part = state.method_11654(class_2244.field_9967);
        // Derives both halves from either part, then verifies each, so a half-broken or mismatched
        // bed yields empty.
        class_2338 head = part == class_2742.field_12560 ? pos : pos.method_10093(facing);
        class_2338 foot = part == class_2742.field_12557 ? pos : pos.method_10093(facing.method_10153());
        if (!isMatchingBedPart(world, head, facing, class_2742.field_12560)
                || !isMatchingBedPart(world, foot, facing, class_2742.field_12557)) {
            return Optional.empty();
        }

        return Optional.of(new BedInfo(head, foot, facing));
    }

    private static boolean isMatchingBedPart(class_3218 world, class_2338 pos, class_2350 facing, class_2742 part) {
        class_2680 state = world.method_8320(pos);
        return state.method_26204() instanceof class_2244
                && state.method_11654(class_2383.field_11177) == facing
                && state.method_11654(class_2244.field_9967) == part;
    }

    private static void showMissingBedMessage(class_3222 player) {
        if (!BED_MESSAGE_SENT_THIS_SLEEP.add(player.method_5667())) {
            return;
        }
        CompanionManager.getFor(player).ifPresent(companion -> CompanionLineGenerator.speakIntent(
                player,
                companion,
                "before you can both settle down to sleep you need them to get into a bed first, and if there is only one bed you are happy to share it from the other side"
        ));
    }

    private record BedInfo(class_2338 head, class_2338 foot, class_2350 facing) {
    }

    private record SleepSetup(CompanionEntity companion, BedInfo companionBed, boolean sharedBed) {
    }
}
