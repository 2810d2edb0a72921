/*
 * Reads interaction pack JSON files with Gson into InteractionPackJson and turns each usable entry
 * into an InteractionDefinition in InteractionRegistry. Inline emotes go into EmoteRegistry.
 * loadAll reads bundled packs found inside the mod container, then user packs under the config
 * directory, and stores both counts in lastReport. reloadAll clears both registries and restores
 * their built-ins before loading again. Read and parse failures are logged and counted as zero
 * instead of being thrown.
 */
package com.rentaren.corecompanion.interaction.pack;

import com.google.gson.Gson;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.emote.EmoteDefinition;
import com.rentaren.corecompanion.emote.EmoteRegistry;
import com.rentaren.corecompanion.interaction.InteractionDefinition;
import com.rentaren.corecompanion.interaction.InteractionRegistry;
import com.rentaren.corecompanion.interaction.RelationshipLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads interaction packs from two sources:
 *
 *   Bundled packs — data/core_companion/interaction_packs/*.json (shipped with mod)
 *   User config  — config/core_companion/interaction_packs/*.json
 *
 * Each JSON file has the form:
 * {
 *   "packId": "core_companion_base_pack",
 *   "interactions": [
 *     {
 *       "id": "core_companion_poke",
 *       "displayName": "Poke",
 *       "category": "battle",
 *       "range": 4.0,
 *       "cooldownTicks": 40,
 *       "minRelationship": "stranger",
 *       "emote": {
 *         "id": "core_companion_poke",
 *         "durationTicks": 20,
 *         "lockMovement": true,
 *         "playerMirror": false
 *       },
 *       "actionCommand": "my_datapack:poke_reaction"
 *     }
 *   ]
 * }
 */
public final class InteractionPackLoader {
    private static final Gson GSON = new Gson();
    private static final String PACK_RESOURCE_DIR = "data/core_companion/interaction_packs";
    private static final String PACK_CONFIG_DIR = "core_companion/interaction_packs";

    /**
     * Counts from the most recent loadAll; it reads as zero for both sources until the first load.
     */
    private static LoadReport lastReport = new LoadReport(0, 0);

    private InteractionPackLoader() {
    }

    /**
     * Loads all pack files and returns the total number of interactions registered.
     * Call after EmoteRegistry.registerBuiltins() and InteractionRegistry.registerBuiltins().
     */
    public static int loadAll() {
        // Bundled packs are read before user packs, so user entries are registered after bundled
        // ones.
        int builtin = loadBuiltinPacks();
        int user    = loadUserPacks();
        lastReport  = new LoadReport(builtin, user);
        return lastReport.total();
    }

    /** Re-register built-ins then re-read all pack files. */
    public static int reloadAll() {
        // Both registries are emptied and their built-ins registered again before the files are
        // re-read, giving loadAll the starting state its contract asks for.
        InteractionRegistry.clear();
        EmoteRegistry.clear();
        InteractionRegistry.registerBuiltins();
        EmoteRegistry.registerBuiltins();
        return loadAll();
    }

    public static LoadReport lastReport() {
        return lastReport;
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private static int loadBuiltinPacks() {
        // Empty when the core_companion mod container or its pack directory cannot be found, which
        // counts as zero bundled interactions.
        Optional<Path> dir = FabricLoader.getInstance()
                .getModContainer("core_companion")
                .flatMap(mc -> mc.findPath(PACK_RESOURCE_DIR));

        if (dir.isEmpty() || Files.notExists(dir.get())) {
            return 0;
        }

        // A depth of 1 limits the walk to files directly inside the directory. The single-element
        // array lets the forEach lambda add to a count, which a plain local variable would not
        // allow.
        try (Stream<Path> files = Files.walk(dir.get(), 1)) {
            int[] loaded = {0};
            files
                .filter(p -> p.toString().endsWith(".json"))
                .forEach(p -> loaded[0] += loadPackFromPath(p));
            return loaded[0];
        } catch (IOException e) {
            CoreCompanionMod.LOGGER.warn("Error reading bundled companion interaction packs.", e);
            return 0;
        }
    }

    private static int loadUserPacks() {
        // User packs live under the loader's config directory; a missing folder simply means no
        // user packs.
        Path dir = FabricLoader.getInstance().getConfigDir().resolve(PACK_CONFIG_DIR);
        if (Files.notExists(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(dir, 1)) {
            int[] loaded = {0};
            files
                .filter(p -> p.toString().endsWith(".json"))
                .forEach(p -> loaded[0] += loadPackFromPath(p));
            return loaded[0];
        } catch (IOException e) {
            CoreCompanionMod.LOGGER.warn("Error reading user interaction packs.", e);
            return 0;
        }
    }

    private static int loadPackFromPath(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            // Only the file name is passed on, for use in log messages.
            return loadPackFromStream(in, path.getFileName().toString());
        } catch (IOException e) {
            CoreCompanionMod.LOGGER.warn("Could not read interaction pack '{}': {}", path.getFileName(), e.getMessage());
            return 0;
        }
    }

    private static int loadPackFromStream(InputStream in, String sourceName) {
        InteractionPackJson pack;
        try {
            // Any exception from Gson, whether bad syntax or a mismatched type, skips the whole
            // file. Keys absent from an entry keep the field defaults declared in EntryJson, such
            // as a range of 4.0 and 60 cooldown ticks.
            pack = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), InteractionPackJson.class);
        } catch (Exception e) {
            CoreCompanionMod.LOGGER.warn("Malformed interaction pack '{}': {}", sourceName, e.getMessage());
            return 0;
        }

