// Stand-in for GeckoLib's CuboidGeoBone: a bone made of cuboids.
package software.bernie.geckolib.cache.model.cuboid;

import software.bernie.geckolib.cache.model.GeoBone;

public class CuboidGeoBone extends GeoBone {
    public CuboidGeoBone(String name, float baseRotX, float baseRotY, float baseRotZ) {
        super(name, baseRotX, baseRotY, baseRotZ);
    }
}
