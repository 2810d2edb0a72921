package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonObject;

/**
 * Blocking LLM client interface: methods return the response text rather than a future.
 */
public interface LlmProvider {
    /**
     * Blocks until the reply is ready, so callers should run it off the game thread.
     */
    String generate(String prompt);

    String generateWithSystem(String systemPrompt, String userContent);

    /**
     * Structured variant that may pass {@code schema} to a provider's structured-output feature.
     * Defaults to the unstructured call.
     */
    default String generateStructured(String systemPrompt, String userContent, JsonObject schema, String schemaName) {
        return generateWithSystem(systemPrompt, userContent);
    }

    String summarizeMemory(String prompt);

    /**
     * Structured variant of {@link #summarizeMemory} that may pass {@code schema} to a provider's
     * structured-output feature. Defaults to the unstructured call.
     */
    default String summarizeMemoryStructured(String prompt, JsonObject schema, String schemaName) {
        return summarizeMemory(prompt);
    }

    String describeImage(String jpegBase64);

    /**
     * Does nothing by default. Providers that hold resources override it.
     */
    default void close() {
    }
}
