/*
 * Draws the companion's equipped armour on named GeckoLib bones and moves two body pieces after
 * the base layer has positioned them. addPerBoneRender looks up each bone and reads the equipment
 * stack for its slot. It registers a per-bone callback only when there is something to draw, and
 * the two leg bones each get one callback that can draw two slots. Every callback goes through
 * renderForBone, which stores the slot being drawn in activeSlot for the length of the super call.
 * prepHumanoidModelForRender reads that field to decide whether to apply the 12-unit lift to a
 * body bone.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_10042;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_630;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.base.PerBoneRender;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

final class CompanionGeoArmorLayer<R extends class_10042 & GeoRenderState> extends ItemArmorGeoLayer<CompanionEntity, Void, R> {
    /**
     * Subtracted from the body part's field_3656 coordinate in prepHumanoidModelForRender, so a
     * part at 0 ends up at -12. The two constants are separate, so either lift can change without
     * touching the other.
     */
    private static final float CHESTPLATE_BODY_LIFT = 12.0f;
    private static final float LEGGINGS_BODY_LIFT = 12.0f;

    /**
     * Each entry pairs a bone name with a slot and a model-part factory. The leg and foot entries
     * share the bones "armor_left_leg" and "armor_right_leg", which is why addPerBoneRender pairs
     * them in addCombinedSlotRender.
     */
    private static final RenderData HEAD = RenderData.head("armor_head");
    private static final RenderData BODY_CHEST = RenderData.body("armor_body");
    /**
     * Built directly rather than through a RenderData helper, so slot field_6172 is drawn on the
     * plain "body" bone using the model's field_3391 part.
     */
    private static final RenderData BODY_LEGS = new RenderData("body", class_1304.field_6172, model -> model.field_3391);
    private static final RenderData LEFT_ARM = RenderData.leftArm("left_arm");
    private static final RenderData RIGHT_ARM = RenderData.rightArm("right_arm");
    private static final RenderData LEFT_LEG = RenderData.leftLeg("armor_left_leg");
    private static final RenderData RIGHT_LEG = RenderData.rightLeg("armor_right_leg");
    private static final RenderData LEFT_FOOT = RenderData.leftFoot("armor_left_leg");
    private static final RenderData RIGHT_FOOT = RenderData.rightFoot("armor_right_leg");

    /**
     * Null outside renderForBone, and set only while a renderForBone call is running.
     */
    private class_1304 activeSlot = null;

    CompanionGeoArmorLayer(GeoRenderer<CompanionEntity, Void, R> renderer, class_5617.class_5618 context) {
        super(renderer, context);
    }

    @Override
    protected List<RenderData> getRelevantBones(R renderState, BakedGeoModel model) {
        // Lists all nine entries, including the leg/foot pairs that resolve to the same bone name.
        return List.of(HEAD, BODY_CHEST, BODY_LEGS, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, LEFT_FOOT, RIGHT_FOOT);
    }

    @Override
    public void addPerBoneRender(R renderState, BakedGeoModel model, BiConsumer<GeoBone, PerBoneRender<R>> perBoneRenderConsumer) {
        addSingleSlotRender(renderState, model, HEAD, perBoneRenderConsumer);
        addSingleSlotRender(renderState, model, BODY_CHEST, perBoneRenderConsumer);
        addSingleSlotRender(renderState, model, BODY_LEGS, perBoneRenderConsumer);
        addSingleSlotRender(renderState, model, LEFT_ARM, perBoneRenderConsumer);
        addSingleSlotRender(renderState, model, RIGHT_ARM, perBoneRenderConsumer);

        addCombinedSlotRender(renderState, model, "armor_left_leg", perBoneRenderConsumer, LEFT_LEG, LEFT_FOOT);
        addCombinedSlotRender(renderState, model, "armor_right_leg", perBoneRenderConsumer, RIGHT_LEG, RIGHT_FOOT);
    }

    private void addSingleSlotRender(R renderState, BakedGeoModel model, RenderData renderData,
            BiConsumer<GeoBone, PerBoneRender<R>> perBoneRenderConsumer) {
        // A bone missing from the model is skipped without error.
        model.getBone(renderData.boneName()).ifPresent(bone -> {
            // The stack is read once, here, and captured by the callback, so drawing uses the
            // stack as it was at registration.
            class_1799 stack = getEquipmentStack(bone, renderData.slot(), renderState);
            if (stack.method_7960()) {
                return;
            }

            // The callback only forwards its arguments, together with the slot, factory and stack
            // captured above, to renderForBone.
            perBoneRenderConsumer.accept(bone, (boneRenderState, poseStack, geoBone, renderType, buffer, light, packedOverlay, colour) -> renderForBone(
                    boneRenderState,
                    renderData.slot(),
                    renderData.modelPartFactory(),
                    stack,
                    poseStack,
                    geoBone,
                    renderType,
                    buffer,
                    light,
                    packedOverlay,
                    colour));
        });
    }

    /**
     * Used for a bone that carries two slots: topRenderData and bottomRenderData must both name
     * boneName, because only that bone is looked up.
     */
    private void addCombinedSlotRender(R renderState, BakedGeoModel model, String boneName,
            BiConsumer<GeoBone, PerBoneRender<R>> perBoneRenderConsumer, RenderData topRenderData, RenderData bottomRenderData) {
        model.getBone(boneName).ifPresent(bone -> {
            class_1799 topStack = getEquipmentStack(bone, topRenderData.slot(), renderState);
            class_1799 bottomStack = getEquipmentStack(bone, bottomRenderData.slot(), renderState);

            // Only create a PerBoneRender if at least one piece is equipped.
            if (topStack.method_7960() && bottomStack.method_7960()) {
                return;
            }

            // The top stack is drawn before the bottom one, with the same pose and buffer, and
            // each is skipped on its own when method_7960 is true for it.
            perBoneRenderConsumer.accept(bone, (boneRenderState, poseStack, geoBone, renderType, buffer, light, packedOverlay, colour) -> {
                if (!topStack.method_7960()) {
                    renderForBone(
                            boneRenderState,
                            topRenderData.slot(),
                            topRenderData.modelPartFactory(),
                            topStack,
                            poseStack,
                            geoBone,
                            renderType,
                            buffer,
                            light,
                            packedOverlay,
                            colour);
                }

                if (!bottomStack.method_7960()) {
                    renderForBone(
                            boneRenderState,
                            bottomRenderData.slot(),
                            bottomRenderData.modelPartFactory(),
                            bottomStack,
                            poseStack,
                            geoBone,
                            renderType,
                            buffer,
                            light,
                            packedOverlay,
                            colour);
                }
            });
        });
    }

    @Override
    protected void renderForBone(R renderState, class_1304 slot, Function<class_572<?>, class_630> modelPartFactory, class_1799 equipmentStack,
            class_4587 poseStack, GeoBone bone, class_1921 renderType, class_4597 buffer, int packedLight, int packedOverlay, int colour) {
        // The previous value is saved and restored in finally, so a nested call or an exception
        // leaves activeSlot as it was; outside any call it returns to null.
        class_1304 previousSlot = activeSlot;
        activeSlot = slot;
        try {
            super.renderForBone(renderState, slot, modelPartFactory, equipmentStack, poseStack, bone, renderType, buffer, packedLight, packedOverlay, colour);
        } finally {
            activeSlot = previousSlot;
        }
    }

    @Override
    protected void prepHumanoidModelForRender(class_4587 poseStack, GeoBone bone, class_630 humanoidModelPart) {
        // The superclass positions the part first; the lifts below act on the values it set.
        super.prepHumanoidModelForRender(poseStack, bone, humanoidModelPart);

        // Applies only to the BODY_CHEST pairing (slot field_6174 on "armor_body"), so the head,
        // arm and leg parts keep their position.
        if (this.activeSlot == class_1304.field_6174 && "armor_body".equals(bone.getName())) {
            humanoidModelPart.method_2851(
                    humanoidModelPart.field_3657,
                    humanoidModelPart.field_3656 - CHESTPLATE_BODY_LIFT,
                    humanoidModelPart.field_3655);
        }

        // Applies only to the BODY_LEGS pairing (slot field_6172 on "body"), using the same
        // coordinate shift as the branch above.
        if (this.activeSlot == class_1304.field_6172 && "body".equals(bone.getName())) {
            humanoidModelPart.method_2851(
                    humanoidModelPart.field_3657,
                    humanoidModelPart.field_3656 - LEGGINGS_BODY_LIFT,
                    humanoidModelPart.field_3655);
        }
    }
}
