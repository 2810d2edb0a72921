/*
 * Holds a player and a companion in a fixed paired pose for the hug, kiss, lean and high-five
 * emotes, keyed by the player's UUID in one shared concurrent map. startIfPaired records an
 * ActiveLock and places both entities at once. The server must then call tick on every server
 * tick, which places them again through apply or ends the lock once a check fails or endTick is
 * reached. Ending a lock, whether from tick, stopForPlayer or stopForCompanion, removes the map
 * entry, stops the companion's emote if it still matches, and sends an EmoteSyncPayload stop
 * message to nearby clients.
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
     * Distances along the horizontal line from the companion anchor to the player. anchorPose uses
     * one per mode, so a hug puts the two closer together than a high five.
     */
    private static final double HUG_DISTANCE = 0.54D;
    private static final double KISS_DISTANCE = 0.58D;
    private static final double LEAN_SIDE_DISTANCE = 0.78D;
    private static final double HIGH_FIVE_DISTANCE = 0.78D;
    /**
     * This is a squared value, so pairing needs the two entities to be at most 4 blocks apart.
     */
    private static final double MAX_PAIR_START_DISTANCE_SQUARED = 16.0D;
    private static final double MAX_LEVEL_MATCH = 1.25D;
    /**
     * Each player has at most one lock. Storing a new one replaces the old entry without sending
     * any stop payload for it.
     */
    private static final Map<UUID, ActiveLock> LOCKS = new ConcurrentHashMap<>();

    private PairedEmoteLock() {
    }

    /**
     * Returns the player's int id (the same id method used for companionId) when a lock starts, or
     * -1. An emote id that has no paired mode also drops any lock this player holds, but does not
     * stop the companion's emote or notify clients. emoteId must not be null, because Mode.from
     * switches on the string.
     */
    public static int startIfPaired(class_3222 player, CompanionEntity companion, String emoteId, int durationTicks) {
        Mode mode = Mode.from(emoteId);
        if (mode == null) {
            LOCKS.remove(player.method_5667());
            return -1;
        }
        if (!player.method_5805() || !companion.method_5805() || player.method_7325() || player.method_51469() != companion.method_37908()) {
            return -1;
        }
        if (player.method_5858(companion) > MAX_PAIR_START_DISTANCE_SQUARED) {
            return -1;
        }

        player.method_5848();
        // The companion anchor is raised or lowered toward the player's height, bounded to ±1.25.
        // For example, a player standing 2.0 higher moves the anchor up by 1.25.
        double levelDelta = class_3532.method_15350(player.method_23318() - companion.method_23318(), -MAX_LEVEL_MATCH, MAX_LEVEL_MATCH);
        class_243 companionAnchor = companion.method_19538().method_1031(0.0D, levelDelta, 0.0D);
        // This is the horizontal direction from the companion anchor to the player. If the two
        // stand almost on the same spot, it falls back to the companion's own forward direction.
        class_243 horizontalAnchor = normalizedHorizontal(player.method_19538().method_1020(companionAnchor), forwardFromYaw(companion.method_43078()));
        float baseYaw;
        // yOffset is always 0.0 here, so anchorPose gives the player the same Y as the companion
        // anchor.
        double yOffset = 0.0D;
        switch (mode) {
            case LEAN -> baseYaw = leanForwardYaw(horizontalAnchor, forwardFromYaw(companion.method_43078()));
            default -> baseYaw = yawFromDirection(horizontalAnchor);
        }
        float playerYaw = class_3532.method_15393(baseYaw + 180.0F);
        // Durations of zero or below are raised to 1 tick. With world time 1000 and 40 ticks,
        // endTick is 1040, and tick ends the lock once the time reaches 1040.
        long endTick = companion.method_37908().method_8510() + Math.max(1, durationTicks);
        ActiveLock lock = new ActiveLock(
                player.method_5667(),
                companion.method_37908().method_27983(),
                companion.method_5628(),
                mode,
                endTick,
                horizontalAnchor,
                yOffset,
                baseYaw,
                companionAnchor,
                player.method_19538(),
                playerYaw
        );
        LOCKS.put(player.method_5667(), lock);
        // The pose is applied right away, so the pair snaps together on the start call rather than
        // waiting for the next tick.
        apply(lock, player, companion);
        return player.method_5628();
    }

    public static void stopForPlayer(class_3222 player) {
        if (player == null) {
            return;
        }
        ActiveLock lock = LOCKS.remove(player.method_5667());
        if (lock != null) {
            stopCompanionEmote(player.method_5682(), lock);
        }
    }

    public static void stopForCompanion(CompanionEntity companion) {
        if (companion == null || companion.method_37908().method_8608() || !(companion.method_37908() instanceof class_3218 world)) {
            return;
        }
        MinecraftServer server = world.method_8503();
        // Works over a copy because stopLock removes entries while the loop runs. Every lock on
        // this companion in this world is stopped, even if several players share it.
        for (ActiveLock lock : Set.copyOf(LOCKS.values())) {
            if (lock.companionId() == companion.method_5628() && lock.worldKey().equals(world.method_27983())) {
                stopLock(server, lock);
            }
        }
    }

    public static int pairedPlayerIdForCompanion(CompanionEntity companion) {
        if (companion == null || companion.method_37908().method_8608() || !(companion.method_37908() instanceof class_3218 world)) {
            return -1;
        }
        MinecraftServer server = world.method_8503();
        // Returns on the first lock that matches, and the copied set has no defined order. If that
        // lock's player fails the checks, the result is -1 even when another lock matches.
        for (ActiveLock lock : Set.copyOf(LOCKS.values())) {
            if (lock.companionId() != companion.method_5628() || !lock.worldKey().equals(world.method_27983())) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(lock.playerUuid());
            return player != null && !player.method_14239() && player.method_5805() ? player.method_5628() : -1;
        }
        return -1;
    }

    public static void tick(MinecraftServer server) {
        // Iterates a copy of the keys so stopLock can remove entries. The get can return null if
        // another thread removed a lock after the copy was made.
        for (UUID playerUuid : Set.copyOf(LOCKS.keySet())) {
            ActiveLock lock = LOCKS.get(playerUuid);
            if (lock == null) {
                continue;
            }
            class_3222 player = server.method_3760().method_14602(playerUuid);
            class_3218 world = server.method_3847(lock.worldKey());
            // The checks run in this order: player and world present and valid, time not expired,
            // player still in the lock's world, companion still present and valid. The first check
            // that fails ends the lock.
            if (player == null || world == null || player.method_14239() || !player.method_5805() || player.method_7325()) {
                stopLock(server, lock);
                continue;
            }
            if (world.method_8510() >= lock.endTick()) {
                stopLock(server, lock);
                continue;
            }
            if (player.method_51469() != world) {
                stopLock(server, lock);
                continue;
            }
            if (!(world.method_8469(lock.companionId()) instanceof CompanionEntity companion) || !companion.method_5805()) {
                stopLock(server, lock);
                continue;
            }
            // The pose is applied again on every tick, which keeps both entities fixed against
            // movement for the whole emote.
            apply(lock, player, companion);
        }
    }

    private static void stopLock(MinecraftServer server, ActiveLock lock) {
        LOCKS.remove(lock.playerUuid());
        stopCompanionEmote(server, lock);
    }

    private static void stopCompanionEmote(MinecraftServer server, ActiveLock lock) {
        if (server == null) {
            return;
        }
        class_3218 world = server.method_3847(lock.worldKey());
        if (world != null && world.method_8469(lock.companionId()) instanceof CompanionEntity companion) {
            // The emote is stopped only if the companion still plays this lock's emote. Any other
            // emote started since then keeps running.
            if (companion.method_5805() && lock.mode().emoteId().equals(companion.getEmoteId())) {
                companion.stopEmote();
            }
        }
        // The stop payload is sent even when the companion is gone, so clients still clear their
        // state.
        sendStopPayload(server, lock);
    }

    private static void sendStopPayload(MinecraftServer server, ActiveLock lock) {
        EmoteSyncPayload payload = new EmoteSyncPayload(lock.companionId(), "", 0, -1);
        class_3218 world = server.method_3847(lock.worldKey());
        if (world != null) {
            for (class_3222 recipient : world.method_18456()) {
                if (ServerPlayNetworking.canSend(recipient, EmoteSyncPayload.ID)) {
                    ServerPlayNetworking.send(recipient, payload);
                }
            }
        }
        class_3222 lockedPlayer = server.method_3760().method_14602(lock.playerUuid());
        // Covers a locked player who is now in another world, or whose lock world no longer loads.
        // Players in the lock world were already sent the payload by the loop, so nobody gets it
        // twice.
        if (lockedPlayer != null && lockedPlayer.method_51469() != world && ServerPlayNetworking.canSend(lockedPlayer, EmoteSyncPayload.ID)) {
            ServerPlayNetworking.send(lockedPlayer, payload);
        }
    }

    /**
     * Both entities have their motion zeroed and are moved to the pose. The companion goes to
     * companionAnchor and the player to the position from anchorPose, and both get pitch 0 and the
     * yaws from anchorPose.
     */
    private static void apply(ActiveLock lock, class_3222 player, CompanionEntity companion) {
        AnchorPose pose = anchorPose(lock);
        // The companion's own movement is cleared before it is moved, so its pathing does not pull
        // it off the anchor on the next tick.
        companion.method_5942().method_6340();
        companion.clearBaritoneMovement();
        companion.method_18799(class_243.field_1353);
        companion.field_6017 = 0.0D;
        companion.method_5808(lock.companionAnchor().field_1352, lock.companionAnchor().field_1351, lock.companionAnchor().field_1350, pose.companionYaw(), 0.0F);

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
     * Hug, kiss and high five differ only by distance. The player stands that far along toBase
     * from the companion, and each faces the other. For example, with anchor (10,64,10), direction
     * (0,0,1) and a hug, the player is at (10,64,10.54), the companion's yaw is 0 and the player's
     * yaw is 180.
     */
    private static AnchorPose anchorPose(ActiveLock lock) {
        class_243 companionPos = lock.companionAnchor();
        return switch (lock.mode()) {
            case HUG -> {
                class_243 toPlayer = normalizedHorizontal(lock.horizontalAnchor(), forwardFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(toPlayer.method_1021(HUG_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                float companionYaw = yawFromDirection(toPlayer);
                yield new AnchorPose(playerPos, companionYaw, class_3532.method_15393(companionYaw + 180.0F));
            }
            case KISS -> {
                class_243 toPlayer = normalizedHorizontal(lock.horizontalAnchor(), forwardFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(toPlayer.method_1021(KISS_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                float companionYaw = yawFromDirection(toPlayer);
                yield new AnchorPose(playerPos, companionYaw, class_3532.method_15393(companionYaw + 180.0F));
            }
            case LEAN -> {
                // In a lean, the player stands 0.78 to the side along the stored direction. Both
                // take baseYaw, so they face the same way side by side.
                class_243 side = normalizedHorizontal(lock.horizontalAnchor(), rightFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(side.method_1021(LEAN_SIDE_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                yield new AnchorPose(playerPos, lock.baseYaw(), lock.baseYaw());
            }
            case HIGH_FIVE -> {
                class_243 toPlayer = normalizedHorizontal(lock.horizontalAnchor(), forwardFromYaw(lock.baseYaw()));
                class_243 playerPos = companionPos.method_1019(toPlayer.method_1021(HIGH_FIVE_DISTANCE))
                        .method_38499(class_2350.class_2351.field_11052, companionPos.field_1351 + lock.yOffset());
                float companionYaw = yawFromDirection(toPlayer);
                yield new AnchorPose(playerPos, companionYaw, class_3532.method_15393(companionYaw + 180.0F));
            }
        };
    }

    /**
     * Drops the Y part and returns a unit vector. When the flattened vector is near zero (squared
     * size below 0.0001), the normalized fallback is returned instead.
     */
    private static class_243 normalizedHorizontal(class_243 vector, class_243 fallback) {
        class_243 horizontal = new class_243(vector.field_1352, 0.0D, vector.field_1350);
        if (horizontal.method_1027() < 0.0001D) {
            return fallback.method_1029();
        }
        return horizontal.method_1029();
    }

    /**
     * Yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
     */
    private static class_243 forwardFromYaw(float yaw) {
        double radians = Math.toRadians(yaw);
        return new class_243(-Math.sin(radians), 0.0D, Math.cos(radians));
    }

    /**
     * For a forward of (fx,0,fz), this returns (-fz,0,fx). Yaw 0 therefore gives (-1,0,0).
     */
    private static class_243 rightFromYaw(float yaw) {
        class_243 forward = forwardFromYaw(yaw);
        return new class_243(-forward.field_1350, 0.0D, forward.field_1352);
    }

    /**
     * This is the inverse of forwardFromYaw. The direction (-1,0,0) gives atan2(1,0), which is 90
     * degrees.
     */
    private static float yawFromDirection(class_243 direction) {
        return (float) Math.toDegrees(Math.atan2(-direction.field_1352, direction.field_1350));
    }

    // Of the two directions perpendicular to the side vector, picks the one closer to the preferred facing.
    private static float leanForwardYaw(class_243 sideDirection, class_243 preferredForward) {
        class_243 forwardA = new class_243(-sideDirection.field_1350, 0.0D, sideDirection.field_1352);
        class_243 forwardB = forwardA.method_1021(-1.0D);
        // If both candidates score the same, forwardA wins because the test uses >=.
        return yawFromDirection(forwardA.method_1026(preferredForward) >= forwardB.method_1026(preferredForward) ? forwardA : forwardB);
    }

    private enum Mode {
        HUG,
        KISS,
        LEAN,
        HIGH_FIVE;

        /**
         * Ids without a pairing, such as "wave", map to null, and startIfPaired then refuses to
         * lock.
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
     * Holds a snapshot of one pairing, taken at start. companionId together with worldKey finds
     * the companion again on each tick. horizontalAnchor, baseYaw and yOffset feed anchorPose, and
     * endTick is compared with the world time in tick.
     */
    private record ActiveLock(UUID playerUuid,
                              class_5321<class_1937> worldKey,
                              int companionId,
                              Mode mode,
                              long endTick,
                              class_243 horizontalAnchor,
                              double yOffset,
                              float baseYaw,
                              class_243 companionAnchor,
                              class_243 playerAnchor,
                              float playerYaw) {
    }

    /**
     * Holds the player position and the two yaws for one placement, recomputed from the lock each
     * time apply runs.
     */
    private record AnchorPose(class_243 playerPosition, float companionYaw, float playerYaw) {
    }
}
