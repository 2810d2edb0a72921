// Stand-in for GeckoLib's BoneSnapshot: a bone's rotation, translation, scale and hidden flags for one render pass.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.model.GeoBone;

public class BoneSnapshot {
    private final GeoBone bone;
    private float rotX, rotY, rotZ;
    private float translateX, translateY, translateZ;
    public float scaleX = 1, scaleY = 1, scaleZ = 1;
    public boolean skipRender;
    public boolean skipChildrenRender;

    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
    }

    public GeoBone getBone() {
        return bone;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public float getTranslateZ() {
        return translateZ;
    }

    public void setRotation(float x, float y, float z) {
        rotX = x;
        rotY = y;
        rotZ = z;
    }

    public void setTranslation(float x, float y, float z) {
        translateX = x;
        translateY = y;
        translateZ = z;
    }

    public void setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
    }

    public BoneSnapshot skipRender(boolean skip) {
        skipRender = skip;
        return this;
    }

    public BoneSnapshot skipChildrenRender(boolean skip) {
        skipChildrenRender = skip;
        return this;
    }
}
