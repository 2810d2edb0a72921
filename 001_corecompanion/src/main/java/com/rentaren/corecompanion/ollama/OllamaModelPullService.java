/*
 * Runs at most one model download-and-warm job per configured model name on a single background
 * daemon thread, and hands the same future to every caller that asks while the job runs or after
 * it succeeds. pullOnJoin records the future in MODEL_CHECKS before any work starts. pullModel
 * retries the download through the Ollama client and then warms the model, while a separate
 * heartbeat thread keeps resending the current progress bar through the server's task queue.
 * Failed checks are dropped from the map so a later call starts over, and success is recorded in
 * READINESS, which isReady reads for the current configured model.
 */
package com.rentaren.corecompanion.ollama;

import com.rentaren.corecompanion.CoreCompanionMod;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Pulls and warms the configured model, showing progress to the player while it loads. */
public final class OllamaModelPullService {
	/**
	 * With one worker thread, pulls for different models run one after another rather than in
	 * parallel; being a daemon, the thread does not keep the JVM alive.
	 */
	private static final ExecutorService PULL_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "core-companion-ollama-pull");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Keyed by model name; holds an in-flight or successfully completed check so that repeated
	 * calls reuse it.
	 */
	private static final Map<String, CompletableFuture<Boolean>> MODEL_CHECKS = new ConcurrentHashMap<>();
	private static final ModelReadiness READINESS = new ModelReadiness();
	/** Total download attempts. */
	private static final int PULL_MAX_ATTEMPTS = 4;
	/**
	 * Fixed pause between download attempts; with at most four attempts there are at most three
	 * pauses, 4.5 seconds in total, not counting the attempts themselves.
	 */
	private static final long PULL_RETRY_BACKOFF_MILLIS = 1_500;
	/** How often the action bar is resent. */
	private static final long BAR_HEARTBEAT_MILLIS = 1_200;

	private OllamaModelPullService() {
	}

	/**
	 * Delegates straight to pullOnJoin, so it shares the same per-model deduplication.
	 */
	public static CompletableFuture<Boolean> ensureReady(class_3222 player) {
		return pullOnJoin(player);
	}

	/** True once the configured model has been pulled and warmed. */
	public static boolean isReady() {
		return READINESS.isWarmed(CoreCompanionMod.config().model());
	}

	public static CompletableFuture<Boolean> pullOnJoin(class_3222 player) {
		String model = CoreCompanionMod.config().model();
		MinecraftServer server = player.method_5682();
		// This fast path avoids creating a new future when a check already exists; the putIfAbsent
		// below still handles two callers that pass this test at the same time.
		CompletableFuture<Boolean> existingCheck = MODEL_CHECKS.get(model);
		if (existingCheck != null) {
			CoreCompanionMod.LOGGER.info("CoreCompanion model check already running or ready for {}.", model);
			return existingCheck;
		}
		CompletableFuture<Boolean> modelCheck = new CompletableFuture<>();
		// Only the caller whose future lands in the map starts the download; a caller that loses
		// the race gets the winner's future back.
		CompletableFuture<Boolean> racedCheck = MODEL_CHECKS.putIfAbsent(model, modelCheck);
		if (racedCheck != null) {
			CoreCompanionMod.LOGGER.info("CoreCompanion model check already running or ready for {}.", model);
			return racedCheck;
		}

		CoreCompanionMod.LOGGER.info("CoreCompanion checking Ollama model: {}", model);
		// pullModel either returns true or throws, so in practice this chain completes modelCheck
		// with true or with the failure.
		CompletableFuture.supplyAsync(() -> pullModel(server, player, model), PULL_EXECUTOR)
				.whenComplete((ready, failure) -> {
					// The entry is removed before modelCheck completes, so a caller arriving after
					// a failure finds no entry and starts a fresh pull instead of receiving the
					// old failure.
					if (failure != null || !Boolean.TRUE.equals(ready)) {
						MODEL_CHECKS.remove(model);
					}
					if (failure != null) {
						CoreCompanionMod.LOGGER.error("CoreCompanion model pull/warm for '{}' failed", model, failure);
						// Player messaging is handed to the server thread because this callback
						// runs on the pull executor.
						server.execute(() -> {
							if (player.method_14239()) {
								return;
							}
							// An unreachable-backend failure gets the throttled setup guide; any
							// other failure falls back to a one-line chat message.
							if (!OllamaSetupNotice.notifyIfUnreachable(player, failure)) {
							player.method_7353(class_2561.method_43470(
									"CoreCompanion could not download " + model + ": "
											+ CoreCompanionResponder.readableFailure(failure)),
										false);
							}
						});
						modelCheck.completeExceptionally(failure);
					} else {
						modelCheck.complete(Boolean.TRUE.equals(ready));
					}
				});
		return modelCheck;
	}

	private static boolean pullModel(MinecraftServer server, class_3222 player, String model) {
		PullProgress progress = new PullProgress();
		// Shared between the pull callback, which replaces the bar, and the heartbeat thread,
		// which resends whatever bar is current.
		AtomicReference<class_2561> currentBar = new AtomicReference<>(bar(0, "starting"));
		AtomicBoolean active = new AtomicBoolean(true);
		// Resending on a timer keeps the bar on screen while the pull reports nothing new, for
		// example during warm-up.
		Thread heartbeat = new Thread(() -> {
			while (active.get()) {
				sendActionBar(server, player, currentBar.get());
				try {
					Thread.sleep(BAR_HEARTBEAT_MILLIS);
				} catch (InterruptedException interrupted) {
					return;
				}
			}
		}, "core-companion-pull-bar");
		heartbeat.setDaemon(true);
		heartbeat.start();
		try {
			// Loops until a pull returns normally and reaches the break, or an error is rethrown
			// to the caller.
			for (int attempt = 1;; attempt++) {
				try {
					CoreCompanionMod.ollamaClient().pullConfiguredModel(update -> {
						if (update.success()) {
							CoreCompanionMod.LOGGER.info("CoreCompanion model ready: {}", model);
						} else if (update.hasProgress()) {
							// The recorded value only rises, so an attempt that reports lower
							// percentages never moves the bar backwards.
							progress.record(update.percent());
							currentBar.set(bar(progress.highest(), progress.highest() + "%"));
						} else if (progress.shouldReportStatus(update.status())) {
							CoreCompanionMod.LOGGER.info("Ollama: {}", update.status());
						}
					});
					break;
				} catch (RuntimeException error) {
					// An unreachable backend is rethrown at once rather than retried; any other
					// error is retried until four attempts in total have been made.
					if (attempt >= PULL_MAX_ATTEMPTS || OllamaSetupNotice.isUnreachable(error)) {
						throw error;
					}
					CoreCompanionMod.LOGGER.warn("CoreCompanion download of {} dropped (attempt {}/{}); resuming. Cause: {}",
							model, attempt, PULL_MAX_ATTEMPTS, error.toString());
					currentBar.set(bar(progress.highest(), "reconnecting"));
					sleepBeforeRetry();
				}
			}
			// Warm-up runs only after a successful download, so READINESS is marked only when both
			// steps have succeeded.
			currentBar.set(bar(100, "waking up"));
			CoreCompanionMod.ollamaClient().warmUpModel();
			READINESS.markWarmed(model);
			CoreCompanionMod.LOGGER.info("CoreCompanion model warmed and ready: {}", model);
			return true;
		} finally {
			// Runs on success and on failure so the heartbeat always stops; the interrupt also
			// wakes it from its sleep straight away.
			active.set(false);
			heartbeat.interrupt();
		}
	}

	private static void sleepBeforeRetry() {
		try {
			Thread.sleep(PULL_RETRY_BACKOFF_MILLIS);
		} catch (InterruptedException interrupted) {
			// Restores the interrupt flag instead of discarding it; the caller still goes on to
			// the next attempt.
			Thread.currentThread().interrupt();
		}
	}

	private static void sendActionBar(MinecraftServer server, class_3222 player, class_2561 message) {
		server.execute(() -> {
			if (!player.method_14239()) {
				player.method_7353(message, true);
			}
		});
	}

	/** Renders a themed progress bar: {@code <name>'s mind  [████████████] 42%}. */
	private static class_2561 bar(int percent, String suffix) {
		final int cells = 24;
		// Rounds to the nearest of 24 cells and clamps the result; for example, 42% gives
		// round(10.08) = 10 filled and 14 empty cells, and values outside 0 to 100 clamp to 0 or
		// 24.
		int filled = Math.max(0, Math.min(cells, Math.round(percent / 100f * cells)));
		String label = CoreCompanionMod.config().companionName() + "'s mind  ";
		return class_2561.method_43470(label).method_27692(class_124.field_1080)
				.method_10852(class_2561.method_43470("[").method_27692(class_124.field_1063))
				.method_10852(class_2561.method_43470("█".repeat(filled)).method_27692(class_124.field_1060))
				.method_10852(class_2561.method_43470("█".repeat(cells - filled)).method_27692(class_124.field_1063))
				.method_10852(class_2561.method_43470("] ").method_27692(class_124.field_1063))
				.method_10852(class_2561.method_43470(suffix).method_27692(class_124.field_1080));
	}

	private static final class PullProgress {
		private String lastStatus = "";
		/**
		 * A value of -1 means no progress has been seen yet; highest() reports it as 0.
		 */
		private int highestPercent = -1;

		private boolean shouldReportStatus(String status) {
			// Null, blank and consecutive repeated statuses are suppressed, so each status change
			// is logged once.
			if (status == null || status.isBlank() || status.equals(lastStatus)) {
				return false;
			}
			lastStatus = status;
			return true;
		}

		private void record(int percent) {
			if (percent > highestPercent) {
				highestPercent = percent;
			}
		}

		private int highest() {
			return Math.max(highestPercent, 0);
		}
	}
}
