// Stand-in for GeckoLib's GeoRenderer: a renderer with a GeoModel; drawing does nothing.
package software.bernie.geckolib.renderer.base;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots bones) {
    }
}
