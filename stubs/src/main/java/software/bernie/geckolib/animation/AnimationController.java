// Stand-in for GeckoLib's AnimationController: keeps its name, transition, easing, speed and current animation; process runs its handler.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.object.EasingType;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.animation.state.AnimationTest;

public class AnimationController<T extends GeoAnimatable> {
    public final String name;
    public final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    public EasingType easingType;
    public RawAnimation currentAnimation;
    public float speed = 1.0F;
    public PlayState playState = PlayState.STOP;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public AnimationController<T> setOverrideEasingType(EasingType easingType) {
        this.easingType = easingType;
        return this;
    }

    /** Runs the handler once for the animatable and keeps what it chose. */
    public PlayState process(T animatable) {
        AnimationTest<T> test = new AnimationTest<>(animatable);
        playState = handler.handle(test);
        currentAnimation = test.animation;
        speed = test.speed;
        return playState;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }
}
