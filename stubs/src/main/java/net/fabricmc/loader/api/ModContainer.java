// Stand-in for Fabric Loader's ModContainer: finds files of the mod's resources on the class path.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public final class ModContainer {
    ModContainer() {
    }

    public Optional<Path> findPath(String file) {
        // Searches the whole class path, unlike Fabric Loader, which looks only in this mod's own
        // root paths.
        URL url = ModContainer.class.getClassLoader().getResource(file);
        if (url == null) {
            return Optional.empty();
        }
        try {
            URI uri = url.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException ignored) {
                    // Opened by an earlier lookup.
                }
            }
            return Optional.of(Path.of(uri));
        } catch (URISyntaxException | IOException e) {
            return Optional.empty();
        }
    }
}
