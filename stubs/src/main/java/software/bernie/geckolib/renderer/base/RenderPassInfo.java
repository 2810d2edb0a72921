// Stand-in for GeckoLib's RenderPassInfo: what one render pass works on (model, matrices, state, light).
package software.bernie.geckolib.renderer.base;

import net.minecraft.class_4587;
import software.bernie.geckolib.cache.model.BakedGeoModel;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public record RenderPassInfo<R extends GeoRenderState>(BakedGeoModel model, class_4587 poseStack, R renderState, int packedLight) {
    public <D> D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        return renderState.getOrDefaultGeckolibData(ticket, defaultValue);
    }
}
