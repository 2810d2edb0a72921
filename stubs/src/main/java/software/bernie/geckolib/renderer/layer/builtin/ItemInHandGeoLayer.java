// Stand-in for GeckoLib's ItemInHandGeoLayer: held items drawn at two named bones; drawing does nothing.
package software.bernie.geckolib.renderer.layer.builtin;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class ItemInHandGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {
    public final String rightHandBone;
    public final String leftHandBone;

    public ItemInHandGeoLayer(GeoRenderer<T, O, R> renderer, String rightHandBone, String leftHandBone) {
        super(renderer);
        this.rightHandBone = rightHandBone;
        this.leftHandBone = leftHandBone;
    }
}
