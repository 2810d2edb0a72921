/*
 * Sends chat requests to an OpenAI-style chat/completions endpoint and returns the first choice's
 * text, trimmed and capped in length. Each public method builds a message list and serializes it
 * with buildBody or buildStructuredBody. Most use a system message plus a user message; vision
 * uses one user message holding text and a base64 JPEG. The body goes to send, which dumps it for
 * debugging, posts it with the shared HttpClient and hands the reply to parseResponse. Structured
 * calls add a strict json_schema response format. When that mode is off, no schema is given or the
 * request throws OllamaException, they repeat the call as plain text with the same prompts.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rentaren.corecompanion.config.CoreCompanionConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OpenAiClient implements LlmProvider {
    private static final Gson GSON = new Gson();
    /**
     * Chat replies are capped at 256 tokens even when the configured token length is larger, while
     * the system-prompt, memory and vision calls use a fixed 180.
     */
    private static final int CHAT_MAX_TOKENS = 256;
    private static final int AUX_MAX_TOKENS = 180;

    private final CoreCompanionConfig config;
    private final HttpClient httpClient;
    private final String baseUrl;
    private final String apiKey;
    private final String model;
    private final boolean structuredOutputEnabled;

    /**
     * Structured output defaults to on, so the structured methods try response_format before
     * falling back.
     */
    public OpenAiClient(CoreCompanionConfig config, String baseUrl, String apiKey, String model) {
        this(config, baseUrl, apiKey, model, true);
    }

    public OpenAiClient(
            CoreCompanionConfig config,
            String baseUrl,
            String apiKey,
            String model,
            boolean structuredOutputEnabled
    ) {
        this.config = config;
        // A null or blank base URL falls back to the public OpenAI v1 endpoint; trimming matters
        // because send appends "chat/completions" after checking only for a trailing slash. A null
        // key becomes "", which makes send skip the Authorization header, and a blank model
        // defaults to gpt-4o-mini.
        this.baseUrl = baseUrl == null || baseUrl.isBlank() ? "https://api.openai.com/v1" : baseUrl.trim();
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = model == null || model.isBlank() ? "gpt-4o-mini" : model.trim();
        this.structuredOutputEnabled = structuredOutputEnabled;
        // The connect timeout is fixed here at construction, while send reads
        // config.timeoutSeconds() again for each request's overall timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds()))
                .build();
    }

    @Override
    public void close() {
        // Every request goes through this one client, so close should only follow the last call.
        httpClient.close();
    }

    @Override
    public String generate(String userPrompt) {
        // Token limit is min(tokenLength, 256): 400 becomes 256, 100 stays 100, and buildBody then
        // raises anything below 16 to 16. The configured temperature is passed through unchanged.
        return chat(
                """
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
                        """,
                userPrompt,
                Math.min(config.tokenLength(), CHAT_MAX_TOKENS),
                config.temperature()
        );
    }

    @Override
    public String generateWithSystem(String systemPrompt, String userPrompt) {
        // Temperature is capped at 0.7, so a configured 1.0 becomes 0.7 while 0.4 stays 0.4.
        return chat(systemPrompt, userPrompt, AUX_MAX_TOKENS, Math.min(0.7, config.temperature()));
    }

    @Override
    public String summarizeMemory(String prompt) {
        // A low fixed temperature of 0.2 keeps summaries steady. When nothing is worth keeping,
        // the literal NO_MEMORY comes back as an ordinary reply string.
        return chat(
                """
                        You summarize Minecraft companion memory.
                        Write one compact long-term memory sentence from recent events.
                        Preserve stable facts, player preferences, deaths, discoveries, promises, important companion actions, and repeated goals.
                        Ignore routine noise unless it reveals something useful.
                        Do not roleplay, greet, apologize, explain the task, or mention APIs/prompts.
                        If there is nothing worth long-term memory, reply exactly: NO_MEMORY
                        """,
                prompt,
                AUX_MAX_TOKENS,
                0.2
        );
    }

    @Override
    public String summarizeMemoryStructured(String prompt, JsonObject schema, String schemaName) {
        // With structured output off or no schema, this goes straight to the plain summary.
        if (!structuredOutputEnabled || schema == null) {
            return summarizeMemory(prompt);
        }
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        // This text matches summarizeMemory's system prompt so that the fallback yields the same
        // kind of sentence; keep the two in step when editing either.
        system.addProperty("content", """
                You summarize Minecraft companion memory.
                Write one compact long-term memory sentence from recent events.
                Preserve stable facts, player preferences, deaths, discoveries, promises, important companion actions, and repeated goals.
                Ignore routine noise unless it reveals something useful.
                Do not roleplay, greet, apologize, explain the task, or mention APIs/prompts.
                If there is nothing worth long-term memory, reply exactly: NO_MEMORY
                """);
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", prompt);
        String body = buildStructuredBody(List.of(system, user), AUX_MAX_TOKENS, 0.2, schema, schemaName);
        // Any OllamaException triggers a second, plain request. That covers HTTP errors, timeouts,
        // an unreachable endpoint and malformed replies. One failing call can therefore cost two
        // round trips and two timeouts, and a failure in the fallback propagates.
        try {
            return send(body, false);
        } catch (OllamaException error) {
            return summarizeMemory(prompt);
        }
    }

    @Override
    public String generateStructured(String systemPrompt, String userPrompt, JsonObject schema, String schemaName) {
        if (!structuredOutputEnabled || schema == null) {
            return generateWithSystem(systemPrompt, userPrompt);
        }
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", systemPrompt);
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", userPrompt);
        // Uses the same 0.7 temperature cap as generateWithSystem, so the structured call and its
        // fallback sample alike.
        String body = buildStructuredBody(List.of(system, user), AUX_MAX_TOKENS, Math.min(0.7, config.temperature()), schema, schemaName);
        try {
            // As in summarizeMemoryStructured, any failure is retried once as plain text, and the
            // retry's own failure propagates.
            return send(body, false);
        } catch (OllamaException error) {
            return generateWithSystem(systemPrompt, userPrompt);
        }
    }

    @Override
    public String describeImage(String imageBase64) {
        // Null or blank input is rejected before any request is built or dumped.
        if (imageBase64 == null || imageBase64.isBlank()) {
            throw new OllamaException("vision image was empty.");
        }

        JsonArray content = new JsonArray();
        JsonObject textPart = new JsonObject();
        textPart.addProperty("type", "text");
        textPart.addProperty("text", "Describe the current Minecraft screen for an in-game companion in 1-2 concise factual sentences. Do not roleplay or mention that this is an image.");
        content.add(textPart);

        JsonObject imagePart = new JsonObject();
        imagePart.addProperty("type", "image_url");
        JsonObject imageUrl = new JsonObject();
        // The image travels inline as a data URL whose prefix always declares JPEG, so the base64
        // must encode JPEG bytes.
        imageUrl.addProperty("url", "data:image/jpeg;base64," + imageBase64);
        imagePart.add("image_url", imageUrl);
        content.add(imagePart);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.add("content", content);

        // Temperature 0.1 keeps descriptions factual. Passing true gives the dump its own tag so
        // chat requests don't overwrite the vision request file.
        return send(buildBody(List.of(userMessage), AUX_MAX_TOKENS, 0.1), true);
    }

    private String chat(String systemPrompt, String userPrompt, int maxTokens, double temperature) {
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", systemPrompt);
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", userPrompt);
        return send(buildBody(List.of(system, user), maxTokens, temperature), false);
    }

    /**
     * LinkedHashMap keeps the fields in insertion order in the JSON. stream=false asks for the
     * whole completion in one body, which parseResponse expects. max_tokens is floored at 16, so 5
     * becomes 16.
     */
    private String buildBody(List<JsonObject> messages, int maxTokens, double temperature) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        JsonArray array = new JsonArray();
        messages.forEach(array::add);
        body.put("messages", array);
        body.put("temperature", temperature);
        body.put("max_tokens", Math.max(16, maxTokens));
        body.put("stream", false);
        return GSON.toJson(body);
    }

    private String buildStructuredBody(
            List<JsonObject> messages,
            int maxTokens,
            double temperature,
            JsonObject schema,
            String schemaName
    ) {
        // These base fields repeat buildBody's exactly; change both together.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        JsonArray array = new JsonArray();
        messages.forEach(array::add);
        body.put("messages", array);
        body.put("temperature", temperature);
        body.put("max_tokens", Math.max(16, maxTokens));
        body.put("stream", false);

        JsonObject jsonSchema = new JsonObject();
        // A null or blank schema name becomes "response". strict=true asks the provider to follow
        // the schema exactly.
        jsonSchema.addProperty("name", schemaName == null || schemaName.isBlank() ? "response" : schemaName);
        jsonSchema.addProperty("strict", true);
        jsonSchema.add("schema", schema);

        JsonObject responseFormat = new JsonObject();
        responseFormat.addProperty("type", "json_schema");
        responseFormat.add("json_schema", jsonSchema);
        body.put("response_format", responseFormat);
        return GSON.toJson(body);
    }

    private String send(String body, boolean vision) {
        // The tag becomes the dump file name, so vision and text requests land in separate files.
        String tag = vision ? "last_openai_vision_request" : "last_openai_request";
        // The dump is written before sending, so it exists even when the request then fails.
        PromptDebugDumper.writeRequest(tag, body);
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + (baseUrl.endsWith("/") ? "" : "/") + "chat/completions"))
                    .timeout(Duration.ofSeconds(config.timeoutSeconds()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body));
            // A blank key sends no Authorization header at all.
            if (apiKey != null && !apiKey.isBlank()) {
                builder.header("Authorization", "Bearer " + apiKey);
            }
            HttpResponse<String> response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            return parseResponse(response);
        } catch (InterruptedException error) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new OllamaException("request was interrupted", error);
        } catch (HttpTimeoutException error) {
            throw new OllamaException("request timed out after " + config.timeoutSeconds() + " seconds", error);
        } catch (IOException error) {
            throw new OllamaException("could not reach the OpenAI-compatible endpoint at " + baseUrl, error);
        }
    }

    private String parseResponse(HttpResponse<String> response) {
        // Parsing happens before the status check so that error bodies can supply error.message; a
        // body that is not a JSON object gives null.
        JsonObject json = parseJson(response.body());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            // For example, a 401 with {"error":{"message":"bad key"}} becomes "provider returned
            // HTTP 401: bad key"; without that shape the raw body is quoted.
            String error = json != null && json.has("error") && json.get("error").isJsonObject() && json.getAsJsonObject("error").has("message")
                    ? json.getAsJsonObject("error").get("message").getAsString()
                    : response.body();
            throw new OllamaException("provider returned HTTP " + response.statusCode() + ": " + error);
        }
        // Only the first choice is ever read; any further choices are ignored.
        if (json == null || !json.has("choices") || !json.get("choices").isJsonArray() || json.getAsJsonArray("choices").isEmpty()) {
            throw new OllamaException("provider response did not include any choices.");
        }
        if (!json.getAsJsonArray("choices").get(0).isJsonObject()) {
            throw new OllamaException("provider response choices were malformed.");
        }
        JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
        if (!choice.has("message") || !choice.get("message").isJsonObject()) {
            throw new OllamaException("provider response did not include a message.");
        }
        JsonObject message = choice.getAsJsonObject("message");
        // Content must be a JSON primitive, so null content or array-shaped content is rejected
        // here.
        if (!message.has("content") || !message.get("content").isJsonPrimitive()) {
            throw new OllamaException("provider response did not include text.");
        }
        String reply = message.get("content").getAsString().trim();
        if (reply.isEmpty()) {
            throw new OllamaException("provider returned an empty response.");
        }
        // Overlong replies are cut to the configured limit and marked with an ellipsis.
        if (reply.length() > config.maxResponseCharacters()) {
            // With a limit of 10, "hello world again" is cut to "hello worl" and returned as
            // "hello worl...", so the result can run up to three characters past the limit.
            return reply.substring(0, config.maxResponseCharacters()).trim() + "...";
        }
        return reply;
    }

    /**
     * Any parse failure, including JSON that is an array or a bare value, yields null instead of
     * an exception.
     */
    private JsonObject parseJson(String body) {
        try {
            return GSON.fromJson(body, JsonObject.class);
        } catch (Exception ignored) {
            return null;
        }
    }
}
