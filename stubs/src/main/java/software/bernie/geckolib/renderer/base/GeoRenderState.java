// Stand-in for GeckoLib's GeoRenderState: typed data on a render state, kept in a map.
package software.bernie.geckolib.renderer.base;

import java.util.Map;

import software.bernie.geckolib.constant.dataticket.DataTicket;

public interface GeoRenderState {
    Map<DataTicket<?>, Object> getDataMap();

    default <D> void addGeckolibData(DataTicket<D> ticket, D data) {
        getDataMap().put(ticket, data);
    }

    @SuppressWarnings("unchecked")
    default <D> D getGeckolibData(DataTicket<D> ticket) {
        return (D) getDataMap().get(ticket);
    }

    @SuppressWarnings("unchecked")
    default <D> D getOrDefaultGeckolibData(DataTicket<D> ticket, D defaultValue) {
        return (D) getDataMap().getOrDefault(ticket, defaultValue);
    }
}
