package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Wraps another {@link LlmProvider} with a {@link LlmCircuitBreaker} so a dead or unreachable LLM
 * backend stops being retried on every call.
 *
 * <p>Every non-vision generation method runs inside {@link #guard(Supplier)}. When the breaker does
 * not allow a request, a call fails fast with {@link OllamaException} without reaching the delegate.
 * Any exception thrown by the delegate records a failure; a successful call records a success.
 *
 * <p>{@link #describeImage(String)} is passed through without breaker accounting.
 */
public final class CircuitBreakerLlmProvider implements LlmProvider {
    /**
     * Fails fast when the breaker is open. Any throwable from the delegate, checked through
     * finally, records a failure before it propagates.
     */
    private final LlmProvider delegate;
    private final LlmCircuitBreaker breaker;
    private final LongSupplier clock;

    public CircuitBreakerLlmProvider(LlmProvider delegate, LlmCircuitBreaker breaker, LongSupplier clock) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.breaker = Objects.requireNonNull(breaker, "breaker");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public LlmProvider delegate() {
        return delegate;
    }

    private String guard(Supplier<String> call) {
        if (!breaker.allowRequest(clock.getAsLong())) {
            throw new OllamaException("LLM backend unavailable: circuit open after repeated failures, backing off before the next attempt.");
        }
        // The flag is set only after call.get() returns, so exceptions and errors both count as
        // failures. A null result still counts as a success.
        boolean succeeded = false;
        try {
            String result = call.get();
            succeeded = true;
            return result;
        } finally {
            // The time is read again after the call so the breaker records when the outcome
            // happened, not when the request started.
            long now = clock.getAsLong();
            if (succeeded) {
                breaker.recordSuccess(now);
            } else {
                breaker.recordFailure(now);
            }
        }
    }

    @Override
    public String generate(String userPrompt) {
        return guard(() -> delegate.generate(userPrompt));
    }

    @Override
    public String generateWithSystem(String systemPrompt, String userPrompt) {
        return guard(() -> delegate.generateWithSystem(systemPrompt, userPrompt));
    }

    @Override
    public String generateStructured(String systemPrompt, String userPrompt, com.google.gson.JsonObject schema, String schemaName) {
        return guard(() -> delegate.generateStructured(systemPrompt, userPrompt, schema, schemaName));
    }

    @Override
    public String summarizeMemory(String prompt) {
        return guard(() -> delegate.summarizeMemory(prompt));
    }

    @Override
    public String summarizeMemoryStructured(String prompt, com.google.gson.JsonObject schema, String schemaName) {
        return guard(() -> delegate.summarizeMemoryStructured(prompt, schema, schemaName));
    }

    @Override
    public String describeImage(String imageBase64) {
        // Image description is deliberately outside breaker accounting: it never trips the breaker
        // and is never blocked by it.
        return delegate.describeImage(imageBase64);
    }

    @Override
    public void close() {
        delegate.close();
    }
}
