/*
 * Makes sure the configured Ollama model is downloaded and warmed before the companion relies on
 * it, and shows the player a progress bar while that happens. pullOnJoin keeps one
 * CompletableFuture per model name in MODEL_CHECKS, so callers that arrive together share a single
 * check. It runs pullModel on a single worker thread, which means pulls for different models
 * happen one after another. pullModel retries dropped downloads and feeds percentages into
 * PullProgress. It hands the bar text to a heartbeat thread through an AtomicReference. After the
 * pull and warm-up finish, READINESS records the model, and isReady reads that record for
 * whichever model the config names at call time.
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

public final class OllamaModelPullService {
    /**
     * There is only one worker thread, so a second model's pull waits behind the first. The daemon
     * flag keeps this thread from holding the JVM open.
     */
    private static final ExecutorService PULL_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "core-companion-ollama-pull");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A successful future stays in this map, so later calls for the same model get the
     * already-completed result. Failed or false results are removed, so the next call starts over.
     */
    private static final Map<String, CompletableFuture<Boolean>> MODEL_CHECKS = new ConcurrentHashMap<>();
    private static final ModelReadiness READINESS = new ModelReadiness();

    // Retry an interrupted download a few times before giving up.
    private static final int PULL_MAX_ATTEMPTS = 4;
    /**
     * This is the pause between attempts. With four attempts, the loop sleeps at most three times,
     * 4500 ms in total.
     */
    private static final long PULL_RETRY_BACKOFF_MILLIS = 1500L;

    // The actionbar bar is resent on this heartbeat while a download runs, so it stays visible
    // between progress updates.
    private static final long BAR_HEARTBEAT_MILLIS = 1200L;

    private OllamaModelPullService() {
    }

    public static CompletableFuture<Boolean> ensureReady(class_3222 player) {
        return pullOnJoin(player);
    }

    /**
     * Reads the model name from the config at call time, so after a config change this reports on
     * the new model rather than the one last pulled.
     */
    public static boolean isReady() {
        return READINESS.isWarmed(CoreCompanionMod.config().model());
    }

    public static CompletableFuture<Boolean> pullOnJoin(class_3222 player) {
        String model = CoreCompanionMod.config().model();
        MinecraftServer server = player.method_51469().method_8503();

        // Fast path only. The putIfAbsent below still guards the gap between this get and the
        // insert.
        CompletableFuture<Boolean> existingCheck = MODEL_CHECKS.get(model);
        if (existingCheck != null) {
            CoreCompanionMod.LOGGER.info("CoreCompanion model check already running or ready for {}.", model);
            return existingCheck;
        }

        CompletableFuture<Boolean> modelCheck = new CompletableFuture<>();
        // If another thread inserted between the get and here, its future wins. The local
        // modelCheck is then dropped without being completed and is never returned.
        CompletableFuture<Boolean> racedCheck = MODEL_CHECKS.putIfAbsent(model, modelCheck);
        if (racedCheck != null) {
            CoreCompanionMod.LOGGER.info("CoreCompanion model check already running or ready for {}.", model);
            return racedCheck;
        }

        CoreCompanionMod.LOGGER.info("CoreCompanion checking Ollama model: {}", model);
        CompletableFuture.supplyAsync(() -> pullModel(server, player, model), PULL_EXECUTOR)
                .whenComplete((ready, failure) -> {
                    // The entry is removed before modelCheck is completed. A caller reacting to
                    // the failure can therefore start a fresh check instead of getting the failed
                    // future back.
                    if (failure != null || !Boolean.TRUE.equals(ready)) {
                        MODEL_CHECKS.remove(model);
                    }

                    if (failure != null) {
                        CoreCompanionMod.LOGGER.error("CoreCompanion model pull/warm for '{}' failed", model, failure);
                        // This callback runs on the pull thread, so player messages are queued
                        // onto the server thread through server.execute.
                        server.execute(() -> {
                            if (player.method_14239()) {
                                return;
                            }

                            // Prefer the setup notice when Ollama is unreachable.
                            if (!OllamaSetupNotice.notifyIfUnreachable(player, failure)) {
                                player.method_7353(class_2561.method_43470("CoreCompanion could not download " + model + ": "
                                        + CoreCompanionResponder.readableFailure(failure)), false);
                            }
                        });
                        // Everyone holding modelCheck sees the same failure. A successful
                        // completion below carries true or false instead.
                        modelCheck.completeExceptionally(failure);
                    } else {
                        modelCheck.complete(Boolean.TRUE.equals(ready));
                    }
                });

        return modelCheck;
    }

    private static boolean pullModel(MinecraftServer server, class_3222 player, String model) {
        PullProgress progress = new PullProgress();
        // The pull callback writes this and the heartbeat thread reads it, hence the
        // AtomicReference. It starts at 0% with the label "starting".
        AtomicReference<class_2561> currentBar = new AtomicReference<>(bar(0, "starting"));
        AtomicBoolean active = new AtomicBoolean(true);

        // Resends the current bar every 1200 ms until active is cleared or the thread is
        // interrupted. This is independent of how often Ollama reports progress.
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
            // The attempt count starts at 1. The loop exits only through break after a completed
            // pull or by rethrowing, so the warm-up code after it runs only on success.
            for (int attempt = 1; ; attempt++) {
                try {
                    CoreCompanionMod.ollamaClient().pullConfiguredModel(update -> {
                        if (update.success()) {
                            CoreCompanionMod.LOGGER.info("CoreCompanion model ready: {}", model);
                            return;
                        }
                        if (update.hasProgress()) {
                            // Only the highest percent seen is kept, and progress is shared across
                            // attempts. A resumed download that restarts its count lower therefore
                            // does not move the bar backward.
                            progress.record(update.percent());
                            currentBar.set(bar(progress.highest(), progress.highest() + "%"));
                        } else if (progress.shouldReportStatus(update.status())) {
                            CoreCompanionMod.LOGGER.info("Ollama: {}", update.status());
                        }
                    });
                    break;
                } catch (RuntimeException error) {
                    // An unreachable Ollama fails immediately instead of retrying.
                    if (attempt >= PULL_MAX_ATTEMPTS || OllamaSetupNotice.isUnreachable(error)) {
                        throw error;
                    }
                    CoreCompanionMod.LOGGER.warn(
                            "CoreCompanion download of {} dropped (attempt {}/{}); resuming. Cause: {}",
                            model, attempt, PULL_MAX_ATTEMPTS, error.toString());
                    // Keeps the highest percent reached while changing only the label, so the bar
                    // holds its fill during the backoff.
                    currentBar.set(bar(progress.highest(), "reconnecting"));
                    sleepBeforeRetry();
                }
            }

            // Warm up only after the pull has finished.
            currentBar.set(bar(100, "waking up"));
            CoreCompanionMod.ollamaClient().warmUpModel();
            READINESS.markWarmed(model);
            CoreCompanionMod.LOGGER.info("CoreCompanion model warmed and ready: {}", model);
            return true;
        } finally {
            // Runs on success and on any exception, so the heartbeat thread never outlives the
            // pull. The interrupt cuts its sleep short.
            active.set(false);
            heartbeat.interrupt();
        }
    }

    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(PULL_RETRY_BACKOFF_MILLIS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag instead of swallowing it. The retry then goes ahead
            // without the full pause.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each update is queued onto the server thread, and is skipped there when
     * player.method_14239() returns true.
     */
    private static void sendActionBar(MinecraftServer server, class_3222 player, class_2561 message) {
        server.execute(() -> {
            if (!player.method_14239()) {
                player.method_7353(message, true);
            }
        });
    }

    /** The progress meter shown on the player's action bar. */
    private static class_2561 bar(int percent, String suffix) {
        int cells = 24;
        // Fills 24 cells in proportion to percent, rounded and clamped. For example, 50 gives 12
        // filled cells, 37 gives 8.88 rounded to 9, 150 is capped at 24, and negative values give
        // 0.
        int filled = Math.max(0, Math.min(cells, Math.round(percent / 100.0f * cells)));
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
         * A value of -1 means nothing has been recorded yet, and highest() reports it as 0.
         */
        private int highestPercent = -1;

        private boolean shouldReportStatus(String status) {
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
