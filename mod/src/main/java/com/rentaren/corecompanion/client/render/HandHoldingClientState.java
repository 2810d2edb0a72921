/*
 * Holds the client's view of hand-holding between companions and players, fed by state, resync and
 * break packets and read by renderers every frame. Every packet funnels into update, which
 * rebuilds the companion-to-player link and a smoothed VisualState stored under both ids, so
 * companion and player arm queries see the same values. Queries for an id with no state get
 * VisualState.EMPTY defaults rather than null. ownerLocalRenderTarget also predicts, for the local
 * player only, where a held companion should be drawn, using its own smoothed yaw kept in static
 * fields. removeEntity or clearAll must run when entities leave or the world changes.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.HandholdBreakPayload;
import com.rentaren.corecompanion.network.HandholdResyncPayload;
import com.rentaren.corecompanion.network.HandholdStatePayload;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

public final class HandHoldingClientState {
    /**
     * When the skinlayers3d mod is present, shouldPosePlayerArm always answers false and the
     * player's arm is left unposed.
     */
    private static final boolean SKIN_LAYERS_3D_LOADED = FabricLoader.getInstance().isModLoaded("skinlayers3d");
    /**
     * A companion has a key here only while a hold is active; this map decides
     * shouldPoseCompanionArm and whether ownerLocalRenderTarget predicts at all.
     */
    private static final Map<Integer, Integer> COMPANION_TO_PLAYER = new ConcurrentHashMap<>();
    private static final Map<Integer, VisualState> COMPANION_VISUALS = new ConcurrentHashMap<>();
    private static final Map<Integer, VisualState> PLAYER_VISUALS = new ConcurrentHashMap<>();
    private static final Map<Integer, PacketState> PACKET_STATES = new ConcurrentHashMap<>();
    private static final Map<Integer, String> BREAK_REASONS = new ConcurrentHashMap<>();
    /**
     * Player ids that appear as values in COMPANION_TO_PLAYER, kept in step by update so the
     * player arm check is a plain set lookup.
     */
    private static final Set<Integer> PLAYER_IDS = ConcurrentHashMap.newKeySet();
    /**
     * Fraction of the gap closed per update; e.g. pose strength moving from 0 toward 1 goes 0.32,
     * then 0.5376, then about 0.69.
     */
    private static final float SMOOTHING = 0.32F;
    // Client-side smoothing of the local player's body yaw (see ownerLocalRenderTarget).
    private static volatile Float localOwnerSmoothedYaw = null;
    /**
     * -1 means not seeded; a mismatch with the currently held player id forces reseeding.
     */
    private static volatile int localOwnerSmoothedYawForPlayer = -1;
    // Render age (ticks, fractional) of the last local-yaw smoothing pass; lets the
    // smoothing step scale with elapsed time instead of varying with frame rate.
    private static volatile float localOwnerSmoothedYawAge = 0f;

    private HandHoldingClientState() {
    }

    public static void update(int companionId, int playerId, boolean holdingHands, float armLean) {
        update(companionId, playerId, holdingHands, false, 0, false, 0.0F, armLean);
    }

    public static void update(int companionId, int playerId, boolean holdingHands, boolean playerLeftHanded, int phaseId, boolean recovering, float tension, float armLean) {
        // Drops the old link first; the previous player's visuals are removed only if no other
        // companion still holds that player.
        Integer previousPlayerId = COMPANION_TO_PLAYER.remove(companionId);
        if (previousPlayerId != null && !COMPANION_TO_PLAYER.containsValue(previousPlayerId)) {
            PLAYER_IDS.remove(previousPlayerId);
            PLAYER_VISUALS.remove(previousPlayerId);
        }
        // Removed in every case, so an inactive update leaves the companion with no state; the
        // removed value still seeds the smoothing below.
        VisualState previous = COMPANION_VISUALS.remove(companionId);
        if (!holdingHands || playerId < 0) {
            return;
        }
        // Uses the same range as visualLean's clamp.
        float clampedLean = class_3532.method_15363(armLean, -0.42F, 0.55F);
        float clampedTension = class_3532.method_15363(tension, 0.0F, 2.0F);
        // With no previous state, smoothing starts at the target, so a fresh hold shows the full
        // value at once. Player lean aims at 86% of the companion's; e.g. 0.26 gives 0.2236.
        float companionLean = smooth(previous == null ? clampedLean : previous.companionArmLean(), clampedLean);
        float playerLean = smooth(previous == null ? clampedLean : previous.playerArmLean(), clampedLean * 0.86F);
        float visualTension = smooth(previous == null ? clampedTension : previous.tension(), clampedTension);
        // A phase of 0 or below keeps the link but fades the pose out over later updates.
        float targetStrength = phaseId <= 0 ? 0.0F : 1.0F;
        float poseStrength = smooth(previous == null ? targetStrength : previous.poseStrength(), targetStrength);
        VisualState visual = new VisualState(companionId, playerId, playerLeftHanded, phaseId, recovering, visualTension, companionLean, playerLean, poseStrength);
        COMPANION_TO_PLAYER.put(companionId, playerId);
        COMPANION_VISUALS.put(companionId, visual);
        // The same record is stored under the player id, so if two companions hold one player, the
        // most recent update wins for player queries.
        PLAYER_VISUALS.put(playerId, visual);
        PLAYER_IDS.add(playerId);
    }

    public static void applyState(HandholdStatePayload payload) {
        PACKET_STATES.put(payload.companionId(), new PacketState(payload.ownerUuid(), payload.ownerId(), payload.phaseId(), payload.leftHanded(), payload.tension(), payload.coarseAnchor(), payload.targetRoot()));
        BREAK_REASONS.remove(payload.companionId());
        // A hold counts as active only with a phase other than NONE and a known owner id;
        // otherwise update just clears the companion.
        boolean active = payload.phaseId() != HandholdStatePayload.PHASE_NONE && payload.ownerId() >= 0;
        // Phase 3 is the recovering phase
        update(payload.companionId(), payload.ownerId(), active, payload.leftHanded(), payload.phaseId(), payload.phaseId() == HandholdStatePayload.PHASE_RECOVERING, payload.tension(), visualLean(payload));
    }

    public static void applyResync(HandholdResyncPayload payload) {
        // Resync is handled exactly like a state packet, so it also clears any recorded break
        // reason.
        applyState(new HandholdStatePayload(payload.companionId(), payload.ownerUuid(), payload.ownerId(), payload.phaseId(), payload.leftHanded(), payload.tension(), payload.coarseAnchor(), payload.targetRoot()));
    }

    public static void applyBreak(HandholdBreakPayload payload) {
        BREAK_REASONS.put(payload.companionId(), payload.reason());
        PACKET_STATES.remove(payload.companionId());
        // Passing -1 as the player id makes update drop the link and visuals; the packet and break
        // maps are handled here because update never touches them.
        update(payload.companionId(), -1, false, false, 0, false, 0.0F, 0.0F);
    }

    public static void clear(int companionId) {
        BREAK_REASONS.remove(companionId);
        PACKET_STATES.remove(companionId);
        update(companionId, -1, false, false, 0, false, 0.0F, 0.0F);
    }

    public static void clearAll() {
        COMPANION_TO_PLAYER.clear();
        COMPANION_VISUALS.clear();
        PLAYER_VISUALS.clear();
        PACKET_STATES.clear();
        BREAK_REASONS.clear();
        PLAYER_IDS.clear();
        // Nulling the yaw forces the next ownerLocalRenderTarget call to reseed, which also resets
        // the yaw age.
        localOwnerSmoothedYaw = null;
        localOwnerSmoothedYawForPlayer = -1;
    }

    /**
     * The id may belong to a companion or a player, so both roles are cleared. Removing map values
     * equal to the id unlinks companions that held this player, so shouldPoseCompanionArm turns
     * false for them.
     */
    public static void removeEntity(int entityId) {
        clear(entityId);
        PLAYER_IDS.remove(entityId);
        PLAYER_VISUALS.remove(entityId);
        COMPANION_TO_PLAYER.values().removeIf(playerId -> playerId == entityId);
    }

    public static String lastBreakReason(int companionId) {
        // Returns an empty string when no break has been recorded since the last state packet or
        // clear.
        return BREAK_REASONS.getOrDefault(companionId, "");
    }

    public static boolean shouldPoseCompanionArm(int companionId) {
        return COMPANION_TO_PLAYER.containsKey(companionId);
    }

    public static boolean shouldPosePlayerArm(int playerId) {
        return !SKIN_LAYERS_3D_LOADED && PLAYER_IDS.contains(playerId);
    }

    public static float companionArmLean(int companionId) {
        return companionVisual(companionId).companionArmLean();
    }

    public static float playerArmLean(int playerId) {
        return playerVisual(playerId).playerArmLean();
    }

    public static float companionTension(int companionId) {
        return companionVisual(companionId).tension();
    }

    public static float playerTension(int playerId) {
        return playerVisual(playerId).tension();
    }

    public static float companionPoseStrength(int companionId) {
        return companionVisual(companionId).poseStrength();
    }

    public static float playerPoseStrength(int playerId) {
        return playerVisual(playerId).poseStrength();
    }

    public static boolean isCompanionUsingLeftArm(int companionId) {
        // The companion uses the arm opposite the player's hand; with no state, EMPTY reports a
        // right-handed player, so this answers true.
        return !companionVisual(companionId).playerLeftHanded();
    }

    public static boolean isPlayerUsingLeftArm(int playerId) {
        return playerVisual(playerId).playerLeftHanded();
    }

    public static boolean isCompanionRecovering(int companionId) {
        return companionVisual(companionId).recovering();
    }

    public static boolean isSkinLayers3dLoaded() {
        return SKIN_LAYERS_3D_LOADED;
    }

    /**
     * Returns a client-predicted companion render position for the local player.
     * Returns null if this client is not the owner of this handholding or the hold is inactive.
     */
    public static class_243 ownerLocalRenderTarget(int companionId, double companionRenderHeight, float tickDelta) {
        Integer playerId = COMPANION_TO_PLAYER.get(companionId);
        if (playerId == null) return null;
        class_310 client = class_310.method_1551();
        class_1657 localPlayer = client.field_1724;
        // Only the client whose own player is the held one predicts; every other client gets null.
        if (localPlayer == null || localPlayer.method_5628() != playerId) return null;
        VisualState visual = COMPANION_VISUALS.get(companionId);
        if (visual == null || visual.phaseId() <= 0) return null;

        boolean playerLeftHand = visual.playerLeftHanded();
        float renderAge = localPlayer.field_6012 + tickDelta;

        // Re-seed the smoothed yaw whenever the held-player id changes.
        if (localOwnerSmoothedYawForPlayer != playerId || localOwnerSmoothedYaw == null) {
            localOwnerSmoothedYaw = localPlayer.method_73188();
            localOwnerSmoothedYawForPlayer = playerId;
            localOwnerSmoothedYawAge = renderAge;
        }
        // Interpolates between field_6220 and method_73188 by tickDelta. The difference to the
        // smoothed yaw is wrapped, so a turn across the ±180 boundary goes the short way; e.g. 170
        // to -170 is a 20-degree step.
        float currentYaw = class_3532.method_16439(tickDelta, localPlayer.field_6220, localPlayer.method_73188());
        float yawDelta = class_3532.method_15393(currentYaw - localOwnerSmoothedYaw);
        // Scale the smoothing step by the elapsed ticks so frame rate doesn't change how fast
        // the held body turns.
        float dt = class_3532.method_15363(renderAge - localOwnerSmoothedYawAge, 0f, 20f);
        localOwnerSmoothedYawAge = renderAge;
        // Exponential smoothing that closes 60% of the gap per tick: dt 1 gives a step of 0.6, dt
        // 0.5 gives about 0.368, and two half-tick frames together also close 60%. The lower clamp
        // guards against render age going backwards, and at 20 ticks the step is effectively 1.
        float step = 1.0f - (float) Math.pow(1.0f - 0.6f, dt);
        localOwnerSmoothedYaw = class_3532.method_15393(localOwnerSmoothedYaw + yawDelta * step);
        float yaw = localOwnerSmoothedYaw;

        // Interpolated player position, led forward by the player's velocity.
        double playerX = class_3532.method_16436(tickDelta, localPlayer.field_6038, localPlayer.method_23317());
        double playerY = class_3532.method_16436(tickDelta, localPlayer.field_5971, localPlayer.method_23318());
        double playerZ = class_3532.method_16436(tickDelta, localPlayer.field_5989, localPlayer.method_23321());
        class_243 playerPos = new class_243(playerX, playerY, playerZ);
        // Lead equals the per-tick movement times 20 times the lead time; e.g. 0.2 blocks per tick
        // with the 0.10 lead gives 0.4 blocks, while 0.25 would give 0.5, clamped to 0.45. When
        // method_5624 is true the lead time halves.
        double leadTime = localPlayer.method_5624() ? 0.05 : 0.10;
        double leadX = class_3532.method_15350((localPlayer.method_23317() - localPlayer.field_6038) * 20.0 * leadTime, -0.45, 0.45);
        double leadZ = class_3532.method_15350((localPlayer.method_23321() - localPlayer.field_5989) * 20.0 * leadTime, -0.45, 0.45);
        playerPos = playerPos.method_1031(leadX, 0.0, leadZ);

        // These offsets repeat HandHoldingAlignment's constants; both hands use the smoothed
        // player yaw, so the companion is placed as if facing the same way as the player.
        class_243 playerHandOffset = CompanionEntity.handOffset(
                yaw,
                localPlayer.method_17682(),
                playerLeftHand,
                0.36,
                0.05,
                0.56
        );
        class_243 companionHandOffset = CompanionEntity.handOffset(
                yaw,
                companionRenderHeight,
                !playerLeftHand,
                0.34,
                0.04,
                0.5
        );
        // Adding the player's hand offset and subtracting the companion's puts the companion's
        // hand onto the player's hand.
        class_243 root = playerPos.method_1019(playerHandOffset).method_1020(companionHandOffset);

        // Keep the Y at the player's interpolated feet level.
        return new class_243(root.field_1352, playerY, root.field_1350);
    }

    private static float smooth(float current, float target) {
        return class_3532.method_16439(SMOOTHING, current, target);
    }

    /**
     * Leans toward the held side and grows with tension: tension 1 with a right-handed player
     * gives 0.26, and tension 2 with a left-handed player gives -0.34.
     */
    private static float visualLean(HandholdStatePayload payload) {
        float side = payload.leftHanded() ? -1.0F : 1.0F;
        return class_3532.method_15363(side * (0.18F + payload.tension() * 0.08F), -0.42F, 0.55F);
    }

    private static VisualState companionVisual(int companionId) {
        return COMPANION_VISUALS.getOrDefault(companionId, VisualState.EMPTY);
    }

    private static VisualState playerVisual(int playerId) {
        return PLAYER_VISUALS.getOrDefault(playerId, VisualState.EMPTY);
    }

    /**
     * One record serves both companion and player lookups; EMPTY supplies zero lean, tension and
     * strength for ids with no hold.
     */
    private record VisualState(int companionId, int playerId, boolean playerLeftHanded, int phaseId, boolean recovering, float tension, float companionArmLean, float playerArmLean, float poseStrength) {
        private static final VisualState EMPTY = new VisualState(-1, -1, false, 0, false, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Snapshot of the last state or resync packet for a companion, removed on break or clear.
     */
    private record PacketState(UUID ownerUuid, int ownerId, int phaseId, boolean leftHanded, float tension, class_243 coarseAnchor, class_243 targetRoot) {
    }
}
