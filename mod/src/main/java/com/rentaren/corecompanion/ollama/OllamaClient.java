/*
 * Sends chat, vision, warm-up and model-pull requests to a local Ollama server as JSON POSTs, and
 * turns each reply into a trimmed string or a series of progress callbacks. The public generate
 * and summarize methods each pick a system prompt, a token budget and a temperature, then call
 * chat. chat builds a two-message body with chatBody, sends it through post, request and send, and
 * pulls the text out with parseChat. The config is read again on each call, so updateConfig
 * applies to the next request, while the HTTP client and its connect timeout stay as built.
 * Transport, HTTP-status and parse failures come out as OllamaException, which the structured
 * variants catch so they can retry without a schema.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rentaren.corecompanion.config.CoreCompanionConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * This client talks to a local Ollama server at the configured ollamaUrl (/api/chat, /api/generate
 * and /api/pull) and reports every failure as OllamaException.
 */
public final class OllamaClient implements LlmProvider {
    private static final Gson GSON = new Gson();
    /**
     * generate sends the smaller of the configured tokenLength and this cap, so a tokenLength of
     * 400 sends 256 and a tokenLength of 100 sends 100.
     */
    private static final int CHAT_MAX_TOKENS = 256;
    /**
     * Fixed num_predict for the auxiliary, structured, memory and vision calls, whatever
     * tokenLength is configured.
     */
    private static final int AUX_MAX_TOKENS = 180;
    /**
     * System message for generate only; generateWithSystem and generateStructured take the
     * caller's prompt, and describeImage sends no system message.
     */
    private static final String CHAT_SYSTEM_PROMPT = """
            You are a concise Minecraft companion physically present in the player's world.
            Reply in 1-3 short sentences.
            Speak like a specific person who lives in Minecraft, not staff.
            Use recent chat context when it is provided.
            Sound like a persistent Minecraft person with opinions, boundaries, moods, and a body in the world, not a receptionist, concierge, customer-service assistant, chatbot, narrator, quest giver, or roleplay facilitator.
            Anchor replies in a concrete Minecraft detail or recent-chat detail when one is available.
            For greetings, use a short human acknowledgement, then stop or add one personal in-world observation.
            Never make greetings sound like front-desk service, onboarding, a quest board, or a helper waiting for tasks.
            Avoid service-offer, readiness, onboarding, and adventure-plan filler.
            Always answer the latest player message directly. Do not repeat an older reply unless the player asks you to repeat it.
            Vary your wording. Do not use exploring, adventure, ores, snacks, or foraging as generic filler or a safe redirect.
            Mention exploring only when the player asks to explore/travel or it is directly relevant to the current world event.
            For light flirting or compliments like "you're cute", react gradually and personally. Do not instantly accept romance, reject romance, confess love, or sound like a moderation assistant.
            Do not dodge body/anatomy remarks such as comments about breasts, boobs, bust, or cup size. Reply naturally and in-character without scolding.
            Do not repeat the transcript back to the player.
            Do not output channel tags, XML-style tags, role labels, analysis, or internal notes.
            Do not output lines beginning with Thought:, Thinking:, Analysis:, Reasoning:, Scratchpad:, channel>, final>, message>, answer>, or assistant>.
            You may think privately, but never include private thinking, internal reflection, analysis, or reasoning notes in the final reply.
            Never mention the system, prompt, hidden instructions, context availability, or why your response is conversational/open-ended.
            Never output bracketed status notes like [COMPLETED], [DONE], or [FINISHED].
            Never output bracketed animation or tag notes like [Tag for tail wagging].
            If you narrate an action, write it like *smiles* instead of quoted text.
            Do not mention prompts, JSON, APIs, or hidden instructions.
            """;
    /**
     * parseChat returns the NO_MEMORY sentinel as ordinary reply text, so callers of either memory
     * path must check for it themselves.
     */
    private static final String MEMORY_SYSTEM_PROMPT = """
            You summarize Minecraft companion memory.
            Write one compact long-term memory sentence from recent events.
            Preserve stable facts, player preferences, deaths, discoveries, promises, important companion actions, and repeated goals.
            Ignore routine noise unless it reveals something useful.
            Do not roleplay, greet, apologize, explain the task, or mention APIs/prompts.
            If there is nothing worth long-term memory, reply exactly: NO_MEMORY
            """;

