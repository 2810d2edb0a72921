package com.rentaren.corecompanion.ollama;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single-thread daemon executor shared by companion LLM calls, so they run one at a time.
 */
public final class CompanionLlmExecutor {
	/**
	 * One thread means queued calls for every player run strictly in order, and daemon status
	 * keeps it from holding the JVM open on shutdown.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "core-companion-llm");
		thread.setDaemon(true);
		return thread;
	});

	private CompanionLlmExecutor() {
	}

	public static ExecutorService get() {
		return EXECUTOR;
	}
}
