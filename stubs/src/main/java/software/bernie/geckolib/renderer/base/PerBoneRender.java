// Stand-in for GeckoLib's PerBoneRender: a render task run at one bone.
package software.bernie.geckolib.renderer.base;

import net.minecraft.class_11659;
import software.bernie.geckolib.cache.model.GeoBone;

@FunctionalInterface
public interface PerBoneRender<R extends GeoRenderState> {
    void submitRenderTask(RenderPassInfo<R> renderPassInfo, GeoBone bone, class_11659 renderTasks);
}
