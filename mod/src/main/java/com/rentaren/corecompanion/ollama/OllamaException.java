package com.rentaren.corecompanion.ollama;

/**
 * A failed LLM call. Every provider reports its failures with this type; the cause, when there
 * is one, keeps the underlying I/O error so OllamaSetupNotice can tell an unreachable server.
 */
public final class OllamaException extends RuntimeException {
    public OllamaException(String message) {
        super(message);
    }

    /**
     * Passing the underlying error as the cause lets OllamaSetupNotice recognize an unreachable
     * server.
     */
    public OllamaException(String message, Throwable cause) {
        super(message, cause);
    }
}
