// Stand-in for Fabric Loader's FabricLoader: the game and config folders (set by the host through the system
// properties "fabric.gameDir" and "fabric.configDir"; defaults: the working folder and its "config" folder),
// and the one mod that is loaded: the mod whose fabric.mod.json is on the class path.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import com.google.gson.JsonParser;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final String modId;

    private FabricLoader() {
        try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            modId = in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("id").getAsString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        String configDir = System.getProperty("fabric.configDir");
        Path dir = configDir != null ? Path.of(configDir).toAbsolutePath().normalize() : getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public boolean isModLoaded(String id) {
        // Only the one mod id matches, unlike Fabric Loader, which also reports built-in ids such
        // as minecraft and fabricloader as loaded.
        return id.equals(modId);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return isModLoaded(id) ? Optional.of(new ModContainer()) : Optional.empty();
    }
}
