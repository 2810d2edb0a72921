// Stand-in for GeckoLib's BakedGeoModel: bones by name.
package software.bernie.geckolib.cache.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class BakedGeoModel {
    public final Map<String, GeoBone> bones = new LinkedHashMap<>();

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(bones.get(name));
    }
}
