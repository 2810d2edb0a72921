// Stand-in for Fabric Loader's Mixin service bootstrap: names the host's Mixin service; nothing to prepare.
package standin.host.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class HostMixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "CoreCompanion host";
    }

    @Override
    public String getServiceClassName() {
        return HostMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
    }
}
