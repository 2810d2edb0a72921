// Stand-in for GeckoLib's AnimatableManager: the animatable's controllers by name.
package software.bernie.geckolib.animatable.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;

public class AnimatableManager<T extends GeoAnimatable> {
    public final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        /**
         * Takes one controller, where GeckoLib's add takes any number at once.
         */
        public ControllerRegistrar add(AnimationController<?> controller) {
            manager.controllers.put(controller.name, controller);
            return this;
        }
    }
}
