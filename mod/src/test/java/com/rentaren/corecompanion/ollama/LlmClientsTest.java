/*
 * Runs the Ollama client against a local Loopback server whose reply each test sets through the
 * shared answer field. Setup points the mod's config file at that server before any test reloads
 * the config, so the mod-level provider talks to it. The tests check the structured request and
 * the parsed reply, the errors for a missing message and for a pull stream cut short, and that the
 * circuit breaker opens after repeated connection failures.
 */
package com.rentaren.corecompanion.ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.Loopback;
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

/** The Ollama client against the test's own server: what it makes of replies, pulls and failures. (OpenAI: StartConfigTest.) */
class LlmClientsTest {
    /**
     * A schema with one string-enum field; the first test checks that it is sent unchanged as the
     * request's format.
     */
    private static final JsonObject DECISION = JsonSchemas.object().stringEnum("action", List.of("none", "praise")).build();

    @TempDir
    static Path configDir;
    /**
     * Read by the server's request handler, which may run on another thread, so it is volatile;
     * each test sets it just before the call it answers.
     */
    private static volatile Loopback.Answer answer;
    private static Loopback server;

    @BeforeAll
    static void start() throws Exception {
        // Must be set before reloadConfig runs, so that the mod looks for core_companion.json in
        // the temporary directory.
        System.setProperty("fabric.configDir", configDir.toString());
        // The handler returns whatever answer holds when the request arrives, so later assignments
        // change the reply without a new server.
        server = new Loopback(request -> answer);
        Files.writeString(configDir.resolve("core_companion.json"), "{\"ollamaUrl\":\"" + server.url() + "\"}");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void ollamaIsTheDefaultProviderSendsTheSchemaAndReadsTheMessage() {
        // Rereads the config written in start, so the provider uses the loopback URL.
        CoreCompanionMod.reloadConfig();
        LlmProvider llm = CoreCompanionMod.llm();
        // The provider is wrapped in a circuit breaker, and its delegate is the Ollama client by
        // default.
        assertInstanceOf(OllamaClient.class, ((CircuitBreakerLlmProvider) llm).delegate());
        answer = Loopback.ollamaChat("  {\"action\":\"praise\"}\n");
        // The reply content has whitespace around it, and the client returns it trimmed.
        assertEquals("{\"action\":\"praise\"}", llm.generateStructured("Decide.", "praise me", DECISION, "decision"));
        assertEquals(DECISION, JsonParser.parseString(server.requests.getLast().body()).getAsJsonObject().get("format"));

        // A reply with no message field must raise OllamaException rather than return an empty
        // result.
        answer = Loopback.Answer.json("{\"done\":true}");
        OllamaException missing = assertThrows(OllamaException.class, () -> llm.generate("hi"));
        assertTrue(missing.getMessage().contains("did not include a message"), missing.getMessage());
    }

    @Test
    void breakerOpensAfterRepeatedFailuresAgainstAClosedPort() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so every connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CoreCompanionConfig config = CoreCompanionConfig.defaults().toBuilder().ollamaUrl("http://127.0.0.1:" + port).buildSanitized();
        // Four failures open the breaker; the clock given below always returns 1000 ms, so no open
        // period can run out during the test.
        LlmCircuitBreaker breaker = new LlmCircuitBreaker(4, 20_000L);
        CircuitBreakerLlmProvider llm = new CircuitBreakerLlmProvider(new OllamaClient(config), breaker, () -> 1_000L);
        for (int i = 0; i < 4; i++) {
            RuntimeException error = assertThrows(RuntimeException.class, () -> llm.generate("hi"));
            // Each failure must be one the setup notice classes as unreachable.
            assertTrue(OllamaSetupNotice.isUnreachable(error), error.toString());
        }
        assertEquals(LlmCircuitBreaker.State.OPEN, breaker.state());
        // The fifth call is refused by the open breaker itself, without trying the port.
        OllamaException open = assertThrows(OllamaException.class, () -> llm.generate("hi"));
        assertTrue(open.getMessage().contains("circuit open"));
    }

    @Test
    void modelPullReportsEachLineAndAStreamWithoutSuccessFails() {
        // Built directly from the defaults with the loopback URL, with no breaker around it.
        OllamaClient client = new OllamaClient(CoreCompanionConfig.defaults().toBuilder().ollamaUrl(server.url()).buildSanitized());
        List<OllamaClient.PullUpdate> updates = new ArrayList<>();
        // Two newline-separated JSON lines: 30 of 120 gives 25 percent for the first update, and
        // the second reports success.
        answer = Loopback.Answer.json("{\"status\":\"pulling\",\"completed\":30,\"total\":120}\n{\"status\":\"success\"}\n");
        client.pullConfiguredModel(updates::add);
        assertEquals(25, updates.getFirst().percent());
        assertTrue(updates.getLast().success());

        // The stream ends without a success line, so the pull must fail.
        answer = Loopback.Answer.json("{\"status\":\"pulling\",\"completed\":30,\"total\":120}\n");
        OllamaException cut = assertThrows(OllamaException.class, () -> client.pullConfiguredModel(updates::add));
        assertTrue(cut.getMessage().contains("ended before it finished"), cut.getMessage());
    }
}
