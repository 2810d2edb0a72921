// Stand-in for GeckoLib's ItemArmorGeoLayer: armor drawn at named bones. No equipment is read from a render state here and drawing does nothing.
package software.bernie.geckolib.renderer.layer.builtin;

import net.minecraft.class_10186;
import net.minecraft.class_10197;
import net.minecraft.class_10394;
import net.minecraft.class_11659;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2190;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5321;
import net.minecraft.class_5617;
import net.minecraft.class_630;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.model.GeoBone;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.base.RenderPassInfo;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ItemArmorGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    protected final class_10197 equipmentRenderer = new class_10197();

    public ItemArmorGeoLayer(GeoRenderer<T, O, R> renderer, class_5617.class_5618 context) {
        super(renderer);
    }

    protected class_1799 getEquipmentStack(RenderPassInfo<R> renderPassInfo, GeoBone bone, class_1304 slot) {
        return class_1799.field_8037;
    }

    /**
     * Always null in this stub, where GeckoLib returns the armor model for the slot.
     */
    protected class_3879<?> getArmorModelForRender(GeoBone bone, class_1304 slot, class_1799 stack, R renderState) {
        return null;
    }

    protected class_10186.class_10190 getEquipmentLayerType(RenderPassInfo<R> renderPassInfo, GeoBone bone, class_1304 slot,
                                                           class_1799 stack, class_5321<class_10394> assetId) {
        return null;
    }

    protected class_3879<?> checkForElytraModel(RenderPassInfo<R> renderPassInfo, class_10186.class_10190 layerType, GeoBone bone,
                                               class_4587 poseStack) {
        return null;
    }

    /**
     * Empty here, where GeckoLib moves the model part to the bone's position and rotation.
     */
    protected void positionModelPartFromBone(class_4587 poseStack, GeoBone bone, class_630 modelPart) {
    }

    /**
     * Empty here, where GeckoLib draws the skull block at the bone.
     */
    protected void renderSkullAsArmor(RenderPassInfo<R> renderPassInfo, GeoBone bone, class_1799 stack, class_2190 skullBlock,
                                      class_11659 renderTasks) {
    }

    /** Which bone an armor piece is drawn at. */
    public record RenderData(String boneName) {
        /**
         * Each factory keeps only the bone name, where GeckoLib's also fixes the equipment slot
         * for that body part.
         */
        public static RenderData head(String boneName) {
            return new RenderData(boneName);
        }

        public static RenderData body(String boneName) {
            return new RenderData(boneName);
        }

        public static RenderData leftArm(String boneName) {
            return new RenderData(boneName);
        }

        public static RenderData rightArm(String boneName) {
            return new RenderData(boneName);
        }

        public static RenderData leftLeg(String boneName) {
            return new RenderData(boneName);
        }

        public static RenderData rightLeg(String boneName) {
            return new RenderData(boneName);
        }

        public static RenderData leftFoot(String boneName) {
            return new RenderData(boneName);
        }

        public static RenderData rightFoot(String boneName) {
            return new RenderData(boneName);
        }
    }
}
