// Stand-in for GeckoLib's GeoModel: the model of an animatable; adds its own data to render states.
package software.bernie.geckolib.model;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public abstract class GeoModel<T extends GeoAnimatable> {
    public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {
    }
}
