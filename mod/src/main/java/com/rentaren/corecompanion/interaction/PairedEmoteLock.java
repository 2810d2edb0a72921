/*
 * Holds a player and a companion in fixed relative poses for the length of a paired emote ("hug",
 * "kiss", "lean" or "high_five"). startIfPaired computes the anchor geometry once, stores it in
 * the static LOCKS map keyed by player UUID, and snaps both entities into place. tick must run
 * every server tick: it re-applies the pose and ends any lock whose time is up or whose player,
 * world or companion no longer qualifies. stopForPlayer, stopForCompanion and tick all end locks
 * through stopCompanionEmote, which clears the companion's matching emote and sends an empty
 * EmoteSyncPayload. A player holds at most one lock, because a new put replaces the old entry.
 */
package com.rentaren.corecompanion.interaction;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.EmoteSyncPayload;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class PairedEmoteLock {
    /**
     * Horizontal gap between the companion anchor and the player's position for each mode; for
     * LEAN the gap is sideways, for the others it is face to face.
     */
    private static final double HUG_DISTANCE = 0.54D;
    private static final double KISS_DISTANCE = 0.58D;
    private static final double LEAN_SIDE_DISTANCE = 0.78D;
    private static final double HIGH_FIVE_DISTANCE = 0.78D;
    /**
     * Compared against a squared distance, so the pair must start within 4 units of each other.
     */
    private static final double MAX_PAIR_START_DISTANCE_SQUARED = 16.0D;
    /**
     * Caps how far the companion anchor is shifted vertically toward the player's height, in
     * either direction.
     */
    private static final double MAX_LEVEL_MATCH = 1.25D;

    /**
     * Loops copy the keys or values first, because stopLock removes entries while the loop is
     * still running.
     */
    private static final Map<UUID, ActiveLock> LOCKS = new ConcurrentHashMap<>();

    private PairedEmoteLock() {
    }

    /**
     * Returns the player's method_5628 id when a lock is created, otherwise -1. An emote id that
     * is not paired drops any existing lock for the player, but sends no stop payload.
     */
    public static int startIfPaired(class_3222 player, CompanionEntity companion, String emoteId, int durationTicks) {
        Mode mode = Mode.from(emoteId);
        if (mode == null) {
            LOCKS.remove(player.method_5667());
            return -1;
        }
        // Both entities must pass method_5805, the player must fail method_7325, both must be in
        // the same world object, and they must be within the start distance.
        if (!player.method_5805() || !companion.method_5805() || player.method_7325()
                || player.method_51469() != companion.method_73183()
                || player.method_5858(companion) > MAX_PAIR_START_DISTANCE_SQUARED) {
            return -1;
        }

        player.method_5848();
        // For example, a player 2.0 above the companion gives a delta of 1.25, so the companion
        // anchor is raised by 1.25.
        double levelDelta = class_3532.method_15350(player.method_23318() - companion.method_23318(), -MAX_LEVEL_MATCH, MAX_LEVEL_MATCH);
        class_243 companionAnchor = companion.method_73189().method_1031(0.0D, levelDelta, 0.0D);
        // Flattened direction from the companion anchor to the player; it falls back to the
        // companion's facing when the player is almost straight above or below.
        class_243 horizontalAnchor = normalizedHorizontal(
                player.method_73189().method_1020(companionAnchor),
                forwardFromYaw(companion.method_73188())
        );
        // Always zero, so the player is placed at exactly the companion anchor's height.
        double yOffset = 0.0D;
        // LEAN faces along a direction perpendicular to the player's side offset, so the pair
        // stand side by side; the other modes face the companion toward the player.
        float baseYaw = mode == Mode.LEAN
                ? leanForwardYaw(horizontalAnchor, forwardFromYaw(companion.method_73188()))
                : yawFromDirection(horizontalAnchor);
        float playerYaw = class_3532.method_15393(baseYaw + 180.0F);
        // The end time is measured in the companion world's time; a duration of 0 or less still
        // gives a one-tick lock.
        long endTick = companion.method_73183().method_75260() + Math.max(1, durationTicks);
        ActiveLock lock = new ActiveLock(
                player.method_5667(),
                companion.method_73183().method_27983(),
                companion.method_5628(),
                mode,
                endTick,
                horizontalAnchor,
                yOffset,
                baseYaw,
                companionAnchor,
                player.method_73189(),
                playerYaw
        );
        LOCKS.put(player.method_5667(), lock);
        apply(lock, player, companion);
        return player.method_5628();
    }

    /**
     * Removes first, so a second call for the same player finds nothing and sends no second
     * payload.
     */
    public static void stopForPlayer(class_3222 player) {
        if (player == null) {
            return;
        }
        ActiveLock lock = LOCKS.remove(player.method_5667());
        if (lock != null) {
            stopCompanionEmote(player.method_51469().method_8503(), lock);
        }
    }

    /**
     * Returns early when method_8608 reports true or the world is not a class_3218. The map is
     * keyed by player, so every lock is scanned for this companion's id and world.
     */
    public static void stopForCompanion(CompanionEntity companion) {
        if (companion == null || companion.method_73183().method_8608()) {
            return;
        }
        if (!(companion.method_73183() instanceof class_3218 serverWorld)) {
            return;
        }
        MinecraftServer server = serverWorld.method_8503();
        for (ActiveLock lock : Set.copyOf(LOCKS.values())) {
            if (lock.companionId() == companion.method_5628() && lock.worldKey().equals(serverWorld.method_27983())) {
                stopLock(server, lock);
            }
        }
    }

    /**
     * Only the first matching lock is used; if that lock's player is missing, fails method_14239
     * or fails method_5805, the result is -1 without checking any other lock.
     */
    public static int pairedPlayerIdForCompanion(CompanionEntity companion) {
        if (companion == null || companion.method_73183().method_8608()) {
            return -1;
        }
        if (!(companion.method_73183() instanceof class_3218 serverWorld)) {
            return -1;
        }
        MinecraftServer server = serverWorld.method_8503();
        for (ActiveLock lock : Set.copyOf(LOCKS.values())) {
            if (lock.companionId() != companion.method_5628() || !lock.worldKey().equals(serverWorld.method_27983())) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(lock.playerUuid());
            return player != null && !player.method_14239() && player.method_5805() ? player.method_5628() : -1;
        }
        return -1;
    }

    /**
     * Checks run in a fixed order: the player and world still exist and the player still
     * qualifies, the end tick has not been reached, the player is in the lock's world, and the
     * companion is present and alive. Only then is the pose re-applied.
     */
    public static void tick(MinecraftServer server) {
        for (UUID playerUuid : Set.copyOf(LOCKS.keySet())) {
            ActiveLock lock = LOCKS.get(playerUuid);
            // The entry may already be gone if it was removed after the key snapshot was taken.
            if (lock == null) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(playerUuid);
            class_3218 world = server.method_3847(lock.worldKey());
            if (player == null || world == null || player.method_14239() || !player.method_5805() || player.method_7325()) {
                stopLock(server, lock);
                continue;
            }
            if (world.method_75260() >= lock.endTick()) {
                stopLock(server, lock);
                continue;
            }
            if (player.method_51469() != world) {
                stopLock(server, lock);
                continue;
            }
            Object entity = world.method_8469(lock.companionId());
            if (!(entity instanceof CompanionEntity companion) || !companion.method_5805()) {
                stopLock(server, lock);
                continue;
            }
            apply(lock, player, companion);
        }
    }

    private static void stopLock(MinecraftServer server, ActiveLock lock) {
        LOCKS.remove(lock.playerUuid());
        stopCompanionEmote(server, lock);
    }

    /**
     * The companion's emote is stopped only if it still equals this lock's emote, so a different
     * emote started since then keeps running. The payload is sent even when the world or the
     * companion is gone.
     */
    private static void stopCompanionEmote(MinecraftServer server, ActiveLock lock) {
        if (server == null) {
            return;
        }
        class_3218 world = server.method_3847(lock.worldKey());
        if (world != null) {
            Object entity = world.method_8469(lock.companionId());
            if (entity instanceof CompanionEntity companion && companion.method_5805()
                    && lock.mode().emoteId().equals(companion.getEmoteId())) {
                companion.stopEmote();
            }
        }
        sendStopPayload(server, lock);
    }

    private static void sendStopPayload(MinecraftServer server, ActiveLock lock) {
        // The same payload goes to every recipient that can receive EmoteSyncPayload.ID.
        EmoteSyncPayload payload = new EmoteSyncPayload(lock.companionId(), "", 0, -1);
        class_3218 world = server.method_3847(lock.worldKey());
        if (world != null) {
            for (class_3222 recipient : world.method_18456()) {
                if (ServerPlayNetworking.canSend(recipient, EmoteSyncPayload.ID)) {
                    ServerPlayNetworking.send(recipient, payload);
                }
            }
        }
        // A locked player who has changed worlds is not in the world's player list, so they are
        // sent the payload separately.
        class_3222 lockedPlayer = server.method_3760().method_14602(lock.playerUuid());
        if (lockedPlayer != null && lockedPlayer.method_51469() != world
                && ServerPlayNetworking.canSend(lockedPlayer, EmoteSyncPayload.ID)) {
            ServerPlayNetworking.send(lockedPlayer, payload);
        }
    }

    /**
     * Runs at lock start and on every tick. It cancels the companion's navigation and movement,
     * zeroes velocity and field_6017 on both entities, puts the companion back on the stored
     * anchor, and then moves the player to the computed spot with pitch 0.
     */
    private static void apply(ActiveLock lock, class_3222 player, CompanionEntity companion) {
        AnchorPose pose = anchorPose(lock);
        companion.method_5942().method_6340();
        companion.clearBaritoneMovement();
        companion.method_18799(class_243.field_1353);
        companion.field_6017 = 0.0D;
        companion.method_5808(
                lock.companionAnchor().field_1352,
                lock.companionAnchor().field_1351,
                lock.companionAnchor().field_1350,
                pose.companionYaw(),
                0.0F
        );
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0D;
        companion.method_36456(pose.companionYaw());
        companion.method_5636(pose.companionYaw());
        companion.method_5847(pose.companionYaw());
        companion.method_36457(0.0F);
        player.method_48105(
                player.method_51469(),
                pose.playerPosition().field_1352,
                pose.playerPosition().field_1351,
                pose.playerPosition().field_1350,
                Set.of(),
                pose.playerYaw(),
                0.0F,
                true
        );
        player.method_36456(pose.playerYaw());
        player.method_5636(pose.playerYaw());
        player.method_5847(pose.playerYaw());
        player.method_36457(0.0F);
    }

    /**
     * Built only from the stored lock, never from current positions, so the pose stays the same
     * for the whole lock. For example, if horizontalAnchor is (0,0,1) in HUG mode, the player goes
     * to the anchor plus (0,0,0.54), the companion yaw is 0 and the player yaw is 180.
     */
    private static AnchorPose anchorPose(ActiveLock lock) {
        class_243 companionPos = lock.companionAnchor();
        return switch (lock.mode()) {
            case HUG -> {
                class_243 front = normalizedHorizontal(lock.horizontalAnchor(), forwardFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(front.method_1021(HUG_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                float companionYaw = yawFromDirection(front);
                yield new AnchorPose(playerPos, companionYaw, class_3532.method_15393(companionYaw + 180.0F));
            }
            case KISS -> {
                class_243 front = normalizedHorizontal(lock.horizontalAnchor(), forwardFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(front.method_1021(KISS_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                float companionYaw = yawFromDirection(front);
                yield new AnchorPose(playerPos, companionYaw, class_3532.method_15393(companionYaw + 180.0F));
            }
            case LEAN -> {
                // The player is placed along horizontalAnchor, and rightFromYaw is used only when
                // that vector is near zero; both entities face baseYaw.
                class_243 right = normalizedHorizontal(lock.horizontalAnchor(), rightFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(right.method_1021(LEAN_SIDE_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                yield new AnchorPose(playerPos, lock.baseYaw(), lock.baseYaw());
            }
            case HIGH_FIVE -> {
                // The same as HUG and KISS apart from the 0.78 distance.
                class_243 front = normalizedHorizontal(lock.horizontalAnchor(), forwardFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(front.method_1021(HIGH_FIVE_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                float companionYaw = yawFromDirection(front);
                yield new AnchorPose(playerPos, companionYaw, class_3532.method_15393(companionYaw + 180.0F));
            }
        };
    }

    /**
     * Drops y and normalizes. A squared length under 0.0001 (a length under 0.01) uses the
     * normalized fallback instead.
     */
    private static class_243 normalizedHorizontal(class_243 vector, class_243 fallback) {
        class_243 horizontal = new class_243(vector.field_1352, 0.0D, vector.field_1350);
        if (horizontal.method_1027() < 0.0001D) {
            return fallback.method_1029();
        }
        return horizontal.method_1029();
    }

    /**
     * Yaw 0 gives (0,0,1), and yaw 90 gives (-1,0,0).
     */
    private static class_243 forwardFromYaw(float yaw) {
        double radians = Math.toRadians(yaw);
        return new class_243(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * Rotates (x,z) to (-z,x); yaw 0 gives forward (0,0,1) and right (-1,0,0).
     */
    private static class_243 rightFromYaw(float yaw) {
        class_243 forward = forwardFromYaw(yaw);
        return new class_243(-forward.field_1350, 0.0D, forward.field_1352);
    }

    /**
     * The inverse of forwardFromYaw: (0,0,1) gives 0, and (-1,0,0) gives atan2(1,0), which is 90.
     */
    private static float yawFromDirection(class_243 direction) {
        return (float) Math.toDegrees(Math.atan2(-direction.field_1352, direction.field_1350));
    }

    // Picks whichever of the two directions perpendicular to the side vector is closer to the preferred forward.
    private static float leanForwardYaw(class_243 sideDirection, class_243 preferredForward) {
        // For example, side (1,0,0) gives the candidates (0,0,1) and (0,0,-1); with a preferred
        // direction of (0,0,1) the first wins, giving yaw 0. A tie keeps the rotated direction.
        class_243 rotated = new class_243(-sideDirection.field_1350, 0.0D, sideDirection.field_1352);
        class_243 inverted = rotated.method_1021(-1.0D);
        return yawFromDirection(rotated.method_1026(preferredForward) >= inverted.method_1026(preferredForward)
                ? rotated
                : inverted);
    }

    private enum Mode {
        HUG,
        KISS,
        LEAN,
        HIGH_FIVE;

        /**
         * Any other id gives null, which startIfPaired treats as not paired.
         */
        private static Mode from(String emoteId) {
            return switch (emoteId) {
                case "hug" -> HUG;
                case "kiss" -> KISS;
                case "lean" -> LEAN;
                case "high_five" -> HIGH_FIVE;
                default -> null;
            };
        }

        private String emoteId() {
            return switch (this) {
                case HUG -> "hug";
                case KISS -> "kiss";
                case LEAN -> "lean";
                case HIGH_FIVE -> "high_five";
            };
        }
    }

    /**
     * An immutable snapshot taken at start; companionAnchor is fixed, so each tick pulls the
     * companion back to the same spot.
     */
    private record ActiveLock(
            UUID playerUuid,
            class_5321<class_1937> worldKey,
            int companionId,
            Mode mode,
            long endTick,
            class_243 horizontalAnchor,
            double yOffset,
            float baseYaw,
            class_243 companionAnchor,
            class_243 playerAnchor,
            float playerYaw
    ) {
    }

    private record AnchorPose(
            class_243 playerPosition,
            float companionYaw,
            float playerYaw
    ) {
    }
}
