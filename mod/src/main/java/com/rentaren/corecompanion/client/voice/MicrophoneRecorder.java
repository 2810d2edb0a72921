package com.rentaren.corecompanion.client.voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Records from the default microphone in the format whisper.cpp takes (16 kHz, mono, 16-bit PCM)
 * and returns a complete WAV file.
 */
public final class MicrophoneRecorder {
	/**
	 * Samples are signed and little-endian, and each mono 16-bit frame is 2 bytes.
	 */
	private static final AudioFormat FORMAT = new AudioFormat(16000f, 16, 1, true, false);

	private MicrophoneRecorder() {
	}

	/**
	 * A seconds value below 1 is treated as 1. Recording ends when that time is reached, when
	 * stopRequested is set, or when a read returns nothing.
	 */
	public static byte[] recordWav(int seconds, AtomicBoolean stopRequested) throws IOException {
		TargetDataLine line;
		try {
			line = AudioSystem.getTargetDataLine(FORMAT);
			line.open(FORMAT);
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			throw new IOException("no microphone is available: " + e.getMessage(), e);
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		try {
			line.start();
			// Example: 2 bytes per frame * 16000 frames per second * 5 seconds = 160000 bytes.
			long maxBytes = (long) FORMAT.getFrameSize() * (long) FORMAT.getFrameRate() * Math.max(1, seconds);
			// The buffer holds 1600 frames (3200 bytes), which is a tenth of a second of audio.
			byte[] buffer = new byte[FORMAT.getFrameSize() * 1600];
			// Stops when the time is up or the key is released, whichever comes first.
			while (pcm.size() < maxBytes && !stopRequested.get()) {
				// Each read is capped at the bytes still allowed, so the total never goes past
				// maxBytes.
				int read = line.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - pcm.size()));
				if (read <= 0) {
					break;
				}
				pcm.write(buffer, 0, read);
			}
		} finally {
			// The line is stopped and closed even when a read throws, so the microphone is
			// released for the next recording.
			line.stop();
			line.close();
		}
		byte[] samples = pcm.toByteArray();
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// The frame count is the byte count divided by 2, which gives the WAV header the right
		// length.
		try (AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(samples), FORMAT, samples.length / FORMAT.getFrameSize())) {
			AudioSystem.write(stream, AudioFileFormat.Type.WAVE, wav);
		}
		return wav.toByteArray();
	}
}
