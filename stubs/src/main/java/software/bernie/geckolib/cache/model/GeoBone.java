// Stand-in for GeckoLib's GeoBone: a named bone with its base rotation.
package software.bernie.geckolib.cache.model;

public class GeoBone {
    private final String name;
    private final float baseRotX, baseRotY, baseRotZ;

    public GeoBone(String name, float baseRotX, float baseRotY, float baseRotZ) {
        this.name = name;
        this.baseRotX = baseRotX;
        this.baseRotY = baseRotY;
        this.baseRotZ = baseRotZ;
    }

    public String name() {
        return name;
    }

    public float baseRotX() {
        return baseRotX;
    }

    public float baseRotY() {
        return baseRotY;
    }

    public float baseRotZ() {
        return baseRotZ;
    }
}
