/*
 * Turns companion text into speech off the game thread. speak drops blank text, a missing config
 * and the "off" provider, then hands the work to one daemon worker that posts the text to the
 * chosen provider and plays the returned audio. The openai route asks for WAV and plays it through
 * a Clip; the elevenlabs route asks for raw PCM and writes it to a SourceDataLine. The executor
 * has one thread and each playback blocks until it ends, so queued lines are spoken one after
 * another and never overlap.
 */
package com.rentaren.corecompanion.client.voice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.ollama.LlmConfig;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.SourceDataLine;

/**
 * Speaks companion lines aloud on the client using the LLM config's
 * provider: openai, elevenlabs, or off.
 *
 *  - openai returns WAV, decoded and played through javax.sound;
 *    elevenlabs returns raw 16 kHz 16-bit mono PCM.
 */
public final class CompanionTtsService {
    private static final Gson GSON = new Gson();
    /**
     * One worker thread handles every request and playback in turn. Daemon status means a queued
     * or playing line never keeps the JVM from exiting.
     */
    private static final ExecutorService TTS_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "core-companion-tts");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Shared client whose 20 s limit covers connecting only; each request sets its own 45 s
     * overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    private CompanionTtsService() {
    }

    /**
     * Speaks a line aloud using the configured provider. Safe to call from
     * the game thread; synthesis and playback happen on a background
     * executor. No-op when the provider is off or prerequisites are missing.
     */
    public static void speak(String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        LlmConfig llm = CoreCompanionMod.llmConfig();
        if (llm == null) {
            return;
        }
        String provider = llm.ttsProvider();
        if (provider == null || provider.equals("off")) {
            return;
        }
        // The config, provider and cleaned text are captured on the caller's thread, so the worker
        // uses the values seen at call time. Newlines become spaces before trimming.
        String cleaned = text.replace('\n', ' ').trim();
        TTS_EXECUTOR.execute(() -> {
            try {
                // Any provider other than openai or elevenlabs falls to the empty default, and
                // nothing is spoken.
                switch (provider) {
                    case "openai" -> speakOpenAi(llm, cleaned);
                    case "elevenlabs" -> speakElevenLabs(llm, cleaned);
                    default -> {
                    }
                }
            } catch (Throwable error) {
                // Catching Throwable means a failed line is logged instead of escaping the task,
                // and later queued lines still run.
                CoreCompanionMod.LOGGER.warn("CoreCompanion TTS ({}) failed.", provider, error);
            }
        });
    }

    private static void speakOpenAi(LlmConfig llm, String text) throws Exception {
        if (llm.openAiApiKey().isBlank()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", llm.openAiTtsModel());
        body.addProperty("input", text);
        body.addProperty("voice", llm.openAiTtsVoice());
        body.addProperty("response_format", "wav");
        String base = llm.openAiBaseUrl();
        // A slash is added only when the base lacks one, so bases with and without a trailing
        // slash both end in exactly one "/audio/speech".
        HttpRequest request = HttpRequest.newBuilder(
                URI.create(base + (base.endsWith("/") ? "" : "/") + "audio/speech"))
                .timeout(Duration.ofSeconds(45))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + llm.openAiApiKey())
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // Non-2xx responses are logged and dropped, so an error body is never handed to the WAV
        // decoder.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            CoreCompanionMod.LOGGER.warn("OpenAI TTS returned HTTP {}.", response.statusCode());
            return;
        }
        playWav(response.body());
    }

    private static void speakElevenLabs(LlmConfig llm, String text) throws Exception {
        if (llm.elevenLabsApiKey().isBlank() || llm.elevenLabsVoiceId().isBlank()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        body.addProperty("model_id", "eleven_multilingual_v2");
        HttpRequest request = HttpRequest.newBuilder(URI.create(
                        "https://api.elevenlabs.io/v1/text-to-speech/"
                                + llm.elevenLabsVoiceId() + "?output_format=pcm_16000"))
                .timeout(Duration.ofSeconds(45))
                .header("Content-Type", "application/json")
                .header("xi-api-key", llm.elevenLabsApiKey())
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            CoreCompanionMod.LOGGER.warn("ElevenLabs TTS returned HTTP {}.", response.statusCode());
            return;
        }
        // Matches the requested pcm_16000 output: 16000 Hz, 16-bit, one channel, signed and
        // little-endian. One second of speech is therefore 32000 bytes.
        playPcm(response.body(), new AudioFormat(16000, 16, 1, true, false));
    }

    /** Plays a WAV byte buffer (javax.sound decodes format/rate itself). */
    private static void playWav(byte[] wav) throws Exception {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
             Clip clip = AudioSystem.getClip()) {
            CountDownLatch done = new CountDownLatch(1);
            // The listener is attached before start, so a STOP from a very short clip cannot be
            // missed.
            clip.addLineListener(event -> {
                if (event.getType() == LineEvent.Type.STOP) {
                    done.countDown();
                }
            });
            clip.open(stream);
            clip.start();
            // Waits for the clip's length plus 5 s of slack; a 3 s clip gives 3,000,000 µs / 1000
            // + 5000 = 8000 ms. If STOP never arrives, the wait ends at that bound and
            // try-with-resources closes the clip and stream.
            long maxWaitMillis = clip.getMicrosecondLength() / 1000L + 5000L;
            done.await(maxWaitMillis, TimeUnit.MILLISECONDS);
        }
    }

    /** Streams raw PCM straight to an audio line in the given format. */
    private static void playPcm(byte[] pcm, AudioFormat format) throws Exception {
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        try {
            line.open(format);
            line.start();
            line.write(pcm, 0, pcm.length);
            // drain blocks until the buffered samples have played, so the worker stays busy for
            // the whole line and the close in finally does not cut it short.
            line.drain();
            line.stop();
        } finally {
            line.close();
        }
    }
}
