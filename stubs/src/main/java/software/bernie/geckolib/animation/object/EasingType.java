// Stand-in for GeckoLib's EasingType: named easing curves (only kept, never evaluated).
package software.bernie.geckolib.animation.object;

public enum EasingType {
    LINEAR,
    EASE_IN_OUT_SINE
}
