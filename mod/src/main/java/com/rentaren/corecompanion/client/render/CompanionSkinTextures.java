/*
 * Resolves the configured companion skin file name to a texture id, loading image files from the
 * config folder in the background and falling back to bundled textures. textureFor answers at once
 * from a cache keyed by lowercase file name. When an entry is missing or more than 3 seconds old,
 * it queues a refresh on a single daemon loader thread. The refresh compares the file's modified
 * time and size with the cached values; only when they differ does it read the image and register
 * it on the client thread, where the cache entry is written. Until then callers keep getting the
 * previous or bundled texture.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.CoreCompanionMod;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class CompanionSkinTextures {
   private static final class_2960 DEFAULT_TEXTURE = class_2960.method_60655("core_companion", "textures/entity/companion.png");
   /**
    * Keys are lowercase file names; skinf.png and skinm.png point at the same textures as
    * skin_f.png and skin_m.png, which matches the skinF.png and skinM.png names that
    * extractDefaultSkins writes, once lowercased.
    */
   private static final Map<String, class_2960> BUNDLED_TEXTURES = Map.ofEntries(Map.entry("skin_f.png", class_2960.method_60655("core_companion", "textures/entity/skin_f.png")), Map.entry("skin_f2.png", class_2960.method_60655("core_companion", "textures/entity/skin_f2.png")), Map.entry("skin_f3.png", class_2960.method_60655("core_companion", "textures/entity/skin_f3.png")), Map.entry("skin_f4.png", class_2960.method_60655("core_companion", "textures/entity/skin_f4.png")), Map.entry("skin_f5.png", class_2960.method_60655("core_companion", "textures/entity/skin_f5.png")), Map.entry("skin_f6.png", class_2960.method_60655("core_companion", "textures/entity/skin_f6.png")), Map.entry("skin_f7.png", class_2960.method_60655("core_companion", "textures/entity/skin_f7.png")), Map.entry("skin_f8.png", class_2960.method_60655("core_companion", "textures/entity/skin_f8.png")), Map.entry("skin_f9.png", class_2960.method_60655("core_companion", "textures/entity/skin_f9.png")), Map.entry("skin_f10.png", class_2960.method_60655("core_companion", "textures/entity/skin_f10.png")), Map.entry("skin_m.png", class_2960.method_60655("core_companion", "textures/entity/skin_m.png")), Map.entry("skin_m2.png", class_2960.method_60655("core_companion", "textures/entity/skin_m2.png")), Map.entry("skin_m3.png", class_2960.method_60655("core_companion", "textures/entity/skin_m3.png")), Map.entry("skin_m4.png", class_2960.method_60655("core_companion", "textures/entity/skin_m4.png")), Map.entry("skin_m5.png", class_2960.method_60655("core_companion", "textures/entity/skin_m5.png")), Map.entry("skin_m6.png", class_2960.method_60655("core_companion", "textures/entity/skin_m6.png")), Map.entry("skin_m7.png", class_2960.method_60655("core_companion", "textures/entity/skin_m7.png")), Map.entry("skin_m8.png", class_2960.method_60655("core_companion", "textures/entity/skin_m8.png")), Map.entry("skin_m9.png", class_2960.method_60655("core_companion", "textures/entity/skin_m9.png")), Map.entry("skin_m10.png", class_2960.method_60655("core_companion", "textures/entity/skin_m10.png")), Map.entry("skinf.png", class_2960.method_60655("core_companion", "textures/entity/skin_f.png")), Map.entry("skinm.png", class_2960.method_60655("core_companion", "textures/entity/skin_m.png")));
   private static final Map<String, CachedSkin> CACHED_TEXTURES = new ConcurrentHashMap<>();
   private static final long SKIN_RECHECK_INTERVAL_MS = 3000L;
   /**
    * A single thread runs refreshes one after another, and as a daemon it does not keep the JVM
    * alive at exit.
    */
   private static final ExecutorService SKIN_LOADER = Executors.newSingleThreadExecutor((runnable) -> {
      Thread thread = new Thread(runnable, "core-companion-skin-loader");
      thread.setDaemon(true);
      return thread;
   });
   /**
    * Holds the cache keys with a refresh queued or running; a key is removed once refreshSkin
    * returns.
    */
   private static final Set<String> REFRESHING = ConcurrentHashMap.newKeySet();
   /**
    * Name of the last file whose load failed, so repeated failures for one file are logged once; a
    * failure for a different file replaces it.
    */
   private static volatile String lastWarnedFile = "";

   private CompanionSkinTextures() {
   }

   public static class_2960 currentTexture() {
      // Falls back to the default texture while no config is available.
      return CoreCompanionMod.config() == null ? DEFAULT_TEXTURE : textureFor(CoreCompanionMod.config().companionSkinFileName());
   }

   public static class_2960 textureFor(String requestedFileName) {
      String fileName = normalizeFileName(requestedFileName);
      if (fileName != null && !fileName.isBlank()) {
         String cacheKey = fileName.toLowerCase(Locale.ROOT);
         long now = System.currentTimeMillis();
         CachedSkin cached = CACHED_TEXTURES.get(cacheKey);
         // A stale entry is still returned below; the refresh only replaces it later.
         if (cached == null || now - cached.checkedAt() >= SKIN_RECHECK_INTERVAL_MS) {
            scheduleRefresh(fileName, cacheKey);
         }

         // With no cache entry yet, the bundled texture for the name, or else the default, is
         // shown in the meantime.
         return cached != null ? cached.texture() : bundledTexture(fileName);
      } else {
         return DEFAULT_TEXTURE;
      }
   }

   private static void scheduleRefresh(String fileName, String cacheKey) {
      // Only one refresh per skin may be queued at a time
      if (REFRESHING.add(cacheKey)) {
         SKIN_LOADER.execute(() -> {
            try {
               refreshSkin(fileName, cacheKey);
            } finally {
               REFRESHING.remove(cacheKey);
            }

         });
      }
   }

   private static void refreshSkin(String fileName, String cacheKey) {
      long now = System.currentTimeMillis();
      Path path = skinPath(fileName);
      if (!Files.isRegularFile(path)) {
         // Size and time of 0 record that no file was seen, so when a file appears later its
         // values differ and it gets loaded.
         CACHED_TEXTURES.put(cacheKey, new CachedSkin(0L, 0L, bundledTexture(fileName), now));
      } else {
         CachedSkin cached = CACHED_TEXTURES.get(cacheKey);

         try {
            long lastModified = Files.getLastModifiedTime(path).toMillis();
            long size = Files.size(path);
            // An unchanged modified time and size only renew checkedAt, so the image is not reread
            // every 3 seconds.
            if (cached != null && lastModified == cached.lastModified() && size == cached.size()) {
               CACHED_TEXTURES.put(cacheKey, cached.withCheckedAt(now));
            } else {
               class_2960 textureId = textureId(fileName);
               class_1011 image;

               try (InputStream stream = Files.newInputStream(path)) {
                  image = class_1011.method_4309(stream);
               }

               // Texture registration has to happen on the client thread
               class_310.method_1551().execute(() -> {
                  class_1043 texture = new class_1043(() -> {
                     return "CoreCompanion " + fileName;
                  }, image);
                  // The id goes to method_4615 before method_4616 registers the new texture under
                  // it; since textureId depends only on the file name, a reload reuses the same
                  // id.
                  class_310.method_1551().method_1531().method_4615(textureId);
                  class_310.method_1551().method_1531().method_4616(textureId, texture);
                  // The cache entry is written only here, after registration, but REFRESHING was
                  // already cleared; a stale entry can therefore queue a second refresh before
                  // this runs, and that refresh rereads the file.
                  CACHED_TEXTURES.put(cacheKey, new CachedSkin(lastModified, size, textureId, System.currentTimeMillis()));
               });
            }
         } catch (Exception error) {
            // Any failure, including a file that cannot be decoded as an image, falls back to the
            // bundled texture; it is logged only when the file differs from the last one warned
            // about.
            if (!fileName.equals(lastWarnedFile)) {
               lastWarnedFile = fileName;
               CoreCompanionMod.LOGGER.warn("Could not load companion skin {}.", path, error);
            }

            CACHED_TEXTURES.put(cacheKey, new CachedSkin(0L, 0L, bundledTexture(fileName), now));
         }

      }
   }

   private static Path skinPath(String fileName) {
      Path configDir = FabricLoader.getInstance().getConfigDir();
      // The exact config-relative path is tried first. Otherwise the folder is listed for a name
      // matching without regard to case. exactPath is returned when nothing matches or listing
      // fails, so the caller then finds no regular file.
      Path exactPath = configDir.resolve(fileName).normalize();
      if (Files.isRegularFile(exactPath)) {
         return exactPath;
      } else {
         // Fall back to a case-insensitive match in the config folder
         try (Stream<Path> files = Files.list(configDir)) {
            return files.filter((path) -> {
               return path.getFileName().toString().equalsIgnoreCase(fileName);
            }).findFirst().map(Path::normalize).orElse(exactPath);
         } catch (Exception ignored) {
            return exactPath;
         }
      }
   }

   private static class_2960 bundledTexture(String fileName) {
      return BUNDLED_TEXTURES.getOrDefault(fileName.toLowerCase(Locale.ROOT), DEFAULT_TEXTURE);
   }

   private static class_2960 textureId(String fileName) {
      String lower = fileName.toLowerCase(Locale.ROOT);
      // Characters other than lowercase letters, digits, underscore, dot and dash become
      // underscores, and the last extension is cut. So "My Skin.png" yields "my_skin" plus "_" and
      // the hex hash of "my skin.png". A name whose only dot is its first character keeps it,
      // because dot must be above 0.
      String safe = lower.replaceAll("[^a-z0-9_.-]", "_");
      int dot = safe.lastIndexOf('.');
      if (dot > 0) {
         safe = safe.substring(0, dot);
      }

      // The hash keeps ids distinct for names that sanitize to the same string
      String hash = Integer.toHexString(lower.hashCode());
      return class_2960.method_60655("core_companion", "dynamic/" + safe + "_" + hash);
   }

   private static String normalizeFileName(String fileName) {
      if (fileName != null && !fileName.isBlank()) {
         // Backslashes become slashes and everything up to the last slash is dropped, so
         // "skins\a.png" and "/x/a.png" both give "a.png"; null or blank gives "", which
         // textureFor maps to the default texture.
         String normalized = fileName.trim().replace('\\', '/');
         int slash = normalized.lastIndexOf('/');
         if (slash >= 0) {
            normalized = normalized.substring(slash + 1);
         }

         return normalized;
      } else {
         return "";
      }
   }

   public static void extractDefaultSkins() {
      extractIfAbsent("skinF.png", "/assets/core_companion/textures/entity/skin_f.png");
      extractIfAbsent("skinM.png", "/assets/core_companion/textures/entity/skin_m.png");
   }

   /**
    * Does nothing if the target exists or the resource is not on the classpath. Any IO failure,
    * including the file being created by someone else before Files.copy, is logged as a warning
    * instead of thrown.
    */
   private static void extractIfAbsent(String configName, String bundledResource) {
      try {
         Path target = FabricLoader.getInstance().getConfigDir().resolve(configName);
         if (Files.exists(target)) {
            return;
         }

         try (InputStream stream = CompanionSkinTextures.class.getResourceAsStream(bundledResource)) {
            if (stream == null) {
               return;
            }

            Files.createDirectories(target.getParent());
            Files.copy(stream, target);
            CoreCompanionMod.LOGGER.info("CoreCompanion wrote default {} to the config folder.", configName);
         }
      } catch (Exception error) {
         CoreCompanionMod.LOGGER.warn("Could not write default skin {}.", configName, error);
      }

   }

   /**
    * lastModified and size are compared against the file on disk to detect changes, and checkedAt
    * drives the 3-second recheck in textureFor.
    */
   private static record CachedSkin(long lastModified, long size, class_2960 texture, long checkedAt) {
      CachedSkin withCheckedAt(long when) {
         return new CachedSkin(this.lastModified, this.size, this.texture, when);
      }
   }
}
