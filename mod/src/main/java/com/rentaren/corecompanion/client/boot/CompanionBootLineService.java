/*
 * Produces short boot flavour lines from the configured language model and prints one when the
 * player joins a world. Generation runs on a single daemon thread, with GENERATING allowing only
 * one request at a time, and the volatile pool is replaced only when the reply yields at least one
 * line. A tick handler fills an empty pool while field_1755 holds a class_442, at most once every
 * 30 seconds. On join, a random pooled line or a built-in fallback is shown and a fresh batch is
 * requested for next time. Nothing happens while normal chat is disabled.
 */
package com.rentaren.corecompanion.client.boot;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.ollama.OllamaClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_442;

public final class CompanionBootLineService {
	/**
	 * One daemon thread serialises every model request and does not keep the process alive when
	 * the game exits.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
		final Thread thread = new Thread(task, "core-companion-boot-lines");
		thread.setDaemon(true);
		return thread;
	});
	private static final int POOL_SIZE = 4;
	private static final int MAX_LINE_LENGTH = 120;
	private static final long TITLE_RETRY_COOLDOWN_MILLIS = 30_000L;

	private static final String SYSTEM_PROMPT = """
			You write short, whimsical loading-screen flavor lines for a Minecraft AI companion booting up her
			local language model. Third person, present tense, like playful loading messages (think "X is doing Y...").
			Every line MUST do all three: name the companion, name the exact language model she is loading (use the
			model name given verbatim), and reference loading her model or config — opening the manifest, reading her
			config, loading the weights, warming up — in a charming way. No quotes, no numbering, no emoji, no JSON.
			Output one line per row and nothing else.
			Example shape: "Mita is unrolling gemma3:4b's instruction scroll and reading her config..."
			""";

	/**
	 * These two fields are touched only from generateLines on the executor thread, so the
	 * single-thread executor keeps them consistent without locking.
	 */
	private static OllamaClient cachedClient;
	private static CoreCompanionConfig cachedClientConfig;

	/**
	 * The pool is replaced wholesale with an immutable copy, so readers on the client thread see
	 * either the old list or the new one, never a half-filled list.
	 */
	private static volatile List<String> pool = List.of();
	private static final AtomicBoolean GENERATING = new AtomicBoolean();
	private static volatile long nextTitleAttemptMillis;

	private CompanionBootLineService() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (!(client.field_1755 instanceof class_442) || !pool.isEmpty()) {
				return;
			}

			long now = System.currentTimeMillis();
			// The next allowed attempt is set before starting, so a failing or unreachable model
			// is retried no sooner than 30 seconds later.
			if (now < nextTitleAttemptMillis) {
				return;
			}
			nextTitleAttemptMillis = now + TITLE_RETRY_COOLDOWN_MILLIS;
			generateAsync();
		});

		// onJoin is posted through client.execute so that it runs as a task on the client rather
		// than directly inside the JOIN callback.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(CompanionBootLineService::onJoin));
	}

	private static void onJoin() {
		final class_310 client = class_310.method_1551();
		final CoreCompanionConfig config = CoreCompanionMod.config();
		if (config == null || !config.normalChatEnabled()) {
			return;
		}

		final String line = pickLine();
		if (line != null) {
			showLine(client, line);
		} else {
			showLine(client, config.companionName() + " is waking up " + prettyModel(config.model()) + "...");
		}
		// Regenerates after each join so the next join can show different lines; if a request is
		// already running, this call does nothing.
		generateAsync();
	}

	private static void generateAsync() {
		final CoreCompanionConfig config = CoreCompanionMod.config();
		if (config == null || !config.normalChatEnabled()) {
			return;
		}
		// compareAndSet claims the single generation slot; the finally block below releases it
		// even after an exception.
		if (!GENERATING.compareAndSet(false, true)) {
			return;
		}

		EXECUTOR.execute(() -> {
			try {
				final List<String> lines = generateLines(config);
				// An empty reply keeps the previous pool rather than clearing it.
				if (!lines.isEmpty()) {
					pool = List.copyOf(lines);
				}
			} catch (RuntimeException error) {
				CoreCompanionMod.LOGGER.debug("CoreCompanion boot-line generation skipped (model may be loading/unreachable).", error);
			} finally {
				GENERATING.set(false);
			}
		});
	}

	private static List<String> generateLines(CoreCompanionConfig config) {
		final String userPrompt = "Companion name: " + config.companionName() + "\n"
				+ "Her personality: " + config.personality() + "\n"
				+ "Exact model name to load (use verbatim): " + prettyModel(config.model()) + "\n"
				+ "Write " + POOL_SIZE + " different short boot/loading flavor lines now, one per row. "
				+ "Each line must name " + config.companionName() + ", name the model \"" + prettyModel(config.model())
				+ "\", and mention loading her model/config.";
		final String raw = client(config).generateWithSystem(SYSTEM_PROMPT, userPrompt);

		final List<String> lines = new ArrayList<>();
		// Splits on any line-break sequence and drops rows that are blank after cleaning.
		for (String row : raw.split("\\R")) {
			final String cleaned = cleanLine(row);
			if (!cleaned.isBlank()) {
				lines.add(cleaned);
			}
		}
		return lines;
	}

	private static String pickLine() {
		final List<String> current = pool;
		if (current.isEmpty()) {
			return null;
		}
		return current.get(ThreadLocalRandom.current().nextInt(current.size()));
	}

	private static void showLine(class_310 client, String line) {
		final class_2561 styled = class_2561.method_43470(line).method_27695(class_124.field_1065, class_124.field_1056);
		if (client.field_1724 != null) {
			client.field_1724.method_7353(styled, false);
		} else if (client.field_1705 != null) {
			client.field_1705.method_1743().method_1812(styled);
		}
	}

	private static OllamaClient client(CoreCompanionConfig config) {
		// The client is rebuilt when the config is a different instance, compared by reference.
		// The old client is closed only after its replacement exists.
		if (cachedClient == null || cachedClientConfig != config) {
			final OllamaClient previous = cachedClient;
			cachedClient = new OllamaClient(config);
			cachedClientConfig = config;
			if (previous != null) {
				previous.close();
			}
		}
		return cachedClient;
	}

	private static String cleanLine(String row) {
		if (row == null) {
			return "";
		}
		// Strips leading list markers, digits, dots, brackets, spaces and quotes, plus trailing
		// quotes, so '1. "Warming up..."' becomes 'Warming up...'. A line that really starts with
		// a digit loses it too. Lines longer than 120 characters are cut and given "...".
		String cleaned = row.trim()
				.replaceAll("^[-*0-9.)\\s\"']+", "")
				.replaceAll("[\"']+$", "")
				.trim();
		if (cleaned.length() > MAX_LINE_LENGTH) {
			cleaned = cleaned.substring(0, MAX_LINE_LENGTH).trim() + "...";
		}
		return cleaned;
	}

	/**
	 * Null or blank becomes "her model"; a trailing ":latest" in any letter case is removed, so
	 * "gemma3:LATEST" becomes "gemma3".
	 */
	private static String prettyModel(String model) {
		if (model == null || model.isBlank()) {
			return "her model";
		}
		String trimmed = model.trim();
		if (trimmed.toLowerCase(Locale.ROOT).endsWith(":latest")) {
			trimmed = trimmed.substring(0, trimmed.length() - ":latest".length());
		}
		return trimmed;
	}
}
