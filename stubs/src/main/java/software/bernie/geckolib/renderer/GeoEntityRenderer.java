// Stand-in for GeckoLib's GeoEntityRenderer: an entity renderer with a GeoModel and layers; drawing does nothing.
package software.bernie.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_1297;
import net.minecraft.class_5617;
import net.minecraft.class_897;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class GeoEntityRenderer<T extends class_1297 & GeoAnimatable, R extends class_10017 & GeoRenderState>
        extends class_897<T, R> implements GeoRenderer<T, Void, R> {
    private final GeoModel<T> model;
    public final List<GeoRenderLayer<T, Void, R>> layers = new ArrayList<>();

    public GeoEntityRenderer(class_5617.class_5618 context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        layers.add(layer);
        return this;
    }

    /** A living-entity render state; every render state carries GeckoLib data here. */
    @Override
    @SuppressWarnings("unchecked")
    public R method_55269() {
        return (R) new class_10042();
    }

    /** Copies the entity's id into the state and lets the model add its data. */
    @Override
    public void method_62354(T entity, R state, float tickDelta) {
        super.method_62354(entity, state, tickDelta);
        model.addAdditionalStateData(entity, null, state);
    }
}
