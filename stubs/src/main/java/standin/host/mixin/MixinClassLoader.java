// Stand-in for Fabric Loader's Knot class loader: loads the game's, the mods' and their libraries' classes from the
// class path itself, each through Mixin's transformer. The JDK, the Mixin library, gson, slf4j, JUnit and this
// package come from the parent loader, so both sides share them.
package standin.host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class MixinClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {"java.", "org.spongepowered.", "com.llamalad7.mixinextras.", "org.objectweb.asm.",
        "com.google.gson.", "org.slf4j.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "standin.host.mixin."};

    private final IMixinTransformer transformer;

    MixinClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("mixin", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                // Classes of the JDK's own modules (jrt:) are never loaded here.
                if (url == null || url.getProtocol().equals("jrt") || parentFirst(name)) {
                    return getParent().loadClass(name);
                }
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                // Classes are defined without a code source, unlike under Knot, where a class's
                // protection domain names the jar it came from.
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
