/*
 * Holds the mod's settings as an immutable record that Gson reads from and writes to a
 * pretty-printed JSON file in the Fabric config directory. load first runs migrateLegacyFile, then
 * parses the file and passes it through sanitize, which replaces every missing, blank or
 * out-of-range value with the matching value from defaults, and writes the normalized result back.
 * Callers read settings through accessor methods that also tolerate null components. They change
 * settings through the with... methods, which copy the record into a Builder, set fields and
 * finish with buildSanitized, so edited copies pass the same checks as loaded ones. Three nested
 * enums map between stored strings and typed choices.
 */
package com.rentaren.corecompanion.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.rentaren.corecompanion.CoreCompanionMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Almost every component is a boxed type, so a key absent from the JSON arrives as null and can be
 * told apart from a real value. Only timeoutSeconds and maxResponseCharacters are primitives,
 * which is why sanitize treats zero or below as unset for those two via positive. The component
 * order is also the argument order used by defaults, sanitize and Builder.build, so adding or
 * moving a component means changing all three.
 */
public record CoreCompanionConfig(
		String ollamaUrl,
		String model,
		String companionName,
		String characterPreset,
		int timeoutSeconds,
		int maxResponseCharacters,
		Boolean respondToNormalChat,
		Integer chatLength,
		String thinkingLevel,
		String personality,
		Double temperature,
		Integer tokenLength,
		Boolean companionAiActions,
		Boolean passiveReactions,
		Boolean kissing,
		Boolean handHolding,
		Boolean companionBodyShape,
		Integer bodyShapeSize,
		Integer bodyShapeSeparation,
		Integer bodyShapeHeight,
		Integer bodyShapeMotion,
		Boolean catFeatures,
		Integer affectionIntensity,
		Boolean voiceInput,
		Boolean textToSpeech,
		String speechToTextUrl,
		String speechToTextMode,
		String whisperExecutablePath,
		String whisperModelPath,
		String whisperLanguage,
		Integer voiceCaptureSeconds,
		Integer speechToTextTimeoutSeconds,
		String textToSpeechVoice,
		Integer textToSpeechRate,
		Boolean vision,
		String visionModel,
		Integer visionUpdateSeconds,
		Boolean memorySummaries,
		Integer memorySummaryIntervalSeconds,
		Integer memorySummaryMinEvents,
		Integer memorySummaryMaxEvents,
		Boolean autoSpawn,
		Boolean baritoneAllowBreak,
		Boolean baritoneAllowPlace,
		Boolean promptDebugDumps,
		Boolean baritonePathDebug,
		Boolean companionStatusHud,
		Boolean companionCreativeMode
) {
	/**
	 * One shared Gson instance with pretty printing parses the file into a JsonObject and a record
	 * and also writes records back, so saved files are indented and readable.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String CONFIG_FILE = "core_companion.json";
	/**
	 * Name of an older config file in the same directory; migrateLegacyFile may copy or rewrite
	 * its contents into CONFIG_FILE but never deletes it.
	 */
	private static final String LEGACY_CONFIG_FILE = "ai_companion.json";
	/**
	 * Stored chat length for no limit; it equals MIN_CHAT_LENGTH, so sanitize keeps -1 instead of
	 * replacing it with the default of 6.
	 */
	public static final int INFINITE_CHAT_LENGTH = -1;
	/**
	 * The bound pairs below are inclusive and are checked by clampNullable and clamp, which
	 * replace anything outside a pair with the default rather than pinning it to the nearest
	 * bound.
	 */
	private static final int MIN_CHAT_LENGTH = -1;
	private static final int MAX_CHAT_LENGTH = 250;
	private static final double MIN_TEMPERATURE = 0.0D;
	private static final double MAX_TEMPERATURE = 2.0D;
	private static final int MIN_TOKEN_LENGTH = 16;
	private static final int MAX_TOKEN_LENGTH = 2048;
	private static final int MIN_AFFECTION_INTENSITY = 0;
	private static final int MAX_AFFECTION_INTENSITY = 100;
	private static final int MIN_BODY_SHAPE_SIZE = 50;
	private static final int MAX_BODY_SHAPE_SIZE = 150;
	private static final int MIN_BODY_SHAPE_SEPARATION = 50;
	private static final int MAX_BODY_SHAPE_SEPARATION = 150;
	private static final int MIN_BODY_SHAPE_HEIGHT = 50;
	private static final int MAX_BODY_SHAPE_HEIGHT = 150;
	private static final int MIN_BODY_SHAPE_MOTION = 0;
	private static final int MAX_BODY_SHAPE_MOTION = 150;
	private static final int MIN_VOICE_CAPTURE_SECONDS = 1;
	private static final int MAX_VOICE_CAPTURE_SECONDS = 20;
	private static final int MIN_STT_TIMEOUT_SECONDS = 3;
	private static final int MAX_STT_TIMEOUT_SECONDS = 120;
	private static final int MIN_TTS_RATE = -10;
	private static final int MAX_TTS_RATE = 10;
	private static final int MIN_VISION_UPDATE_SECONDS = 3;
	private static final int MAX_VISION_UPDATE_SECONDS = 120;
	private static final int MIN_MEMORY_SUMMARY_INTERVAL_SECONDS = 30;
	private static final int MAX_MEMORY_SUMMARY_INTERVAL_SECONDS = 900;
	private static final int MIN_MEMORY_SUMMARY_EVENTS = 2;
	private static final int MAX_MEMORY_SUMMARY_EVENTS = 32;
	/**
	 * Public model names offered as choices; DEFAULT_OLLAMA_MODEL picks the middle one, and
	 * sanitize falls back to it only when the stored model is blank.
	 */
	public static final String MODEL_LOW = "dolphin-phi";
	public static final String MODEL_MED = "dolphin3";
	public static final String MODEL_HIGH = "dolphin-mixtral";
	private static final String DEFAULT_OLLAMA_MODEL = MODEL_MED;
	private static final String DEFAULT_VISION_MODEL = "";
	/**
	 * sanitizeVisionModel compares against this name ignoring case and swaps a match for the
	 * fallback vision model, so a match is dropped both on load and in visionModelValue.
	 */
	private static final String LEGACY_BAD_VISION_MODEL = "gemma4:e4b";

	/**
	 * Builds the baseline record used as the fallback for every component. Each value here lies
	 * inside the bounds that sanitize checks, and every string is already trimmed, so
	 * sanitize(defaults()) equals defaults(); isDefaultConfig depends on that to spot an untouched
	 * file. The preset starts as UNSET, so a fresh file reports characterSetupComplete() as false
	 * until a preset is chosen.
	 */
	public static CoreCompanionConfig defaults() {
		return new CoreCompanionConfig(
				"http://localhost:11434",
				DEFAULT_OLLAMA_MODEL,
				"Companion",
				CharacterPreset.UNSET.configValue,
				45,
				600,
				true,
				6,
				ThinkingLevel.MEDIUM.configValue,
				"A casual, observant Minecraft companion who is loyal, lightly teasing, has boundaries, and reacts to the actual scene instead of sounding like an assistant.",
				0.8D,
				120,
				true,
				true,
				true,
				true,
				true,
				100,
				100,
				100,
				100,
				false,
				60,
				false,
				false,
				"http://localhost:8080/inference",
				SpeechToTextMode.WHISPER_CPP.configValue,
				"",
				"",
				"en",
				5,
				45,
				"",
				0,
				false,
				DEFAULT_VISION_MODEL,
				8,
				true,
				180,
				4,
				12,
				true,
				true,
				true,
				false,
				false,
				true,
				false
		);
	}

	/**
	 * Returns the working config and keeps the file on disk in step with it. A missing file is
	 * created from defaults. An existing file is parsed twice: once as a raw JsonObject to see
	 * which keys are present, and once into the record. The record is then sanitized and saved
	 * back. Any exception during reading or parsing is logged, and defaults are returned without
	 * saving, which leaves the unreadable file untouched for the user to repair.
	 */
	public static CoreCompanionConfig load() {
		Path path = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
		// Migration must run before the existence check because it may create the target from the
		// legacy file, in which case the legacy settings are loaded instead of fresh defaults.
		migrateLegacyFile(path, LEGACY_CONFIG_FILE, "config");

		if (Files.notExists(path)) {
			CoreCompanionConfig config = defaults();
			config.save(path);
			return config;
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonObject rawJson = GSON.fromJson(reader, JsonObject.class);
			CoreCompanionConfig loaded = GSON.fromJson(rawJson, CoreCompanionConfig.class);
			CoreCompanionConfig sanitized = sanitize(loaded);
			// A file with no characterPreset key always sanitizes to UNSET, so this step gives
			// such files the female preset. A file that explicitly stores "unset" keeps it and
			// still counts as not set up. The rawJson null check skips this step when nothing was
			// parsed, where sanitize has already produced defaults.
			if (rawJson != null && !rawJson.has("characterPreset") && !sanitized.characterSetupComplete()) {
				sanitized = sanitized.withCharacterPreset(CharacterPreset.FEMALE);
			}
			// Saving even when nothing changed rewrites the file in canonical pretty-printed form,
			// with every key present and invalid values replaced.
			sanitized.save(path);
			return sanitized;
		} catch (Exception error) {
			CoreCompanionMod.LOGGER.warn("Could not load {}. Using defaults.", path, error);
			return defaults();
		}
	}

	/**
	 * Returns a new record in which each component is either the stored value or the matching
	 * default. Strings go through nonBlank, which turns blank into the default and trims
	 * everything else. Enum strings are rewritten to the canonical configValue of whatever
	 * fromConfig resolves. Numbers outside their bounds fall back. For example, chatLength 300
	 * becomes 6 rather than 250, temperature NaN becomes 0.8, and thinkingLevel "HIGH" becomes
	 * "high". A null config yields defaults.
	 */
	public static CoreCompanionConfig sanitize(CoreCompanionConfig config) {
		CoreCompanionConfig defaults = defaults();
		if (config == null) {
			return defaults;
		}
		// Unknown or null text resolves to MEDIUM.
		ThinkingLevel thinkingLevel = ThinkingLevel.fromConfig(config.thinkingLevel);
		int memorySummaryMinEvents = clampNullable(
				config.memorySummaryMinEvents,
				MIN_MEMORY_SUMMARY_EVENTS,
				MAX_MEMORY_SUMMARY_EVENTS,
				defaults.memorySummaryMinEvents
		);
		// Keeps max at least min after each is checked on its own. Example: min 10 and max 5 are
		// both within 2..32, so max becomes max(10, 5) = 10. A min of 40 is out of range and falls
		// back to 4, while a max of 12 stays 12.
		int memorySummaryMaxEvents = Math.max(
				memorySummaryMinEvents,
				clampNullable(
						config.memorySummaryMaxEvents,
						MIN_MEMORY_SUMMARY_EVENTS,
						MAX_MEMORY_SUMMARY_EVENTS,
						defaults.memorySummaryMaxEvents
				)
		);
		// Arguments follow the component order exactly. The whisper paths and the speech voice are
		// only trimmed, so a blank path stays blank instead of taking the default. positive has no
		// upper bound, so a very large timeout is kept. The boolean toggles take the default only
		// when null.
		return new CoreCompanionConfig(
				nonBlank(config.ollamaUrl, defaults.ollamaUrl),
				nonBlank(config.model, defaults.model),
				nonBlank(config.companionName, defaults.companionName),
				CharacterPreset.fromConfig(config.characterPreset).configValue,
				positive(config.timeoutSeconds, defaults.timeoutSeconds),
				positive(config.maxResponseCharacters, defaults.maxResponseCharacters),
				config.respondToNormalChat == null ? defaults.respondToNormalChat : config.respondToNormalChat,
				clampNullable(config.chatLength, MIN_CHAT_LENGTH, MAX_CHAT_LENGTH, defaults.chatLength),
				thinkingLevel.configValue,
				nonBlank(config.personality, defaults.personality),
				clamp(config.temperature, MIN_TEMPERATURE, MAX_TEMPERATURE, defaults.temperature),
				clampNullable(config.tokenLength, MIN_TOKEN_LENGTH, MAX_TOKEN_LENGTH, defaults.tokenLength),
				config.companionAiActions == null ? defaults.companionAiActions : config.companionAiActions,
				config.passiveReactions == null ? defaults.passiveReactions : config.passiveReactions,
				config.kissing == null ? defaults.kissing : config.kissing,
				config.handHolding == null ? defaults.handHolding : config.handHolding,
				config.companionBodyShape == null ? defaults.companionBodyShape : config.companionBodyShape,
				clampNullable(config.bodyShapeSize, MIN_BODY_SHAPE_SIZE, MAX_BODY_SHAPE_SIZE, defaults.bodyShapeSize),
				clampNullable(config.bodyShapeSeparation, MIN_BODY_SHAPE_SEPARATION, MAX_BODY_SHAPE_SEPARATION, defaults.bodyShapeSeparation),
				clampNullable(config.bodyShapeHeight, MIN_BODY_SHAPE_HEIGHT, MAX_BODY_SHAPE_HEIGHT, defaults.bodyShapeHeight),
				clampNullable(config.bodyShapeMotion, MIN_BODY_SHAPE_MOTION, MAX_BODY_SHAPE_MOTION, defaults.bodyShapeMotion),
				config.catFeatures == null ? defaults.catFeatures : config.catFeatures,
				clampNullable(config.affectionIntensity, MIN_AFFECTION_INTENSITY, MAX_AFFECTION_INTENSITY, defaults.affectionIntensity),
				config.voiceInput == null ? defaults.voiceInput : config.voiceInput,
				config.textToSpeech == null ? defaults.textToSpeech : config.textToSpeech,
				nonBlank(config.speechToTextUrl, defaults.speechToTextUrl),
				SpeechToTextMode.fromConfig(config.speechToTextMode).configValue,
				config.whisperExecutablePath == null ? defaults.whisperExecutablePath : config.whisperExecutablePath.trim(),
				config.whisperModelPath == null ? defaults.whisperModelPath : config.whisperModelPath.trim(),
				nonBlank(config.whisperLanguage, defaults.whisperLanguage),
				clampNullable(config.voiceCaptureSeconds, MIN_VOICE_CAPTURE_SECONDS, MAX_VOICE_CAPTURE_SECONDS, defaults.voiceCaptureSeconds),
				clampNullable(config.speechToTextTimeoutSeconds, MIN_STT_TIMEOUT_SECONDS, MAX_STT_TIMEOUT_SECONDS, defaults.speechToTextTimeoutSeconds),
				config.textToSpeechVoice == null ? defaults.textToSpeechVoice : config.textToSpeechVoice.trim(),
				clampNullable(config.textToSpeechRate, MIN_TTS_RATE, MAX_TTS_RATE, defaults.textToSpeechRate),
				config.vision == null ? defaults.vision : config.vision,
				sanitizeVisionModel(config.visionModel, defaults.visionModel),
				clampNullable(config.visionUpdateSeconds, MIN_VISION_UPDATE_SECONDS, MAX_VISION_UPDATE_SECONDS, defaults.visionUpdateSeconds),
				config.memorySummaries == null ? defaults.memorySummaries : config.memorySummaries,
				clampNullable(config.memorySummaryIntervalSeconds, MIN_MEMORY_SUMMARY_INTERVAL_SECONDS, MAX_MEMORY_SUMMARY_INTERVAL_SECONDS, defaults.memorySummaryIntervalSeconds),
				memorySummaryMinEvents,
				memorySummaryMaxEvents,
				config.autoSpawn == null ? defaults.autoSpawn : config.autoSpawn,
				config.baritoneAllowBreak == null ? defaults.baritoneAllowBreak : config.baritoneAllowBreak,
				config.baritoneAllowPlace == null ? defaults.baritoneAllowPlace : config.baritoneAllowPlace,
				config.promptDebugDumps == null ? defaults.promptDebugDumps : config.promptDebugDumps,
				config.baritonePathDebug == null ? defaults.baritonePathDebug : config.baritonePathDebug,
				config.companionStatusHud == null ? defaults.companionStatusHud : config.companionStatusHud,
				config.companionCreativeMode == null ? defaults.companionCreativeMode : config.companionCreativeMode
		);
	}

	/**
	 * Boolean.TRUE.equals treats a null component as false, so this toggle is off on an
	 * unsanitized record even though its default is true.
	 */
	public boolean normalChatEnabled() {
		return Boolean.TRUE.equals(this.respondToNormalChat);
	}

	public CharacterPreset characterPresetValue() {
		return CharacterPreset.fromConfig(this.characterPreset);
	}

	/**
	 * True for FEMALE and MALE; an unknown or missing stored string resolves to UNSET and counts
	 * as not set up.
	 */
	public boolean characterSetupComplete() {
		return characterPresetValue().configured();
	}

	/**
	 * Returns the preset's skin file only once a preset is chosen; UNSET gives an empty string.
	 */
	public String companionSkinFileName() {
		CharacterPreset preset = characterPresetValue();
		return preset.configured() ? preset.skinFileName : "";
	}

	/**
	 * Supplies a pronoun instruction for the chosen preset, and an empty string for UNSET.
	 */
	public String genderInstruction() {
		CharacterPreset preset = characterPresetValue();
		if (preset == CharacterPreset.MALE) {
			return "The companion is male; always use he/him pronouns for the companion.";
		}
		if (preset == CharacterPreset.FEMALE) {
			return "The companion is female; always use she/her pronouns for the companion.";
		}
		return "";
	}

	public boolean companionAiActionsEnabled() {
		return Boolean.TRUE.equals(this.companionAiActions);
	}

	public boolean passiveReactionsEnabled() {
		return Boolean.TRUE.equals(this.passiveReactions);
	}

	public boolean kissingEnabled() {
		return Boolean.TRUE.equals(this.kissing);
	}

	public boolean handHoldingEnabled() {
		return Boolean.TRUE.equals(this.handHolding);
	}

	public boolean companionBodyShapeEnabled() {
		return Boolean.TRUE.equals(this.companionBodyShape);
	}

	/**
	 * Accessors of this kind only replace null with the default and do not re-check bounds, so
	 * they rely on the record having passed through sanitize; each null case builds a fresh
	 * defaults record.
	 */
	public int bodyShapeSizeValue() {
		return this.bodyShapeSize == null ? defaults().bodyShapeSize : this.bodyShapeSize;
	}

	public int bodyShapeSeparationValue() {
		return this.bodyShapeSeparation == null ? defaults().bodyShapeSeparation : this.bodyShapeSeparation;
	}

	public int bodyShapeHeightValue() {
		return this.bodyShapeHeight == null ? defaults().bodyShapeHeight : this.bodyShapeHeight;
	}

	public int bodyShapeMotionValue() {
		return this.bodyShapeMotion == null ? defaults().bodyShapeMotion : this.bodyShapeMotion;
	}

	public boolean catFeaturesEnabled() {
		return Boolean.TRUE.equals(this.catFeatures);
	}

	public int affectionIntensityValue() {
		return this.affectionIntensity == null ? defaults().affectionIntensity : this.affectionIntensity;
	}

	public boolean voiceInputEnabled() {
		return Boolean.TRUE.equals(this.voiceInput);
	}

	public boolean textToSpeechEnabled() {
		return Boolean.TRUE.equals(this.textToSpeech);
	}

	public int voiceCaptureSecondsValue() {
		return this.voiceCaptureSeconds == null ? defaults().voiceCaptureSeconds : this.voiceCaptureSeconds;
	}

	public int speechToTextTimeoutSecondsValue() {
		return this.speechToTextTimeoutSeconds == null ? defaults().speechToTextTimeoutSeconds : this.speechToTextTimeoutSeconds;
	}

	public String speechToTextUrlValue() {
		return nonBlank(this.speechToTextUrl, defaults().speechToTextUrl);
	}

	public SpeechToTextMode speechToTextModeValue() {
		return SpeechToTextMode.fromConfig(this.speechToTextMode);
	}

	/**
	 * Null becomes an empty string, and other values are trimmed.
	 */
	public String whisperExecutablePathValue() {
		return this.whisperExecutablePath == null ? "" : this.whisperExecutablePath.trim();
	}

	public String whisperModelPathValue() {
		return this.whisperModelPath == null ? "" : this.whisperModelPath.trim();
	}

	public String whisperLanguageValue() {
		return nonBlank(this.whisperLanguage, defaults().whisperLanguage);
	}

	public String textToSpeechVoiceValue() {
		return this.textToSpeechVoice == null ? "" : this.textToSpeechVoice.trim();
	}

	public int textToSpeechRateValue() {
		return this.textToSpeechRate == null ? defaults().textToSpeechRate : this.textToSpeechRate;
	}

	public boolean visionEnabled() {
		return Boolean.TRUE.equals(this.vision);
	}

	/**
	 * Reapplies the blank and named-model replacement from sanitize, so even a record built
	 * without sanitizing never returns the replaced model name.
	 */
	public String visionModelValue() {
		return sanitizeVisionModel(this.visionModel, defaults().visionModel);
	}

	public int visionUpdateSecondsValue() {
		return this.visionUpdateSeconds == null ? defaults().visionUpdateSeconds : this.visionUpdateSeconds;
	}

	/**
	 * !Boolean.FALSE.equals makes a null component count as enabled. Memory summaries, auto-spawn,
	 * both navigation permissions and the status HUD therefore stay on unless explicitly false,
	 * matching their true defaults.
	 */
	public boolean memorySummariesEnabled() {
		return !Boolean.FALSE.equals(this.memorySummaries);
	}

	public int memorySummaryIntervalSecondsValue() {
		return this.memorySummaryIntervalSeconds == null
				? defaults().memorySummaryIntervalSeconds
				: this.memorySummaryIntervalSeconds;
	}

	/**
	 * Unlike most accessors, this one re-checks the bounds, so a value outside 2..32 gives 4 even
	 * on an unsanitized record.
	 */
	public int memorySummaryMinEventsValue() {
		return clampNullable(
				this.memorySummaryMinEvents,
				MIN_MEMORY_SUMMARY_EVENTS,
				MAX_MEMORY_SUMMARY_EVENTS,
				defaults().memorySummaryMinEvents
		);
	}

	/**
	 * Applies the same rule as sanitize: max is at least the min returned by
	 * memorySummaryMinEventsValue. Example: min 20 and max 8 returns 20.
	 */
	public int memorySummaryMaxEventsValue() {
		int minEvents = memorySummaryMinEventsValue();
		int maxEvents = clampNullable(
				this.memorySummaryMaxEvents,
				MIN_MEMORY_SUMMARY_EVENTS,
				MAX_MEMORY_SUMMARY_EVENTS,
				defaults().memorySummaryMaxEvents
		);
		return Math.max(minEvents, maxEvents);
	}

	public boolean autoSpawnEnabled() {
		return !Boolean.FALSE.equals(this.autoSpawn);
	}

	public boolean baritoneBlockBreakingEnabled() {
		return !Boolean.FALSE.equals(this.baritoneAllowBreak);
	}

	public boolean baritoneBlockPlacementEnabled() {
		return !Boolean.FALSE.equals(this.baritoneAllowPlace);
	}

	public boolean promptDebugDumpsEnabled() {
		return Boolean.TRUE.equals(this.promptDebugDumps);
	}

	public boolean baritonePathDebugEnabled() {
		return Boolean.TRUE.equals(this.baritonePathDebug);
	}

	public boolean companionStatusHudEnabled() {
		return !Boolean.FALSE.equals(this.companionStatusHud);
	}

	public boolean companionCreativeModeEnabled() {
		return Boolean.TRUE.equals(this.companionCreativeMode);
	}

	/**
	 * The path overlay has no setting of its own and follows baritonePathDebug.
	 */
	public boolean baritonePathOverlayEnabled() {
		return baritonePathDebugEnabled();
	}

	public ThinkingLevel thinkingLevelValue() {
		return ThinkingLevel.fromConfig(this.thinkingLevel);
	}

	/**
	 * Depends only on the model name, not on thinkingLevel; see modelSupportsThinkingLevel.
	 */
	public boolean supportsThinkingLevel() {
		return modelSupportsThinkingLevel(this.model);
	}

	/**
	 * Returns null for models without thinking-level support, and otherwise the level's stored
	 * string ("low", "medium" or "high"); it is declared as Object so both cases share one return
	 * type.
	 */
	public Object ollamaThinkValue() {
		if (!supportsThinkingLevel()) {
			return null;
		}
		return thinkingLevelValue().configValue;
	}

	/**
	 * Keeps the current model and delegates to the overload that takes one.
	 */
	public CoreCompanionConfig withInGameOptions(
			String companionName,
			String personality,
			int chatLength,
			ThinkingLevel thinkingLevel,
			double temperature,
			int tokenLength
	) {
		return withInGameOptions(this.model, companionName, personality, chatLength, thinkingLevel, temperature, tokenLength);
	}

	/**
	 * Fills every toggle from the current values through the enabled accessors, so nulls become
	 * false or true as those accessors decide, then delegates.
	 */
	public CoreCompanionConfig withInGameOptions(
			String model,
			String companionName,
			String personality,
			int chatLength,
			ThinkingLevel thinkingLevel,
			double temperature,
			int tokenLength
	) {
		return withInGameOptions(
				model,
				companionName,
				personality,
				chatLength,
				thinkingLevel,
				temperature,
				tokenLength,
				normalChatEnabled(),
				companionAiActionsEnabled(),
				passiveReactionsEnabled(),
				kissingEnabled(),
				handHoldingEnabled(),
				companionBodyShapeEnabled(),
				catFeaturesEnabled(),
				affectionIntensityValue()
		);
	}

	/**
	 * Adds the current body-shape, voice and vision settings and delegates to the full overload.
	 */
	public CoreCompanionConfig withInGameOptions(
			String model,
			String companionName,
			String personality,
			int chatLength,
			ThinkingLevel thinkingLevel,
			double temperature,
			int tokenLength,
			boolean normalChat,
			boolean companionActions,
			boolean passiveReactions,
			boolean kissing,
			boolean handHolding,
			boolean companionBodyShape,
			boolean catFeatures,
			int affectionIntensity
	) {
		return withInGameOptions(
				model,
				companionName,
				personality,
				chatLength,
				thinkingLevel,
				temperature,
				tokenLength,
			normalChat,
			companionActions,
			passiveReactions,
			kissing,
			handHolding,
			companionBodyShape,
			bodyShapeSizeValue(),
			bodyShapeSeparationValue(),
			bodyShapeHeightValue(),
			bodyShapeMotionValue(),
			catFeatures,
			affectionIntensity,
				voiceInputEnabled(),
				textToSpeechEnabled(),
				speechToTextUrlValue(),
				speechToTextModeValue(),
				whisperExecutablePathValue(),
				whisperModelPathValue(),
				whisperLanguageValue(),
				voiceCaptureSecondsValue(),
				speechToTextTimeoutSecondsValue(),
				textToSpeechVoiceValue(),
				textToSpeechRateValue(),
				visionEnabled(),
				visionModelValue(),
				visionUpdateSecondsValue()
		);
	}

	/**
	 * Applies the in-game screen values on top of a copy of this record and sanitizes the result.
	 * Fields not listed here, such as ollamaUrl, the timeouts, memory summaries and navigation
	 * settings, carry over unchanged through toBuilder. Because buildSanitized replaces invalid
	 * inputs with defaults rather than with the previous value, passing chatLength 500 stores 6,
	 * not the old length.
	 */
	public CoreCompanionConfig withInGameOptions(
			String model,
			String companionName,
			String personality,
			int chatLength,
			ThinkingLevel thinkingLevel,
			double temperature,
			int tokenLength,
			boolean normalChat,
			boolean companionActions,
			boolean passiveReactions,
			boolean kissing,
			boolean handHolding,
			boolean companionBodyShape,
			int bodyShapeSize,
			int bodyShapeSeparation,
			int bodyShapeHeight,
			int bodyShapeMotion,
			boolean catFeatures,
			int affectionIntensity,
			boolean voiceInput,
			boolean textToSpeech,
			String speechToTextUrl,
			SpeechToTextMode speechToTextMode,
			String whisperExecutablePath,
			String whisperModelPath,
			String whisperLanguage,
			int voiceCaptureSeconds,
			int speechToTextTimeoutSeconds,
			String textToSpeechVoice,
			int textToSpeechRate,
			boolean vision,
			String visionModel,
			int visionUpdateSeconds
	) {
		// A null thinkingLevel keeps the current level; a null speechToTextMode is handled the
		// same way further down.
		ThinkingLevel level = thinkingLevel == null ? thinkingLevelValue() : thinkingLevel;
		// characterPreset is rewritten to the canonical string of the resolved preset, so a stored
		// name such as "FEMALE" is saved as "female".
		return toBuilder()
				.model(model)
				.companionName(companionName)
				.characterPreset(characterPresetValue().configValue)
				.respondToNormalChat(normalChat)
				.chatLength(chatLength)
				.thinkingLevel(level.configValue)
				.personality(personality)
				.temperature(temperature)
				.tokenLength(tokenLength)
				.companionAiActions(companionActions)
				.passiveReactions(passiveReactions)
				.kissing(kissing)
				.handHolding(handHolding)
				.companionBodyShape(companionBodyShape)
				.bodyShapeSize(bodyShapeSize)
				.bodyShapeSeparation(bodyShapeSeparation)
				.bodyShapeHeight(bodyShapeHeight)
				.bodyShapeMotion(bodyShapeMotion)
				.catFeatures(catFeatures)
				.affectionIntensity(affectionIntensity)
				.voiceInput(voiceInput)
				.textToSpeech(textToSpeech)
				.speechToTextUrl(speechToTextUrl)
				.speechToTextMode(speechToTextMode == null ? speechToTextModeValue().configValue : speechToTextMode.configValue)
				.whisperExecutablePath(whisperExecutablePath)
				.whisperModelPath(whisperModelPath)
				.whisperLanguage(whisperLanguage)
				.voiceCaptureSeconds(voiceCaptureSeconds)
				.speechToTextTimeoutSeconds(speechToTextTimeoutSeconds)
				.textToSpeechVoice(textToSpeechVoice)
				.textToSpeechRate(textToSpeechRate)
				.vision(vision)
				.visionModel(visionModel)
				.visionUpdateSeconds(visionUpdateSeconds)
				.buildSanitized();
	}

	/**
	 * Null or UNSET becomes FEMALE, so the result always reports characterSetupComplete() as true.
	 * Only the preset changes; name and personality stay as they are.
	 */
	public CoreCompanionConfig withCharacterPreset(CharacterPreset preset) {
		CharacterPreset resolved = preset == null || !preset.configured() ? CharacterPreset.FEMALE : preset;
		return toBuilder()
				.characterPreset(resolved.configValue)
				.buildSanitized();
	}

	/**
	 * Like withCharacterPreset, but also resets the name, personality and body-shape toggle to the
	 * preset's values. The body shape is turned off for MALE and on for FEMALE.
	 */
	public CoreCompanionConfig withCharacterPresetDefaults(CharacterPreset preset) {
		CharacterPreset resolved = preset == null || !preset.configured() ? CharacterPreset.FEMALE : preset;
		return toBuilder()
				.companionName(resolved.defaultName)
				.characterPreset(resolved.configValue)
				.personality(resolved.defaultPersonality)
				.companionBodyShape(resolved.defaultBodyShape)
				.buildSanitized();
	}

	/**
	 * Out-of-range values fall back to the default of 100 after sanitizing. For example, size 200
	 * with bounds 50..150 is stored as 100, and so is motion 151 with bounds 0..150.
	 */
	public CoreCompanionConfig withBodyShapeOptions(
			int size,
			int separation,
			int height,
			int motion
	) {
		return toBuilder()
				.characterPreset(characterPresetValue().configValue)
				.bodyShapeSize(size)
				.bodyShapeSeparation(separation)
				.bodyShapeHeight(height)
				.bodyShapeMotion(motion)
				.buildSanitized();
	}

	/**
	 * The single-setting editors each copy the record, change one or a few fields, normalize the
	 * preset string and sanitize. Each call returns a new record and leaves this one unchanged;
	 * the caller must still call save to persist it.
	 */
	public CoreCompanionConfig withPromptDebugDumps(boolean enabled) {
		return toBuilder()
				.characterPreset(characterPresetValue().configValue)
				.promptDebugDumps(enabled)
				.buildSanitized();
	}

	/**
	 * Keeps the current path-debug setting.
	 */
	public CoreCompanionConfig withBaritoneNavigationOptions(
			boolean allowBreak,
			boolean allowPlace
	) {
		return withBaritoneNavigationOptions(allowBreak, allowPlace, baritonePathDebugEnabled());
	}

	public CoreCompanionConfig withBaritoneNavigationOptions(
			boolean allowBreak,
			boolean allowPlace,
			boolean pathDebug
	) {
		return toBuilder()
				.characterPreset(characterPresetValue().configValue)
				.baritoneAllowBreak(allowBreak)
				.baritoneAllowPlace(allowPlace)
				.baritonePathDebug(pathDebug)
				.buildSanitized();
	}

	public CoreCompanionConfig withCompanionStatusHud(boolean enabled) {
		return toBuilder()
				.characterPreset(characterPresetValue().configValue)
				.companionStatusHud(enabled)
				.buildSanitized();
	}

	public CoreCompanionConfig withCompanionCreativeMode(boolean enabled) {
		return toBuilder()
				.characterPreset(characterPresetValue().configValue)
				.companionCreativeMode(enabled)
				.buildSanitized();
	}

	/**
	 * Starts an editable copy holding this record's raw component values, nulls included.
	 */
	public Builder toBuilder() {
		return new Builder(this);
	}

	/**
	 * A mutable copy of every component, reachable only through toBuilder because its constructor
	 * is private. Setters return the builder for chaining. build assembles a record as-is, while
	 * buildSanitized passes it through sanitize.
	 */
	public static final class Builder {
		private String ollamaUrl;
		private String model;
		private String companionName;
		private String characterPreset;
		private int timeoutSeconds;
		private int maxResponseCharacters;
		private Boolean respondToNormalChat;
		private Integer chatLength;
		private String thinkingLevel;
		private String personality;
		private Double temperature;
		private Integer tokenLength;
		private Boolean companionAiActions;
		private Boolean passiveReactions;
		private Boolean kissing;
		private Boolean handHolding;
		private Boolean companionBodyShape;
		private Integer bodyShapeSize;
		private Integer bodyShapeSeparation;
		private Integer bodyShapeHeight;
		private Integer bodyShapeMotion;
		private Boolean catFeatures;
		private Integer affectionIntensity;
		private Boolean voiceInput;
		private Boolean textToSpeech;
		private String speechToTextUrl;
		private String speechToTextMode;
		private String whisperExecutablePath;
		private String whisperModelPath;
		private String whisperLanguage;
		private Integer voiceCaptureSeconds;
		private Integer speechToTextTimeoutSeconds;
		private String textToSpeechVoice;
		private Integer textToSpeechRate;
		private Boolean vision;
		private String visionModel;
		private Integer visionUpdateSeconds;
		private Boolean memorySummaries;
		private Integer memorySummaryIntervalSeconds;
		private Integer memorySummaryMinEvents;
		private Integer memorySummaryMaxEvents;
		private Boolean autoSpawn;
		private Boolean baritoneAllowBreak;
		private Boolean baritoneAllowPlace;
		private Boolean promptDebugDumps;
		private Boolean baritonePathDebug;
		private Boolean companionStatusHud;
		private Boolean companionCreativeMode;

		/**
		 * Copies every component one to one. A component added to the record needs a field, a line
		 * here, a setter and a slot in build.
		 */
		private Builder(CoreCompanionConfig c) {
			this.ollamaUrl = c.ollamaUrl;
			this.model = c.model;
			this.companionName = c.companionName;
			this.characterPreset = c.characterPreset;
			this.timeoutSeconds = c.timeoutSeconds;
			this.maxResponseCharacters = c.maxResponseCharacters;
			this.respondToNormalChat = c.respondToNormalChat;
			this.chatLength = c.chatLength;
			this.thinkingLevel = c.thinkingLevel;
			this.personality = c.personality;
			this.temperature = c.temperature;
			this.tokenLength = c.tokenLength;
			this.companionAiActions = c.companionAiActions;
			this.passiveReactions = c.passiveReactions;
			this.kissing = c.kissing;
			this.handHolding = c.handHolding;
			this.companionBodyShape = c.companionBodyShape;
			this.bodyShapeSize = c.bodyShapeSize;
			this.bodyShapeSeparation = c.bodyShapeSeparation;
			this.bodyShapeHeight = c.bodyShapeHeight;
			this.bodyShapeMotion = c.bodyShapeMotion;
			this.catFeatures = c.catFeatures;
			this.affectionIntensity = c.affectionIntensity;
			this.voiceInput = c.voiceInput;
			this.textToSpeech = c.textToSpeech;
			this.speechToTextUrl = c.speechToTextUrl;
			this.speechToTextMode = c.speechToTextMode;
			this.whisperExecutablePath = c.whisperExecutablePath;
			this.whisperModelPath = c.whisperModelPath;
			this.whisperLanguage = c.whisperLanguage;
			this.voiceCaptureSeconds = c.voiceCaptureSeconds;
			this.speechToTextTimeoutSeconds = c.speechToTextTimeoutSeconds;
			this.textToSpeechVoice = c.textToSpeechVoice;
			this.textToSpeechRate = c.textToSpeechRate;
			this.vision = c.vision;
			this.visionModel = c.visionModel;
			this.visionUpdateSeconds = c.visionUpdateSeconds;
			this.memorySummaries = c.memorySummaries;
			this.memorySummaryIntervalSeconds = c.memorySummaryIntervalSeconds;
			this.memorySummaryMinEvents = c.memorySummaryMinEvents;
			this.memorySummaryMaxEvents = c.memorySummaryMaxEvents;
			this.autoSpawn = c.autoSpawn;
			this.baritoneAllowBreak = c.baritoneAllowBreak;
			this.baritoneAllowPlace = c.baritoneAllowPlace;
			this.promptDebugDumps = c.promptDebugDumps;
			this.baritonePathDebug = c.baritonePathDebug;
			this.companionStatusHud = c.companionStatusHud;
			this.companionCreativeMode = c.companionCreativeMode;
		}

		/**
		 * Setters accept null for boxed types. build passes a null into the record unchanged; only
		 * buildSanitized replaces it with the default.
		 */
		public Builder ollamaUrl(String v) { this.ollamaUrl = v; return this; }
		public Builder model(String v) { this.model = v; return this; }
		public Builder companionName(String v) { this.companionName = v; return this; }
		public Builder characterPreset(String v) { this.characterPreset = v; return this; }
		public Builder timeoutSeconds(int v) { this.timeoutSeconds = v; return this; }
		public Builder maxResponseCharacters(int v) { this.maxResponseCharacters = v; return this; }
		public Builder respondToNormalChat(Boolean v) { this.respondToNormalChat = v; return this; }
		public Builder chatLength(Integer v) { this.chatLength = v; return this; }
		public Builder thinkingLevel(String v) { this.thinkingLevel = v; return this; }
		public Builder personality(String v) { this.personality = v; return this; }
		public Builder temperature(Double v) { this.temperature = v; return this; }
		public Builder tokenLength(Integer v) { this.tokenLength = v; return this; }
		public Builder companionAiActions(Boolean v) { this.companionAiActions = v; return this; }
		public Builder passiveReactions(Boolean v) { this.passiveReactions = v; return this; }
		public Builder kissing(Boolean v) { this.kissing = v; return this; }
		public Builder handHolding(Boolean v) { this.handHolding = v; return this; }
		public Builder companionBodyShape(Boolean v) { this.companionBodyShape = v; return this; }
		public Builder bodyShapeSize(Integer v) { this.bodyShapeSize = v; return this; }
		public Builder bodyShapeSeparation(Integer v) { this.bodyShapeSeparation = v; return this; }
		public Builder bodyShapeHeight(Integer v) { this.bodyShapeHeight = v; return this; }
		public Builder bodyShapeMotion(Integer v) { this.bodyShapeMotion = v; return this; }
		public Builder catFeatures(Boolean v) { this.catFeatures = v; return this; }
		public Builder affectionIntensity(Integer v) { this.affectionIntensity = v; return this; }
		public Builder voiceInput(Boolean v) { this.voiceInput = v; return this; }
		public Builder textToSpeech(Boolean v) { this.textToSpeech = v; return this; }
		public Builder speechToTextUrl(String v) { this.speechToTextUrl = v; return this; }
		public Builder speechToTextMode(String v) { this.speechToTextMode = v; return this; }
		public Builder whisperExecutablePath(String v) { this.whisperExecutablePath = v; return this; }
		public Builder whisperModelPath(String v) { this.whisperModelPath = v; return this; }
		public Builder whisperLanguage(String v) { this.whisperLanguage = v; return this; }
		public Builder voiceCaptureSeconds(Integer v) { this.voiceCaptureSeconds = v; return this; }
		public Builder speechToTextTimeoutSeconds(Integer v) { this.speechToTextTimeoutSeconds = v; return this; }
		public Builder textToSpeechVoice(String v) { this.textToSpeechVoice = v; return this; }
		public Builder textToSpeechRate(Integer v) { this.textToSpeechRate = v; return this; }
		public Builder vision(Boolean v) { this.vision = v; return this; }
		public Builder visionModel(String v) { this.visionModel = v; return this; }
		public Builder visionUpdateSeconds(Integer v) { this.visionUpdateSeconds = v; return this; }
		public Builder memorySummaries(Boolean v) { this.memorySummaries = v; return this; }
		public Builder memorySummaryIntervalSeconds(Integer v) { this.memorySummaryIntervalSeconds = v; return this; }
		public Builder memorySummaryMinEvents(Integer v) { this.memorySummaryMinEvents = v; return this; }
		public Builder memorySummaryMaxEvents(Integer v) { this.memorySummaryMaxEvents = v; return this; }
		public Builder autoSpawn(Boolean v) { this.autoSpawn = v; return this; }
		public Builder baritoneAllowBreak(Boolean v) { this.baritoneAllowBreak = v; return this; }
		public Builder baritoneAllowPlace(Boolean v) { this.baritoneAllowPlace = v; return this; }
		public Builder promptDebugDumps(Boolean v) { this.promptDebugDumps = v; return this; }
		public Builder baritonePathDebug(Boolean v) { this.baritonePathDebug = v; return this; }
		public Builder companionStatusHud(Boolean v) { this.companionStatusHud = v; return this; }
		public Builder companionCreativeMode(Boolean v) { this.companionCreativeMode = v; return this; }

		/**
		 * Argument order must match the record's component order exactly. Several neighbouring
		 * components share a type, so a swap would compile and quietly move values between
		 * settings.
		 */
		public CoreCompanionConfig build() {
			return new CoreCompanionConfig(ollamaUrl, model, companionName, characterPreset, timeoutSeconds, maxResponseCharacters, respondToNormalChat, chatLength, thinkingLevel, personality, temperature, tokenLength, companionAiActions, passiveReactions, kissing, handHolding, companionBodyShape, bodyShapeSize, bodyShapeSeparation, bodyShapeHeight, bodyShapeMotion, catFeatures, affectionIntensity, voiceInput, textToSpeech, speechToTextUrl, speechToTextMode, whisperExecutablePath, whisperModelPath, whisperLanguage, voiceCaptureSeconds, speechToTextTimeoutSeconds, textToSpeechVoice, textToSpeechRate, vision, visionModel, visionUpdateSeconds, memorySummaries, memorySummaryIntervalSeconds, memorySummaryMinEvents, memorySummaryMaxEvents, autoSpawn, baritoneAllowBreak, baritoneAllowPlace, promptDebugDumps, baritonePathDebug, companionStatusHud, companionCreativeMode);
		}

		/**
		 * Every with... method finishes here, so edited copies keep the same bounds and fallbacks
		 * as loaded ones.
		 */
		public CoreCompanionConfig buildSanitized() {
			return CoreCompanionConfig.sanitize(build());
		}
	}

	/**
	 * Writes to the standard config path. The record is serialized as-is, so callers normally save
	 * a sanitized record.
	 */
	public void save() {
		save(configPath());
	}

	/**
	 * Creates the config directory if needed and overwrites the file. An I/O failure is logged and
	 * not rethrown, so callers never see an exception and the in-memory config stays in use.
	 */
	private void save(Path path) {
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(this, writer);
			}
		} catch (IOException error) {
			CoreCompanionMod.LOGGER.warn("Could not save config {}.", path, error);
		}
	}

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE);
	}

	/**
	 * Reconciles the legacy file with the current one before load reads it. With no legacy file,
	 * nothing happens. With no current file, the legacy bytes are copied unchanged. With both
	 * present, each is parsed and sanitized. If the legacy file cannot be parsed, nothing changes.
	 * If the current file is unparseable or equal to defaults and the legacy file is not, the
	 * sanitized legacy config overwrites it. If both differ from defaults, the current file is
	 * kept and a warning asks for a manual merge. label only appears in log messages.
	 */
	private static void migrateLegacyFile(
			Path target,
			String legacyFileName,
			String label
	) {
		Path legacyPath = FabricLoader.getInstance().getConfigDir().resolve(legacyFileName);
		if (Files.notExists(legacyPath)) {
			return;
		}
		if (Files.notExists(target)) {
			try {
				Files.createDirectories(target.getParent());
				Files.copy(legacyPath, target);
				CoreCompanionMod.LOGGER.info(
						"Migrated legacy CoreCompanion {} from {} to {}.",
						label,
						legacyPath,
						target
				);
			} catch (IOException error) {
				CoreCompanionMod.LOGGER.warn(
						"Could not migrate legacy CoreCompanion {} from {} to {}.",
						label,
						legacyPath,
						target,
						error
				);
			}
			return;
		}

		// A null from either read means that file could not be parsed; an unparseable current file
		// is treated like a default one below.
		CoreCompanionConfig current = readConfigForMigration(target, "current");
		CoreCompanionConfig legacy = readConfigForMigration(legacyPath, "legacy");
		if (legacy == null) {
			return;
		}
		boolean currentIsDefault = current == null || isDefaultConfig(current);
		boolean legacyIsDefault = isDefaultConfig(legacy);
		// The legacy config is written in its sanitized form, not copied byte for byte as in the
		// no-target case.
		if (currentIsDefault && !legacyIsDefault) {
			legacy.save(target);
			CoreCompanionMod.LOGGER.info(
					"Replaced default CoreCompanion {} at {} with legacy {} from {}.",
					label,
					target,
					label,
					legacyPath
			);
			return;
		}
		// Reached with a non-default legacy file only when the current file is also non-default; a
		// legacy file equal to defaults is ignored without a message.
		if (!legacyIsDefault) {
			CoreCompanionMod.LOGGER.warn(
					"Legacy CoreCompanion {} exists at {}, but current {} at {} is non-default. "
							+ "Preserving current config; merge manually if needed.",
					label,
					legacyPath,
					label,
					target
			);
		}
	}

	/**
	 * Parses a file for comparison only and never writes it; any failure is logged and returns
	 * null.
	 */
	private static CoreCompanionConfig readConfigForMigration(Path path, String label) {
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonObject rawJson = GSON.fromJson(reader, JsonObject.class);
			return sanitize(GSON.fromJson(rawJson, CoreCompanionConfig.class));
		} catch (Exception error) {
			CoreCompanionMod.LOGGER.warn(
					"Could not parse {} CoreCompanion config migration file {}.",
					label,
					path,
					error
			);
			return null;
		}
	}

	/**
	 * Compares all components through the record's generated equals after sanitizing. A file that
	 * merely omits keys or stores out-of-range values still counts as default, while any real
	 * change, including a chosen character preset, does not.
	 */
	private static boolean isDefaultConfig(CoreCompanionConfig config) {
		return sanitize(config).equals(defaults());
	}

	/**
	 * Trims kept values, so " Companion " is stored as "Companion"; a whitespace-only string
	 * counts as blank.
	 */
	private static String nonBlank(String value, String fallback) {
		if (value == null || value.isBlank()) {
			return fallback;
		}
		return value.trim();
	}

	/**
	 * Blank input gives the fallback. Input that matches LEGACY_BAD_VISION_MODEL ignoring case
	 * also gives the fallback, trimmed, or an empty string when the fallback is null. Other names
	 * pass through trimmed.
	 */
	private static String sanitizeVisionModel(String value, String fallback) {
		String model = nonBlank(value, fallback);
		if (LEGACY_BAD_VISION_MODEL.equalsIgnoreCase(model)) {
			return fallback == null ? "" : fallback.trim();
		}
		return model;
	}

	private static int positive(int value, int fallback) {
		return value > 0 ? value : fallback;
	}

	/**
	 * Values outside min..max are not pinned to a bound but replaced by fallback. For example,
	 * tokenLength 4096 with bounds 16..2048 gives 120, and textToSpeechRate -11 with bounds
	 * -10..10 gives 0.
	 */
	private static int clampNullable(
			Integer value,
			int min,
			int max,
			int fallback
	) {
		if (value == null || value < min || value > max) {
			return fallback;
		}
		return value;
	}

	/**
	 * NaN fails every comparison and would slip past the range check, so finiteness is tested as
	 * well. For example, 2.5 with bounds 0..2 gives 0.8.
	 */
	private static double clamp(Double value, double min, double max, double fallback) {
		if (value == null || !Double.isFinite(value) || value < min || value > max) {
			return fallback;
		}
		return value;
	}

	/**
	 * Matches the lowercased name against "gpt-oss" as a prefix or right after a "/" or ":"
	 * separator. For example, "GPT-OSS:20b" and "library/gpt-oss" match. "dolphin3" does not, nor
	 * does a name with the text elsewhere, such as "my-gpt-oss".
	 */
	public static boolean modelSupportsThinkingLevel(String model) {
		if (model == null) {
			return false;
		}
		String normalized = model.toLowerCase(Locale.ROOT);
		return normalized.startsWith("gpt-oss")
				|| normalized.contains("/gpt-oss")
				|| normalized.contains(":gpt-oss");
	}

	/**
	 * Reasoning-level choices. configValue is the stored string and the value returned by
	 * ollamaThinkValue; label is display text.
	 */
	public enum ThinkingLevel {
		LOW("low", "Low"),
		MEDIUM("medium", "Medium"),
		HIGH("high", "High");

		private final String configValue;
		private final String label;

		ThinkingLevel(String configValue, String label) {
			this.configValue = configValue;
			this.label = label;
		}

		public String configValue() {
			return configValue;
		}

		public String label() {
			return label;
		}

		/**
		 * Accepts either the stored string or the constant name, ignoring case, so "medium",
		 * "MEDIUM" and "Medium" all match; null or any other text gives MEDIUM.
		 */
		public static ThinkingLevel fromConfig(String value) {
			if (value != null) {
				for (ThinkingLevel level : values()) {
					if (level.configValue.equalsIgnoreCase(value) || level.name().equalsIgnoreCase(value)) {
						return level;
					}
				}
			}
			return MEDIUM;
		}
	}

	/**
	 * Character choices; UNSET marks a config where no preset has been picked. withCharacterPreset
	 * and withCharacterPresetDefaults replace UNSET with FEMALE before reading a preset's values.
	 */
	public enum CharacterPreset {
		UNSET("unset", "Unset", "", "", "", false),
		FEMALE(
				"female",
				"Female",
				"Companion",
				"A friendly female Minecraft companion who is casual, loyal, helpful, and playful.",
				"skinF.png",
				true
		),
		MALE(
				"male",
				"Male",
				"Companion",
				"A friendly male Minecraft companion who is casual, loyal, helpful, and steady.",
				"skinM.png",
				false
		);

		private final String configValue;
		private final String label;
		private final String defaultName;
		private final String defaultPersonality;
		private final String skinFileName;
		/**
		 * The value withCharacterPresetDefaults writes to companionBodyShape: true for FEMALE,
		 * false for MALE and UNSET.
		 */
		private final boolean defaultBodyShape;

		CharacterPreset(
				String configValue,
				String label,
				String defaultName,
				String defaultPersonality,
				String skinFileName,
				boolean defaultBodyShape
		) {
			this.configValue = configValue;
			this.label = label;
			this.defaultName = defaultName;
			this.defaultPersonality = defaultPersonality;
			this.skinFileName = skinFileName;
			this.defaultBodyShape = defaultBodyShape;
		}

		public String configValue() {
			return configValue;
		}

		public String label() {
			return label;
		}

		public String defaultName() {
			return defaultName;
		}

		public String skinFileName() {
			return skinFileName;
		}

		/**
		 * Used by characterSetupComplete, companionSkinFileName and the preset editors to tell a
		 * chosen preset from UNSET.
		 */
		public boolean configured() {
			return this != UNSET;
		}

		/**
		 * Same matching as ThinkingLevel.fromConfig; unknown text, null and "unset" all give
		 * UNSET.
		 */
		public static CharacterPreset fromConfig(String value) {
			if (value != null) {
				for (CharacterPreset preset : values()) {
					if (preset.configValue.equalsIgnoreCase(value) || preset.name().equalsIgnoreCase(value)) {
						return preset;
					}
				}
			}
			return UNSET;
		}
	}

	/**
	 * Speech-to-text modes. The stored string for WHISPER_CPP differs from its constant name, and
	 * fromConfig accepts both spellings.
	 */
	public enum SpeechToTextMode {
		WHISPER_CPP("whisper.cpp", "Whisper.cpp"),
		SERVER("server", "Server URL");

		private final String configValue;
		private final String label;

		SpeechToTextMode(String configValue, String label) {
			this.configValue = configValue;
			this.label = label;
		}

		public String configValue() {
			return configValue;
		}

		public String label() {
			return label;
		}

		/**
		 * Null or unrecognized text falls back to WHISPER_CPP, which is also the mode in defaults.
		 */
		public static SpeechToTextMode fromConfig(String value) {
			if (value != null) {
				for (SpeechToTextMode mode : values()) {
					if (mode.configValue.equalsIgnoreCase(value) || mode.name().equalsIgnoreCase(value)) {
						return mode;
					}
				}
			}
			return WHISPER_CPP;
		}
	}
}
