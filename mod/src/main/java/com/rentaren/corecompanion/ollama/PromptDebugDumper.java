/*
 * Writes prompt text and request JSON into a debug folder under the Fabric config directory, but
 * only while the mod config enables prompt debug dumps. Both public writers go through write,
 * which cleans the name, works out the target path and returns it whether or not anything was
 * written. Each dump overwrites the file of the same name and also a shared "latest" file for its
 * kind.
 */
package com.rentaren.corecompanion.ollama;

import com.rentaren.corecompanion.CoreCompanionMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

public final class PromptDebugDumper {
    private static final String DEBUG_DIR = "core_companion/debug_prompts";

    private PromptDebugDumper() {
    }

    public static Path debugDirectory() {
        return FabricLoader.getInstance().getConfigDir().resolve(DEBUG_DIR);
    }

    /**
     * A null prompt is dumped as empty text. The header records the cleaned name and the current
     * Instant.
     */
    public static Path writePrompt(String name, String prompt) {
        String body = prompt == null ? "" : prompt;
        return write(name, ".txt", """
                CoreCompanion prompt debug dump
                Name: %s
                Generated: %s

                --- PROMPT START ---
                %s
                --- PROMPT END ---
                """.formatted(safeName(name), Instant.now(), body));
    }

    public static Path writeRequest(String name, String requestJson) {
        // A null request is dumped as "{}".
        return write(name, ".json", requestJson == null ? "{}" : requestJson);
    }

    private static Path write(String name, String extension, String contents) {
        Path directory = debugDirectory();
        String fileName = safeName(name) + extension;
        Path target = directory.resolve(fileName);
        // The path is returned even when dumps are off or the config is not yet loaded, so a
        // returned path does not prove the file exists.
        if (CoreCompanionMod.config() == null || !CoreCompanionMod.config().promptDebugDumpsEnabled()) {
            return target;
        }
        try {
            Files.createDirectories(directory);
            Files.writeString(target, contents, StandardCharsets.UTF_8);
            if (extension.equals(".txt")) {
                // The latest files are overwritten by every dump of their kind.
                // latest_ollama_request.json also receives OpenAiClient's requests, both text and
                // vision.
                Files.writeString(directory.resolve("latest_prompt.txt"), contents, StandardCharsets.UTF_8);
            } else if (extension.equals(".json")) {
                Files.writeString(directory.resolve("latest_ollama_request.json"), contents, StandardCharsets.UTF_8);
            }
        } catch (IOException error) {
            // IO errors are only logged, so a failed dump never breaks the request that triggered
            // it.
            CoreCompanionMod.LOGGER.warn("Could not write CoreCompanion prompt debug file {}.", target, error);
        }
        return target;
    }

    private static String safeName(String name) {
        String cleaned = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        // " Last OpenAI Request! " becomes "last openai request!", then "last_openai_request_",
        // then "last_openai_request" once edge underscores are stripped. Dots and slashes also
        // become underscores, which keeps the file inside the debug directory, and an empty result
        // falls back to "prompt".
        cleaned = cleaned.replaceAll("[^a-z0-9_\\-]+", "_").replaceAll("_+", "_");
        cleaned = cleaned.replaceAll("^_+|_+$", "");
        return cleaned.isBlank() ? "prompt" : cleaned;
    }
}
