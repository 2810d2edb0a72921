// Stand-in for GeckoLib's DefaultedEntityGeoModel: an entity model named by its asset id.
package software.bernie.geckolib.model;

import net.minecraft.class_2960;
import software.bernie.geckolib.animatable.GeoAnimatable;

public abstract class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    public final class_2960 assetSubpath;

    protected DefaultedEntityGeoModel(class_2960 assetSubpath) {
        this.assetSubpath = assetSubpath;
    }
}
