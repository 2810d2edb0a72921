/*
 * Draws a companion through GeckoLib and then adds its own pieces on top: a choker with a ring at
 * the neck, leashes redrawn as shaded chain ribbons, and any registered extra renderers. The frame
 * render takes the leash list off the shared render state before the superclass call and puts it
 * back afterwards. It then draws the choker, the chains and the extras in that order. The choker
 * yaw is smoothed per entity id in a static map that lasts between frames, and entries leave it
 * only through removeEntity or clearAll. The visibility test and the vector method both allow for
 * a companion shown at a shoulder-carry or handhold target rather than at its own position.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5617;
import net.minecraft.class_630;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.base.BoneSnapshots;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.RenderPassInfo;
import software.bernie.geckolib.renderer.layer.builtin.ItemInHandGeoLayer;

/**
 * GeckoLib renderer for companions.
 *
 * - Renders the {@link CompanionGeoModel} with held items and armor layers.
 * - Draws the choker and chain leashes after the GeckoLib model.
 * - {@link #adjustModelBonesForRender} applies the model's procedural pose.
 */
public final class CompanionGeoEntityRenderer<R extends class_10042 & GeoRenderState> extends GeoEntityRenderer<CompanionEntity, R> {
    private static final class_2960 CHOKER_TEXTURE = class_2960.method_60655("minecraft", "textures/block/black_concrete.png");
    /**
     * CHAIN_TEXTURE is used only for the collar ring; the chain ribbons get per-vertex colours
     * instead.
     */
    private static final class_2960 CHAIN_TEXTURE   = class_2960.method_60655("minecraft", "textures/block/iron_block.png");
    /**
     * Each chain pass samples CHAIN_SEGMENTS + 1 points, 0 to 48 inclusive, and each point emits
     * two vertices, so one leash gives 2 × 49 × 2 = 196 vertices. Because 48 is a multiple of 4,
     * both ends of the chain fall on a gap sample.
     */
    private static final int   CHAIN_SEGMENTS   = 48;
    /**
     * Full ribbon width: renderChainLeash offsets each side by half of it, so the two vertices of
     * a sample sit 0.105 × widthScale apart.
     */
    private static final float CHAIN_WIDTH      = 0.105F;
    /** Y position of the choker on the neck, in blocks above the entity origin. */
    private static final float CHOKER_NECK_HEIGHT = 1.51F;
    /**
     * Time constant (in render ticks) of the exponential filter that smooths the choker yaw
     * towards the body yaw, independent of frame rate.
     */
    private static final float CHOKER_YAW_TAU_TICKS = 1.7F;

    /** Additional renderers run after the entity.
     *  Uses {@link CopyOnWriteArrayList} so registration is thread-safe. */
    private static final List<ExtraRenderer> EXTRA_RENDERERS = new CopyOnWriteArrayList<>();
    /**
     * Receives the state, the village role from CompanionGeoModel.villageRoleOf, the frame's light
     * and the raw body yaw. The transform object it gets is the same one used for the companion
     * draw.
     */
    @FunctionalInterface
    public interface ExtraRenderer {
        void render(GeoRenderState state, String villageRole,
                    class_4587 matrices, class_11659 queue,
                    int light, float bodyYaw);
    }
    /**
     * Renderers run on every companion frame in insertion order, and the same instance added twice
     * runs twice.
     */
    public static void registerExtraRenderer(ExtraRenderer renderer) { EXTRA_RENDERERS.add(renderer); }

    /**
     * Per-entity smoothed choker yaw, keyed by entity id. Each entry is
     * {@code [currentSmoothedYaw, lastRenderAge]}.
     */
    private static final Map<Integer, float[]> SMOOTHED_CHOKER_YAW = new ConcurrentHashMap<>();

    /**
     * Built once in the constructor and reused for every companion and frame; renderChokerAt
     * places them for each draw.
     */
    private final class_630 choker;
    private final class_630 collarRing;

    /**
     * Render layers are added in order, held items first and then armor. The choker parts are
     * built here, so no model data is created per frame.
     */
    public CompanionGeoEntityRenderer(class_5617.class_5618 context) {
        super(context, new CompanionGeoModel());
        withRenderLayer(new ItemInHandGeoLayer<>(this, "right_hand_item", "left_hand_item"));
        withRenderLayer(new CompanionGeoArmorLayer<>(this, context));
        this.choker = createChoker();
        this.collarRing = createCollarRing();
    }

    /** Drops all cached choker yaw state. */
    public static void clearAll() {
        // After this, each companion snaps to its body yaw on its next frame.
        SMOOTHED_CHOKER_YAW.clear();
    }

