package com.rentaren.corecompanion.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.llm.LlmStandInServer;

class LlmClientsTest {
    private static final JsonObject DECISION = JsonSchemas.object()
        .stringEnum("action", List.of("none", "retaliate", "praise"))
        .integer("hits", 0, 2)
        .string("speech")
        .build();

    @TempDir
    static Path configDir;
    private static LlmStandInServer server;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("fabric.configDir", configDir.toString());
        server = LlmStandInServer.start(0);
        Files.writeString(configDir.resolve("core_companion.json"), "{\"ollamaUrl\":\"" + server.url() + "\"}");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    private static void assertDecision(String reply) {
        JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
        assertTrue(List.of("none", "retaliate", "praise").contains(json.get("action").getAsString()));
        int hits = json.get("hits").getAsInt();
        assertTrue(hits >= 0 && hits <= 2);
        assertTrue(json.get("speech").isJsonPrimitive());
    }

    @Test
    void ollamaIsTheDefaultProviderAndAnswersFromTheMessage() throws Exception {
        Files.deleteIfExists(configDir.resolve("core_companion_providers.json"));
        CoreCompanionMod.reloadConfig();
        LlmProvider llm = CoreCompanionMod.llm();
        assertInstanceOf(OllamaClient.class, ((CircuitBreakerLlmProvider) llm).delegate());
        assertTrue(llm.generate("Player's latest message: hello").contains("hello"));
        assertDecision(llm.generateStructured("Decide.", "Player's latest message: praise me", DECISION, "decision"));
    }

    @Test
    void openAiProviderIsUsedWhenTheProvidersFileSaysSo() throws Exception {
        Files.writeString(configDir.resolve("core_companion_providers.json"),
            "{\"llmProvider\":\"openai\",\"openAiBaseUrl\":\"" + server.url() + "/v1\"}");
        try {
            CoreCompanionMod.reloadConfig();
            LlmProvider llm = CoreCompanionMod.llm();
            assertInstanceOf(OpenAiClient.class, ((CircuitBreakerLlmProvider) llm).delegate());
            assertTrue(llm.generateWithSystem("You are a companion.", "Player's latest message: good morning").contains("good morning"));
            assertDecision(llm.generateStructured("Decide.", "Player's latest message: none", DECISION, "decision"));
        } finally {
            Files.deleteIfExists(configDir.resolve("core_companion_providers.json"));
        }
    }

    @Test
    void breakerOpensAfterRepeatedFailuresAgainstAClosedPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CoreCompanionConfig config = CoreCompanionConfig.defaults().toBuilder().ollamaUrl("http://127.0.0.1:" + port).buildSanitized();
        LlmCircuitBreaker breaker = new LlmCircuitBreaker(4, 20_000L);
        CircuitBreakerLlmProvider llm = new CircuitBreakerLlmProvider(new OllamaClient(config), breaker, () -> 1_000L);
        for (int i = 0; i < 4; i++) {
            RuntimeException error = assertThrows(RuntimeException.class, () -> llm.generate("hi"));
            assertTrue(OllamaSetupNotice.isUnreachable(error), error.toString());
        }
        assertEquals(LlmCircuitBreaker.State.OPEN, breaker.state());
        OllamaException open = assertThrows(OllamaException.class, () -> llm.generate("hi"));
        assertTrue(open.getMessage().contains("circuit open"));
    }

    @Test
    void modelPullReportsProgressUpToSuccess() {
        CoreCompanionConfig config = CoreCompanionConfig.defaults().toBuilder().ollamaUrl(server.url()).buildSanitized();
        List<OllamaClient.PullUpdate> updates = new ArrayList<>();
        new OllamaClient(config).pullConfiguredModel(updates::add);
        assertTrue(updates.stream().anyMatch(OllamaClient.PullUpdate::hasProgress));
        assertTrue(updates.getLast().success());
        assertEquals(100, updates.stream().filter(OllamaClient.PullUpdate::hasProgress).mapToInt(OllamaClient.PullUpdate::percent).max().orElse(0));
    }
}
