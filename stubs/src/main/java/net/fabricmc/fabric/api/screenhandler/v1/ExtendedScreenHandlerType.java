// Stand-in for Fabric API's ExtendedScreenHandlerType: a screen handler type whose client-side handler is built
// from the opening data (sent with the codec).
package net.fabricmc.fabric.api.screenhandler.v1;

import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class ExtendedScreenHandlerType<H extends class_1703, D> extends class_3917<H> {
    private final ExtendedFactory<H, D> factory;
    private final class_9139<? super class_9129, D> packetCodec;

    public ExtendedScreenHandlerType(ExtendedFactory<H, D> factory, class_9139<? super class_9129, D> packetCodec) {
        this.factory = factory;
        this.packetCodec = packetCodec;
    }

    /** Builds the client-side handler from the opening data. */
    public H create(int syncId, class_1661 inventory, D data) {
        return factory.create(syncId, inventory, data);
    }

    public class_9139<? super class_9129, D> getPacketCodec() {
        return packetCodec;
    }

    @FunctionalInterface
    public interface ExtendedFactory<H extends class_1703, D> {
        H create(int syncId, class_1661 inventory, D data);
    }
}
