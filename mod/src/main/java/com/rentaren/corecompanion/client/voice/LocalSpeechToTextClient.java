package com.rentaren.corecompanion.client.voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.config.CoreCompanionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;

/**
 * Turns a recorded WAV into text, with whisper.cpp run locally or with a speech-to-text server
 * (a whisper.cpp server's /inference endpoint), as the config's speech-to-text mode says.
 */
public final class LocalSpeechToTextClient {
	private LocalSpeechToTextClient() {
	}

	/**
	 * Fails with IOException when the status is not 2xx or when no text comes back. The same
	 * timeout limits both connecting and the whole request.
	 */
	public static String transcribe(CoreCompanionConfig config, byte[] wavBytes) throws IOException, InterruptedException {
		if (config.speechToTextModeValue() == CoreCompanionConfig.SpeechToTextMode.WHISPER_CPP) {
			return WhisperCppSpeechToTextClient.transcribe(config, wavBytes);
		}
		Duration timeout = Duration.ofSeconds(config.speechToTextTimeoutSecondsValue());
		// A fresh random boundary for each request makes it unlikely that the marker also appears
		// inside the WAV bytes.
		String boundary = "----CoreCompanion" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart body holds the WAV as a "file" part, then a "response_format" field set to
		// json. It is closed by the boundary followed by "--".
		body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.wav\"\r\n"
			+ "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(wavBytes);
		body.writeBytes(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"response_format\"\r\n\r\njson\r\n--"
			+ boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(config.speechToTextUrlValue()))
			.timeout(timeout)
			.header("Content-Type", "multipart/form-data; boundary=" + boundary)
			.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
			.build();
		HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Integer division accepts any status from 200 to 299; for example, 204 / 100 = 2.
		if (response.statusCode() / 100 != 2) {
			throw new IOException("speech-to-text returned HTTP " + response.statusCode() + ".");
		}
		String raw = response.body().trim();
		// whisper.cpp answers {"text": ...} for response_format=json; a plain-text answer is taken as is.
		String text = raw.startsWith("{") ? textOf(JsonParser.parseString(raw).getAsJsonObject()) : raw;
		if (text.isBlank()) {
			throw new IOException("speech-to-text did not return any text.");
		}
		return text.trim();
	}

	private static String textOf(JsonObject json) {
		// A missing or JSON-null "text" gives "", which the caller then rejects as blank. A body
		// that starts with "{" but is not a JSON object makes Gson throw an unchecked exception
		// rather than IOException.
		return json.has("text") && !json.get("text").isJsonNull() ? json.get("text").getAsString() : "";
	}
}
