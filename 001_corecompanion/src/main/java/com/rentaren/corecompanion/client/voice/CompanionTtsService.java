/*
 * Turns companion text into speech on one daemon thread. speak drops blank text, a missing config
 * and the "off" provider, then queues a task that picks a provider method by the ttsProvider
 * string. Each provider method POSTs JSON with the shared HttpClient and, on a 2xx reply, passes
 * the audio bytes to a player that blocks until playback ends. Because the executor has one thread
 * and playback blocks, queued utterances play one after another rather than overlapping.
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

public final class CompanionTtsService {
	private static final Gson GSON = new Gson();
	/**
	 * Daemon thread, so a queued or playing utterance does not keep the JVM alive on exit.
	 */
	private static final ExecutorService TTS_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "core-companion-tts");
		thread.setDaemon(true);
		return thread;
	});
	private static final HttpClient HTTP = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(20))
		.build();

	private CompanionTtsService() {
	}

	public static void speak(String text) {
		if (text == null || text.isBlank()) {
			return;
		}

		LlmConfig config = CoreCompanionMod.llmConfig();
		if (config == null) {
			return;
		}

		String provider = config.ttsProvider();
		if (provider == null || provider.equals("off")) {
			return;
		}

		// Newlines become spaces, and provider and config are captured now, so the task uses the
		// values read at call time.
		String cleaned = text.replace('\n', ' ').trim();
		TTS_EXECUTOR.execute(() -> {
			try {
				switch (provider) {
					case "openai" -> speakOpenAi(config, cleaned);
					case "elevenlabs" -> speakElevenLabs(config, cleaned);
					// Unknown provider strings fall through here and produce no sound.
					default -> {
					}
				}
			} catch (Throwable error) {
				CoreCompanionMod.LOGGER.warn("CoreCompanion TTS ({}) failed.", provider, error);
			}
		});
	}

	private static void speakOpenAi(LlmConfig config, String text) throws Exception {
		if (config.openAiApiKey().isBlank()) {
			return;
		}

		JsonObject body = new JsonObject();
		body.addProperty("model", config.openAiTtsModel());
		body.addProperty("input", text);
		body.addProperty("voice", config.openAiTtsVoice());
		// wav is requested because playWav reads the format from the container header.
		body.addProperty("response_format", "wav");

		String base = config.openAiBaseUrl();
		// Joins the base URL with or without a trailing slash: both ".../v1" and ".../v1/" give
		// ".../v1/audio/speech".
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + (base.endsWith("/") ? "" : "/") + "audio/speech"))
			.timeout(Duration.ofSeconds(45))
			.header("Content-Type", "application/json")
			.header("Authorization", "Bearer " + config.openAiApiKey())
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
			.build();

		HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			CoreCompanionMod.LOGGER.warn("OpenAI TTS returned HTTP {}.", response.statusCode());
			return;
		}
		playWav(response.body());
	}

	private static void speakElevenLabs(LlmConfig config, String text) throws Exception {
		if (config.elevenLabsApiKey().isBlank() || config.elevenLabsVoiceId().isBlank()) {
			return;
		}

		JsonObject body = new JsonObject();
		body.addProperty("text", text);
		body.addProperty("model_id", "eleven_multilingual_v2");

		HttpRequest request = HttpRequest.newBuilder(URI.create(
				"https://api.elevenlabs.io/v1/text-to-speech/" + config.elevenLabsVoiceId() + "?output_format=pcm_16000"))
			.timeout(Duration.ofSeconds(45))
			.header("Content-Type", "application/json")
			.header("xi-api-key", config.elevenLabsApiKey())
			.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
			.build();

		HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			CoreCompanionMod.LOGGER.warn("ElevenLabs TTS returned HTTP {}.", response.statusCode());
			return;
		}
		// The reply is played as headerless samples, so this format must match the requested
		// pcm_16000 output: 16,000 Hz, 16-bit, mono, signed, little-endian, which is 32,000 bytes
		// per second.
		AudioFormat format = new AudioFormat(16_000f, 16, 1, true, false);
		playPcm(response.body(), format);
	}

	private static void playWav(byte[] wav) throws Exception {
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
			try (Clip clip = AudioSystem.getClip()) {
				CountDownLatch done = new CountDownLatch(1);
				// The listener is attached before open and start, so a STOP from a very short clip
				// cannot be missed.
				clip.addLineListener(event -> {
					if (event.getType() == LineEvent.Type.STOP) {
						done.countDown();
					}
				});
				clip.open(stream);
				clip.start();
				// Wait for playback to end, with a few seconds of slack in case STOP never arrives.
				long maxWaitMillis = (clip.getMicrosecondLength() / 1000L) + 5000L;
				// The await result is ignored. For example, a 3 s clip gives 3,000 ms + 5,000 ms =
				// an 8,000 ms cap, after which the clip is closed regardless.
				done.await(maxWaitMillis, TimeUnit.MILLISECONDS);
			}
		}
	}

	private static void playPcm(byte[] pcm, AudioFormat format) throws Exception {
		SourceDataLine line = AudioSystem.getSourceDataLine(format);
		try {
			line.open(format);
			line.start();
			// write blocks until every byte is queued to the line, and drain waits until they have
			// played, so stop does not cut off the tail.
			line.write(pcm, 0, pcm.length);
			line.drain();
			line.stop();
		} finally {
			// Closed in finally, so the line is released even when open or write throws.
			line.close();
		}
	}
}