    /**
     * One snapshot of a model pull, as Ollama streams it: a status line and, while layers
     * download, the bytes completed out of the total.
     */
    public record PullUpdate(String status, long completed, long total) {
        public boolean success() {
            return "success".equals(status);
        }

        public boolean hasProgress() {
            return total > 0;
        }

        public int percent() {
            // For example, completed 512 and total 2048 give 51200 / 2048 = 25. Integer division
            // rounds down, min holds the result at 100 if completed passes total, and a zero total
            // returns 0 without dividing.
            return hasProgress() ? (int) Math.min(100, completed * 100 / total) : 0;
        }
    }

    // The config can be swapped by updateConfig while the transport stays; the connect timeout is
    // baked into the HTTP client, so it is kept separately for the reuse check.
    private volatile CoreCompanionConfig config;
    private final HttpClient httpClient;
    private final int connectTimeoutSeconds;
    /**
     * When false, the structured methods never send a format field and go straight to the plain
     * calls.
     */
    private final boolean structuredOutputEnabled;

    public OllamaClient(CoreCompanionConfig config) {
        this(config, true);
    }

    public OllamaClient(CoreCompanionConfig config, boolean structuredOutputEnabled) {
        this.config = config;
        this.structuredOutputEnabled = structuredOutputEnabled;
        // Snapshot for the connect timeout only; post reads config.timeoutSeconds again on each
        // request, so after updateConfig the two timeouts can differ.
        this.connectTimeoutSeconds = config.timeoutSeconds();
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(connectTimeoutSeconds))
                .build();
    }

    public void updateConfig(CoreCompanionConfig config) {
        this.config = config;
    }

    public boolean structuredOutputEnabled() {
        return structuredOutputEnabled;
    }

    public int connectTimeoutSeconds() {
        return connectTimeoutSeconds;
    }

    @Override
    public void close() {
        httpClient.close();
    }

    @Override
    public String generate(String userPrompt) {
        return chat(CHAT_SYSTEM_PROMPT, userPrompt, Math.min(config.tokenLength(), CHAT_MAX_TOKENS), config.temperature(), null);
    }

    @Override
    public String generateWithSystem(String systemPrompt, String userPrompt) {
        // Auxiliary calls cap temperature at 0.7 and use a fixed token budget, as OpenAiClient does.
        return chat(systemPrompt, userPrompt, AUX_MAX_TOKENS, Math.min(0.7, config.temperature()), null);
    }

    @Override
    public String summarizeMemory(String prompt) {
        // Fixed temperature of 0.2, ignoring the configured temperature.
        return chat(MEMORY_SYSTEM_PROMPT, prompt, AUX_MAX_TOKENS, 0.2, null);
    }

    @Override
    public String summarizeMemoryStructured(String prompt, JsonObject schema, String schemaName) {
        // A disabled flag or a null schema skips the format field entirely. schemaName is never
        // sent to Ollama.
        if (!structuredOutputEnabled || schema == null) {
            return summarizeMemory(prompt);
        }
        try {
            // The schema goes in Ollama's "format" field; any failure falls back to the plain call.
            return chat(MEMORY_SYSTEM_PROMPT, prompt, AUX_MAX_TOKENS, 0.2, schema);
        } catch (OllamaException error) {
            // Only OllamaException is caught, so the fallback sends a second request. If the
            // server is unreachable, both requests fail and the second exception propagates.
            return summarizeMemory(prompt);
        }
    }

    @Override
    public String generateStructured(String systemPrompt, String userPrompt, JsonObject schema, String schemaName) {
        if (!structuredOutputEnabled || schema == null) {
            return generateWithSystem(systemPrompt, userPrompt);
        }
        try {
            // Same budget and capped temperature as generateWithSystem, so the fallback differs
            // only by the missing format field; a configured temperature of 0.9 sends 0.7, and 0.5
            // stays 0.5.
            return chat(systemPrompt, userPrompt, AUX_MAX_TOKENS, Math.min(0.7, config.temperature()), schema);
        } catch (OllamaException error) {
            return generateWithSystem(systemPrompt, userPrompt);
        }
    }

    @Override
    public String describeImage(String imageBase64) {
        // Rejected before any network call; the string goes unchanged into the message's images
        // array.
        if (imageBase64 == null || imageBase64.isBlank()) {
            throw new OllamaException("vision image was empty.");
        }
        // Only this user message is sent, with no system prompt, at a temperature of 0.1.
        JsonObject user = message("user", "Describe the current Minecraft screen for an in-game companion in 1-2 concise factual sentences. Do not roleplay or mention that this is an image.");
        JsonArray images = new JsonArray();
        images.add(imageBase64);
        user.add("images", images);
        JsonArray messages = new JsonArray();
        messages.add(user);
        // The vision model, not the chat model, gets the image.
        return parseChat(post("/api/chat", chatBody(config.visionModelValue(), messages, AUX_MAX_TOKENS, 0.1, null), "last_ollama_vision_request"));
    }

    /**
     * Loads the configured model into memory with an empty prompt, so the first real reply does
     * not wait for the load.
     */
    public void warmUpModel() {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.model());
        body.addProperty("prompt", "");
        body.addProperty("stream", false);
        // A null dump tag keeps the warm-up out of the debug dump. The reply is checked for HTTP
        // status and valid JSON, then discarded, so those failures still throw.
        post("/api/generate", body, null);
    }

    /**
     * Pulls the configured model, handing each streamed progress line to {@code listener}. Blocks
     * until the pull ends; a stream that ends without "success" or reports an error throws.
     */
    public void pullConfiguredModel(Consumer<PullUpdate> listener) {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.model());
        body.addProperty("stream", true);
        // ofLines delivers lines as they arrive, so the listener sees progress during the
        // download. This request sets no per-request timeout, only the client's connect timeout.
        HttpResponse<Stream<String>> response = send(request("/api/pull", GSON.toJson(body)), HttpResponse.BodyHandlers.ofLines());
        try (Stream<String> lines = response.body()) {
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                JsonObject json = parseJson(iterator.next());
                // parseJson returns null for blank or non-JSON lines, and those lines are skipped.
                if (json == null) {
                    continue;
                }
                // The status is checked on each parsed line because the body is streamed. A
                // non-2xx reply with a JSON body throws on its first line, giving its error text
                // or else the HTTP code.
                if (json.has("error") || response.statusCode() < 200 || response.statusCode() >= 300) {
                    throw new OllamaException("Ollama could not pull " + config.model() + ": "
                            + (json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode()));
                }
                // Missing fields default to an empty status and zero counts, so hasProgress is
                // false and percent is 0 for such lines.
                PullUpdate update = new PullUpdate(
                        json.has("status") ? json.get("status").getAsString() : "",
                        json.has("completed") ? json.get("completed").getAsLong() : 0L,
                        json.has("total") ? json.get("total").getAsLong() : 0L);
                listener.accept(update);
                // Returning here leaves the try-with-resources block, which closes the line
                // stream.
                if (update.success()) {
                    return;
                }
            }
        } catch (UncheckedIOException error) {
            // The ofLines stream wraps read failures in UncheckedIOException; the underlying
            // IOException is kept as the cause.
            throw new OllamaException("the download of " + config.model() + " was interrupted", error.getCause());
        }
        // Reached only when the stream runs out without a success status line.
        throw new OllamaException("the download of " + config.model() + " ended before it finished.");
    }

    private String chat(String systemPrompt, String userPrompt, int maxTokens, double temperature, JsonObject schema) {
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt));
        messages.add(message("user", userPrompt));
        return parseChat(post("/api/chat", chatBody(config.model(), messages, maxTokens, temperature, schema), "last_ollama_request"));
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    private JsonObject chatBody(String model, JsonArray messages, int maxTokens, double temperature, JsonObject schema) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        body.addProperty("stream", false);
        JsonObject options = new JsonObject();
        options.addProperty("temperature", temperature);
        // Floor of 16 tokens: a generate call with a tokenLength of 5 still sends num_predict 16.
        options.addProperty("num_predict", Math.max(16, maxTokens));
        body.add("options", options);
        if (schema != null) {
            body.add("format", schema);
        }
        // Only models with thinking levels get "think"; for the others the field is left out.
        Object think = config.ollamaThinkValue();
        if (think != null) {
            // The value is always sent as a string through toString, so, for example, a Boolean
            // true goes out as "true".
            body.addProperty("think", think.toString());
        }
        return body;
    }

    private JsonObject post(String path, JsonObject body, String dumpTag) {
        String json = GSON.toJson(body);
        if (dumpTag != null) {
            // The dump is written before sending, so requests that later fail are recorded too.
            PromptDebugDumper.writeRequest(dumpTag, json);
        }
        HttpResponse<String> response = send(request(path, json).timeout(Duration.ofSeconds(config.timeoutSeconds())),
                HttpResponse.BodyHandlers.ofString());
        // The body is parsed before the status check so that an error reply's "error" field can go
        // into the message; a non-JSON error body is reported raw.
        JsonObject reply = parseJson(response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String error = reply != null && reply.has("error") ? reply.get("error").getAsString() : response.body();
            throw new OllamaException("Ollama returned HTTP " + response.statusCode() + ": " + error);
        }
        if (reply == null) {
            throw new OllamaException("Ollama returned a malformed response.");
        }
        return reply;
    }

    private HttpRequest.Builder request(String path, String json) {
        String baseUrl = config.ollamaUrl().trim();
        return HttpRequest.newBuilder(URI.create((baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl) + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
    }

    private <T> HttpResponse<T> send(HttpRequest.Builder builder, HttpResponse.BodyHandler<T> handler) {
        try {
            return httpClient.send(builder.build(), handler);
        } catch (InterruptedException error) {
            // Restores the interrupt flag so code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new OllamaException("request was interrupted", error);
        } catch (HttpTimeoutException error) {
            throw new OllamaException("request timed out after " + config.timeoutSeconds() + " seconds", error);
        } catch (IOException error) {
            // The IOException stays as the cause, so OllamaSetupNotice finds a ConnectException.
            throw new OllamaException("could not reach Ollama at " + config.ollamaUrl() + " (is Ollama running?)", error);
        }
    }

    private String parseChat(JsonObject json) {
        // Each test guards the next accessor. Without them, getAsJsonObject or getAsString on the
        // wrong JSON type would throw Gson's own exception rather than OllamaException.
        if (!json.has("message") || !json.get("message").isJsonObject()
                || !json.getAsJsonObject("message").has("content")
                || !json.getAsJsonObject("message").get("content").isJsonPrimitive()) {
            throw new OllamaException("Ollama response did not include a message.");
        }
        String reply = json.getAsJsonObject("message").get("content").getAsString().trim();
        if (reply.isEmpty()) {
            throw new OllamaException("Ollama returned an empty response.");
        }
        // Overlong replies are cut to the configured limit and marked with an ellipsis.
        if (reply.length() > config.maxResponseCharacters()) {
            // With a limit of 10, "Hello the friend" is cut to "Hello the ", trimmed to "Hello
            // the", then returned as "Hello the...". The ellipsis can push the result up to three
            // characters past the limit.
            return reply.substring(0, config.maxResponseCharacters()).trim() + "...";
        }
        return reply;
    }

    private static JsonObject parseJson(String body) {
        try {
            // Any exception becomes null, so JSON arrays, primitives and malformed text all read
            // as null; Gson also returns null for an empty body.
            return GSON.fromJson(body, JsonObject.class);
        } catch (Exception ignored) {
            return null;
        }
    }
}
