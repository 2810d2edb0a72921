/*
 * Holds LLM and TTS provider settings that Gson maps field by field to and from a JSON file in the
 * Fabric config directory. load writes a defaults file when none exists. Otherwise it parses the
 * file and sanitizes the result, falling back to defaults on any read or parse error. apply
 * overwrites the user-editable fields and sanitizes again. save writes the current fields back,
 * and copy returns a separate instance with the same values.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rentaren.corecompanion.CoreCompanionMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

public final class LlmConfig {
    /**
     * The private field names serve as the JSON keys. Keys missing from the file keep the field
     * initializers, because Gson builds the object through the no-arg constructor.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "core_companion_providers.json";

    private String llmProvider = "ollama";
    private boolean structuredOutputEnabled = true;
    private boolean structuredChatEnabled = false;
    private boolean circuitBreakerEnabled = true;
    private String openAiBaseUrl = "https://api.openai.com/v1";
    private String openAiApiKey = "";
    private String openAiModel = "gpt-4o-mini";
    private String ttsProvider = "off";
    private String openAiTtsModel = "gpt-4o-mini-tts";
    private String openAiTtsVoice = "alloy";
    private String elevenLabsApiKey = "";
    private String elevenLabsVoiceId = "";

    private LlmConfig() {
    }

    public static LlmConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE);
        // Only a missing file is created here. An empty file parses to null and yields in-memory
        // defaults without writing anything.
        if (Files.notExists(path)) {
            LlmConfig fresh = new LlmConfig();
            fresh.save(path);
            return fresh;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            LlmConfig loaded = GSON.fromJson(reader, LlmConfig.class);
            // sanitized touches only the strings. The three booleans are used exactly as parsed.
            return loaded == null ? new LlmConfig() : loaded.sanitized();
        } catch (Exception error) {
            // The unreadable file is left on disk unchanged; only a later save call overwrites it.
            CoreCompanionMod.LOGGER.warn("Could not read {}; using local Ollama defaults.", FILE, error);
            return new LlmConfig();
        }
    }

    /**
     * Providers are trimmed and lowercased, so " OpenAI " becomes "openai", the value
     * usesOpenAiLlm compares against. URLs, models and voice names are trimmed with case kept, and
     * blanks fall back to their defaults. Keys and the voice id turn null into "" and may stay
     * empty.
     */
    private LlmConfig sanitized() {
        llmProvider = normalize(llmProvider, "ollama");
        ttsProvider = normalize(ttsProvider, "off");
        openAiBaseUrl = blankToDefault(openAiBaseUrl, "https://api.openai.com/v1");
        openAiModel = blankToDefault(openAiModel, "gpt-4o-mini");
        openAiTtsModel = blankToDefault(openAiTtsModel, "gpt-4o-mini-tts");
        openAiTtsVoice = blankToDefault(openAiTtsVoice, "alloy");
        openAiApiKey = openAiApiKey == null ? "" : openAiApiKey.trim();
        elevenLabsApiKey = elevenLabsApiKey == null ? "" : elevenLabsApiKey.trim();
        elevenLabsVoiceId = elevenLabsVoiceId == null ? "" : elevenLabsVoiceId.trim();
        return this;
    }

    public void save() {
        save(FabricLoader.getInstance().getConfigDir().resolve(FILE));
    }

    /**
     * Parent directories are created first. Any failure is only logged, so the caller gets no
     * signal that the write failed.
     */
    private void save(Path path) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (Exception error) {
            CoreCompanionMod.LOGGER.warn("Could not write {}.", FILE, error);
        }
    }

    /**
     * Leaves the three booleans and openAiTtsModel as they are, and does not persist: call save
     * afterwards. Null or padded arguments are normalized by sanitized.
     */
    public void apply(
            String llmProvider,
            String openAiBaseUrl,
            String openAiApiKey,
            String openAiModel,
            String ttsProvider,
            String openAiTtsVoice,
            String elevenLabsApiKey,
            String elevenLabsVoiceId
    ) {
        this.llmProvider = llmProvider;
        this.openAiBaseUrl = openAiBaseUrl;
        this.openAiApiKey = openAiApiKey;
        this.openAiModel = openAiModel;
        this.ttsProvider = ttsProvider;
        this.openAiTtsVoice = openAiTtsVoice;
        this.elevenLabsApiKey = elevenLabsApiKey;
        this.elevenLabsVoiceId = elevenLabsVoiceId;
        sanitized();
    }

    /**
     * Every field is copied by hand, so a new field must be added here too or copies will carry
     * its default.
     */
    public LlmConfig copy() {
        LlmConfig copy = new LlmConfig();
        copy.llmProvider = llmProvider;
        copy.structuredOutputEnabled = structuredOutputEnabled;
        copy.structuredChatEnabled = structuredChatEnabled;
        copy.circuitBreakerEnabled = circuitBreakerEnabled;
        copy.openAiBaseUrl = openAiBaseUrl;
        copy.openAiApiKey = openAiApiKey;
        copy.openAiModel = openAiModel;
        copy.ttsProvider = ttsProvider;
        copy.openAiTtsModel = openAiTtsModel;
        copy.openAiTtsVoice = openAiTtsVoice;
        copy.elevenLabsApiKey = elevenLabsApiKey;
        copy.elevenLabsVoiceId = elevenLabsVoiceId;
        return copy;
    }

    /**
     * Unlike blankToDefault, this also lowercases, because provider names are compared by exact
     * match.
     */
    private static String normalize(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static String blankToDefault(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    public String llmProvider() {
        return llmProvider;
    }

    public boolean structuredOutputEnabled() {
        return structuredOutputEnabled;
    }

    public boolean structuredChatEnabled() {
        return structuredChatEnabled;
    }

    public boolean circuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    /**
     * Any other provider string, including an unknown name, counts as not OpenAI.
     */
    public boolean usesOpenAiLlm() {
        return "openai".equals(llmProvider);
    }

    public String openAiBaseUrl() {
        return openAiBaseUrl;
    }

    public String openAiApiKey() {
        return openAiApiKey;
    }

    public String openAiModel() {
        return openAiModel;
    }

    public String ttsProvider() {
        return ttsProvider;
    }

    public String openAiTtsModel() {
        return openAiTtsModel;
    }

    public String openAiTtsVoice() {
        return openAiTtsVoice;
    }

    public String elevenLabsApiKey() {
        return elevenLabsApiKey;
    }

    public String elevenLabsVoiceId() {
        return elevenLabsVoiceId;
    }
}
