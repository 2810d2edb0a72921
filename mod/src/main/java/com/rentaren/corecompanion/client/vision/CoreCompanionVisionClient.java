/*
 * Runs once per client tick to read the look key and, when auto-vision is enabled, to schedule
 * framebuffer captures. Each capture is copied out of the native image and passed to a single
 * daemon worker. The worker scales it, encodes it as JPEG/Base64, asks an OllamaClient for a
 * description, and sends the cleaned text to the server as a VisionContextPayload. CAPTURE_RUNNING
 * lets only one capture be in flight across the tick thread, the screenshot callback and the
 * worker. nextCaptureMillis schedules auto captures and is pushed later by on-demand captures and
 * empty responses. register must run before ticks so the key binding exists.
 */
package com.rentaren.corecompanion.client.vision;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.client.CoreCompanionClient;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.network.VisionContextPayload;
import com.rentaren.corecompanion.ollama.OllamaClient;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3675;

/**
 * Client-side opt-in visual context. The mod downsizes a framebuffer screenshot, asks Ollama for a
 * compact plain-text summary, and sends only that summary to the server.
 */
public final class CoreCompanionVisionClient {
  /**
   * Longest screenshot edge sent to the vision model.
   */
  private static final int MAX_IMAGE_SIZE = 640;
  /**
   * One thread, so model requests are serialised and the cached client is only used from it.
   * Daemon, so it does not keep the JVM alive.
   */
  private static final ExecutorService VISION_EXECUTOR =
      Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "core-companion-vision");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Null until register runs; tick checks for null before polling it.
   */
  private static class_304 visionCaptureKey;
  // Minimum auto-capture interval when the chat model and vision model differ.
  private static final int MODEL_SWAP_MIN_INTERVAL_SECONDS = 45;
  /**
   * Claimed with compareAndSet before a capture starts. It is released when the capture fails,
   * when no model is set, or in captureAndDescribe's finally block.
   */
  private static final AtomicBoolean CAPTURE_RUNNING = new AtomicBoolean();
  // Rate limit for failure messages.
  private static volatile long nextFailureMessageMillis;
  // Separate rate limit for status and hint messages.
  private static volatile long nextHintMessageMillis;
  /**
   * Starts at 0, so the first eligible tick captures at once.
   */
  private static volatile long nextCaptureMillis;
  /**
   * Makes the model-swap hint appear at most once per run.
   */
  private static volatile boolean modelSwapHintShown;
  private static volatile long nextEmptyResponseLogMillis;
  private static OllamaClient cachedClient;
  /**
   * Compared by identity in visionClient, so any new config object causes a new client.
   */
  private static CoreCompanionConfig cachedClientConfig;

  private CoreCompanionVisionClient() {
  }

  public static void register() {
    visionCaptureKey = KeyBindingHelper.registerKeyBinding(new class_304("key.core_companion.vision_capture", class_3675.class_307.field_1668, -1, CoreCompanionClient.KEY_CATEGORY));
    ClientTickEvents.END_CLIENT_TICK.register(CoreCompanionVisionClient::tick);
  }

  private static void tick(class_310 client) {
    // The look key works regardless of the auto-vision setting.
    CoreCompanionConfig config = CoreCompanionMod.config();
    boolean onDemand = false;
    // Drains every press queued this tick, so several presses give one capture.
    while (visionCaptureKey != null && visionCaptureKey.method_1436()) {
      onDemand = true;
    }
    if (onDemand) {
      // Runs before the auto-vision checks below, so it is not gated by visionEnabled or the
      // field_1755 check.
      captureOnDemand(client, config);
    }

    if (config == null || !config.visionEnabled() || client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
      return;
    }
    if (!ClientPlayNetworking.canSend(VisionContextPayload.ID)) {
      return;
    }

    long now = System.currentTimeMillis();
    // When another capture holds the flag, the tick returns without touching the schedule.
    if (now < nextCaptureMillis || !CAPTURE_RUNNING.compareAndSet(false, true)) {
      return;
    }
    // With no model set, the flag is released and the next check waits at least 30 seconds. For
    // example, a configured 10 seconds still waits 30.
    if (config.visionModelValue().isBlank()) {
      CAPTURE_RUNNING.set(false);
      nextCaptureMillis = now + Math.max(config.visionUpdateSecondsValue(), 30) * 1000L;
      showStatus(client, "CoreCompanion vision is on, but no vision model is configured.");
      return;
    }
    if (visionWouldThrashChatModel(config) && !modelSwapHintShown) {
      modelSwapHintShown = true;
      showStatus(client, "Vision and chat use different models on one Ollama host; slowing auto-vision to reduce model reloads. Tip: bind the Look key for on-demand captures, or run vision on a separate Ollama instance.");
    }
    // Scheduled before the screenshot call, so a failed capture still waits a full interval.
    nextCaptureMillis = nextIntervalMillis(config);

    try {
      // The catch covers only errors thrown synchronously here. Failures inside the callback are
      // handled in receiveScreenshot.
      class_318.method_1663(client.method_1522(), nativeImage -> receiveScreenshot(client, config, nativeImage));
    } catch (Throwable error) {
      CAPTURE_RUNNING.set(false);
      CoreCompanionMod.LOGGER.warn("CoreCompanion vision screenshot failed.", error);
      showFailure(client, error);
    }
  }

  private static void receiveScreenshot(class_310 client, CoreCompanionConfig config, class_1011 nativeImage) {
    // The native image is closed once its pixels have been copied.
    BufferedImage capture;
    // try-with-resources closes the native image even if copying its pixels throws.
    try (class_1011 ignored = nativeImage) {
      capture = toBufferedImage(nativeImage);
    } catch (Throwable error) {
      CAPTURE_RUNNING.set(false);
      CoreCompanionMod.LOGGER.warn("CoreCompanion vision framebuffer capture failed.", error);
      client.execute(() -> showFailure(client, error));
      return;
    }
    // Only the pixel copy runs on the callback's thread. Scaling, encoding and the model call run
    // on the worker.
    VISION_EXECUTOR.execute(() -> captureAndDescribe(client, config, capture));
  }

  private static void captureAndDescribe(class_310 client, CoreCompanionConfig config, BufferedImage capture) {
    try {
      String imageBase64 = captureJpegBase64(capture);
      String summary = cleanSummary(visionClient(config).describeImage(imageBase64));
      // An empty description sends nothing and delays the next auto capture.
      if (summary.isBlank()) {
        backoffAfterEmptyResponse(config);
        return;
      }
      // Sending moves back to the client thread, where the player and channel are checked again
      // because the model call may have outlasted the connection.
      client.execute(() -> {
        if (client.field_1724 != null && ClientPlayNetworking.canSend(VisionContextPayload.ID)) {
          ClientPlayNetworking.send(new VisionContextPayload(summary));
        }
      });
    } catch (Throwable error) {
      CoreCompanionMod.LOGGER.warn("CoreCompanion vision failed.", error);
      client.execute(() -> showFailure(client, error));
    } finally {
      // Releases the flag on every outcome of this method, including the early return for an empty
      // summary.
      CAPTURE_RUNNING.set(false);
    }
  }

  private static void captureOnDemand(class_310 client, CoreCompanionConfig config) {
    // Unlike tick, this ignores visionEnabled and the auto schedule; only the running flag can
    // block a press silently.
    if (config == null || client.field_1724 == null || client.field_1687 == null) {
      return;
    }
    if (config.visionModelValue().isBlank()) {
      showImmediate(client, "Set a vision model in the CoreCompanion config to use the look key.");
      return;
    }
    if (!ClientPlayNetworking.canSend(VisionContextPayload.ID)) {
      return;
    }
    if (!CAPTURE_RUNNING.compareAndSet(false, true)) {
      return;
    }
    // Push the next automatic capture back so it doesn't follow right after this one.
    nextCaptureMillis = nextIntervalMillis(config);
    showImmediate(client, "Taking a look...");

    try {
      class_318.method_1663(client.method_1522(), nativeImage -> receiveScreenshot(client, config, nativeImage));
    } catch (Throwable error) {
      CAPTURE_RUNNING.set(false);
      CoreCompanionMod.LOGGER.warn("CoreCompanion on-demand vision screenshot failed.", error);
      showFailure(client, error);
    }
  }

  // True when the chat model and vision model are both set and differ, so alternating requests
  // make Ollama reload models.
  private static boolean visionWouldThrashChatModel(CoreCompanionConfig config) {
    String chatModel = config.model();
    String visionModel = config.visionModelValue();
    // Comparison trims and ignores case, so "Llava" and " llava" count as the same model.
    return chatModel != null && !chatModel.isBlank()
        && visionModel != null && !visionModel.isBlank()
        && !chatModel.trim().equalsIgnoreCase(visionModel.trim());
  }

  // Next auto-refresh time. Keeps the configured interval, but floors it at
  // MODEL_SWAP_MIN_INTERVAL_SECONDS when the models differ (see visionWouldThrashChatModel).
  private static long nextIntervalMillis(CoreCompanionConfig config) {
    // For example, 20 seconds becomes 45 when the models differ. Zero or negative values become 1
    // second.
    int seconds = config.visionUpdateSecondsValue();
    if (visionWouldThrashChatModel(config)) {
      seconds = Math.max(seconds, MODEL_SWAP_MIN_INTERVAL_SECONDS);
    }
    return System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
  }

  private static OllamaClient visionClient(CoreCompanionConfig config) {
    // When the config object changes, the new client is installed before the old one is closed.
    if (cachedClient == null || cachedClientConfig != config) {
      OllamaClient previous = cachedClient;
      cachedClient = new OllamaClient(config);
      cachedClientConfig = config;
      if (previous != null) {
        previous.close();
      }
    }
    return cachedClient;
  }

  private static BufferedImage toBufferedImage(class_1011 image) {
    int width = image.method_4307();
    int height = image.method_4323();
    BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // ORing in 0xFF000000 forces the alpha byte to fully opaque in each copied pixel.
        buffered.setRGB(x, y, image.method_61940(x, y) | 0xFF000000);
      }
    }
    return buffered;
  }

  private static String captureJpegBase64(BufferedImage capture) throws Exception {
    BufferedImage scaled = scale(capture);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    ImageIO.write(scaled, "jpg", output);
    return Base64.getEncoder().encodeToString(output.toByteArray());
  }

  private static BufferedImage scale(BufferedImage source) {
    int sourceWidth = source.getWidth();
    int sourceHeight = source.getHeight();
    int largest = Math.max(sourceWidth, sourceHeight);
    // Images are never upscaled.
    if (largest <= MAX_IMAGE_SIZE) {
      return source;
    }

    // For example, 1920x1080 gives scale 640/1920 and a 640x360 result; Math.max keeps each side
    // at least 1.
    double scale = (double) MAX_IMAGE_SIZE / largest;
    int width = Math.max(1, (int) Math.round(sourceWidth * scale));
    int height = Math.max(1, (int) Math.round(sourceHeight * scale));
    BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = target.createGraphics();
    try {
      graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      graphics.drawImage(source, 0, 0, width, height, null);
    } finally {
      graphics.dispose();
    }
    return target;
  }

  private static String cleanSummary(String summary) {
    if (summary == null || summary.isBlank()) {
      return "";
    }
    // Line breaks and runs of whitespace collapse to single spaces, and the text is cut to 900
    // characters and trimmed again.
    String cleaned = summary.replace('\r', ' ')
        .replace('\n', ' ')
        .replaceAll("\\s+", " ")
        .trim();
    if (cleaned.length() <= 900) {
      return cleaned;
    }
    return cleaned.substring(0, 900).trim();
  }

  private static void backoffAfterEmptyResponse(CoreCompanionConfig config) {
    long now = System.currentTimeMillis();
    // Waits at least 10 seconds; Math.max keeps an already later schedule.
    long retryDelayMillis = Math.max(config.visionUpdateSecondsValue(), 10) * 1000L;
    nextCaptureMillis = Math.max(nextCaptureMillis, now + retryDelayMillis);
    // Logs at most once per minute however often responses come back empty.
    if (now >= nextEmptyResponseLogMillis) {
      nextEmptyResponseLogMillis = now + 60_000L;
      CoreCompanionMod.LOGGER.warn("CoreCompanion vision returned an empty Ollama response; keeping the last visual context.");
    }
  }

  private static void showFailure(class_310 client, Throwable error) {
    long now = System.currentTimeMillis();
    // Failure messages reach the player at most once per 30 seconds; extra failures are only
    // logged by the callers.
    if (now < nextFailureMessageMillis) {
      return;
    }
    nextFailureMessageMillis = now + 30_000L;
    showImmediate(client, "CoreCompanion vision failed: " + readableFailure(error));
  }

  private static void showStatus(class_310 client, String message) {
    long now = System.currentTimeMillis();
    if (now < nextHintMessageMillis) {
      return;
    }
    nextHintMessageMillis = now + 30_000L;
    showImmediate(client, message);
  }

  private static void showImmediate(class_310 client, String message) {
    if (client.field_1724 != null) {
      client.field_1724.method_7353(class_2561.method_43470(message), true);
    }
  }

  private static String readableFailure(Throwable error) {
    Throwable current = error;
    // Reports the deepest cause's message, or its simple class name when that message is null or
    // blank.
    while (current.getCause() != null) {
      current = current.getCause();
    }
    String message = current.getMessage();
    return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
  }
}
