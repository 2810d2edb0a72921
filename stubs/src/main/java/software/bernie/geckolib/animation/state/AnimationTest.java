// Stand-in for GeckoLib's AnimationTest: what a controller's handler sees and sets (animation, speed).
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.RawAnimation;

public class AnimationTest<T extends GeoAnimatable> {
    public final T animatable;
    public RawAnimation animation;
    public float speed = 1.0F;

    public AnimationTest(T animatable) {
        this.animatable = animatable;
    }

    public void setAnimation(RawAnimation animation) {
        this.animation = animation;
    }

    public void setControllerSpeed(float speed) {
        this.speed = speed;
    }
}
