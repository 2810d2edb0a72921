package com.rentaren.corecompanion.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.ModEntities;
import com.rentaren.corecompanion.ollama.CircuitBreakerLlmProvider;
import com.rentaren.corecompanion.ollama.OpenAiClient;
import com.rentaren.corecompanion.screen.ModScreenHandlers;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3929;

import org.junit.jupiter.api.Test;

/** Job 1: the start sanitizes and saves the config files, wraps the LLM in the circuit breaker and runs the client's init. */
class StartConfigTest {
    @Test
    void theStartSanitizesTheConfigWrapsTheLlmAndInitsTheClient() throws Throwable {
        Path config = InHost.runDir().resolve("config");
        Files.createDirectories(config);
        // A file from before character presets (no characterPreset key), with values out of range or unknown.
        Files.writeString(config.resolve("core_companion.json"), """
            {"companionName": "  ", "temperature": 9.5, "chatLength": 999, "thinkingLevel": "bogus",
             "memorySummaryMinEvents": 10, "memorySummaryMaxEvents": 4, "speechToTextMode": "carrier-pigeon"}""");
        // Padding and letter case around the provider name are ignored.
        Files.writeString(config.resolve("core_companion_providers.json"), "{\"llmProvider\": \"  OpenAI \"}");
        InHost.run(StartConfigTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        JsonObject saved = JsonParser.parseString(Files.readString(
            FabricLoader.getInstance().getConfigDir().resolve("core_companion.json"))).getAsJsonObject();
        // Each invalid value is saved back in the replaced form checked here.
        assertEquals("Companion", saved.get("companionName").getAsString());
        assertEquals(0.8, saved.get("temperature").getAsDouble());
        assertEquals(6, saved.get("chatLength").getAsInt());
        assertEquals("medium", saved.get("thinkingLevel").getAsString());
        // Where the maximum fell below the minimum of 10, the maximum is raised to 10.
        assertEquals(10, saved.get("memorySummaryMaxEvents").getAsInt());
        assertEquals(CoreCompanionConfig.SpeechToTextMode.WHISPER_CPP.configValue(), saved.get("speechToTextMode").getAsString());
        // A file with no preset key starts as female.
        assertEquals("female", saved.get("characterPreset").getAsString());
        // Keys the file lacked are written with the values in use.
        assertFalse(saved.get("voiceInput").getAsBoolean());
        // The config in use matches what was saved.
        assertEquals(0.8, CoreCompanionMod.config().temperature());

        // "  OpenAI " reads as the OpenAI-compatible provider, behind the circuit breaker.
        CircuitBreakerLlmProvider llm = assertInstanceOf(CircuitBreakerLlmProvider.class, CoreCompanionMod.llm());
        assertInstanceOf(OpenAiClient.class, llm.delegate());

        // The client's init: renderer and screen registered, the voice key bound and ticked, the HUD drawn.
        assertTrue(EntityRendererRegistry.FACTORIES.containsKey(ModEntities.COMPANION));
        assertTrue(class_3929.PROVIDERS.containsKey(ModScreenHandlers.COMPANION_INVENTORY));
        // V is bound, and voiceInput is false, so the key only reports that it is off.
        assertTrue(host.type("!key V").contains("voice input is disabled in config"));
        host.type("/corecompanion spawn");
        String hud = host.type("!hud");
        // With her spawned, the HUD shows her name.
        assertTrue(hud.contains("[hud]\n  Companion\n"), hud);
    }
}
