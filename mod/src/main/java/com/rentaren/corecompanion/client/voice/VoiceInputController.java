/*
 * Runs push-to-talk voice questions. toggle either stops the running RecordingSession or starts a
 * new one. A new session records a WAV via MicrophoneRecorder on a single daemon thread,
 * transcribes it with LocalSpeechToTextClient, and posts the result back to the client thread.
 * There the transcript is cleaned, capped and sent as a VoiceAskPayload, or readableFailure turns
 * the error into a short status message. ACTIVE_SESSION holds the current session; toggle sets it
 * and finish clears it.
 */
package com.rentaren.corecompanion.client.voice;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.network.VoiceAskPayload;

import java.io.IOException;
import java.net.ConnectException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class VoiceInputController {
	private static final ExecutorService VOICE_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "core-companion-voice-input");
		thread.setDaemon(true);
		return thread;
	});
	private static final AtomicReference<RecordingSession> ACTIVE_SESSION = new AtomicReference<>();

	private VoiceInputController() {
	}

	public static void toggle(class_310 client) {
		CoreCompanionConfig config = CoreCompanionMod.config();
		if (!config.voiceInputEnabled()) {
			sendStatus(client, "CoreCompanion voice input is disabled in config.");
			return;
		}

		RecordingSession active = ACTIVE_SESSION.get();
		// A second press while a session is still running only sets its stop flag, which recordWav
		// receives; no new session starts.
		if (active != null && !active.done()) {
			active.stop();
			sendStatus(client, "Stopping voice recording...");
			return;
		}

		if (!ClientPlayNetworking.canSend(VoiceAskPayload.ID)) {
			sendStatus(client, "CoreCompanion voice networking is not available in this world.");
			return;
		}

		RecordingSession session = new RecordingSession(config);
		// active may be a finished session that has not been cleared yet; the swap replaces it.
		// The swap fails only if another thread changed the slot since the get, and then this
		// session is dropped without starting.
		if (!ACTIVE_SESSION.compareAndSet(active, session)) {
			return;
		}

		sendStatus(client, "Listening for " + config.voiceCaptureSecondsValue() + "s. Press V again to send early.");
		session.start(client);
	}

	private static void finish(RecordingSession session) {
		// Clears the slot only if it still holds this session, so a late finish never removes a
		// newer one.
		ACTIVE_SESSION.compareAndSet(session, null);
	}

	private static void sendTranscript(class_310 client, String transcript) {
		String cleaned = transcript == null ? "" : transcript.replaceAll("\\s+", " ").trim();
		if (cleaned.isBlank()) {
			sendStatus(client, "CoreCompanion did not hear any speech.");
			return;
		}
		// For example, a 620-character transcript is cut to its first 500 characters, then
		// trimmed.
		if (cleaned.length() > 500) {
			cleaned = cleaned.substring(0, 500).trim();
		}
		ClientPlayNetworking.send(new VoiceAskPayload(cleaned));
	}

	private static void sendStatus(class_310 client, String message) {
		if (client.field_1724 != null) {
			client.field_1724.method_7353(class_2561.method_43470(message), true);
		}
	}

	private static String readableFailure(Throwable error) {
		Throwable current = error;
		// Uses the deepest cause, so a ConnectException wrapped in another exception still matches
		// the checks below.
		while (current.getCause() != null) {
			current = current.getCause();
		}
		CoreCompanionConfig config = CoreCompanionMod.config();
		if (config.speechToTextModeValue() == CoreCompanionConfig.SpeechToTextMode.WHISPER_CPP
			&& current instanceof IOException) {
			String message = current.getMessage();
			// ProcessBuilder.start reports a missing program with this text. Other IOExceptions
			// here, such as WhisperCppSpeechToTextClient's model-not-found message, are shown as
			// they are.
			if (message != null && message.contains("Cannot run program")) {
				return "Whisper executable was not found. Put whisper-cli.exe in config/core_companion/whisper or set Whisper Executable.";
			}
			if (message != null && !message.isBlank()) {
				return message;
			}
		}

		if (current instanceof ClosedChannelException
			|| current instanceof ConnectException
			|| current instanceof HttpConnectTimeoutException) {
			return "could not reach speech-to-text at " + config.speechToTextUrlValue() + ". Start your local Whisper/STT server or turn Voice Input off.";
		}
		// HttpConnectTimeoutException extends HttpTimeoutException, so it must stay in the branch
		// above, or connect timeouts would get the timed-out message.
		if (current instanceof HttpTimeoutException) {
			return "speech-to-text timed out at " + config.speechToTextUrlValue() + ". Try a shorter recording or increase Speech Timeout Seconds.";
		}

		String message = current.getMessage();
		if (message != null && !message.isBlank()) {
			return message;
		}
		// Last resort for a cause with no message, for example "NullPointerException".
		return current.getClass().getSimpleName();
	}

	private static final class RecordingSession {
		private final CoreCompanionConfig config;
		private final AtomicBoolean stopRequested = new AtomicBoolean();
		/**
		 * Volatile because the voice thread writes it and toggle reads it on the client thread.
		 */
		private volatile boolean done;

		private RecordingSession(CoreCompanionConfig config) {
			this.config = config;
		}

		private boolean done() {
			return done;
		}

		private void stop() {
			stopRequested.set(true);
		}

		private void start(class_310 client) {
			VOICE_EXECUTOR.execute(() -> {
				try {
					byte[] wav = MicrophoneRecorder.recordWav(config.voiceCaptureSecondsValue(), stopRequested);
					String transcript = LocalSpeechToTextClient.transcribe(config, wav);
					// Results go back through client.execute, so the payload and status messages
					// are sent on the client thread.
					client.execute(() -> sendTranscript(client, transcript));
				} catch (Throwable error) {
					CoreCompanionMod.LOGGER.warn("CoreCompanion voice input failed.", error);
					client.execute(() -> sendStatus(client, "Voice input failed: " + readableFailure(error)));
				} finally {
					// done is set before finish. A toggle that still sees this session therefore
					// treats it as finished and replaces it; finish's swap then fails and leaves
					// the new session in place.
					done = true;
					finish(this);
				}
			});
		}
	}
}
