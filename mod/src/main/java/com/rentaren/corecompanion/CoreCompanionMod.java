/*
 * Bootstraps the mod: on initialization it prepares an empty Baritone settings file, registers
 * content, loads saved memory and relationship data, registers built-in interactions and emotes,
 * loads interaction packs, then loads configuration and registers networking, commands and event
 * hooks. The active config, LLM config, Ollama client and LLM provider live in volatile static
 * fields. Only the synchronized reload and apply methods write them, and each ends in
 * rebuildClients. That method either keeps the current Ollama transport or swaps in new clients
 * and closes the replaced ones on daemon threads.
 */
package com.rentaren.corecompanion;

import com.rentaren.corecompanion.chat.CoreCompanionChatEvents;
import com.rentaren.corecompanion.command.CoreCompanionCommands;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.emote.EmoteRegistry;
import com.rentaren.corecompanion.entity.CompanionHandholdAttachments;
import com.rentaren.corecompanion.entity.ModEntities;
import com.rentaren.corecompanion.event.CoreCompanionServerEvents;
import com.rentaren.corecompanion.interaction.InteractionRegistry;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.pack.InteractionPackLoader;
import com.rentaren.corecompanion.item.ModItems;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.ollama.CircuitBreakerLlmProvider;
import com.rentaren.corecompanion.ollama.LlmCircuitBreaker;
import com.rentaren.corecompanion.ollama.LlmConfig;
import com.rentaren.corecompanion.ollama.LlmProvider;
import com.rentaren.corecompanion.ollama.OllamaClient;
import com.rentaren.corecompanion.ollama.OpenAiClient;
import com.rentaren.corecompanion.screen.ModScreenHandlers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CoreCompanionMod implements ModInitializer {
    public static final String MOD_ID = "core_companion";
    public static final String LEGACY_MISSPELLED_MOD_ID = "core_compaion";
    public static final String LEGACY_SAVED_WORLD_MOD_ID = "ai_companion";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final String BARITONE_SETTINGS_DIR = "baritone";
    private static final String BARITONE_SETTINGS_FILE = "settings.txt";

    /**
     * Written only inside synchronized methods, since rebuildClients is private and only they call
     * it; volatile lets the unsynchronized static accessors see the latest reference without
     * taking the lock.
     */
    private static volatile CoreCompanionConfig config;
    private static volatile OllamaClient ollamaClient;
    private static volatile LlmConfig llmConfig;
    private static volatile LlmProvider llm;

    @Override
    public void onInitialize() {
        ensureBaritoneSettingsFile();
        CompanionHandholdAttachments.register();
        ModItems.register();
        ModEntities.register();
        ModScreenHandlers.register();

        CompanionPersistentMemory.load();
        InteractionRelationshipTracker.load();

        InteractionRegistry.registerBuiltins();
        EmoteRegistry.registerBuiltins();

        InteractionPackLoader.loadAll();

        // Fills config, llmConfig, ollamaClient and llm before the networking, command, chat and
        // server event hooks are registered.
        reloadConfig();
        CoreCompanionNetworking.register();
        CoreCompanionCommands.register();
        CoreCompanionChatEvents.register();
        CoreCompanionServerEvents.register();
        LOGGER.info("CoreCompanion initialized.");
    }

    public static synchronized void reloadConfig() {
        config = CoreCompanionConfig.load();
        llmConfig = LlmConfig.load();
        rebuildClients();
    }

    /** Applies an edited config without reloading it from disk. */
    public static synchronized void applyConfig(CoreCompanionConfig updatedConfig) {
        config = CoreCompanionConfig.sanitize(updatedConfig);
        rebuildClients();
    }

    /**
     * Reuses the existing Ollama transport when nothing relevant changed; otherwise swaps in freshly built
     * clients and closes the replaced ones in the background.
     */
    private static void rebuildClients() {
        // With no LLM config loaded, the defaults are structured output on, OpenAI off and circuit
        // breaker on.
        boolean structuredOutput = llmConfig == null || llmConfig.structuredOutputEnabled();
        boolean useOpenAi = llmConfig != null && llmConfig.usesOpenAiLlm();
        boolean circuitBreaker = llmConfig == null || llmConfig.circuitBreakerEnabled();
        // On the reuse path only the new config is pushed into the existing client, and llm keeps
        // its current object and wrapping.
        if (canReuseOllamaTransport(ollamaClient, llm, config, useOpenAi, structuredOutput, circuitBreaker)) {
            ollamaClient.updateConfig(config);
            return;
        }

        OllamaClient oldOllamaClient = ollamaClient;
        // Unwrapped so the comparison below works against the raw client; the breaker wrapper
        // itself is never closed, only what it delegates to.
        LlmProvider oldLlm = unwrap(llm);

        // An Ollama client is built even when OpenAI is selected, so ollamaClient() is non-null
        // after any rebuild that reaches this line.
        OllamaClient newOllamaClient = new OllamaClient(config, structuredOutput);
        ollamaClient = newOllamaClient;
        LlmProvider provider;
        if (useOpenAi) {
            provider = new OpenAiClient(config, llmConfig.openAiBaseUrl(), llmConfig.openAiApiKey(),
                llmConfig.openAiModel(), structuredOutput);
            LOGGER.info("CoreCompanion LLM provider: OpenAI-compatible ({} @ {}).", llmConfig.openAiModel(),
                llmConfig.openAiBaseUrl());
        } else {
            provider = newOllamaClient;
        }
        // The breaker gets the fixed threshold of 4 and open time of 20,000 ms, and reads
        // wall-clock time through the supplied clock.
        llm = circuitBreaker
            ? new CircuitBreakerLlmProvider(provider, new LlmCircuitBreaker(LLM_CIRCUIT_FAILURE_THRESHOLD,
            LLM_CIRCUIT_OPEN_MILLIS), System::currentTimeMillis)
            : provider;
        closeProviderAsync(oldOllamaClient);
        // Avoids closing one object twice. For example, if the old llm was a breaker around the
        // old Ollama client, unwrap yields that same client, so only the close above runs; if it
        // was an OpenAI client, both are closed.
        if (oldLlm != oldOllamaClient) {
            closeProviderAsync(oldLlm);
        }
    }

    private static final int LLM_CIRCUIT_FAILURE_THRESHOLD = 4;
    private static final long LLM_CIRCUIT_OPEN_MILLIS = 20_000L;

    /**
     * Strips only one wrapper layer.
     */
    private static LlmProvider unwrap(LlmProvider provider) {
        return provider instanceof CircuitBreakerLlmProvider breaker ? breaker.delegate() : provider;
    }

    /**
     * Reuse needs several things at once. Both client and config must exist, OpenAI must be off,
     * and the current provider must be this Ollama client, wrapped exactly when the breaker is
     * wanted. The structured-output flag must also match, and the configured timeout must equal
     * the client's connect timeout. For example, changing timeoutSeconds from 30 to 60 fails the
     * last check and forces a fresh client; other config edits reach the client via updateConfig.
     */
    static boolean canReuseOllamaTransport(OllamaClient ollamaClient, LlmProvider llm, CoreCompanionConfig config,
                                           boolean useOpenAi, boolean structuredOutput, boolean circuitBreaker) {
        return ollamaClient != null && config != null && !useOpenAi && unwrap(llm) == ollamaClient
            && llm instanceof CircuitBreakerLlmProvider == circuitBreaker
            && structuredOutput == ollamaClient.structuredOutputEnabled()
            && config.timeoutSeconds() == ollamaClient.connectTimeoutSeconds();
    }

    /**
     * The caller returns without waiting. Runtime errors from close are logged at debug level and
     * dropped, and the daemon flag keeps the thread from holding the JVM open.
     */
    private static void closeProviderAsync(LlmProvider provider) {
        if (provider == null) {
            return;
        }
        Thread closer = new Thread(() -> {
            try {
                provider.close();
            } catch (RuntimeException error) {
                LOGGER.debug("Ignoring error while closing a replaced LLM client.", error);
            }
        }, "core-companion-llm-client-close");
        closer.setDaemon(true);
        closer.start();
    }

    public static CoreCompanionConfig config() {
        return config;
    }

    public static LlmConfig llmConfig() {
        return llmConfig;
    }

    /**
     * Applies an edited combined config (Ollama + LLM backend), saves the updated LLM config,
     * then rebuilds the clients.
     */
    public static synchronized void applyConfigAndLlm(CoreCompanionConfig updatedConfig, String llmProvider,
                                                      String openAiBaseUrl, String openAiApiKey, String openAiModel,
                                                      String ttsProvider, String openAiTtsVoice,
                                                      String elevenLabsApiKey, String elevenLabsVoiceId) {
        config = CoreCompanionConfig.sanitize(updatedConfig);
        // Edits go into next, which is published only after save returns. If save throws,
        // llmConfig keeps its old value and no rebuild runs, although config was already replaced
        // above.
        LlmConfig next = llmConfig == null ? LlmConfig.load() : llmConfig.copy();
        next.apply(llmProvider, openAiBaseUrl, openAiApiKey, openAiModel, ttsProvider, openAiTtsVoice,
            elevenLabsApiKey, elevenLabsVoiceId);
        next.save();
        llmConfig = next;
        rebuildClients();
    }

    public static LlmProvider llm() {
        return llm;
    }

    public static OllamaClient ollamaClient() {
        return ollamaClient;
    }

    /**
     * Creates baritone/settings.txt under the game directory only if it is absent, leaving an
     * existing file untouched. IO failures are logged rather than thrown, so initialization
     * carries on.
     */
    private static void ensureBaritoneSettingsFile() {
        Path settingsPath = FabricLoader.getInstance().getGameDir()
            .resolve(BARITONE_SETTINGS_DIR)
            .resolve(BARITONE_SETTINGS_FILE);
        try {
            Files.createDirectories(settingsPath.getParent());
            if (!Files.exists(settingsPath)) {
                Files.createFile(settingsPath);
            }
        } catch (IOException error) {
            LOGGER.warn("Could not prepare Baritone settings file {}.", settingsPath, error);
        }
    }
}