        // Gson returns null for an empty file, which is treated like a pack with no interactions.
        if (pack == null || pack.interactions == null) {
            return 0;
        }

        int loaded = 0;
        for (InteractionPackJson.EntryJson entry : pack.interactions) {
            // Entries without an id or displayName are dropped silently and are not counted in the
            // total.
            if (entry == null || entry.id == null || entry.displayName == null) {
                continue;
            }

            // Resolve emote ID — priority: explicit emoteId > inline emote.id
            String emoteId = entry.emoteId;
            // A non-blank emoteId wins. Example: emoteId "wave" with an inline emote.id of "hug"
            // uses "wave", while a blank emoteId with the same inline emote uses "hug".
            if ((emoteId == null || emoteId.isBlank()) && entry.emote != null && entry.emote.id != null
                    && !entry.emote.id.isBlank()) {
                emoteId = entry.emote.id;
            }

            RelationshipLevel rel = parseRelationshipLevel(entry.minRelationship);

            // A missing category falls back to "emote"; range, cooldown, consent and action values
            // are taken from the entry as parsed.
            InteractionDefinition def = new InteractionDefinition(entry.id,
                    entry.displayName,
                    entry.category != null ? entry.category : "emote",
                    entry.range, entry.cooldownTicks, rel,
                    emoteId,
                    entry.requiresConsent,
                    entry.configToggle,
                    entry.actionCommand);

            InteractionRegistry.register(def);

            // Register inline emote definition if provided
            if (entry.emote != null && entry.emote.id != null) {
                EmoteRegistry.register(new EmoteDefinition(entry.emote.id, entry.emote.durationTicks,
                        entry.emote.lockMovement, entry.emote.playerMirror));
            }

            loaded++;
        }

        // Files that yield no usable entries produce no info log.
        if (loaded > 0) {
            CoreCompanionMod.LOGGER.info("Loaded {} interaction(s) from pack '{}'.", loaded, sourceName);
        }
        return loaded;
    }

    /**
     * Matching trims the text and ignores case against the enum names. Example: " Close " gives
     * CLOSE. Null or unknown text such as "best" gives FRIEND, the same as the EntryJson default.
     */
    private static RelationshipLevel parseRelationshipLevel(String s) {
        if (s == null) {
            return RelationshipLevel.FRIEND;
        }
        for (RelationshipLevel level : RelationshipLevel.values()) {
            if (level.name().equalsIgnoreCase(s.trim())) {
                return level;
            }
        }
        return RelationshipLevel.FRIEND;
    }

    public record LoadReport(int builtinInteractions, int userInteractions) {
        /**
         * Negative counts are clamped to zero. Example: 3 bundled and 2 user give a total of 5,
         * and summary gives "5 interaction(s) loaded (3 bundled, 2 user pack)."
         */
        public int total() {
            return Math.max(0, builtinInteractions) + Math.max(0, userInteractions);
        }

        public String summary() {
            return total() + " interaction(s) loaded (" + Math.max(0, builtinInteractions) + " bundled, "
                    + Math.max(0, userInteractions) + " user pack).";
        }
    }
}
