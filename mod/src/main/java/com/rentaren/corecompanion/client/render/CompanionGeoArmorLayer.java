/*
 * Renders equipped armor on the companion's GeckoLib model by drawing vanilla armor model parts at
 * the positions of named bones. getRelevantBones lists the bone entries the base layer walks.
 * addPerBoneRender also queues a field_6172 piece for the "body" bone when that bone is a
 * CuboidGeoBone and the stack is not empty. For each queued piece, buildRenderTask hands skull
 * blocks to renderSkullAsArmor; otherwise it flips the pose, moves the chosen vanilla part onto
 * the bone, draws it through renderVanillaArmorPiece and resets the part. Drawn parts are wrapped
 * in cached single-part models whose posing step does nothing, so the bone placement stays in
 * effect.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.class_10034;
import net.minecraft.class_10042;
import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_10394;
import net.minecraft.class_11659;
import net.minecraft.class_1304;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2190;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_630;
import net.minecraft.class_9334;

import software.bernie.geckolib.cache.model.GeoBone;
import software.bernie.geckolib.cache.model.cuboid.CuboidGeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.base.PerBoneRender;
import software.bernie.geckolib.renderer.base.RenderPassInfo;
import software.bernie.geckolib.renderer.layer.builtin.ItemArmorGeoLayer;

final class CompanionGeoArmorLayer<R extends class_10042 & GeoRenderState> extends ItemArmorGeoLayer<CompanionEntity, Void, R> {
    /**
     * Keyed by part identity, so each vanilla model part gets one wrapper for the layer's
     * lifetime; the first source model seen for a part supplies the wrapper's function argument.
     */
    private final Map<class_630, class_3879<class_10034>> singlePartModels = new IdentityHashMap<>();

    private static final RenderData HEAD = RenderData.head("armor_head");
    private static final RenderData BODY_CHEST = RenderData.body("armor_body");
    private static final RenderData LEFT_ARM = RenderData.leftArm("armor_left_arm");
    private static final RenderData RIGHT_ARM = RenderData.rightArm("armor_right_arm");
    private static final RenderData LEFT_LEG = RenderData.leftLeg("armor_left_leg");
    private static final RenderData RIGHT_LEG = RenderData.rightLeg("armor_right_leg");
    /**
     * The foot entries share bone names with the leg entries, so each leg bone appears twice in
     * the list.
     */
    private static final RenderData LEFT_FOOT = RenderData.leftFoot("armor_left_leg");
    private static final RenderData RIGHT_FOOT = RenderData.rightFoot("armor_right_leg");

    CompanionGeoArmorLayer(GeoRenderer<CompanionEntity, Void, R> renderer,
                           class_5617.class_5618 context) {
        super(renderer, context);
    }

    protected List<RenderData> getRelevantBones(RenderPassInfo<R> renderPassInfo) {
        // The same fixed list is returned on every call, whatever the render pass.
        return List.of(HEAD, BODY_CHEST, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG, LEFT_FOOT,
                RIGHT_FOOT);
    }

    @Override
    public void addPerBoneRender(RenderPassInfo<R> renderPassInfo,
                                 BiConsumer<GeoBone, PerBoneRender<R>> perBoneRenderConsumer) {
        super.addPerBoneRender(renderPassInfo, perBoneRenderConsumer);

        // The stack is read when the callback is added and captured for the later render; the
        // instance filter guarantees the cast to CuboidGeoBone that buildRenderTask needs.
        renderPassInfo.model().getBone("body")
                .filter(CuboidGeoBone.class::isInstance)
                .ifPresent(bone -> {
                    class_1799 stack = getEquipmentStack(renderPassInfo, bone, class_1304.field_6172);
                    if (!stack.method_7960()) {
                        perBoneRenderConsumer.accept(bone, (info, targetBone, queue) ->
                                buildRenderTask(info, class_1304.field_6172, castModel -> castModel.field_3391,
                                        stack, (CuboidGeoBone) targetBone, queue));
                    }
                });
    }

    protected void buildRenderTask(RenderPassInfo<R> renderPassInfo,
                                   class_1304 slot,
                                   Function<class_572<?>, class_630> modelPartFactory,
                                   class_1799 equipmentStack,
                                   CuboidGeoBone bone,
                                   class_11659 renderTasks) {
        // Empty stacks draw nothing and leave the pose untouched.
        if (equipmentStack.method_7960()) {
            return;
        }

        // A block item whose block is a class_2190 takes the skull path and returns before any
        // pose change.
        if (equipmentStack.method_7909() instanceof class_1747 blockItem
                && blockItem.method_7711() instanceof class_2190 skullBlock) {
            renderSkullAsArmor(renderPassInfo, bone, equipmentStack, skullBlock, renderTasks);
            return;
        }

        class_4587 poseStack = renderPassInfo.poseStack();
        R renderState = renderPassInfo.renderState();
        class_3879<?> vanillaModel = getArmorModelForRender(bone, slot, equipmentStack, renderState);
        // Biped models let the caller's factory choose the part; any other model falls back to
        // method_63512.
        class_630 modelPart = vanillaModel instanceof class_572<?> bipedModel
                ? modelPartFactory.apply(bipedModel)
                : vanillaModel.method_63512();

        poseStack.method_22903();
        // Mirrors X and Y inside a pushed pose, paired with method_22909 at the end so the flip
        // never reaches later bones; that call runs even when no asset id is present.
        poseStack.method_22905(-1, -1, 1);

        class_10192 equippable = equipmentStack.method_58694(class_9334.field_54196);
        if (equippable != null) {
            // Without an equippable component or an asset id, nothing is drawn for this piece.
            equippable.comp_3176().ifPresent(assetId -> {
                positionModelPartFromBone(poseStack, bone, modelPart);
                renderVanillaArmorPiece(renderPassInfo, poseStack, bone, slot, equipmentStack,
                        equippable, assetId, vanillaModel, modelPart, renderTasks);
                // Zeroes the offset and the three rotation fields after drawing, because the same
                // part object is shared through the wrapper cache.
                resetModelPart(modelPart);
            });
        }

        poseStack.method_22909();
    }

    protected void renderVanillaArmorPiece(RenderPassInfo<R> renderPassInfo,
                                           class_4587 poseStack,
                                           GeoBone bone,
                                           class_1304 slot,
                                           class_1799 armorStack,
                                           class_10192 equippable,
                                           class_5321<class_10394> assetId,
                                           class_3879<?> model,
                                           class_630 modelPart,
                                           class_11659 renderTasks) {
        class_10186.class_10190 layerType = getEquipmentLayerType(
                renderPassInfo, bone, slot, armorStack, assetId);
        class_3879<?> modelToRender = model;
        // For this layer type only the field_3391 part of a biped model is drawn, so every other
        // part returns here, and checkForElytraModel may swap in another model.
        if (layerType == class_10186.class_10190.field_54127) {
            if (model instanceof class_572<?> bipedModel && modelPart != bipedModel.field_3391) {
                return;
            }

            modelToRender = checkForElytraModel(renderPassInfo, layerType, bone, poseStack);
        }

        R renderState = renderPassInfo.renderState();
        // When the model was not swapped, only the single part is drawn through its cached wrapper
        // rather than the full vanilla model; a swapped model is drawn as returned.
        class_3879<?> drawModel = modelToRender == model
                ? singlePartModel(modelPart, model)
                : modelToRender;
        // castModel and bipedStateFor adapt the model and the render state to the equipment
        // renderer's biped-typed parameters.
        equipmentRenderer.method_64077(layerType, assetId, castModel(drawModel),
                bipedStateFor(renderState), armorStack, poseStack, renderTasks,
                renderPassInfo.packedLight(), renderState.field_61821);
    }

    private class_3879<class_10034> singlePartModel(class_630 part, class_3879<?> source) {
        return this.singlePartModels.computeIfAbsent(part, key -> new SinglePartModel(key, source));
    }

    private static final class SinglePartModel extends class_3879<class_10034> {
        private SinglePartModel(class_630 part, class_3879<?> source) {
            // The part becomes the model root, and the source model's method_23500 is reused as
            // the constructor's function argument.
            super(part, source::method_23500);
        }

        @Override
        public void method_2819(class_10034 state) {
            // The part is already posed from its bone, so the vanilla biped pose is skipped.
        }
    }

    private class_10034 bipedStateFor(R renderState) {
        // A state that is already a class_10034 is reused; otherwise a fresh one is built on each
        // call, carrying only the crouch flag from GeckoLib data, which defaults to false.
        if (renderState instanceof class_10034 alreadyBiped) {
            return alreadyBiped;
        }

        class_10034 bipedState = new class_10034();
        bipedState.field_53410 = renderState.getOrDefaultGeckolibData(DataTickets.IS_CROUCHING, false);
        return bipedState;
    }

    @SuppressWarnings("unchecked")
    private static class_3879<? super class_10034> castModel(class_3879<?> model) {
        // Erasure means this cast is not checked at runtime; a model whose state type differs is
        // only caught when it uses the state.
        return (class_3879<? super class_10034>) model;
    }

    private static void resetModelPart(class_630 part) {
        part.method_2851(0, 0, 0);
        part.field_3654 = 0;
        part.field_3675 = 0;
        part.field_3674 = 0;
    }
}
