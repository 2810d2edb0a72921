// Stand-in for Fabric Loader's Mixin log adapter: Mixin's messages go to the host's log (slf4j), not to standard output.
package standin.host.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

final class MixinLogger extends LoggerAdapterAbstract {
    private final Logger logger;

    MixinLogger(String name) {
        super(name);
        this.logger = LoggerFactory.getLogger(name);
    }

    @Override
    public String getType() {
        return "slf4j";
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching", t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        logger.atLevel(org.slf4j.event.Level.valueOf(level == Level.FATAL ? "ERROR" : level.name())).log(message, params);
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        logger.atLevel(org.slf4j.event.Level.valueOf(level == Level.FATAL ? "ERROR" : level.name())).setCause(t).log(message);
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing", t);
        return t;
    }
}
