/*
 * Draws the companion's GeckoLib model with an item-in-hand layer and the armour layer. On top of
 * that it draws a choker with a collar ring, chain-styled leashes and any registered extra
 * renderers. method_3936 takes the render state's leash list out of field_60160 for the base
 * render, then draws the choker, each chain and the extras, and puts the list back in finally. The
 * choker follows a smoothed body yaw kept per entity id in a static map shared by all instances,
 * which removeEntity and clearAll prune. method_3933 widens the frustum check for shoulder-carried
 * companions, and method_23169 shifts its base vector toward the shoulder-carry or hand-hold
 * target.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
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
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.layer.ItemInHandGeoLayer;

public final class CompanionGeoEntityRenderer<R extends class_10042 & GeoRenderState> extends GeoEntityRenderer<CompanionEntity, R> {
    /**
     * Used for the two separate buffers in renderChokerAt: the choker uses the first texture, and
     * the collar ring uses the second.
     */
    private static final class_2960 CHOKER_TEXTURE = class_2960.method_60655("minecraft", "textures/block/black_concrete.png");
    private static final class_2960 CHAIN_TEXTURE = class_2960.method_60655("minecraft", "textures/block/iron_block.png");
    /**
     * Segments are counted inclusively (0..48), so each pass emits 49 vertex pairs, and a chain
     * has two passes, giving 196 vertices.
     */
    private static final int CHAIN_SEGMENTS = 48;
    /**
     * Half of this width (0.0525) is the base sideways offset from the chain's centre line, which
     * renderChainSegment then scales by 0.45 or 1.08.
     */
    private static final float CHAIN_WIDTH = 0.105f;
    /**
     * Vertical translation applied before the yaw rotation, so the choker sits 1.51 above the
     * render origin whatever the facing.
     */
    private static final float CHOKER_NECK_HEIGHT = 1.51f;

    /** Per-entity smoothed choker yaw (entityId → [smoothedYaw, lastRenderAge]).
     *  Prevents jittery neck snapping; time-constant-based lerp. */
    private static final Map<Integer, float[]> SMOOTHED_CHOKER_YAW = new ConcurrentHashMap<>();
    /**
     * Time constant of the smoothing: alpha = 1 - exp(-dt / 1.7), so one tick gives about 0.44 and
     * 1.7 ticks gives about 0.63 of the remaining gap.
     */
    private static final float CHOKER_YAW_TAU_TICKS = 1.7f;

    /** Purge cached smoothed state for a despawned entity. */
    public static void removeEntity(int id) { SMOOTHED_CHOKER_YAW.remove(id); }
    /** Purge all cached smoothed state. */
    public static void clearAll() { SMOOTHED_CHOKER_YAW.clear(); }

    /**
     * Built once in the constructor and reused for every entity this renderer draws.
     */
    private final class_630 choker;
    private final class_630 collarRing;

    /** Renders extra geometry on companion entities after the main model has been drawn. */
    @FunctionalInterface
    public interface ExtraRenderer {
        void render(GeoRenderState renderState, String villageRole, class_4587 poseStack,
                    class_4597 bufferSource, int packedLight, float bodyYaw);
    }

    /**
     * CopyOnWriteArrayList lets registration happen while method_3936 is iterating; the loop sees
     * the list as it was when iteration started.
     */
    private static final List<ExtraRenderer> EXTRA_RENDERERS = new CopyOnWriteArrayList<>();

    /**
     * Renderers run in registration order after the model, choker and chains, and adding the same
     * renderer twice makes it run twice.
     */
    public static void registerExtraRenderer(ExtraRenderer renderer) {
        EXTRA_RENDERERS.add(renderer);
    }

    public CompanionGeoEntityRenderer(class_5617.class_5618 context) {
        super(context, new CompanionGeoModel());
        this.choker = createChoker();
        this.collarRing = createCollarRing();
        // Layers are added in order: held items first, then armour.
        addRenderLayer(new ItemInHandGeoLayer<>(this, "right_hand_item", "left_hand_item"));
        addRenderLayer(new CompanionGeoArmorLayer<>(this, context));
    }

    @Override
    public boolean method_3933(CompanionEntity entity, class_4604 frustum, double x, double y, double z) {
        // Beyond the base check, a shoulder-carried companion stays visible when the box around
        // its carry target is in the frustum.
        if (super.method_3933(entity, frustum, x, y, z)) {
            return true;
        }
        if (!entity.isShoulderCarried()) {
            return false;
        }
        // The owner is looked up by id, and a null or non-class_1657 result fails the instanceof
        // test and returns false.
        class_1297 owner = entity.method_37908().method_8469(entity.getShoulderCarryOwnerId());
        if (!(owner instanceof class_1657 player)) {
            return false;
        }
        class_243 visualTarget = entity.getShoulderCarryTarget(player);
        // The entity's box is moved by the difference between the carry target and method_19538,
        // then passed through method_1014 with 1.5 before the frustum test.
        class_238 visualBox = entity.method_5829().method_997(visualTarget.method_1020(entity.method_19538())).method_1014(1.5d);
        return frustum.method_23093(visualBox);
    }

    @Override
    public void method_3936(R renderState, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        // The list is copied, then the field is set to null for the base render. An empty list is
        // left in place and chainLeashes stays null, so only the CHOKER_VISIBLE flag decides the
        // choker.
        List<class_10017.class_10018> chainLeashes = null;
        if (renderState.field_60160 != null && !renderState.field_60160.isEmpty()) {
            chainLeashes = List.copyOf(renderState.field_60160);
            renderState.field_60160 = null;
        }

        // Read before the base render, with false as the default when the data is absent.
        boolean chokerVisible = renderState.getOrDefaultGeckolibData(CompanionGeoModel.CHOKER_VISIBLE, false);

        try {
            super.method_3936(renderState, poseStack, bufferSource, packedLight);

            // At least one leash forces the choker on even when the flag is false.
            if (chokerVisible || chainLeashes != null) {
                renderChoker(renderState, poseStack, bufferSource, packedLight);
            }

            if (chainLeashes != null) {
                for (class_10017.class_10018 leashData : chainLeashes) {
                    renderChainLeash(poseStack, bufferSource, leashData);
                }
            }

            if (!EXTRA_RENDERERS.isEmpty()) {
                // The body yaw and village role are read once and shared by every extra renderer.
                float bodyYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0.0f);
                String villageRole = CompanionGeoModel.villageRoleOf(renderState);
                for (ExtraRenderer extra : EXTRA_RENDERERS) {
                    extra.render(renderState, villageRole, poseStack, bufferSource, packedLight, bodyYaw);
                }
            }
        } finally {
            // Restored even if drawing throws, so later users of the render state see the original
            // leash list.
            if (chainLeashes != null) {
                renderState.field_60160 = chainLeashes;
            }
        }
    }

    @Override
    public class_243 method_23169(R renderState) {
        // Both branches add an offset to this base vector equal to the target minus the
        // render-state position (field_53325/6/7). For example, target x 10.5 with state x 10 adds
        // 0.5.
        class_243 base = super.method_23169(renderState);

        // Shoulder carry takes priority over hand-holding
        class_243 shoulderTarget = renderState.getOrDefaultGeckolibData(CompanionGeoModel.SHOULDER_CARRY_TARGET, null);
        if (shoulderTarget != null) {
            return base.method_1031(
                    shoulderTarget.field_1352 - renderState.field_53325,
                    shoulderTarget.field_1351 - renderState.field_53326,
                    shoulderTarget.field_1350 - renderState.field_53327
            );
        }

        // The hand-hold branch zeroes the vertical difference, so only x and z follow the owner,
        // while the shoulder branch above shifts all three axes.
        class_243 target = renderState.getOrDefaultGeckolibData(CompanionGeoModel.HANDHOLD_OWNER_RENDER_TARGET, null);
        if (target == null) {
            return base;
        }
        return base.method_1031(
                target.field_1352 - renderState.field_53325,
                0.0d,
                target.field_1350 - renderState.field_53327
        );
    }

    private void renderChoker(R renderState, class_4587 poseStack, class_4597 bufferSource, int packedLight) {
        float targetYaw = renderState.getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0.0f);
        // The default id -1 skips the cache entirely, so an entity without an id always uses the
        // raw yaw.
        int entityId = renderState.getOrDefaultGeckolibData(CompanionGeoModel.ENTITY_ID, -1);
        float renderAge = renderState.getOrDefaultGeckolibData(CompanionGeoModel.AGE, 0.0f);

        // Smooth the body-yaw for the choker so a snappy body-rotation doesn't seem to
        // whip the necklace around. [smoothedYaw, lastRenderAge].
        float[] state = entityId >= 0 ? SMOOTHED_CHOKER_YAW.get(entityId) : null;
        float smoothedYaw;
        // On the first frame for an id, the raw yaw is used and becomes the seed for later
        // smoothing.
        if (state == null) {
            smoothedYaw = targetYaw;
            if (entityId >= 0) {
                SMOOTHED_CHOKER_YAW.put(entityId, new float[]{ targetYaw, renderAge });
            }
        } else {
            // dt is clamped to 0..20. A render age that goes backwards gives alpha 0 and keeps the
            // old yaw, while a long gap gives alpha near 1. For example, with alpha 0.44 from 0
            // toward 90, the result is about 40.
            float dt = class_3532.method_15363(renderAge - state[1], 0.0f, 20.0f);
            float alpha = 1.0f - (float) Math.exp(-dt / CHOKER_YAW_TAU_TICKS);
            smoothedYaw = class_3532.method_17821(alpha, state[0], targetYaw);
            state[0] = smoothedYaw;
            state[1] = renderAge;
        }

        // The offset is fixed rather than taken from a bone, so the choker is placed by
        // CHOKER_NECK_HEIGHT alone.
        renderChokerAt(poseStack, bufferSource, packedLight, new class_243(0.0d, CHOKER_NECK_HEIGHT, 0.0d), smoothedYaw);
    }

    private void renderChokerAt(class_4587 poseStack, class_4597 bufferSource, int packedLight, class_243 worldOffset, float bodyYaw) {
        // Push and pop bracket the translation and rotation, so they do not leak into later
        // drawing on the same pose stack.
        poseStack.method_22903();
        poseStack.method_22904(worldOffset.field_1352, worldOffset.field_1351, worldOffset.field_1350);
        // Rotates by 180 - yaw around field_40716, so yaw 0 turns the parts 180 degrees and yaw 90
        // turns them 90.
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0f - bodyYaw));

        // Both parts share one pose but each gets its own buffer, because their textures differ.
        class_4588 chokerConsumer = bufferSource.getBuffer(class_1921.method_23578(CHOKER_TEXTURE));
        choker.method_22698(poseStack, chokerConsumer, packedLight, class_4608.field_21444);

        class_4588 collarConsumer = bufferSource.getBuffer(class_1921.method_23578(CHAIN_TEXTURE));
        collarRing.method_22698(poseStack, collarConsumer, packedLight, class_4608.field_21444);
        poseStack.method_22909();
    }

    private static class_630 createChoker() {
        // A single box with corner (-3.95, -0.28, -2.38) and size 7.9 × 0.74 × 4.76, which centres
        // it on x and z, on a 16×16 texture.
        class_5609 mesh = new class_5609();
        mesh.method_32111().method_32117(
                "choker",
                class_5606.method_32108().method_32101(0, 0).method_32097(-3.95f, -0.28f, -2.38f, 7.9f, 0.74f, 4.76f),
                class_5603.field_27701
        );
        return class_5607.method_32110(mesh, 16, 16).method_32109().method_32086("choker");
    }

    private static class_630 createCollarRing() {
        // Two boxes at texture offsets (0,0) and (4,0) sit at z -2.72 and -2.90, just past the
        // choker's -2.38 face, so the ring hangs in front of it.
        class_5609 mesh = new class_5609();
        mesh.method_32111().method_32117(
                "collar_ring",
                class_5606.method_32108()
                        .method_32101(0, 0).method_32097(-0.72f, -0.36f, -2.72f, 1.44f, 1.08f, 0.34f)
                        .method_32101(4, 0).method_32097(-0.30f, -0.72f, -2.90f, 0.60f, 0.72f, 0.28f),
                class_5603.field_27701
        );
        return class_5607.method_32110(mesh, 16, 16).method_32109().method_32086("collar_ring");
    }

    private static void renderChainLeash(class_4587 poseStack, class_4597 bufferSource, class_10017.class_10018 leashData) {
        // x, y and z are the span from field_53340 to field_53341, and each segment is placed at a
        // fraction of that span.
        float x = (float) (leashData.field_53341.field_1352 - leashData.field_53340.field_1352);
        float y = (float) (leashData.field_53341.field_1351 - leashData.field_53340.field_1351);
        float z = (float) (leashData.field_53341.field_1350 - leashData.field_53340.field_1350);
        float horizontalLengthSquared = x * x + z * z;

        float offsetX;
        float offsetZ;
        // For a nearly vertical chain (horizontal length squared below 0.0001), the sideways
        // direction is undefined, so a fixed x offset is used instead.
        if (horizontalLengthSquared < 0.0001f) {
            offsetX = CHAIN_WIDTH * 0.5f;
            offsetZ = 0.0f;
        } else {
            // The offset is perpendicular to the horizontal span, with length 0.0525. For x=3,
            // z=4: 1/5 × 0.0525 gives offsetX 0.042 and offsetZ 0.0315, and the vertex uses
            // (-0.042, +0.0315), whose dot product with (3, 4) is 0.
            float inverseHorizontalLength = class_3532.method_48119(horizontalLengthSquared) * CHAIN_WIDTH * 0.5f;
            offsetX = z * inverseHorizontalLength;
            offsetZ = x * inverseHorizontalLength;
        }

        poseStack.method_22903();
        // Points are relative to field_53339, which becomes the chain's origin through this
        // translation.
        poseStack.method_61958(leashData.field_53339);

        class_4588 buffer = bufferSource.getBuffer(class_1921.method_23587());
        Matrix4f pose = poseStack.method_23760().method_23761();

        for (int segment = 0; segment <= CHAIN_SEGMENTS; segment++) {
            renderChainSegment(buffer, pose, leashData, x, y, z, offsetX, offsetZ, segment, false);
        }
        // The second pass walks the same points backwards with alternateSide set, which mirrors
        // the twist and uses the darker 0.78 shade.
        for (int segment = CHAIN_SEGMENTS; segment >= 0; segment--) {
            renderChainSegment(buffer, pose, leashData, x, y, z, offsetX, offsetZ, segment, true);
        }
        poseStack.method_22909();
    }

    private static void renderChainSegment(class_4588 buffer, Matrix4f pose, class_10017.class_10018 leashData,
            float x, float y, float z, float offsetX, float offsetZ, int segment, boolean alternateSide) {
        float progress = segment / (float) CHAIN_SEGMENTS;
        // Light is interpolated per segment, and field_60161 is passed on as the ignoreLeashTaut
        // flag that picks the curve in chainY.
        renderChainSegment(buffer, pose, x, y, z, offsetX, offsetZ, segment, alternateSide, chainLight(leashData, progress), leashData.field_60161);
    }

    /** Renders a chain-like line between two arbitrary world-space points (start→end), using the same geometry as a leash. */
    private static void renderChainBetween(class_4587 poseStack, class_4597 bufferSource, class_243 start, class_243 end, int packedLight) {
        // Same geometry as renderChainLeash, but translated to start, with constant light and the
        // curved (ignoreLeashTaut true) profile.
        float x = (float) (end.field_1352 - start.field_1352);
        float y = (float) (end.field_1351 - start.field_1351);
        float z = (float) (end.field_1350 - start.field_1350);
        float horizontalLengthSquared = x * x + z * z;

        float offsetX;
        float offsetZ;
        if (horizontalLengthSquared < 0.0001f) {
            offsetX = CHAIN_WIDTH * 0.5f;
            offsetZ = 0.0f;
        } else {
            float inverseHorizontalLength = class_3532.method_48119(horizontalLengthSquared) * CHAIN_WIDTH * 0.5f;
            offsetX = z * inverseHorizontalLength;
            offsetZ = x * inverseHorizontalLength;
        }

        poseStack.method_22903();
        poseStack.method_22904(start.field_1352, start.field_1351, start.field_1350);

        class_4588 buffer = bufferSource.getBuffer(class_1921.method_23587());
        Matrix4f pose = poseStack.method_23760().method_23761();

        for (int segment = 0; segment <= CHAIN_SEGMENTS; segment++) {
            renderChainSegment(buffer, pose, x, y, z, offsetX, offsetZ, segment, false, packedLight, true);
        }
        for (int segment = CHAIN_SEGMENTS; segment >= 0; segment--) {
            renderChainSegment(buffer, pose, x, y, z, offsetX, offsetZ, segment, true, packedLight, true);
        }
        poseStack.method_22909();
    }

    private static void renderChainSegment(class_4588 buffer, Matrix4f pose, float x, float y, float z,
            float offsetX, float offsetZ, int segment, boolean alternateSide, int light, boolean ignoreLeashTaut) {
        float progress = segment / (float) CHAIN_SEGMENTS;
        // Horizontal position is linear in progress, and only the height follows the curve from
        // chainY.
        float linkX = x * progress;
        float linkY = chainY(y, progress, ignoreLeashTaut);
        float linkZ = z * progress;

        // Pattern: segments change link face every two segments, and every fourth segment is a
        // narrow dark gap. Segment 0 is a gap (width 0.45, colour 0.16), segment 1 is a bright
        // face (1.08, 0.86), and segment 2 is a dim face (0.52).
        int linkIndex = segment / 2;
        boolean linkFace = (linkIndex % 2) == 0;
        boolean linkGap = (segment % 4) == 0;
        float side = alternateSide ? -1.0f : 1.0f;
        float twist = (linkFace ? 1.0f : -1.0f) * side;
        float widthScale = linkGap ? 0.45f : 1.08f;
        // The twist sign raises one vertex and lowers the other, by 0.044 on links and 0.014 on
        // gaps, so consecutive links appear tilted opposite ways.
        float yOffset = twist * (linkGap ? 0.014f : 0.044f);
        float shade = alternateSide ? 0.78f : 1.04f;
        float red = (linkGap ? 0.16f : (linkFace ? 0.86f : 0.52f)) * shade;
        float green = (linkGap ? 0.16f : (linkFace ? 0.86f : 0.52f)) * shade;
        float blue = (linkGap ? 0.17f : (linkFace ? 0.84f : 0.55f)) * shade;

        buffer.method_22918(pose,
                        linkX - offsetX * widthScale,
                        linkY + yOffset,
                        linkZ + offsetZ * widthScale)
                .method_22915(red, green, blue, 1.0f)
                .method_60803(light);

        // The second vertex sits on the opposite side of the centre line and is darkened by 0.70
        // (0.74 for blue).
        buffer.method_22918(pose,
                        linkX + offsetX * widthScale,
                        linkY - yOffset,
                        linkZ - offsetZ * widthScale)
                .method_22915(red * 0.70f, green * 0.70f, blue * 0.74f, 1.0f)
                .method_60803(light);
    }

    /**
     * Every profile starts at 0 when progress is 0 and reaches y when progress is 1. With y=2 and
     * p=0.5 the curved case gives 0.5; with y=-2 it gives -2 + 2 × 0.25 = -1.5; the linear case
     * gives ±1.
     */
    private static float chainY(float y, float progress, boolean ignoreLeashTaut) {
        if (!ignoreLeashTaut) {
            return y * progress;
        }
        if (y > 0.0f) {
            return y * progress * progress;
        }

        float inverse = 1.0f - progress;
        return y - y * inverse * inverse;
    }

    private static int chainLight(class_10017.class_10018 leashData, float progress) {
        // Block light blends from field_53342 to field_53343 by progress, and sky light blends
        // between its two fields the same way. For example, 4 to 12 at 0.5 gives 8; the two values
        // are then packed with method_23687.
        int blockLight = class_3532.method_48781(progress, leashData.field_53342, leashData.field_53343);
        int skyLight = class_3532.method_48781(progress, leashData.field_53344, leashData.field_53345);
        return class_765.method_23687(blockLight, skyLight);
    }
}
