// Stand-in for Fabric Loader's start of the game under Mixin (Knot): bootstraps Mixin with the mixin configs
// named in each fabric.mod.json on the class path, then runs a main class through the transforming class loader.
package standin.host.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class MixinLauncher {
    static MixinClassLoader loader;

    private MixinLauncher() {
    }

    /** Loads mainClass through the transforming class loader and runs its main(args) there. */
    public static void launch(String mainClass, String[] args) throws Throwable {
        ClassLoader classLoader = loader();
        Thread.currentThread().setContextClassLoader(classLoader);
        Method main = Class.forName(mainClass, true, classLoader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The transforming class loader, with Mixin bootstrapped and in its DEFAULT phase (done once per process). */
    public static synchronized ClassLoader loader() {
        if (loader != null) {
            return loader;
        }
        try {
            MixinBootstrap.init();
            loader = new MixinClassLoader(MixinLauncher.class.getClassLoader(), HostMixinService.transformer);
            for (URL modJson : Collections.list(MixinLauncher.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStreamReader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement mixins = JsonParser.parseReader(reader).getAsJsonObject().get("mixins");
                    for (JsonElement config : mixins == null ? Collections.<JsonElement>emptyList() : mixins.getAsJsonArray()) {
                        // A config's "environment" is ignored, so every config applies. Fabric
                        // Loader skips the configs that are not meant for the running side.
                        Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    }
                }
            }
            MixinExtrasBootstrap.init();
            // Client and server share one process, so the client mixins apply too.
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            // Mixin keeps the phase change to the launcher; as Fabric Loader does, step through INIT to DEFAULT.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            return loader;
        } catch (Exception e) {
            throw new IllegalStateException("Mixin bootstrap failed", e);
        }
    }
}
