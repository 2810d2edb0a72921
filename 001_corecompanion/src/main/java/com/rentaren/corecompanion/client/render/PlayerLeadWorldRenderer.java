/*
 * Each frame, after entities are drawn, this renders a chain from every nearby living companion's
 * hand to the player that holds its lead. Unless that player is the local player in first person,
 * it also draws a black choker and a metal ring at the player's neck. render collects companions
 * within 64 units of the camera and hands each one to renderCompanionPlayerLead. A LeadRenderState
 * per companion entity id eases the anchors and yaws toward each frame's targets, so the chain
 * doesn't jitter. render then drops the state of any companion that was not drawn in that frame.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

public final class PlayerLeadWorldRenderer {
    private static final net.minecraft.class_2960 CHOKER_TEXTURE = net.minecraft.class_2960.method_60655("minecraft", "textures/block/black_concrete.png");
    private static final net.minecraft.class_2960 CHAIN_TEXTURE = net.minecraft.class_2960.method_60655("minecraft", "textures/block/iron_block.png");
    /**
     * Each side of the chain strip emits CHAIN_SEGMENTS + 1 vertex pairs, so 49 per side and 98
     * vertex pairs per chain.
     */
    private static final int CHAIN_SEGMENTS = 48;
    private static final float CHAIN_WIDTH = 0.105F;
    /**
     * Multiplied by player height: a 1.8-tall player gets a neck anchor at 1.422 in third person
     * and 1.188 with the first-person factor below.
     */
    private static final double PLAYER_CHOKER_NECK_HEIGHT_FACTOR = 0.79;
    private static final double FIRST_PERSON_CHAIN_ANCHOR_HEIGHT_FACTOR = 0.66;
    private static final double COLLAR_RING_FORWARD_OFFSET = 0.17;
    /**
     * Fraction of the remaining gap that the smoothed anchors cover each frame, so 58% of any
     * offset is left after one frame.
     */
    private static final double ANCHOR_SMOOTH_ALPHA = 0.42;
    private static final float YAW_SMOOTH_ALPHA = 0.34F;
    /**
     * A squared distance of 16 means a target more than 4 units from the smoothed value snaps
     * instead of easing.
     */
    private static final double ANCHOR_RESET_DISTANCE_SQUARED = 16.0;

    private final class_630 playerChoker;
    private final class_630 collarRing;
    /**
     * Keyed by companion entity id, not player id; entries live only while the companion keeps
     * being drawn.
     */
    private final Map<Integer, LeadRenderState> leadRenderStates = new HashMap<>();

    /**
     * Both model parts are baked once here and reused every frame.
     */
    private PlayerLeadWorldRenderer() {
        this.playerChoker = createPlayerChoker();
        this.collarRing = createCollarRing();
    }

    /**
     * Each call registers a new instance, so calling it twice would draw every lead twice.
     */
    public static void register() {
        PlayerLeadWorldRenderer renderer = new PlayerLeadWorldRenderer();
        WorldRenderEvents.AFTER_ENTITIES.register(renderer::render);
    }

    private void render(WorldRenderContext context) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_638 world = client.field_1687;
        net.minecraft.class_4587 matrices = context.matrixStack();
        net.minecraft.class_4597 vertexConsumers = context.consumers();
        if (world == null || matrices == null || vertexConsumers == null) {
            return;
        }

        float tickDelta = client.method_61966().method_60637(true);
        net.minecraft.class_243 cameraPos = context.camera().method_19326();
        // The search box reaches 64 units from the camera on every axis.
        net.minecraft.class_238 renderBox = new net.minecraft.class_238(cameraPos, cameraPos)
            .method_1014(64.0);
        List<CompanionEntity> companions = world.method_8390(
            CompanionEntity.class,
            renderBox,
            net.minecraft.class_1309::method_5805
        );

        // Clearing here means a companion that comes back later starts with snapped, not eased,
        // anchors.
        if (companions.isEmpty()) {
            if (!this.leadRenderStates.isEmpty()) {
                this.leadRenderStates.clear();
            }
            return;
        }

        Set<Integer> activeLeadIds = new HashSet<>();
        // Shifting by the negative camera position lets every later translate use world
        // coordinates; the pop further down restores the stack.
        matrices.method_22903();
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
        for (CompanionEntity companion : companions) {
            if (this.renderCompanionPlayerLead(client, world, matrices, vertexConsumers, tickDelta, companion)) {
                activeLeadIds.add(companion.method_5628());
            }
        }
        matrices.method_22909();
        // States of companions that were skipped or not found this frame are dropped, so they snap
        // on their next appearance.
        this.leadRenderStates.keySet().removeIf(id -> !activeLeadIds.contains(id));
    }

    private boolean renderCompanionPlayerLead(
        net.minecraft.class_310 client,
        net.minecraft.class_638 world,
        net.minecraft.class_4587 matrices,
        net.minecraft.class_4597 vertexConsumers,
        float tickDelta,
        CompanionEntity companion
    ) {
        // A negative id means no player holds this companion's lead; returning false lets render
        // discard its state.
        int playerId = companion.getPlayerLeadOwnerId();
        if (playerId < 0) {
            return false;
        }
        net.minecraft.class_1297 entity = world.method_8469(playerId);
        // The id must resolve to a player entity, and both ends must pass the same check, or
        // nothing is drawn.
        if (!(entity instanceof net.minecraft.class_1657 player) || !player.method_5805() || !companion.method_5805()) {
            return false;
        }

        // When this is true, the choker is skipped and the anchor uses the lower first-person
        // height factor.
        boolean firstPersonLocalPlayer = player == client.field_1724
            && client.field_1690.method_31044().method_31034();
        // The hand target is the interpolated companion position plus an offset built from its
        // interpolated body yaw and its height.
        net.minecraft.class_243 targetCompanionHand = companion.method_30950(tickDelta)
            .method_1019(
                CompanionEntity.handOffset(
                    lerpYaw(tickDelta, companion.field_6220, companion.method_43078()),
                    companion.method_17682(),
                    false,
                    0.34,
                    0.04,
                    0.5
                )
            );
        double playerAnchorHeight = player.method_17682() * (
            firstPersonLocalPlayer
                ? FIRST_PERSON_CHAIN_ANCHOR_HEIGHT_FACTOR
                : PLAYER_CHOKER_NECK_HEIGHT_FACTOR
        );
        net.minecraft.class_243 targetPlayerCenter = player.method_30950(tickDelta)
            .method_1031(0.0, playerAnchorHeight, 0.0);
        float targetChokerYaw = lerpYaw(tickDelta, player.field_6259, player.method_5791());
        // The ring turns to face the companion's hand; when the hand sits almost straight above or
        // below the neck, the player's body yaw is used instead.
        float targetRingYaw = yawToward(
            targetPlayerCenter,
            targetCompanionHand,
            lerpYaw(tickDelta, player.field_6220, player.method_43078())
        );
        // A new state has null anchors, so its first update copies the targets unchanged.
        LeadRenderState leadState = this.leadRenderStates.computeIfAbsent(
            companion.method_5628(),
            ignored -> new LeadRenderState()
        );
        leadState.update(playerId, targetCompanionHand, targetPlayerCenter, targetChokerYaw, targetRingYaw);

        // The chain ends at the ring, offset from the smoothed neck along the smoothed ring yaw,
        // rather than at the neck centre.
        net.minecraft.class_243 playerAnchor = leadState.playerCenter.method_1019(
            collarRingOffset(leadState.playerRingYaw)
        );
        // Light is sampled once at the smoothed neck and used for the choker, the ring and the
        // whole chain.
        int light = lightAt(world, leadState.playerCenter);

        if (!firstPersonLocalPlayer) {
            renderPlayerChokerAt(
                matrices,
                vertexConsumers,
                light,
                leadState.playerCenter,
                leadState.playerChokerYaw,
                leadState.playerRingYaw
            );
        }
        renderChainBetween(
            matrices,
            vertexConsumers,
            leadState.companionHand,
            playerAnchor,
            light
        );
        return true;
    }

    private void renderPlayerChokerAt(
        net.minecraft.class_4587 matrices,
        net.minecraft.class_4597 vertexConsumers,
        int light,
        net.minecraft.class_243 offset,
        float chokerYaw,
        float ringYaw
    ) {
        // Outer push and translate to the neck; each part gets its own nested push, rotation and
        // pop, so the two yaws don't add up.
        matrices.method_22903();
        matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);

        net.minecraft.class_4588 vertices = vertexConsumers.getBuffer(
            net.minecraft.class_1921.method_23578(CHOKER_TEXTURE)
        );
        matrices.method_22903();
        // The model rotates by 180 minus yaw, so a yaw of 90 turns it by 90 degrees and a yaw of 0
        // turns it by 180.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - chokerYaw));
        this.playerChoker.method_22698(matrices, vertices, light, net.minecraft.class_4608.field_21444);
        matrices.method_22909();

        net.minecraft.class_4588 ringVertices = vertexConsumers.getBuffer(
            net.minecraft.class_1921.method_23578(CHAIN_TEXTURE)
        );
        matrices.method_22903();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - ringYaw));
        this.collarRing.method_22698(matrices, ringVertices, light, net.minecraft.class_4608.field_21444);
        matrices.method_22909();

        matrices.method_22909();
    }

    /**
     * Four thin boxes form a closed band: front and back bars span x from -4.85 to 4.85 at z near
     * ±2.7, and side bars at x near ±4.9 fill z from -2.43 to 2.43.
     */
    private static class_630 createPlayerChoker() {
        class_5609 modelData = new class_5609();
        modelData.method_32111().method_32117(
            "player_choker",
            class_5606.method_32108()
                .method_32101(0, 0)
                .method_32097(-4.85F, -0.2F, -2.95F, 9.7F, 0.46F, 0.52F)
                .method_32101(0, 2)
                .method_32097(-4.85F, -0.2F, 2.43F, 9.7F, 0.46F, 0.52F)
                .method_32101(0, 4)
                .method_32097(-5.15F, -0.2F, -2.43F, 0.52F, 0.46F, 4.86F)
                .method_32101(6, 4)
                .method_32097(4.63F, -0.2F, -2.43F, 0.52F, 0.46F, 4.86F),
            class_5603.field_27701
        );
        return class_5607.method_32110(modelData, 16, 16)
            .method_32109()
            .method_32086("player_choker");
    }

    /**
     * Two small boxes sit at negative z, in front of the band's front bar at -2.95, so the
     * rotation by ringYaw swings them toward the companion.
     */
    private static class_630 createCollarRing() {
        class_5609 modelData = new class_5609();
        modelData.method_32111().method_32117(
            "collar_ring",
            class_5606.method_32108()
                .method_32101(0, 0)
                .method_32097(-0.72F, -0.36F, -2.72F, 1.44F, 1.08F, 0.34F)
                .method_32101(4, 0)
                .method_32097(-0.3F, -0.72F, -2.9F, 0.6F, 0.72F, 0.28F),
            class_5603.field_27701
        );
        return class_5607.method_32110(modelData, 16, 16)
            .method_32109()
            .method_32086("collar_ring");
    }

    private static void renderChainBetween(
        net.minecraft.class_4587 matrices,
        net.minecraft.class_4597 vertexConsumers,
        net.minecraft.class_243 start,
        net.minecraft.class_243 end,
        int light
    ) {
        // The chain vector runs from start to end; vertices are emitted relative to start after
        // the translate below.
        float x = (float) (end.field_1352 - start.field_1352);
        float y = (float) (end.field_1351 - start.field_1351);
        float z = (float) (end.field_1350 - start.field_1350);

        float xzLenSq = x * x + z * z;
        float perpendicularX;
        float perpendicularZ;
        // A nearly vertical chain has no horizontal direction, so a fixed half-width along x is
        // used instead.
        if (xzLenSq < 0.0001F) {
            perpendicularX = CHAIN_WIDTH * 0.5F;
            perpendicularZ = 0.0F;
        } else {
            // The pair (z, x) is scaled here; the vertex code negates x on use, which gives the
            // perpendicular (-z, x) direction, half CHAIN_WIDTH wide when the factor is the
            // inverse length.
            float inverseLength = class_3532.method_48119(xzLenSq) * CHAIN_WIDTH * 0.5F;
            perpendicularX = z * inverseLength;
            perpendicularZ = x * inverseLength;
        }

        matrices.method_22903();
        matrices.method_22904(start.field_1352, start.field_1351, start.field_1350);
        net.minecraft.class_4588 vertices = vertexConsumers.getBuffer(net.minecraft.class_1921.method_23587());
        Matrix4f matrix = matrices.method_23760().method_23761();

        // The first pass walks from start to end on one face; the second walks back from end to
        // start with alternateSide set, so it carries on from where the first stopped.
        for (int segment = 0; segment <= CHAIN_SEGMENTS; segment++) {
            renderChainSegment(vertices, matrix, x, y, z, perpendicularX, perpendicularZ, segment, false, light);
        }

        for (int segment = CHAIN_SEGMENTS; segment >= 0; segment--) {
            renderChainSegment(vertices, matrix, x, y, z, perpendicularX, perpendicularZ, segment, true, light);
        }

        matrices.method_22909();
    }

    private static void renderChainSegment(
        net.minecraft.class_4588 vertices,
        Matrix4f matrix,
        float x,
        float y,
        float z,
        float perpendicularX,
        float perpendicularZ,
        int segment,
        boolean alternateSide,
        int light
    ) {
        // Progress runs from 0 to 1; segment 12 gives 0.25 of the way along x and z.
        float progress = segment / (float) CHAIN_SEGMENTS;
        float linkX = x * progress;
        float linkY = chainY(y, progress);
        float linkZ = z * progress;
        // Pattern by segment: 4 gives link 2, face true, gap true, so a narrow, dark 0.45-wide
        // pair; 6 gives link 3, face false, no gap, so a 1.08-wide pair in 0.52 grey.
        int linkIndex = segment / 2;
        boolean linkFace = linkIndex % 2 == 0;
        boolean linkGap = segment % 4 == 0;
        float side = alternateSide ? -1.0F : 1.0F;
        // The twist flips with both the link face and the pass, so the raised edge alternates
        // between links and between the two sides.
        float twist = (linkFace ? 1.0F : -1.0F) * side;
        float widthScale = linkGap ? 0.45F : 1.08F;
        float yOffset = twist * (linkGap ? 0.014F : 0.044F);
        float shade = alternateSide ? 0.78F : 1.04F;
        float red = (linkGap ? 0.16F : linkFace ? 0.86F : 0.52F) * shade;
        float green = (linkGap ? 0.16F : linkFace ? 0.86F : 0.52F) * shade;
        float blue = (linkGap ? 0.17F : linkFace ? 0.84F : 0.55F) * shade;

        // This edge takes the negated-x side of the perpendicular at full colour; the next vertex
        // takes the opposite edge, darkened by 0.7, with blue by 0.74.
        vertices.method_22918(
            matrix,
            linkX - perpendicularX * widthScale,
            linkY + yOffset,
            linkZ + perpendicularZ * widthScale
        ).method_22915(red, green, blue, 1.0F).method_60803(light);

        vertices.method_22918(
            matrix,
            linkX + perpendicularX * widthScale,
            linkY - yOffset,
            linkZ - perpendicularZ * widthScale
        ).method_22915(red * 0.7F, green * 0.7F, blue * 0.74F, 1.0F).method_60803(light);
    }

    /**
     * The curve is flat at whichever end is lower. For y = 2 at p = 0.5 it gives 0.5; for y = -2
     * it gives -2 + 2 * 0.25 = -1.5. Both ends always hit 0 and y.
     */
    private static float chainY(float y, float progress) {
        if (y > 0.0F) {
            return y * progress * progress;
        }

        float inverse = 1.0F - progress;
        return y - y * inverse * inverse;
    }

    /**
     * The yaw difference goes through method_15393 before scaling, so the step follows the value
     * that call returns rather than the raw difference.
     */
    private static float lerpYaw(float tickDelta, float previousYaw, float yaw) {
        return previousYaw + class_3532.method_15393(yaw - previousYaw) * tickDelta;
    }

    /**
     * Horizontal yaw pointing from {@code from} toward {@code to}, or {@code fallbackYaw}
     * when the two points are nearly stacked vertically.
     */
    private static float yawToward(net.minecraft.class_243 from, net.minecraft.class_243 to, float fallbackYaw) {
        net.minecraft.class_243 direction = to.method_1020(from);
        double horizontalLengthSquared = direction.field_1352 * direction.field_1352
            + direction.field_1350 * direction.field_1350;
        if (horizontalLengthSquared < 0.0001) {
            return fallbackYaw;
        }

        // With atan2(-dx, dz), a direction of +z gives 0 degrees and -x gives 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-direction.field_1352, direction.field_1350));
    }

    /** Offset of the collar ring, pushed forward from the neck along the given yaw. */
    private static net.minecraft.class_243 collarRingOffset(float bodyYaw) {
        return CompanionEntity.handOffset(
            bodyYaw,
            0.0,
            false,
            0.0,
            COLLAR_RING_FORWARD_OFFSET,
            0.0
        );
    }

    /**
     * Block light and sky light are read at the block containing pos and packed into the single
     * light value the vertices take.
     */
    private static int lightAt(net.minecraft.class_638 world, net.minecraft.class_243 pos) {
        net.minecraft.class_2338 blockPos = net.minecraft.class_2338.method_49638(pos);

        int blockLight = world.method_8314(net.minecraft.class_1944.field_9282, blockPos);
        int skyLight = world.method_8314(net.minecraft.class_1944.field_9284, blockPos);

        return net.minecraft.class_765.method_23687(blockLight, skyLight);
    }

    /**
     * Smoothed positions and yaws for one companion's lead, carried across frames and updated once
     * per draw.
     */
    private static final class LeadRenderState {
        private int playerId = -1;
        private net.minecraft.class_243 companionHand;
        private net.minecraft.class_243 playerCenter;
        private float playerChokerYaw;
        private float playerRingYaw;

        private void update(
            int targetPlayerId,
            net.minecraft.class_243 targetCompanionHand,
            net.minecraft.class_243 targetPlayerCenter,
            float targetChokerYaw,
            float targetRingYaw
        ) {
            // A snap happens for a different lead owner, on first use, or when either target is
            // more than 4 units away.
            if (this.playerId != targetPlayerId
                || this.companionHand == null
                || this.playerCenter == null
                || this.companionHand.method_1025(targetCompanionHand) > ANCHOR_RESET_DISTANCE_SQUARED
                || this.playerCenter.method_1025(targetPlayerCenter) > ANCHOR_RESET_DISTANCE_SQUARED) {
                this.playerId = targetPlayerId;
                this.companionHand = targetCompanionHand;
                this.playerCenter = targetPlayerCenter;
                this.playerChokerYaw = targetChokerYaw;
                this.playerRingYaw = targetRingYaw;
                return;
            }

            // Exponential easing: a gap of 1.0 shrinks to 0.58, then to 0.3364 after a second
            // frame.
            this.companionHand = this.companionHand.method_35590(targetCompanionHand, ANCHOR_SMOOTH_ALPHA);
            this.playerCenter = this.playerCenter.method_35590(targetPlayerCenter, ANCHOR_SMOOTH_ALPHA);
            // Yaws ease by 0.34 of the difference, which is first passed through method_15393, as
            // lerpYaw does.
            this.playerChokerYaw += class_3532.method_15393(targetChokerYaw - this.playerChokerYaw)
                * YAW_SMOOTH_ALPHA;
            this.playerRingYaw += class_3532.method_15393(targetRingYaw - this.playerRingYaw)
                * YAW_SMOOTH_ALPHA;
        }
    }
}
