/*
 * Transcribes a WAV by running a local Whisper executable. transcribe writes the bytes into a
 * fresh temp directory, builds the argument list via command, runs the process with its output
 * sent to a log file, and waits up to the configured timeout. The text comes from transcript.txt,
 * or from the log if that file is missing, and is cleaned before it is returned. The executable
 * and model come from config paths or from config/core_companion/whisper, and the temp directory
 * is deleted on every exit path.
 */
package com.rentaren.corecompanion.client.voice;

import com.rentaren.corecompanion.config.CoreCompanionConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class WhisperCppSpeechToTextClient {
	private static final String DEFAULT_MODEL = "ggml-base.en.bin";
	private static final String INITIAL_PROMPT = "Minecraft voice chat with an AI companion named Mita. Common words: Mita, BrightFern, companion, mine, follow, stay, come here, lead, choker, hand, carry, shoulder, armor, inventory, sword, pickaxe, axe, tree, wood, stone, iron, diamond, creeper, zombie, skeleton.";

	private WhisperCppSpeechToTextClient() {
	}

	public static String transcribe(CoreCompanionConfig config, byte[] wavBytes) throws IOException, InterruptedException {
		Path tempDir = Files.createTempDirectory("core-companion-whisper-");
		try {
			Path wavPath = tempDir.resolve("voice.wav");
			// The -of prefix passed below is paired with the .txt path next to it, which is what
			// gets read as the transcript.
			Path outputPrefix = tempDir.resolve("transcript");
			Path outputText = tempDir.resolve("transcript.txt");
			Path outputLog = tempDir.resolve("whisper.log");
			Files.write(wavPath, wavBytes);

			List<String> command = command(config, wavPath, outputPrefix);
			Process process = new ProcessBuilder(command)
				.redirectErrorStream(true)
				.redirectOutput(outputLog.toFile())
				.start();
			boolean finished = process.waitFor(config.speechToTextTimeoutSecondsValue(), TimeUnit.SECONDS);
			// The log is read before the exit checks, so a non-zero exit can quote it through
			// summarize.
			String output = Files.exists(outputLog) ? Files.readString(outputLog, StandardCharsets.UTF_8) : "";
			if (!finished) {
				process.destroyForcibly();
				throw new IOException("local Whisper timed out after " + config.speechToTextTimeoutSecondsValue() + " seconds.");
			}
			if (process.exitValue() != 0) {
				throw new IOException("local Whisper failed: " + summarize(output));
			}

			// Falls back to the log text when no .txt file was written.
			String transcript = Files.exists(outputText)
				? Files.readString(outputText, StandardCharsets.UTF_8)
				: output;
			transcript = cleanTranscript(transcript);
			if (transcript.isBlank()) {
				throw new IOException("local Whisper did not return any text.");
			}
			return transcript;
		} finally {
			deleteTempDir(tempDir);
		}
	}

	private static List<String> command(CoreCompanionConfig config, Path wavPath, Path outputPrefix) throws IOException {
		Path executable = resolveExecutable(config.whisperExecutablePathValue());
		Path model = resolveModel(config.whisperModelPathValue());

		// Each argument is a separate list entry, so the prompt with its spaces needs no shell
		// quoting.
		List<String> command = new ArrayList<>();
		command.add(executable == null ? fallbackExecutableName() : executable.toString());
		command.add("-m");
		command.add(model.toString());
		command.add("-f");
		command.add(wavPath.toString());
		command.add("-otxt");
		command.add("-of");
		command.add(outputPrefix.toString());
		String language = config.whisperLanguageValue();
		// For example, "en" adds "-l en"; blank or "auto" in any case adds no language flag.
		if (!language.isBlank() && !"auto".equalsIgnoreCase(language)) {
			command.add("-l");
			command.add(language);
		}
		command.add("--prompt");
		command.add(INITIAL_PROMPT);
		return command;
	}

	private static Path resolveExecutable(String configuredPath) throws IOException {
		if (!configuredPath.isBlank()) {
			Path configured = resolveGamePath(configuredPath);
			// A configured path must exist as a regular file; otherwise this throws rather than
			// trying the default folder.
			if (!Files.isRegularFile(configured)) {
				throw new IOException("Whisper executable not found at " + configured + ".");
			}
			return configured;
		}

		Path whisperDir = whisperDir();
		// The folder is created if absent. The names are tried in order and the first existing
		// file wins, for example whisper-cli.exe before main.exe on Windows.
		Files.createDirectories(whisperDir);
		for (String name : executableNames()) {
			Path candidate = whisperDir.resolve(name);
			if (Files.isRegularFile(candidate)) {
				return candidate;
			}
		}
		// Nothing found locally; the caller falls back to the executable name on PATH.
		return null;
	}

	private static Path resolveModel(String configuredPath) throws IOException {
		Files.createDirectories(whisperDir());
		// A blank config means ggml-base.en.bin inside the whisper folder. Either way, a missing
		// file throws with the full path in the message.
		Path model = configuredPath.isBlank()
			? whisperDir().resolve(DEFAULT_MODEL)
			: resolveGamePath(configuredPath);
		if (!Files.isRegularFile(model)) {
			throw new IOException("Whisper model not found at " + model + ". Put a ggml model there or set Whisper Model Path.");
		}
		return model;
	}

	private static Path resolveGamePath(String path) {
		Path parsed = Path.of(path);
		if (parsed.isAbsolute()) {
			return parsed.normalize();
		}
		// Relative paths resolve under the game directory, for example "tools/model.bin" becomes
		// <gameDir>/tools/model.bin, and normalize removes "." and ".." parts.
		return FabricLoader.getInstance().getGameDir().resolve(parsed).normalize();
	}

	private static Path whisperDir() {
		return FabricLoader.getInstance().getConfigDir().resolve("core_companion").resolve("whisper").normalize();
	}

	private static List<String> executableNames() {
		if (isWindows()) {
			return List.of("whisper-cli.exe", "main.exe", "whisper.exe");
		}
		return List.of("whisper-cli", "main", "whisper");
	}

	private static String fallbackExecutableName() {
		return isWindows() ? "whisper-cli.exe" : "whisper-cli";
	}

	private static boolean isWindows() {
		// A missing os.name becomes "", which reads as not Windows.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	/**
	 * For example, "[00:00:00.000 --> 00:00:02.000]  hello\n[BLANK_AUDIO]" becomes "hello".
	 */
	private static String cleanTranscript(String transcript) {
		if (transcript == null) {
			return "";
		}
		// Strip bracketed markers at line starts (timestamps, [BLANK_AUDIO] etc.) and collapse whitespace.
		return transcript
			.replaceAll("(?m)^\\s*\\[[^\\]]+]\\s*", " ")
			.replaceAll("\\s+", " ")
			.trim();
	}

	private static String summarize(String output) {
		String cleaned = output == null ? "" : output.replaceAll("\\s+", " ").trim();
		if (cleaned.isBlank()) {
			return "no error output";
		}
		// For example, a 300-character log keeps its first 220 characters, trimmed, plus "...".
		return cleaned.length() > 220 ? cleaned.substring(0, 220).trim() + "..." : cleaned;
	}

	private static void deleteTempDir(Path tempDir) {
		try (Stream<Path> paths = Files.walk(tempDir)) {
			// Reverse order puts each child path before its parent directory, so files are removed
			// before the folder that holds them. Failures are ignored, so cleanup cannot replace
			// transcribe's result or exception.
			paths.sorted(Comparator.reverseOrder()).forEach(path -> {
				try {
					Files.deleteIfExists(path);
				} catch (IOException ignored) {
				}
			});
		} catch (IOException ignored) {
		}
	}
}