    /**
     * Entries are removed only here and in clearAll. Without this call, a later entity that reuses
     * the id would blend from the old stored yaw instead of snapping to its own.
     */
    public static void removeEntity(int entityId) {
        SMOOTHED_CHOKER_YAW.remove(entityId);
    }

    @Override
    public boolean method_3933(CompanionEntity entity, class_4604 frustum, double x, double y, double z) {
        if (super.method_3933(entity, frustum, x, y, z)) {
            return true;
        }
        if (!entity.isShoulderCarried()) {
            return false;
        }
        // Returns false when the owner id resolves to nothing or to an entity that is not
        // class_1657, since getShoulderCarryTarget takes that type.
        class_1297 owner = entity.method_73183().method_8469(entity.getShoulderCarryOwnerId());
        if (!(owner instanceof class_1657 player)) {
            return false;
        }
        class_243 visualTarget = entity.getShoulderCarryTarget(player);
        class_238 visualBox = entity.method_5829()
                .method_997(visualTarget.method_1020(entity.method_73189()))
                .method_1014(1.5D);
        return frustum.method_23093(visualBox);
    }

    /**
     * Applies the model's procedural pose on top of the animated bones.
     */
    @Override
    public void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots bones) {
        super.adjustModelBonesForRender(renderPassInfo, bones);
        ((CompanionGeoModel) getGeoModel()).applyProceduralPose(renderPassInfo, bones);
    }

    @Override
    public void method_3936(R renderState, class_4587 matrices, class_11659 queue, class_12075 cameraState) {
        // The leash list is copied out and the field is set to null so that the superclass call
        // runs without it. These leashes are drawn below as chains instead.
        List<class_10017.class_10018> chainLeashes = null;
        if (renderState.field_60160 != null && !renderState.field_60160.isEmpty()) {
            chainLeashes = List.copyOf(renderState.field_60160);
            renderState.field_60160 = null;
        }

        boolean chokerVisible = renderState.getOrDefaultGeckolibData(CompanionGeoModel.CHOKER_VISIBLE, false);

        try {
            super.method_3936(renderState, matrices, queue, cameraState);
            int light = renderState.field_61820;

            // The choker is drawn when it is flagged visible, and also whenever leashes exist,
            // even if the flag is false.
            if (chokerVisible || chainLeashes != null) {
                renderChoker(renderState, matrices, queue, light);
            }
            if (chainLeashes != null) {
                for (class_10017.class_10018 leashData : chainLeashes) {
                    renderChainLeash(matrices, queue, leashData);
                }
            }
            if (!EXTRA_RENDERERS.isEmpty()) {
                // Extras get the raw body yaw from the state, defaulting to 0, not the smoothed
                // choker yaw.
                float bodyYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0.0F);
                String villageRole = CompanionGeoModel.villageRoleOf(renderState);
                for (ExtraRenderer extra : EXTRA_RENDERERS) {
                    extra.render(renderState, villageRole, matrices, queue, light, bodyYaw);
                }
            }
        } finally {
            // Puts the copied list back even when a render call throws, so later readers of this
            // render state still see the leashes.
            if (chainLeashes != null) {
                renderState.field_60160 = chainLeashes;
            }
        }
    }

    @Override
    public class_243 method_23169(R renderState) {
        class_243 base = super.method_23169(renderState);
        class_243 shoulderTarget = renderState.getOrDefaultGeckolibData(CompanionGeoModel.SHOULDER_CARRY_TARGET, null);
        if (shoulderTarget != null) {
            double vanillaX = renderState.field_53325;
            double vanillaY = renderState.field_53326;
            double vanillaZ = renderState.field_53327;
            return base.method_1031(
                    shoulderTarget.field_1352 - vanillaX,
                    shoulderTarget.field_1351 - vanillaY,
                    shoulderTarget.field_1350 - vanillaZ);
        }
        // The handhold branch shifts only X and Z, so Y keeps the superclass value.
        class_243 target = renderState.getOrDefaultGeckolibData(CompanionGeoModel.HANDHOLD_OWNER_RENDER_TARGET, null);
        if (target == null) {
            return base;
        }
        double vanillaX = renderState.field_53325;
        double vanillaZ = renderState.field_53327;
        return base.method_1031(target.field_1352 - vanillaX, 0.0D, target.field_1350 - vanillaZ);
    }

    private void renderChoker(R renderState, class_4587 matrices, class_11659 queue, int light) {
        float targetYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0.0F);
        // With no ENTITY_ID, the default -1 skips the cache, so the choker follows the body yaw
        // exactly every frame.
        int entityId   = renderState.getOrDefaultGeckolibData(CompanionGeoModel.ENTITY_ID, -1);
        float renderAge = renderState.getOrDefaultGeckolibData(CompanionGeoModel.AGE, 0.0F);

        float yaw;
        float[] state = entityId >= 0 ? SMOOTHED_CHOKER_YAW.get(entityId) : null;
        // First frame for an id: snap to the target yaw and start the filter from this render age.
        if (state == null) {
            yaw = targetYaw;
            if (entityId >= 0) SMOOTHED_CHOKER_YAW.put(entityId, new float[]{ targetYaw, renderAge });
        } else {
            float dt = class_3532.method_15363(renderAge - state[1], 0.0F, 20.0F);
            // alpha = 1 - exp(-dt / 1.7). For dt = 1 tick, alpha ≈ 0.445. Two frames of 0.5 ticks
            // leave the same remaining gap, exp(-1/1.7) ≈ 0.555, as one frame of 1 tick, which
            // keeps the smoothing independent of frame rate.
            float alpha = 1.0F - (float) Math.exp(-dt / CHOKER_YAW_TAU_TICKS);
            yaw = class_3532.method_17821(alpha, state[0], targetYaw);
            // The shared array is updated in place, so the next frame blends from this yaw and
            // this age.
            state[0] = yaw;
            state[1] = renderAge;
        }

        renderChokerAt(matrices, queue, light, new class_243(0.0D, CHOKER_NECK_HEIGHT, 0.0D), yaw);
    }

    private void renderChokerAt(class_4587 matrices, class_11659 queue, int light, class_243 offset, float bodyYaw) {
        // Choker and ring share one transform: translated by offset, then rotated by 180 - bodyYaw
        // degrees (bodyYaw 90 gives 90). method_22903 and method_22909 bracket these changes.
        matrices.method_22903();
        matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
        queue.method_73491(choker, matrices, class_12249.method_75994(CHOKER_TEXTURE), light, class_4608.field_21444, null);
        queue.method_73491(collarRing, matrices, class_12249.method_75994(CHAIN_TEXTURE), light, class_4608.field_21444, null);
        matrices.method_22909();
    }

    private static class_630 createChoker() {
        // A flat band 7.9 wide, 0.74 high and 4.76 deep, centred on X and Z and spanning y -0.28
        // to 0.46, on a 16 by 16 texture.
        class_5609 modelData = new class_5609();
        modelData.method_32111().method_32117(
                "choker",
                class_5606.method_32108().method_32101(0, 0).method_32097(-3.95F, -0.28F, -2.38F, 7.9F, 0.74F, 4.76F),
                class_5603.field_27701
        );
        return class_5607.method_32110(modelData, 16, 16).method_32109().method_32086("choker");
    }

    private static class_630 createCollarRing() {
        // Two small boxes on the negative-Z side, each with its own texture offset. The first
        // spans z -2.72 to -2.38, ending on the choker's -2.38 face, and the second reaches out to
        // -2.90.
        class_5609 modelData = new class_5609();
        modelData.method_32111().method_32117(
                "collar_ring",
                class_5606.method_32108()
                        .method_32101(0, 0).method_32097(-0.72F, -0.36F, -2.72F, 1.44F, 1.08F, 0.34F)
                        .method_32101(4, 0).method_32097(-0.30F, -0.72F, -2.90F, 0.60F, 0.72F, 0.28F),
                class_5603.field_27701
        );
        return class_5607.method_32110(modelData, 16, 16).method_32109().method_32086("collar_ring");
    }

    private static void renderChainLeash(class_4587 matrices, class_11659 queue, class_10017.class_10018 leashData) {
        // Coordinates are relative: after translating by field_53339, the ribbon runs from the
        // origin to field_53341 minus field_53340.
        float x = (float)(leashData.field_53341.field_1352 - leashData.field_53340.field_1352);
        float y = (float)(leashData.field_53341.field_1351 - leashData.field_53340.field_1351);
        float z = (float)(leashData.field_53341.field_1350 - leashData.field_53340.field_1350);
        float horizontalLengthSquared = x * x + z * z;
        float offsetX, offsetZ;
        // Below 0.0001 squared, which is 0.01 horizontally, the leash is near vertical. A fixed
        // half width along X is used then, rather than dividing by a near-zero length.
        if (horizontalLengthSquared < 0.0001F) {
            offsetX = CHAIN_WIDTH * 0.5F;
            offsetZ = 0.0F;
        } else {
            // Vertices apply -offsetX and +offsetZ, so the side direction is proportional to (-z,
            // x). Its dot product with (x, z) is zero, which widens the ribbon at right angles to
            // the horizontal span; for example, x = 3, z = 4 gives the side (-4, 3).
            float inverseHorizontalLength = class_3532.method_48119(horizontalLengthSquared) * CHAIN_WIDTH * 0.5F;
            offsetX = z * inverseHorizontalLength;
            offsetZ = x * inverseHorizontalLength;
        }
        matrices.method_22903();
        matrices.method_61958(leashData.field_53339);
        // The first pass walks 0 to 48 on one side and the second walks back 48 to 0 with
        // alternateSide. The vertex order therefore runs out along one face and returns along the
        // other.
        queue.method_73483(matrices, class_12249.method_75981(), (entry, vertices) -> {
            Matrix4f matrix = entry.method_23761();
            for (int segment = 0; segment <= CHAIN_SEGMENTS; segment++) {
                renderChainSegment(vertices, matrix, leashData, x, y, z, offsetX, offsetZ, segment, false);
            }
            for (int segment = CHAIN_SEGMENTS; segment >= 0; segment--) {
                renderChainSegment(vertices, matrix, leashData, x, y, z, offsetX, offsetZ, segment, true);
            }
        });
        matrices.method_22909();
    }

    private static void renderChainSegment(class_4588 vertices, Matrix4f matrix, class_10017.class_10018 leashData, float x, float y, float z, float offsetX, float offsetZ, int segment, boolean alternateSide) {
        // Adds the light for this point and the field_60161 flag, which chainY uses as its sag
        // switch.
        float progress = (float)segment / CHAIN_SEGMENTS;
        renderChainSegment(vertices, matrix, x, y, z, offsetX, offsetZ, segment, alternateSide, chainLight(leashData, progress), leashData.field_60161);
    }

    private static void renderChainSegment(class_4588 vertices, Matrix4f matrix, float x, float y, float z, float offsetX, float offsetZ, int segment, boolean alternateSide, int light, boolean sag) {
        float progress = (float)segment / CHAIN_SEGMENTS;
        float linkX = x * progress;
        float linkY = chainY(y, progress, sag);
        float linkZ = z * progress;
        // Two segments make one link, and every fourth segment is a gap. The pattern repeats every
        // 4 samples: 0 gap, 1 bright, 2 and 3 dim, 4 gap, 5 bright, and so on.
        int linkIndex  = segment / 2;
        boolean linkFace = linkIndex % 2 == 0;
        boolean linkGap  = segment % 4 == 0;
        float side      = alternateSide ? -1.0F : 1.0F;
        // twist flips with link parity and side, pushing the two vertices vertically in opposite
        // directions (0.044, or 0.014 on gaps), so adjoining links tilt opposite ways.
        float twist     = linkFace ? side : -side;
        float widthScale = linkGap ? 0.45F : 1.08F;
        float yOffset   = twist * (linkGap ? 0.014F : 0.044F);
        // The returning side is darker (0.78 against 1.04), and each sample's second vertex is
        // dimmed again by 0.7, or 0.74 for blue.
        float shade     = alternateSide ? 0.78F : 1.04F;
        float red   = (linkGap ? 0.16F : (linkFace ? 0.86F : 0.52F)) * shade;
        float green = (linkGap ? 0.16F : (linkFace ? 0.86F : 0.52F)) * shade;
        float blue  = (linkGap ? 0.17F : (linkFace ? 0.84F : 0.55F)) * shade;
        vertices.method_22918(matrix, linkX - offsetX * widthScale, linkY + yOffset, linkZ + offsetZ * widthScale)
                .method_22915(red, green, blue, 1.0F).method_60803(light);
        vertices.method_22918(matrix, linkX + offsetX * widthScale, linkY - yOffset, linkZ - offsetZ * widthScale)
                .method_22915(red * 0.7F, green * 0.7F, blue * 0.74F, 1.0F).method_60803(light);
    }

    private static float chainY(float y, float progress, boolean sag) {
        // Without sag, height rises linearly. With sag, both branches start at 0, end at y and bow
        // below the straight line: y = 2 at progress 0.5 gives 0.5 instead of 1, and y = -2 gives
        // -2 + 2 × 0.25 = -1.5 instead of -1.
        if (!sag) return y * progress;
        if (y > 0.0F) return y * progress * progress;
        float inverse = 1.0F - progress;
        return y - y * inverse * inverse;
    }

    private static int chainLight(class_10017.class_10018 leashData, float progress) {
        // Light for this point is derived from progress, the leash's two block-light values and
        // its two sky-light values, then packed by class_765.method_23687.
        int blockLight = class_3532.method_48781(progress, leashData.field_53342, leashData.field_53343);
        int skyLight   = class_3532.method_48781(progress, leashData.field_53344, leashData.field_53345);
        return class_765.method_23687(blockLight, skyLight);
    }
}
