/*
 * Builds and runs an in-game settings screen that edits a working copy of the mod config and the
 * LLM provider settings, and writes both back together only when Save is pressed. method_25426
 * creates each widget once, seeding it from CoreCompanionMod.config() and
 * CoreCompanionMod.llmConfig(), and most toggle and cycle controls copy their value into a plain
 * field through a change listener. layoutWidgets, drawRowLabels and toggleSectionAt each walk the
 * same collapsible sections top to bottom from FIRST_ROW_Y minus scrollOffset, filtered by the
 * search text, to place widgets, draw labels and hit-test headers. Clipboard shortcuts, a
 * screen-side select-all for the personality box and a resize snapshot are layered over the base
 * screen's input handling.
 */
package com.rentaren.corecompanion.client.config;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.ClearMemoryPayload;
import com.rentaren.corecompanion.ollama.LlmConfig;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5676;
import net.minecraft.class_7529;
import org.lwjgl.glfw.GLFW;

/**
 * The screen keeps three kinds of per-row state: the widgets themselves, mirror fields holding the
 * current choice of each cycle button, and one reset button per editable row outside the provider
 * section. The mirror fields, not the buttons, are what saveAndClose reads, so every path that
 * changes a button value (listeners, reset methods, EditState.apply) also writes the field.
 */
public final class CoreCompanionConfigScreen extends class_437 {
    /**
     * Choices offered by chatLengthButton, in cycle order. chatLengthText shows 0 as Off and -1 as
     * Infinite, and closestChatLength snaps any stored value onto this list, so a stored 7 is
     * shown and saved as 6 and a stored 300 as 250.
     */
    private static final List<Integer> CHAT_LENGTHS = List.of(0, 2, 4, 6, 8, 10, 12, 25, 50, 100, 250, -1);
    /**
     * Left x of row labels and section headers. The control and reset columns are not fixed;
     * layoutWidgets computes them from the right screen edge inward using the width and gap
     * constants below.
     */
    private static final int LABEL_X = 46;
    private static final int TOP_RULE_Y = 48;
    private static final int SEARCH_Y = 68;
    /**
     * Unscrolled y of the first section header; every walk over the list starts at FIRST_ROW_Y -
     * scrollOffset.
     */
    private static final int FIRST_ROW_Y = 112;
    /**
     * SECTION_HEIGHT, ROW_HEIGHT and PERSONALITY_ROW_HEIGHT are the y advances per header, per
     * ordinary row and for the taller personality row. Widgets and labels are placed with these
     * constants directly, while scroll range and header hit-testing add up the heights stored in
     * the RowSpec arrays, so the two must stay equal.
     */
    private static final int SECTION_HEIGHT = 24;
    private static final int ROW_HEIGHT = 30;
    private static final int FIELD_HEIGHT = 18;
    /**
     * Height of the multi-line personality widget; it fits inside the 100 px
     * PERSONALITY_ROW_HEIGHT, leaving room below the label for the word count drawn at y + 18.
     */
    private static final int PERSONALITY_HEIGHT = 86;
    private static final int PERSONALITY_ROW_HEIGHT = 100;
    private static final int RESET_WIDTH = 66;
    private static final int RESET_RIGHT_MARGIN = 52;
    private static final int CONTROL_RESET_GAP = 8;
    private static final int LABEL_CONTROL_GAP = 24;
    private static final int CONTROL_MAX_WIDTH = 230;
    /**
     * Space kept free at the bottom for the footer; visibleListBottom is the screen height minus
     * this, e.g. 480 - 58 = 422.
     */
    private static final int FOOTER_HEIGHT = 58;
    /**
     * Pixels moved per unit of vertical wheel amount; a wheel step of 1.0 moves the list by 18 px.
     */
    private static final int SCROLL_STEP = 18;
    /**
     * Applied both to the widget through method_44402 and to pasted text through
     * limitPersonalityText, so a clipboard paste cannot exceed it either.
     */
    private static final int PERSONALITY_MAX_LENGTH = 12000;
    private static final int PERSONALITY_MAX_LINES = 500;
    /**
     * Pastes into the personality box of at least this many characters replace the whole text
     * instead of being appended to it; see handlePersonalityClipboard.
     */
    private static final int LARGE_PERSONALITY_PASTE_LENGTH = 300;
    private static final int WORD_COUNT_COLOR = 0xFF9EA7B3;

    /**
     * Screen that method_25419 hands back to when this screen is left.
     */
    private final class_437 parent;
    /**
     * Its trimmed, lower-cased text is the filter used by every matchesSearch and sectionVisible
     * call; while it is non-empty each matching section is treated as open.
     */
    private class_342 searchField;
    private class_342 modelField;
    private class_342 nameField;
    private class_7529 personalityField;
    private class_342 temperatureField;
    private class_342 tokenLengthField;
    private class_342 affectionIntensityField;
    private class_342 speechToTextUrlField;
    private class_342 whisperExecutablePathField;
    private class_342 whisperModelPathField;
    private class_342 whisperLanguageField;
    private class_342 voiceCaptureSecondsField;
    private class_342 speechToTextTimeoutSecondsField;
    private class_342 visionModelField;
    private class_342 visionUpdateSecondsField;
    /**
     * Unlike the other toggles this button has no mirror field and a no-op listener; its value is
     * read straight from the button with method_32603 in saveAndClose and EditState.capture.
     */
    private class_5676<Boolean> useOpenAiButton;
    private class_342 openAiBaseUrlField;
    private class_342 openAiApiKeyField;
    private class_342 openAiModelField;
    /**
     * Cycles through the fixed strings "off", "openai" and "elevenlabs"; like useOpenAiButton it
     * is read directly at save time rather than through a mirror field.
     */
    private class_5676<String> ttsProviderButton;
    private class_342 openAiTtsVoiceField;
    private class_342 elevenLabsApiKeyField;
    private class_342 elevenLabsVoiceIdField;
    /**
     * The four sliders keep their own clamped int value, read with intValue() at save time; see
     * PercentSliderWidget.
     */
    private PercentSliderWidget bodyShapeSizeSlider;
    private PercentSliderWidget bodyShapeSeparationSlider;
    private PercentSliderWidget bodyShapeHeightSlider;
    private PercentSliderWidget bodyShapeMotionSlider;
    private class_5676<CoreCompanionConfig.CharacterPreset> characterPresetButton;
    private class_5676<Integer> chatLengthButton;
    private class_5676<CoreCompanionConfig.ThinkingLevel> thinkingLevelButton;
    private class_5676<Boolean> normalChatButton;
    private class_5676<Boolean> companionActionsButton;
    private class_5676<Boolean> creativeModeButton;
    private class_5676<Boolean> passiveReactionsButton;
    private class_5676<Boolean> kissingButton;
    private class_5676<Boolean> handHoldingButton;
    private class_5676<Boolean> bodyShapeButton;
    private class_5676<Boolean> catFeaturesButton;
    private class_5676<Boolean> baritoneAllowBreakButton;
    private class_5676<Boolean> baritoneAllowPlaceButton;
    private class_5676<Boolean> baritonePathDebugButton;
    private class_5676<Boolean> promptDebugDumpsButton;
    private class_5676<Boolean> statusHudButton;
    private class_5676<Boolean> voiceInputButton;
    private class_5676<CoreCompanionConfig.SpeechToTextMode> speechToTextModeButton;
    private class_5676<Boolean> visionButton;
    /**
     * Reset buttons each call the matching reset method, which writes the value from
     * CoreCompanionConfig.defaults() into the widget and, where one exists, the mirror field.
     * Nothing is persisted until Save.
     */
    private class_4185 modelResetButton;
    private class_4185 nameResetButton;
    private class_4185 characterPresetResetButton;
    private class_4185 personalityResetButton;
    private class_4185 chatLengthResetButton;
    private class_4185 thinkingLevelResetButton;
    private class_4185 temperatureResetButton;
    private class_4185 tokenLengthResetButton;
    private class_4185 normalChatResetButton;
    private class_4185 companionActionsResetButton;
    private class_4185 passiveReactionsResetButton;
    private class_4185 kissingResetButton;
    private class_4185 handHoldingResetButton;
    private class_4185 bodyShapeResetButton;
    private class_4185 bodyShapeSizeResetButton;
    private class_4185 bodyShapeSeparationResetButton;
    private class_4185 bodyShapeHeightResetButton;
    private class_4185 bodyShapeMotionResetButton;
    private class_4185 catFeaturesResetButton;
    private class_4185 baritoneAllowBreakResetButton;
    private class_4185 baritoneAllowPlaceResetButton;
    private class_4185 baritonePathDebugResetButton;
    private class_4185 promptDebugDumpsResetButton;
    private class_4185 statusHudResetButton;
    private class_4185 creativeModeResetButton;
    private class_4185 affectionIntensityResetButton;
    private class_4185 voiceInputResetButton;
    private class_4185 speechToTextModeResetButton;
    private class_4185 speechToTextUrlResetButton;
    private class_4185 whisperExecutablePathResetButton;
    private class_4185 whisperModelPathResetButton;
    private class_4185 whisperLanguageResetButton;
    private class_4185 voiceCaptureSecondsResetButton;
    private class_4185 speechToTextTimeoutSecondsResetButton;
    private class_4185 visionResetButton;
    private class_4185 visionModelResetButton;
    private class_4185 visionUpdateSecondsResetButton;
    private class_4185 saveButton;
    private class_4185 resetAllButton;
    private class_4185 clearMemoryButton;
    /**
     * Starts empty, so every section opens collapsed each time the screen is built; sectionOpen
     * additionally treats all sections as open while search text is present. method_25426 never
     * touches this set, so expansion survives a resize.
     */
    private final Set<ConfigSection> expandedSections = EnumSet.noneOf(ConfigSection.class);
    /**
     * Mirror of chatLengthButton, always one of CHAT_LENGTHS because every writer goes through
     * closestChatLength or the button's fixed value list.
     */
    private int chatLength;
    private CoreCompanionConfig.CharacterPreset characterPreset;
    private CoreCompanionConfig.ThinkingLevel thinkingLevel;
    private boolean normalChat;
    private boolean companionActions;
    private boolean passiveReactions;
    private boolean kissing;
    private boolean handHolding;
    private boolean bodyShape;
    private boolean catFeatures;
    private boolean baritoneAllowBreak;
    private boolean baritoneAllowPlace;
    private boolean baritonePathDebug;
    private boolean promptDebugDumps;
    private boolean statusHud;
    private boolean creativeMode;
    private boolean voiceInput;
    private boolean vision;
    private CoreCompanionConfig.SpeechToTextMode speechToTextMode;
    /**
     * Screen-side select-all flag for the personality box. Set by Ctrl+A, it makes the next
     * Backspace/Delete clear the text, the next typed character replace it and the next paste
     * replace rather than append; any click, any other key and most edits clear it.
     */
    private boolean personalityAllSelected;
    /**
     * Last single-line field or personality box that was clicked; clipboard shortcuts are routed
     * here even when no widget has focus. Starts as SEARCH to match the initial focus.
     */
    private ClipboardTarget activeClipboardTarget = ClipboardTarget.SEARCH;
    /**
     * How far the list is shifted up, in pixels; clampScrollOffset keeps it within
     * 0..maxScrollOffset(), which shrinks when sections collapse or the search hides rows.
     */
    private int scrollOffset;
    /**
     * Mouse position captured each frame in method_25394, because the hover checks in
     * sectionHeaderHovered and drawRowBand run from drawing helpers that are not given the mouse
     * coordinates.
     */
    private int lastMouseX;
    private int lastMouseY;

    /**
     * Only the title and parent are set here; all widgets are created in method_25426.
     */
    public CoreCompanionConfigScreen(class_437 parent) {
        super(class_2561.method_43471("core_companion.config.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Read once; every widget below is seeded from this snapshot, and values flow back only
        // through saveAndClose.
        CoreCompanionConfig config = CoreCompanionMod.config();
        searchField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Search"));
        searchField.method_1880(60);
        searchField.method_47404(class_2561.method_43470("Search..."));
        // Each keystroke in the search box re-runs the layout so rows and sections appear and
        // disappear as the filter changes.
        searchField.method_1863(value -> layoutWidgets());
        method_37063(searchField);
        modelField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Model"));
        modelField.method_1880(80);
        // The text is set before the responder on the next line is attached, so seeding the model
        // name does not trigger refreshThinkingLevelButton before thinkingLevelButton exists.
        modelField.method_1852(config.model());
        // Re-evaluates whether the typed model supports a thinking level on every edit, enabling
        // or disabling the thinking level button as the name changes.
        modelField.method_1863(value -> refreshThinkingLevelButton());
        method_37063(modelField);
        nameField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Name"));
        nameField.method_1880(40);
        nameField.method_1852(config.companionName());
        method_37063(nameField);
        // A stored preset is used only when configured() holds; otherwise the screen starts on
        // FEMALE, the same fallback resetCharacterPreset uses.
        characterPreset = config.characterPresetValue().configured()
                ? config.characterPresetValue()
                : CoreCompanionConfig.CharacterPreset.FEMALE;
        // The value list offers only FEMALE and MALE, so cycling never lands on any other preset
        // value.
        characterPresetButton = class_5676.method_32606((CoreCompanionConfig.CharacterPreset preset) ->
                        class_2561.method_43470(preset.label()), characterPreset)
                .method_32620(List.of(CoreCompanionConfig.CharacterPreset.FEMALE,
                        CoreCompanionConfig.CharacterPreset.MALE))
                .method_32617(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Character"),
                        (button, value) -> characterPreset = value);
        method_37063(characterPresetButton);
        // Position and width here are placeholders; layoutPersonalityRow sets x, y and width on
        // every layout pass.
        personalityField = class_7529.method_71507()
                .method_71508(0)
                .method_71512(0)
                .method_71510(class_2561.method_43470("Personality"))
                .method_71513(true)
                .method_71515(true)
                .method_71511(true)
                .method_71509(field_22793, 230, PERSONALITY_HEIGHT, class_2561.method_43470("Personality"));
        personalityField.method_44402(PERSONALITY_MAX_LENGTH);
        personalityField.method_71506(PERSONALITY_MAX_LINES);
        personalityField.method_44400(config.personality());
        method_37063(personalityField);
        // Snapped so the button's initial value is one of its cycle values; a stored 9, for
        // example, starts the button on 8.
        chatLength = closestChatLength(config.chatLength());
        chatLengthButton = class_5676.method_32606(CoreCompanionConfigScreen::chatLengthText, chatLength)
                .method_32620(CHAT_LENGTHS)
                .method_32617(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Chat Length"),
                        (button, value) -> chatLength = value);
        method_37063(chatLengthButton);
        thinkingLevel = config.thinkingLevelValue();
        thinkingLevelButton = class_5676.method_32606((CoreCompanionConfig.ThinkingLevel level) -> class_2561.method_43470(level.label()), thinkingLevel)
                .method_32624(CoreCompanionConfig.ThinkingLevel.values())
                .method_32617(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Thinking Level"),
                        (button, value) -> thinkingLevel = value);
        method_37063(thinkingLevelButton);
        // Called right after the button is built so a model that does not support thinking levels
        // shows the button disabled from the first frame.
        refreshThinkingLevelButton();
        temperatureField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Temperature"));
        temperatureField.method_1880(4);
        // Locale.ROOT keeps '.' as the decimal separator, the only one isTemperatureInput and
        // Double.parseDouble accept; a stored 0.7 appears as "0.70".
        temperatureField.method_1852(String.format(Locale.ROOT, "%.2f", config.temperature()));
        // Input is limited to four characters of digits and dots; anything that still fails to
        // parse falls back to the current temperature in saveAndClose.
        temperatureField.method_1890(CoreCompanionConfigScreen::isTemperatureInput);
        method_37063(temperatureField);
        tokenLengthField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Token Length"));
        tokenLengthField.method_1880(4);
        tokenLengthField.method_1852(Integer.toString(config.tokenLength()));
        tokenLengthField.method_1890(CoreCompanionConfigScreen::isPositiveIntegerInput);
        method_37063(tokenLengthField);
        normalChat = config.normalChatEnabled();
        normalChatButton = createToggleButton("Normal Chat", normalChat, value -> normalChat = value);
        method_37063(normalChatButton);
        companionActions = config.companionAiActionsEnabled();
        companionActionsButton = createToggleButton("Companion Actions", companionActions, value -> companionActions = value);
        method_37063(companionActionsButton);
        creativeMode = config.companionCreativeModeEnabled();
        // Game mode uses its own labels instead of createToggleButton: true shows Creative and
        // false shows Survival, each with its own formatting.
        creativeModeButton = class_5676.method_32606(
                        (Boolean value) -> Boolean.TRUE.equals(value)
                                ? class_2561.method_43470("Creative").method_27692(class_124.field_1075)
                                : class_2561.method_43470("Survival").method_27692(class_124.field_1060),
                        creativeMode)
                .method_32620(List.of(true, false))
                .method_32617(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Game Mode"),
                        (button, value) -> creativeMode = value);
        method_37063(creativeModeButton);
        passiveReactions = config.passiveReactionsEnabled();
        passiveReactionsButton = createToggleButton("Passive Reactions", passiveReactions, value -> passiveReactions = value);
        method_37063(passiveReactionsButton);
        kissing = config.kissingEnabled();
        kissingButton = createToggleButton("Kissing", kissing, value -> kissing = value);
        method_37063(kissingButton);
        // Starts false whenever CompanionEntity.isHandHoldingDisabledForNow() is true, whatever
        // the config says; refreshHandHoldingButton below also disables the button in that case.
        handHolding = config.handHoldingEnabled() && !CompanionEntity.isHandHoldingDisabledForNow();
        handHoldingButton = createToggleButton("Hand Holding", handHolding, value -> handHolding = value);
        method_37063(handHoldingButton);
        refreshHandHoldingButton();
        bodyShape = config.companionBodyShapeEnabled();
        bodyShapeButton = createToggleButton("Body Shape", bodyShape, value -> bodyShape = value);
        method_37063(bodyShapeButton);
        // Size, separation and height sliders span 50..150 percent; the motion slider below spans
        // 0..150. Stored values outside a range are clamped by the slider constructor.
        bodyShapeSizeSlider = new PercentSliderWidget(config.bodyShapeSizeValue(), 50, 150);
        method_37063(bodyShapeSizeSlider);
        bodyShapeSeparationSlider = new PercentSliderWidget(config.bodyShapeSeparationValue(), 50, 150);
        method_37063(bodyShapeSeparationSlider);
        bodyShapeHeightSlider = new PercentSliderWidget(config.bodyShapeHeightValue(), 50, 150);
        method_37063(bodyShapeHeightSlider);
        bodyShapeMotionSlider = new PercentSliderWidget(config.bodyShapeMotionValue(), 0, 150);
        method_37063(bodyShapeMotionSlider);
        catFeatures = config.catFeaturesEnabled();
        catFeaturesButton = createToggleButton("Cat Ears & Tail", catFeatures, value -> catFeatures = value);
        method_37063(catFeaturesButton);
        baritoneAllowBreak = config.baritoneBlockBreakingEnabled();
        baritoneAllowBreakButton = createToggleButton("Block Breaking", baritoneAllowBreak, value -> baritoneAllowBreak = value);
        method_37063(baritoneAllowBreakButton);
        baritoneAllowPlace = config.baritoneBlockPlacementEnabled();
        baritoneAllowPlaceButton = createToggleButton("Block Placing", baritoneAllowPlace, value -> baritoneAllowPlace = value);
        method_37063(baritoneAllowPlaceButton);
        baritonePathDebug = config.baritonePathDebugEnabled();
        baritonePathDebugButton = createToggleButton("Path Debug", baritonePathDebug, value -> baritonePathDebug = value);
        method_37063(baritonePathDebugButton);
        promptDebugDumps = config.promptDebugDumpsEnabled();
        promptDebugDumpsButton = createToggleButton("Prompt Debug", promptDebugDumps, value -> promptDebugDumps = value);
        method_37063(promptDebugDumpsButton);
        statusHud = config.companionStatusHudEnabled();
        statusHudButton = createToggleButton("Status HUD", statusHud, value -> statusHud = value);
        method_37063(statusHudButton);
        affectionIntensityField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Affection Intensity"));
        affectionIntensityField.method_1880(3);
        affectionIntensityField.method_1852(Integer.toString(config.affectionIntensityValue()));
        // Up to three digits are accepted while typing; the value is clamped to 0..100 when saved,
        // so typing 150 stores 100.
        affectionIntensityField.method_1890(CoreCompanionConfigScreen::isAffectionIntensityInput);
        method_37063(affectionIntensityField);
        voiceInput = config.voiceInputEnabled();
        voiceInputButton = createToggleButton("Voice Input", voiceInput, value -> voiceInput = value);
        method_37063(voiceInputButton);
        speechToTextMode = config.speechToTextModeValue();
        speechToTextModeButton = class_5676.method_32606((CoreCompanionConfig.SpeechToTextMode mode) -> class_2561.method_43470(mode.label()), speechToTextMode)
                .method_32624(CoreCompanionConfig.SpeechToTextMode.values())
                .method_32617(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("STT Mode"),
                        (button, value) -> speechToTextMode = value);
        method_37063(speechToTextModeButton);
        speechToTextUrlField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Speech To Text URL"));
        // Long maximum lengths for URL and path fields; these fields are free text with no input
        // filter.
        speechToTextUrlField.method_1880(180);
        speechToTextUrlField.method_1852(config.speechToTextUrlValue());
        method_37063(speechToTextUrlField);
        whisperExecutablePathField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Whisper Executable"));
        whisperExecutablePathField.method_1880(260);
        whisperExecutablePathField.method_1852(config.whisperExecutablePathValue());
        method_37063(whisperExecutablePathField);
        whisperModelPathField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Whisper Model"));
        whisperModelPathField.method_1880(260);
        whisperModelPathField.method_1852(config.whisperModelPathValue());
        method_37063(whisperModelPathField);
        whisperLanguageField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Whisper Language"));
        whisperLanguageField.method_1880(12);
        whisperLanguageField.method_1852(config.whisperLanguageValue());
        method_37063(whisperLanguageField);
        voiceCaptureSecondsField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Voice Capture Seconds"));
        voiceCaptureSecondsField.method_1880(2);
        voiceCaptureSecondsField.method_1852(Integer.toString(config.voiceCaptureSecondsValue()));
        // The seconds fields reuse the four-digit filter; their real ranges are applied by
        // parseClampedInteger in saveAndClose.
        voiceCaptureSecondsField.method_1890(CoreCompanionConfigScreen::isPositiveIntegerInput);
        method_37063(voiceCaptureSecondsField);
        speechToTextTimeoutSecondsField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Speech Timeout Seconds"));
        speechToTextTimeoutSecondsField.method_1880(3);
        speechToTextTimeoutSecondsField.method_1852(Integer.toString(config.speechToTextTimeoutSecondsValue()));
        speechToTextTimeoutSecondsField.method_1890(CoreCompanionConfigScreen::isPositiveIntegerInput);
        method_37063(speechToTextTimeoutSecondsField);
        vision = config.visionEnabled();
        visionButton = createToggleButton("Vision", vision, value -> vision = value);
        method_37063(visionButton);
        visionModelField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Vision Model"));
        visionModelField.method_1880(80);
        visionModelField.method_1852(config.visionModelValue());
        method_37063(visionModelField);
        visionUpdateSecondsField = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("Vision Update Seconds"));
        visionUpdateSecondsField.method_1880(3);
        visionUpdateSecondsField.method_1852(Integer.toString(config.visionUpdateSecondsValue()));
        visionUpdateSecondsField.method_1890(CoreCompanionConfigScreen::isPositiveIntegerInput);
        method_37063(visionUpdateSecondsField);
        // The provider config may be null; in that case every provider field starts blank, the
        // OpenAI toggle starts false and the TTS provider starts at "off".
        LlmConfig providers = CoreCompanionMod.llmConfig();
        // No-op listener: this button's value is read directly when saving, so there is no field
        // to update.
        useOpenAiButton = createToggleButton("Use OpenAI LLM", providers != null && providers.usesOpenAiLlm(), value -> {});
        method_37063(useOpenAiButton);
        // Provider fields are built by providerField, which also registers them; they have no
        // reset buttons and are not touched by Reset All.
        openAiBaseUrlField = providerField("OpenAI Base URL", 200, providers == null ? "" : providers.openAiBaseUrl());
        openAiApiKeyField = providerField("OpenAI API Key", 200, providers == null ? "" : providers.openAiApiKey());
        openAiModelField = providerField("OpenAI Model", 80, providers == null ? "" : providers.openAiModel());
        ttsProviderButton = class_5676.method_32606((String value) -> class_2561.method_43470(ttsProviderLabel(value)),
                        providers == null ? "off" : providers.ttsProvider())
                .method_32624("off", "openai", "elevenlabs")
                .method_32617(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470("TTS Provider"), (button, value) -> {});
        method_37063(ttsProviderButton);
        openAiTtsVoiceField = providerField("OpenAI TTS Voice", 40, providers == null ? "" : providers.openAiTtsVoice());
        elevenLabsApiKeyField = providerField("ElevenLabs API Key", 200, providers == null ? "" : providers.elevenLabsApiKey());
        elevenLabsVoiceIdField = providerField("ElevenLabs Voice ID", 60, providers == null ? "" : providers.elevenLabsVoiceId());
        // All reset buttons share RESET_WIDTH and are positioned per row in layoutWidgets; x and y
        // of 0 are placeholders.
        modelResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetModel())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        nameResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetName())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        characterPresetResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetCharacterPreset())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        personalityResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetPersonality())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        chatLengthResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetChatLength())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        thinkingLevelResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetThinkingLevel())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        temperatureResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetTemperature())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        tokenLengthResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetTokenLength())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        normalChatResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetNormalChat())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        companionActionsResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetCompanionActions())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        passiveReactionsResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetPassiveReactions())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        kissingResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetKissing())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        handHoldingResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetHandHolding())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        bodyShapeResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBodyShape())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        bodyShapeSizeResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBodyShapeSize())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        bodyShapeSeparationResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBodyShapeSeparation())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        bodyShapeHeightResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBodyShapeHeight())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        bodyShapeMotionResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBodyShapeMotion())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        catFeaturesResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetCatFeatures())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        baritoneAllowBreakResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBaritoneAllowBreak())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        baritoneAllowPlaceResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBaritoneAllowPlace())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        baritonePathDebugResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetBaritonePathDebug())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        promptDebugDumpsResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetPromptDebugDumps())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        statusHudResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetStatusHud())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        creativeModeResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetCreativeMode())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        affectionIntensityResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetAffectionIntensity())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        voiceInputResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetVoiceInput())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        speechToTextModeResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetSpeechToTextMode())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        speechToTextUrlResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetSpeechToTextUrl())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        whisperExecutablePathResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetWhisperExecutablePath())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        whisperModelPathResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetWhisperModelPath())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        whisperLanguageResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetWhisperLanguage())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        voiceCaptureSecondsResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetVoiceCaptureSeconds())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        speechToTextTimeoutSecondsResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetSpeechToTextTimeoutSeconds())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        visionResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetVision())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        visionModelResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetVisionModel())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        visionUpdateSecondsResetButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> resetVisionUpdateSeconds())
                .method_46434(0, 0, RESET_WIDTH, FIELD_HEIGHT)
                .method_46431());
        // Footer buttons are created 120 wide but layoutWidgets resizes each to 104 and centres
        // the three as a group.
        saveButton = method_37063(class_4185.method_46430(class_2561.method_43470("Save"), button -> saveAndClose())
                .method_46434(0, 0, 120, FIELD_HEIGHT)
                .method_46431());
        resetAllButton = method_37063(class_4185.method_46430(class_2561.method_43470("Reset All"), button -> resetFields())
                .method_46434(0, 0, 120, FIELD_HEIGHT)
                .method_46431());
        clearMemoryButton = method_37063(class_4185.method_46430(class_2561.method_43470("Clear Memory"), button -> clearMemory())
                .method_46434(0, 0, 120, FIELD_HEIGHT)
                .method_46431());
        // Laying out before the first frame hides collapsed-section widgets right away; the search
        // field is focused and the clipboard target set to SEARCH so a Ctrl+V before any click
        // lands in the search box.
        layoutWidgets();
        method_48265(searchField);
        activeClipboardTarget = ClipboardTarget.SEARCH;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Stored for the hover checks in drawSectionHeader and drawRowBand, which run later in
        // this same frame.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // Clamped every frame because a window resize or a search change can shrink the scroll
        // range below the current offset.
        clampScrollOffset();
        // Layout runs every frame, so widget positions always match the current scroll offset,
        // search text and window size.
        layoutWidgets();
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);
        context.method_25294(0, TOP_RULE_Y, this.field_22789, TOP_RULE_Y + 1, 0xAA5E6672);
        // The lower rule is drawn 8 px below visibleListBottom, separating the list from the
        // footer buttons.
        context.method_25294(0, visibleListBottom() + 8, this.field_22789, visibleListBottom() + 9, 0xAA5E6672);
        String titleText = this.field_22785.getString();
        // Centred by subtracting the text width from the screen width and halving; with a width of
        // 854 and a 120 px title, x is 367.
        context.method_51433(this.field_22793, titleText, (this.field_22789 - this.field_22793.method_1727(titleText)) / 2, 20, 0xFFFFFFFF, false);
        // The amber notice is drawn only when isRemoteServer holds, on the line between the title
        // and the top rule.
        if (isRemoteServer()) {
            String warn = "On a server: companion/AI/world settings are server-controlled \u2014 only voice, vision, TTS & HUD apply here.";
            context.method_51433(this.field_22793, warn, (this.field_22789 - this.field_22793.method_1727(warn)) / 2, 32, 0xFFFFC857, false);
        }
        // Labels and row bands are drawn before super.method_25394 so the widgets are painted over
        // them.
        drawRowLabels(context);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * True only when field_22787 and its field_1687 are both non-null and
     * field_22787.method_1542() is false; otherwise no server notice is drawn.
     */
    private boolean isRemoteServer() {
        return this.field_22787 != null && this.field_22787.field_1687 != null
                && !this.field_22787.method_1542();
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25422() {
        // Returns false unconditionally; Escape itself is also consumed in method_25404 before it
        // reaches super.
        return false;
    }

    @Override
    public void method_25410(int width, int height) {
        // Unsaved edits are snapshotted before super.method_25410 runs and written back after it,
        // so whatever super does to the widgets the text, toggle and slider values in EditState
        // are restored. Section expansion and scroll offset are plain fields that method_25426
        // does not touch, so they carry over without being captured.
        EditState edits = EditState.capture(this);
        super.method_25410(width, height);
        edits.apply(this);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        int keyCode = input.comp_4795();
        int modifiers = input.comp_4797();
        // Escape is swallowed: it only recolours the Save label with class_124.field_1061 and
        // returns true, so it never reaches super and the edits stay on screen until Save is
        // pressed.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            saveButton.method_25355(class_2561.method_43470("Save").method_27692(class_124.field_1061));
            return true;
        }
        // Clipboard shortcuts are checked before the select-all handling, so Ctrl+A, Ctrl+C,
        // Ctrl+X and Ctrl+V never reach the focused widget's own key handling.
        if (handleClipboardShortcut(keyCode, modifiers)) {
            return true;
        }
        // Completes the emulated select-all: after Ctrl+A, Backspace or Delete in the focused
        // personality box empties it in one step.
        if (personalityAllSelected
                && personalityField.method_25370()
                && (keyCode == GLFW.GLFW_KEY_BACKSPACE || keyCode == GLFW.GLFW_KEY_DELETE)) {
            personalityField.method_44400("");
            personalityAllSelected = false;
            return true;
        }
        // Any other key cancels the pending select-all before the key is handed to the base
        // screen.
        personalityAllSelected = false;
        return super.method_25404(input);
    }

    @Override
    public boolean method_25400(class_11905 input) {
        // After Ctrl+A the next typed character replaces the whole personality text, e.g. typing
        // "K" leaves just "K".
        if (personalityAllSelected && personalityField.method_25370()) {
            personalityField.method_44400(input.method_74226());
            personalityAllSelected = false;
            return true;
        }
        personalityAllSelected = false;
        return super.method_25400(input);
    }

    @Override
    public boolean method_25402(class_11909 input, boolean doubled) {
        double mouseX = input.comp_4798();
        double mouseY = input.comp_4799();
        int button = input.method_74245();
        // Any click cancels a pending personality select-all.
        personalityAllSelected = false;
        // Section header clicks are handled before super, so a click on a header toggles the
        // section and never reaches a widget beneath it.
        if (button == 0 && toggleSectionAt(mouseX, mouseY)) {
            return true;
        }
        boolean handled = super.method_25402(input, doubled);
        // After the widgets have had the click, the clicked text field becomes the clipboard
        // target and takes focus.
        if (button == 0) {
            updateActiveClipboardTarget(mouseX, mouseY);
        }
        return handled;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // A scroll over the visible personality box goes to super first, so the box can scroll its
        // own text; only if that is not consumed does the list scroll.
        if (personalityField.field_22764 && personalityField.method_25405(mouseX, mouseY)
                && super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount)) {
            return true;
        }
        int maxScroll = maxScrollOffset();
        // With nothing to scroll (all content fits), the event is passed to super unchanged.
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Wheel up gives a positive amount and moves the list up the page: with scrollOffset 40
        // and amount 1.0 the offset becomes 40 - 18 = 22; the result is clamped to 0..maxScroll.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int)Math.round(verticalAmount * SCROLL_STEP)));
        layoutWidgets();
        return true;
    }

    private void clearMemory() {
        // When ClientPlayNetworking.canSend reports the payload cannot be sent, the button label
        // changes to "Join a world" and nothing is sent.
        if (!ClientPlayNetworking.canSend(ClearMemoryPayload.ID)) {
            clearMemoryButton.method_25355(class_2561.method_43470("Join a world").method_27692(class_124.field_1080));
            return;
        }
        // Sends an empty ClearMemoryPayload; the label change that follows is the only
        // confirmation shown here.
        ClientPlayNetworking.send(new ClearMemoryPayload());
        clearMemoryButton.method_25355(class_2561.method_43470("Cleared!").method_27692(class_124.field_1060));
    }

    private void saveAndClose() {
        // Builds a new config from the current one plus the edited values. Text fields are read as
        // typed, numeric fields are parsed with the current config value as fallback, and fields
        // this screen does not edit (TTS enabled, TTS voice, TTS rate) are copied from the current
        // config unchanged.
        CoreCompanionConfig updated = CoreCompanionMod.config().withInGameOptions(
                modelField.method_1882(),
                nameField.method_1882(),
                personalityField.method_44405(),
                chatLength,
                thinkingLevel,
                parseDouble(temperatureField.method_1882(), CoreCompanionMod.config().temperature()),
                parseInteger(tokenLengthField.method_1882(), CoreCompanionMod.config().tokenLength()),
                normalChat,
                companionActions,
                passiveReactions,
                kissing,
                handHolding,
                bodyShape,
                bodyShapeSizeSlider.intValue(),
                bodyShapeSeparationSlider.intValue(),
                bodyShapeHeightSlider.intValue(),
                bodyShapeMotionSlider.intValue(),
                catFeatures,
                parseClampedInteger(affectionIntensityField.method_1882(), CoreCompanionMod.config().affectionIntensityValue(), 0, 100),
                voiceInput,
                CoreCompanionMod.config().textToSpeechEnabled(),
                speechToTextUrlField.method_1882(),
                speechToTextMode,
                whisperExecutablePathField.method_1882(),
                whisperModelPathField.method_1882(),
                whisperLanguageField.method_1882(),
                parseClampedInteger(voiceCaptureSecondsField.method_1882(), CoreCompanionMod.config().voiceCaptureSecondsValue(), 1, 20),
                parseClampedInteger(speechToTextTimeoutSecondsField.method_1882(), CoreCompanionMod.config().speechToTextTimeoutSecondsValue(), 3, 120),
                CoreCompanionMod.config().textToSpeechVoiceValue(),
                CoreCompanionMod.config().textToSpeechRateValue(),
                vision,
                visionModelField.method_1882(),
                parseClampedInteger(visionUpdateSecondsField.method_1882(), CoreCompanionMod.config().visionUpdateSecondsValue(), 3, 120))
                .withBaritoneNavigationOptions(baritoneAllowBreak, baritoneAllowPlace, baritonePathDebug)
                .withPromptDebugDumps(promptDebugDumps)
                .withCompanionStatusHud(statusHud)
                .withCompanionCreativeMode(creativeMode)
                .withCharacterPreset(characterPreset);
        // The config is written out before it and the provider settings are handed to
        // CoreCompanionMod.applyConfigAndLlm.
        updated.save();
        CoreCompanionMod.applyConfigAndLlm(updated,
                useOpenAiButton.method_32603() ? "openai" : "ollama",
                openAiBaseUrlField.method_1882(),
                openAiApiKeyField.method_1882(),
                openAiModelField.method_1882(),
                ttsProviderButton.method_32603(),
                openAiTtsVoiceField.method_1882(),
                elevenLabsApiKeyField.method_1882(),
                elevenLabsVoiceIdField.method_1882());
        method_25419();
    }

    /**
     * Resets every row that has a reset button, in a fixed order, only on screen; provider fields
     * are left as they are, and nothing is saved until Save.
     */
    private void resetFields() {
        resetModel();
        resetCharacterPreset();
        resetName();
        resetPersonality();
        resetChatLength();
        resetThinkingLevel();
        resetTemperature();
        resetTokenLength();
        resetNormalChat();
        resetCompanionActions();
        resetPassiveReactions();
        resetKissing();
        resetHandHolding();
        resetBodyShape();
        resetBodyShapeSize();
        resetBodyShapeSeparation();
        resetBodyShapeHeight();
        resetBodyShapeMotion();
        resetCatFeatures();
        resetBaritoneAllowBreak();
        resetBaritoneAllowPlace();
        resetBaritonePathDebug();
        resetPromptDebugDumps();
        resetStatusHud();
        resetCreativeMode();
        resetAffectionIntensity();
        resetVoiceInput();
        resetSpeechToTextMode();
        resetSpeechToTextUrl();
        resetWhisperExecutablePath();
        resetWhisperModelPath();
        resetWhisperLanguage();
        resetVoiceCaptureSeconds();
        resetSpeechToTextTimeoutSeconds();
        resetVision();
        resetVisionModel();
        resetVisionUpdateSeconds();
    }

    private void resetModel() {
        modelField.method_1852(CoreCompanionConfig.defaults().model());
        // Re-evaluates thinking level support for the default model name, which setting the text
        // here may enable or disable.
        refreshThinkingLevelButton();
    }

    private void resetName() {
        nameField.method_1852(CoreCompanionConfig.defaults().companionName());
    }

    private void resetCharacterPreset() {
        // Uses FEMALE directly rather than a value from defaults(), matching the fallback
        // method_25426 uses for an unconfigured preset.
        characterPreset = CoreCompanionConfig.CharacterPreset.FEMALE;
        characterPresetButton.method_32605(characterPreset);
    }

    private void resetPersonality() {
        personalityField.method_44400(CoreCompanionConfig.defaults().personality());
        // The text has changed, so a pending select-all no longer refers to it.
        personalityAllSelected = false;
    }

    private void resetChatLength() {
        // Snapped onto CHAT_LENGTHS so the button can show the value.
        chatLength = closestChatLength(CoreCompanionConfig.defaults().chatLength());
        chatLengthButton.method_32605(chatLength);
    }

    private void resetThinkingLevel() {
        thinkingLevel = CoreCompanionConfig.defaults().thinkingLevelValue();
        thinkingLevelButton.method_32605(thinkingLevel);
        // Refresh after setting the value so that, for an unsupported model, the button label goes
        // back to "Unsupported by model" instead of the level just pushed.
        refreshThinkingLevelButton();
    }

    private void resetTemperature() {
        // Same two-decimal Locale.ROOT format as method_25426, so the reset text passes the
        // temperature filter.
        temperatureField.method_1852(String.format(Locale.ROOT, "%.2f", CoreCompanionConfig.defaults().temperature()));
    }

    private void resetTokenLength() {
        tokenLengthField.method_1852(Integer.toString(CoreCompanionConfig.defaults().tokenLength()));
    }

    private void resetNormalChat() {
        normalChat = CoreCompanionConfig.defaults().normalChatEnabled();
        normalChatButton.method_32605(normalChat);
    }

    private void resetCompanionActions() {
        companionActions = CoreCompanionConfig.defaults().companionAiActionsEnabled();
        companionActionsButton.method_32605(companionActions);
    }

    private void resetPassiveReactions() {
        passiveReactions = CoreCompanionConfig.defaults().passiveReactionsEnabled();
        passiveReactionsButton.method_32605(passiveReactions);
    }

    private void resetKissing() {
        kissing = CoreCompanionConfig.defaults().kissingEnabled();
        kissingButton.method_32605(kissing);
    }

    private void resetHandHolding() {
        // As in method_25426, the default is overridden to false while
        // CompanionEntity.isHandHoldingDisabledForNow() is true, and refreshHandHoldingButton
        // keeps the button disabled.
        handHolding = CoreCompanionConfig.defaults().handHoldingEnabled()
                && !CompanionEntity.isHandHoldingDisabledForNow();
        handHoldingButton.method_32605(handHolding);
        refreshHandHoldingButton();
    }

    private void resetBodyShape() {
        bodyShape = CoreCompanionConfig.defaults().companionBodyShapeEnabled();
        bodyShapeButton.method_32605(bodyShape);
    }

    private void resetBodyShapeSize() {
        // setIntValue clamps the default into the slider's range and moves the slider position to
        // match.
        bodyShapeSizeSlider.setIntValue(CoreCompanionConfig.defaults().bodyShapeSizeValue());
    }

    private void resetBodyShapeSeparation() {
        bodyShapeSeparationSlider.setIntValue(CoreCompanionConfig.defaults().bodyShapeSeparationValue());
    }

    private void resetBodyShapeHeight() {
        bodyShapeHeightSlider.setIntValue(CoreCompanionConfig.defaults().bodyShapeHeightValue());
    }

    private void resetBodyShapeMotion() {
        bodyShapeMotionSlider.setIntValue(CoreCompanionConfig.defaults().bodyShapeMotionValue());
    }

    private void resetCatFeatures() {
        catFeatures = CoreCompanionConfig.defaults().catFeaturesEnabled();
        catFeaturesButton.method_32605(catFeatures);
    }

    private void resetBaritoneAllowBreak() {
        baritoneAllowBreak = CoreCompanionConfig.defaults().baritoneBlockBreakingEnabled();
        baritoneAllowBreakButton.method_32605(baritoneAllowBreak);
    }

    private void resetBaritoneAllowPlace() {
        baritoneAllowPlace = CoreCompanionConfig.defaults().baritoneBlockPlacementEnabled();
        baritoneAllowPlaceButton.method_32605(baritoneAllowPlace);
    }

    private void resetBaritonePathDebug() {
        baritonePathDebug = CoreCompanionConfig.defaults().baritonePathDebugEnabled();
        baritonePathDebugButton.method_32605(baritonePathDebug);
    }

    private void resetPromptDebugDumps() {
        promptDebugDumps = CoreCompanionConfig.defaults().promptDebugDumpsEnabled();
        promptDebugDumpsButton.method_32605(promptDebugDumps);
    }

    private void resetStatusHud() {
        statusHud = CoreCompanionConfig.defaults().companionStatusHudEnabled();
        statusHudButton.method_32605(statusHud);
    }

    private void resetCreativeMode() {
        creativeMode = CoreCompanionConfig.defaults().companionCreativeModeEnabled();
        creativeModeButton.method_32605(creativeMode);
    }

    private void resetAffectionIntensity() {
        affectionIntensityField.method_1852(Integer.toString(CoreCompanionConfig.defaults().affectionIntensityValue()));
    }

    private void resetVoiceInput() {
        voiceInput = CoreCompanionConfig.defaults().voiceInputEnabled();
        voiceInputButton.method_32605(voiceInput);
    }

    private void resetSpeechToTextMode() {
        speechToTextMode = CoreCompanionConfig.defaults().speechToTextModeValue();
        speechToTextModeButton.method_32605(speechToTextMode);
    }

    private void resetSpeechToTextUrl() {
        speechToTextUrlField.method_1852(CoreCompanionConfig.defaults().speechToTextUrlValue());
    }

    private void resetWhisperExecutablePath() {
        whisperExecutablePathField.method_1852(CoreCompanionConfig.defaults().whisperExecutablePathValue());
    }

    private void resetWhisperModelPath() {
        whisperModelPathField.method_1852(CoreCompanionConfig.defaults().whisperModelPathValue());
    }

    private void resetWhisperLanguage() {
        whisperLanguageField.method_1852(CoreCompanionConfig.defaults().whisperLanguageValue());
    }

    private void resetVoiceCaptureSeconds() {
        voiceCaptureSecondsField.method_1852(Integer.toString(CoreCompanionConfig.defaults().voiceCaptureSecondsValue()));
    }

    private void resetSpeechToTextTimeoutSeconds() {
        speechToTextTimeoutSecondsField.method_1852(Integer.toString(CoreCompanionConfig.defaults().speechToTextTimeoutSecondsValue()));
    }

    private void resetVision() {
        vision = CoreCompanionConfig.defaults().visionEnabled();
        visionButton.method_32605(vision);
    }

    private void resetVisionModel() {
        visionModelField.method_1852(CoreCompanionConfig.defaults().visionModelValue());
    }

    private void resetVisionUpdateSeconds() {
        visionUpdateSecondsField.method_1852(Integer.toString(CoreCompanionConfig.defaults().visionUpdateSecondsValue()));
    }

    private void drawLabel(class_332 context, String label, int x, int y) {
        // Draws in one fixed light colour without shadow; callers pass label positions that match
        // the row bands.
        context.method_51433(this.field_22793, label, x, y, 0xFFE6E6E6, false);
    }

    /**
     * Draws headers and row labels along the same path layoutWidgets uses for widgets: sections in
     * the same order, rows with the same heights and the same search filter. Keep the section
     * order, row order and heights here in step with layoutWidgets and the RowSpec arrays, or
     * labels will no longer line up with their controls.
     */
    private void drawRowLabels(class_332 context) {
        int y = FIRST_ROW_Y - scrollOffset;
        // Each call returns the y for the next element; a hidden header or row returns y
        // unchanged, so filtered rows take no space.
        y = drawSectionHeader(context, ConfigSection.GENERAL, y, "Character", "Name", "Personality", "Normal Chat");
        if (sectionOpen(ConfigSection.GENERAL)) {
            y = drawRowLabel(context, "General", "Character", y, ROW_HEIGHT);
            y = drawRowLabel(context, "General", "Name", y, ROW_HEIGHT);
            y = drawRowLabel(context, "General", "Personality", y, PERSONALITY_ROW_HEIGHT);
            y = drawRowLabel(context, "General", "Normal Chat", y, ROW_HEIGHT);
        }
        y = drawSectionHeader(context, ConfigSection.MODEL, y, "Model", "Chat Length", "Thinking Level", "Temperature", "Token Length");
        if (sectionOpen(ConfigSection.MODEL)) {
            y = drawRowLabel(context, "Model", "Model", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Model", "Chat Length", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Model", "Thinking Level", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Model", "Temperature", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Model", "Token Length", y, ROW_HEIGHT);
        }
        y = drawSectionHeader(context, ConfigSection.FEATURES, y, "Companion Actions", "Game Mode", "Passive Reactions", "Kissing", "Hand Holding", "Body Shape", "Shape Size", "Shape Separation", "Shape Height", "Shape Motion", "Cat Ears & Tail", "Affection Intensity");
        if (sectionOpen(ConfigSection.FEATURES)) {
            y = drawRowLabel(context, "Behavior", "Companion Actions", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Game Mode", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Passive Reactions", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Kissing", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Hand Holding", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Body Shape", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Shape Size", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Shape Separation", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Shape Height", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Shape Motion", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Cat Ears & Tail", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Behavior", "Affection Intensity", y, ROW_HEIGHT);
        }
        y = drawSectionHeader(context, ConfigSection.NAVIGATION, y, "Block Breaking", "Block Placing");
        if (sectionOpen(ConfigSection.NAVIGATION)) {
            y = drawRowLabel(context, "Navigation", "Block Breaking", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Navigation", "Block Placing", y, ROW_HEIGHT);
        }
        y = drawSectionHeader(context, ConfigSection.VOICE_INPUT, y, "Voice Input", "STT Mode", "Whisper Executable", "Whisper Model", "Whisper Language", "Speech To Text URL", "Voice Capture Seconds", "Speech Timeout Seconds");
        if (sectionOpen(ConfigSection.VOICE_INPUT)) {
            y = drawRowLabel(context, "Voice Input", "Voice Input", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Voice Input", "STT Mode", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Voice Input", "Speech To Text URL", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Voice Input", "Whisper Executable", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Voice Input", "Whisper Model", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Voice Input", "Whisper Language", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Voice Input", "Voice Capture Seconds", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Voice Input", "Speech Timeout Seconds", y, ROW_HEIGHT);
        }
        y = drawSectionHeader(context, ConfigSection.VISION, y, "Vision", "Vision Model", "Vision Update Seconds");
        if (sectionOpen(ConfigSection.VISION)) {
            y = drawRowLabel(context, "Vision", "Vision", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Vision", "Vision Model", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Vision", "Vision Update Seconds", y, ROW_HEIGHT);
        }
        y = drawSectionHeader(context, ConfigSection.PROVIDERS, y, "Use OpenAI LLM", "OpenAI Base URL", "OpenAI API Key", "OpenAI Model", "TTS Provider", "OpenAI TTS Voice", "ElevenLabs API Key", "ElevenLabs Voice ID");
        if (sectionOpen(ConfigSection.PROVIDERS)) {
            y = drawRowLabel(context, "AI Providers", "Use OpenAI LLM", y, ROW_HEIGHT);
            y = drawRowLabel(context, "AI Providers", "OpenAI Base URL", y, ROW_HEIGHT);
            y = drawRowLabel(context, "AI Providers", "OpenAI API Key", y, ROW_HEIGHT);
            y = drawRowLabel(context, "AI Providers", "OpenAI Model", y, ROW_HEIGHT);
            y = drawRowLabel(context, "AI Providers", "TTS Provider", y, ROW_HEIGHT);
            y = drawRowLabel(context, "AI Providers", "OpenAI TTS Voice", y, ROW_HEIGHT);
            y = drawRowLabel(context, "AI Providers", "ElevenLabs API Key", y, ROW_HEIGHT);
            y = drawRowLabel(context, "AI Providers", "ElevenLabs Voice ID", y, ROW_HEIGHT);
        }
        y = drawSectionHeader(context, ConfigSection.DEV_OPTIONS, y, "Status HUD", "Path Debug", "Prompt Debug");
        if (sectionOpen(ConfigSection.DEV_OPTIONS)) {
            y = drawRowLabel(context, "Debug", "Status HUD", y, ROW_HEIGHT);
            y = drawRowLabel(context, "Debug", "Path Debug", y, ROW_HEIGHT);
            // The last row's returned y is not needed, so it is not assigned.
            drawRowLabel(context, "Debug", "Prompt Debug", y, ROW_HEIGHT);
        }
    }

    /**
     * Overload with an empty section name, so only the row label itself can match the search.
     */
    private int drawRowLabel(class_332 context, String label, int y, int rowHeight) {
        return drawRowLabel(context, "", label, y, rowHeight);
    }

    private int drawRowLabel(class_332 context, String section, String label, int y, int rowHeight) {
        // A matching row always advances y, even when it is scrolled out of view; only the drawing
        // is skipped, which keeps later rows at their scrolled positions.
        if (matchesSearch(section, label)) {
            if (rowVisible(y, rowHeight)) {
                drawRowBand(context, y, rowHeight);
                // Label text sits 6 px below the row top so it lines up with the 18 px control
                // placed at y.
                drawLabel(context, label, LABEL_X, y + 6);
                // The personality row alone gets a live word count under its label.
                if ("Personality".equals(label)) {
                    drawPersonalityWordCount(context, y + 18);
                }
            }
            return y + rowHeight;
        }
        return y;
    }

    private void drawPersonalityWordCount(class_332 context, int y) {
        // Counted from the current text every frame; one word shows "1 word", any other count such
        // as 0 or 12 shows "0 words" or "12 words".
        int words = countPersonalityWords(personalityField.method_44405());
        String label = words == 1 ? "1 word" : words + " words";
        context.method_51433(this.field_22793, label, LABEL_X, y, WORD_COUNT_COLOR, false);
    }

    private int drawSectionHeader(class_332 context, ConfigSection section, int y, String... labels) {
        // Header visibility uses the label lists passed in here, while layout and hit-testing use
        // RowSpec arrays; the two lists for a section need the same labels.
        if (sectionVisible(section.label, labels)) {
            if (rowVisible(y, SECTION_HEIGHT)) {
                boolean hovered = sectionHeaderHovered(y);
                // The header band spans the full width, from 2 px above y to 3 px short of the
                // next header slot, lighter when the mouse is over the header.
                context.method_25294(0, y - 2, this.field_22789, y + SECTION_HEIGHT - 3, hovered ? 0x36FFFFFF : 0x10000000);
                context.method_25294(LABEL_X, y + SECTION_HEIGHT - 4, this.field_22789 - 52, y + SECTION_HEIGHT - 3, 0x445E6672);
                // "[-]" marks an open section and "[+]" a collapsed one; during a search every
                // shown section reads as open.
                String prefix = sectionOpen(section) ? "[-] " : "[+] ";
                context.method_51433(this.field_22793, prefix + section.label, LABEL_X, y + 5, 0xFFC4D3EA, false);
            }
            return y + SECTION_HEIGHT;
        }
        return y;
    }

    private boolean sectionHeaderHovered(int y) {
        // Same rectangle that sectionHeaderClicked tests: x from LABEL_X to width - 52, y from y -
        // 2 up to but excluding y + 21.
        return lastMouseX >= LABEL_X && lastMouseX <= this.field_22789 - 52 && lastMouseY >= y - 2 && lastMouseY < y + SECTION_HEIGHT - 3;
    }

    private void drawRowBand(class_332 context, int y, int rowHeight) {
        // Bands are clipped to the list area, from y 106 to 2 px below visibleListBottom, so a
        // partly scrolled row does not paint over the header area or the footer.
        int listTop = 106;
        int listBottom = visibleListBottom() + 2;
        int bandTop = Math.max(listTop, y - 5);
        int bandBottom = Math.min(listBottom, y + rowHeight - 5);
        // A row fully outside the list area clips to an empty band and is skipped.
        if (bandBottom <= bandTop) {
            return;
        }
        // Hover is tested against the clipped band across the full screen width, so the whole row
        // highlights wherever the pointer is on that line.
        boolean hovered = lastMouseY >= bandTop && lastMouseY <= bandBottom && lastMouseX >= 0 && lastMouseX <= this.field_22789;
        context.method_25294(0, bandTop, this.field_22789, bandBottom, hovered ? 0x46FFFFFF : 0x12000000);
    }

    private void layoutWidgets() {
        clampScrollOffset();
        // Search width is the screen width minus 520, kept within 180..1000 and centred; at a
        // width of 854 it is 334 wide at x 260.
        int searchWidth = Math.min(1000, Math.max(180, this.field_22789 - 520));
        searchField.method_46421((this.field_22789 - searchWidth) / 2);
        searchField.method_46419(SEARCH_Y);
        searchField.method_25358(searchWidth);
        // Columns are computed from the right edge. At width 854: resetX = 854 - 66 - 52 = 736,
        // minControlX = 46 + 260 + 24 = 330, available width = 736 - 8 - 330 = 398, controlWidth =
        // min(230, 398) = 230, controlX = 736 - 8 - 230 = 498. On narrow screens the available
        // width never drops below 120, even if the control column then reaches into the label
        // area.
        int resetX = this.field_22789 - RESET_WIDTH - RESET_RIGHT_MARGIN;
        int minControlX = LABEL_X + 260 + LABEL_CONTROL_GAP;
        int availableControlWidth = Math.max(120, resetX - CONTROL_RESET_GAP - minControlX);
        int controlWidth = Math.min(CONTROL_MAX_WIDTH, availableControlWidth);
        int controlX = resetX - CONTROL_RESET_GAP - controlWidth;
        int y = FIRST_ROW_Y - scrollOffset;
        // Everything is hidden first, then each row in an open, matching section is shown again;
        // widgets in collapsed or filtered sections are never visited below, so without this pass
        // they would stay where they were last placed.
        hideConfigWidgets();
        // Returns y advanced past the header when the section is visible; rows are laid out only
        // when the section is open or a search is active.
        y = layoutSectionHeader(ConfigSection.GENERAL, y, generalRows());
        if (sectionOpen(ConfigSection.GENERAL)) {
            y = layoutButtonRow("General", "Character", characterPresetButton, characterPresetResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("General", "Name", nameField, nameResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutPersonalityRow("General", controlX, resetX, controlWidth, y);
            y = layoutButtonRow("General", "Normal Chat", normalChatButton, normalChatResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
        }
        y = layoutSectionHeader(ConfigSection.MODEL, y, modelRows());
        if (sectionOpen(ConfigSection.MODEL)) {
            y = layoutTextRow("Model", "Model", modelField, modelResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Model", "Chat Length", chatLengthButton, chatLengthResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Model", "Thinking Level", thinkingLevelButton, thinkingLevelResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Model", "Temperature", temperatureField, temperatureResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Model", "Token Length", tokenLengthField, tokenLengthResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
        }
        y = layoutSectionHeader(ConfigSection.FEATURES, y, featureRows());
        if (sectionOpen(ConfigSection.FEATURES)) {
            y = layoutButtonRow("Behavior", "Companion Actions", companionActionsButton, companionActionsResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Behavior", "Game Mode", creativeModeButton, creativeModeResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Behavior", "Passive Reactions", passiveReactionsButton, passiveReactionsResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Behavior", "Kissing", kissingButton, kissingResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Behavior", "Hand Holding", handHoldingButton, handHoldingResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Behavior", "Body Shape", bodyShapeButton, bodyShapeResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutSliderRow("Behavior", "Shape Size", bodyShapeSizeSlider, bodyShapeSizeResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutSliderRow("Behavior", "Shape Separation", bodyShapeSeparationSlider, bodyShapeSeparationResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutSliderRow("Behavior", "Shape Height", bodyShapeHeightSlider, bodyShapeHeightResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutSliderRow("Behavior", "Shape Motion", bodyShapeMotionSlider, bodyShapeMotionResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Behavior", "Cat Ears & Tail", catFeaturesButton, catFeaturesResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Behavior", "Affection Intensity", affectionIntensityField, affectionIntensityResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
        }
        y = layoutSectionHeader(ConfigSection.NAVIGATION, y, navigationRows());
        if (sectionOpen(ConfigSection.NAVIGATION)) {
            y = layoutButtonRow("Navigation", "Block Breaking", baritoneAllowBreakButton, baritoneAllowBreakResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Navigation", "Block Placing", baritoneAllowPlaceButton, baritoneAllowPlaceResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
        }
        y = layoutSectionHeader(ConfigSection.VOICE_INPUT, y, voiceInputRows());
        if (sectionOpen(ConfigSection.VOICE_INPUT)) {
            y = layoutButtonRow("Voice Input", "Voice Input", voiceInputButton, voiceInputResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Voice Input", "STT Mode", speechToTextModeButton, speechToTextModeResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Voice Input", "Speech To Text URL", speechToTextUrlField, speechToTextUrlResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Voice Input", "Whisper Executable", whisperExecutablePathField, whisperExecutablePathResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Voice Input", "Whisper Model", whisperModelPathField, whisperModelPathResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Voice Input", "Whisper Language", whisperLanguageField, whisperLanguageResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Voice Input", "Voice Capture Seconds", voiceCaptureSecondsField, voiceCaptureSecondsResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Voice Input", "Speech Timeout Seconds", speechToTextTimeoutSecondsField, speechToTextTimeoutSecondsResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
        }
        y = layoutSectionHeader(ConfigSection.VISION, y, visionRows());
        if (sectionOpen(ConfigSection.VISION)) {
            y = layoutButtonRow("Vision", "Vision", visionButton, visionResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Vision", "Vision Model", visionModelField, visionModelResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutTextRow("Vision", "Vision Update Seconds", visionUpdateSecondsField, visionUpdateSecondsResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
        }
        y = layoutSectionHeader(ConfigSection.PROVIDERS, y, providersRows());
        if (sectionOpen(ConfigSection.PROVIDERS)) {
            // Provider rows have no reset column, so they use the provider helpers, which place
            // only the control.
            y = layoutProviderButton("Use OpenAI LLM", useOpenAiButton, controlX, controlWidth, y, ROW_HEIGHT);
            y = layoutProviderText("OpenAI Base URL", openAiBaseUrlField, controlX, controlWidth, y, ROW_HEIGHT);
            y = layoutProviderText("OpenAI API Key", openAiApiKeyField, controlX, controlWidth, y, ROW_HEIGHT);
            y = layoutProviderText("OpenAI Model", openAiModelField, controlX, controlWidth, y, ROW_HEIGHT);
            y = layoutProviderButton("TTS Provider", ttsProviderButton, controlX, controlWidth, y, ROW_HEIGHT);
            y = layoutProviderText("OpenAI TTS Voice", openAiTtsVoiceField, controlX, controlWidth, y, ROW_HEIGHT);
            y = layoutProviderText("ElevenLabs API Key", elevenLabsApiKeyField, controlX, controlWidth, y, ROW_HEIGHT);
            y = layoutProviderText("ElevenLabs Voice ID", elevenLabsVoiceIdField, controlX, controlWidth, y, ROW_HEIGHT);
        }
        y = layoutSectionHeader(ConfigSection.DEV_OPTIONS, y, devOptionRows());
        if (sectionOpen(ConfigSection.DEV_OPTIONS)) {
            y = layoutButtonRow("Debug", "Status HUD", statusHudButton, statusHudResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            y = layoutButtonRow("Debug", "Path Debug", baritonePathDebugButton, baritonePathDebugResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
            layoutButtonRow("Debug", "Prompt Debug", promptDebugDumpsButton, promptDebugDumpsResetButton, controlX, resetX, controlWidth, y, ROW_HEIGHT);
        }
        int footerButtonWidth = 104;
        int footerGap = 8;
        // Three 104 px buttons with two 8 px gaps make 328 px; at a width of 854 the group starts
        // at x 263, and it sits 44 px above the bottom edge.
        int footerTotal = (footerButtonWidth * 3) + (footerGap * 2);
        int footerX = (this.field_22789 - footerTotal) / 2;
        int footerY = this.field_22790 - 44;
        saveButton.method_25358(footerButtonWidth);
        saveButton.method_46421(footerX);
        saveButton.method_46419(footerY);
        resetAllButton.method_25358(footerButtonWidth);
        resetAllButton.method_46421(footerX + footerButtonWidth + footerGap);
        resetAllButton.method_46419(footerY);
        clearMemoryButton.method_25358(footerButtonWidth);
        clearMemoryButton.method_46421(footerX + (footerButtonWidth + footerGap) * 2);
        clearMemoryButton.method_46419(footerY);
        // Re-evaluated every frame, so Clear Memory turns inactive whenever
        // ClientPlayNetworking.canSend reports the payload cannot be sent.
        clearMemoryButton.field_22763 = ClientPlayNetworking.canSend(ClearMemoryPayload.ID);
    }

    /**
     * Hides every row control on the list. Provider widgets have no reset button and use the
     * single-argument hide overloads.
     */
    private void hideConfigWidgets() {
        hide(modelField, modelResetButton);
        hide(nameField, nameResetButton);
        hide(personalityField, personalityResetButton);
        hide(temperatureField, temperatureResetButton);
        hide(tokenLengthField, tokenLengthResetButton);
        hide(affectionIntensityField, affectionIntensityResetButton);
        hide(speechToTextUrlField, speechToTextUrlResetButton);
        hide(whisperExecutablePathField, whisperExecutablePathResetButton);
        hide(whisperModelPathField, whisperModelPathResetButton);
        hide(whisperLanguageField, whisperLanguageResetButton);
        hide(voiceCaptureSecondsField, voiceCaptureSecondsResetButton);
        hide(speechToTextTimeoutSecondsField, speechToTextTimeoutSecondsResetButton);
        hide(visionModelField, visionModelResetButton);
        hide(visionUpdateSecondsField, visionUpdateSecondsResetButton);
        hide(useOpenAiButton);
        hide(openAiBaseUrlField);
        hide(openAiApiKeyField);
        hide(openAiModelField);
        hide(ttsProviderButton);
        hide(openAiTtsVoiceField);
        hide(elevenLabsApiKeyField);
        hide(elevenLabsVoiceIdField);
        hide(characterPresetButton, characterPresetResetButton);
        hide(chatLengthButton, chatLengthResetButton);
        hide(thinkingLevelButton, thinkingLevelResetButton);
        hide(normalChatButton, normalChatResetButton);
        hide(companionActionsButton, companionActionsResetButton);
        hide(creativeModeButton, creativeModeResetButton);
        hide(passiveReactionsButton, passiveReactionsResetButton);
        hide(kissingButton, kissingResetButton);
        hide(handHoldingButton, handHoldingResetButton);
        hide(bodyShapeButton, bodyShapeResetButton);
        hide(bodyShapeSizeSlider, bodyShapeSizeResetButton);
        hide(bodyShapeSeparationSlider, bodyShapeSeparationResetButton);
        hide(bodyShapeHeightSlider, bodyShapeHeightResetButton);
        hide(bodyShapeMotionSlider, bodyShapeMotionResetButton);
        hide(catFeaturesButton, catFeaturesResetButton);
        hide(baritoneAllowBreakButton, baritoneAllowBreakResetButton);
        hide(baritoneAllowPlaceButton, baritoneAllowPlaceResetButton);
        hide(baritonePathDebugButton, baritonePathDebugResetButton);
        hide(promptDebugDumpsButton, promptDebugDumpsResetButton);
        hide(statusHudButton, statusHudResetButton);
        hide(voiceInputButton, voiceInputResetButton);
        hide(speechToTextModeButton, speechToTextModeResetButton);
        hide(visionButton, visionResetButton);
    }

    /**
     * The class_342 overload hides the field through method_1862 rather than by setting field
     * flags.
     */
    private void hide(class_342 field, class_4185 resetButton) {
        field.method_1862(false);
        hide(resetButton);
    }

    private void hide(class_7529 field, class_4185 resetButton) {
        field.field_22764 = false;
        hide(resetButton);
    }

    /**
     * Only field_22764 is cleared on the cycle button; field_22763 is left alone because
     * refreshThinkingLevelButton and refreshHandHoldingButton manage it.
     */
    private void hide(class_5676<?> button, class_4185 resetButton) {
        button.field_22764 = false;
        hide(resetButton);
    }

    /**
     * Sliders and plain buttons have both field_22764 and field_22763 cleared, so a hidden slider
     * or reset button stays inert.
     */
    private void hide(PercentSliderWidget slider, class_4185 resetButton) {
        slider.field_22764 = false;
        slider.field_22763 = false;
        hide(resetButton);
    }

    private void hide(class_4185 button) {
        button.field_22764 = false;
        button.field_22763 = false;
    }

    private void hide(class_342 field) {
        field.method_1862(false);
    }

    /**
     * Provider buttons have no refresh method managing field_22763, so both flags are cleared here
     * and layoutProviderButton sets both again.
     */
    private void hide(class_5676<?> button) {
        button.field_22764 = false;
        button.field_22763 = false;
    }

    /**
     * Overload with an empty section name, matching on the row label alone.
     */
    private int layoutTextRow(String label, class_342 field, class_4185 resetButton, int controlX, int resetX, int controlWidth, int y, int rowHeight) {
        return layoutTextRow("", label, field, resetButton, controlX, resetX, controlWidth, y, rowHeight);
    }

    /**
     * A row that matches the search always takes its height; it is shown and positioned only when
     * rowVisible also holds, so off-screen rows keep their slot in the scroll layout.
     */
    private int layoutTextRow(String section, String label, class_342 field, class_4185 resetButton, int controlX, int resetX, int controlWidth, int y, int rowHeight) {
        boolean matches = matchesSearch(section, label);
        boolean visible = matches && rowVisible(y, rowHeight);
        field.method_1862(visible);
        resetButton.field_22764 = visible;
        resetButton.field_22763 = visible;
        if (visible) {
            field.method_46421(controlX);
            field.method_46419(y);
            field.method_25358(controlWidth);
            resetButton.method_46421(resetX);
            resetButton.method_46419(y);
        }
        return matches ? y + rowHeight : y;
    }

    /**
     * Overload with an empty section name, matching on "Personality" alone.
     */
    private int layoutPersonalityRow(int controlX, int resetX, int controlWidth, int y) {
        return layoutPersonalityRow("", controlX, resetX, controlWidth, y);
    }

    /**
     * Same pattern as layoutTextRow but fixed to the personality widget and
     * PERSONALITY_ROW_HEIGHT, because that widget is a class_7529 and needs the taller slot.
     */
    private int layoutPersonalityRow(String section, int controlX, int resetX, int controlWidth, int y) {
        boolean matches = matchesSearch(section, "Personality");
        boolean visible = matches && rowVisible(y, PERSONALITY_ROW_HEIGHT);
        personalityField.field_22764 = visible;
        personalityResetButton.field_22764 = visible;
        personalityResetButton.field_22763 = visible;
        if (visible) {
            personalityField.method_46421(controlX);
            personalityField.method_46419(y);
            personalityField.method_25358(controlWidth);
            personalityResetButton.method_46421(resetX);
            personalityResetButton.method_46419(y);
        }
        return matches ? y + PERSONALITY_ROW_HEIGHT : y;
    }

    private int layoutButtonRow(String label, class_5676<?> button, class_4185 resetButton, int controlX, int resetX, int controlWidth, int y, int rowHeight) {
        return layoutButtonRow("", label, button, resetButton, controlX, resetX, controlWidth, y, rowHeight);
    }

    /**
     * Sets only field_22764 on the cycle button, never field_22763, so the disabled state that
     * refreshThinkingLevelButton or refreshHandHoldingButton gives a button survives the per-frame
     * layout. Its reset button gets both flags.
     */
    private int layoutButtonRow(String section, String label, class_5676<?> button, class_4185 resetButton, int controlX, int resetX, int controlWidth, int y, int rowHeight) {
        boolean matches = matchesSearch(section, label);
        boolean visible = matches && rowVisible(y, rowHeight);
        button.field_22764 = visible;
        resetButton.field_22764 = visible;
        resetButton.field_22763 = visible;
        if (visible) {
            button.method_46421(controlX);
            button.method_46419(y);
            button.method_25358(controlWidth);
            resetButton.method_46421(resetX);
            resetButton.method_46419(y);
        }
        return matches ? y + rowHeight : y;
    }

    /**
     * Unlike buttons, sliders have no refresh method, so both field_22764 and field_22763 follow
     * row visibility.
     */
    private int layoutSliderRow(String section, String label, PercentSliderWidget slider, class_4185 resetButton, int controlX, int resetX, int controlWidth, int y, int rowHeight) {
        boolean matches = matchesSearch(section, label);
        boolean visible = matches && rowVisible(y, rowHeight);
        slider.field_22764 = visible;
        slider.field_22763 = visible;
        resetButton.field_22764 = visible;
        resetButton.field_22763 = visible;
        if (visible) {
            slider.method_46421(controlX);
            slider.method_46419(y);
            slider.method_25358(controlWidth);
            resetButton.method_46421(resetX);
            resetButton.method_46419(y);
        }
        return matches ? y + rowHeight : y;
    }

    /**
     * Advances past a header only when the section is visible for the current search; the rows are
     * laid out separately by the caller.
     */
    private int layoutSectionHeader(ConfigSection section, int y, RowSpec... rows) {
        return sectionVisible(section, rows) ? y + SECTION_HEIGHT : y;
    }

    /**
     * Recomputes each header's y the same way layoutWidgets does, via advanceSectionY, and toggles
     * the first header under the pointer. Clicks outside the header x range return false at once,
     * so normal widget clicks are unaffected.
     */
    private boolean toggleSectionAt(double mouseX, double mouseY) {
        if (mouseX < LABEL_X || mouseX > this.field_22789 - 52) {
            return false;
        }
        int y = FIRST_ROW_Y - scrollOffset;
        if (sectionHeaderClicked(ConfigSection.GENERAL, y, mouseX, mouseY, generalRows())) {
            toggleSection(ConfigSection.GENERAL);
            return true;
        }
        y = advanceSectionY(ConfigSection.GENERAL, y, generalRows());
        if (sectionHeaderClicked(ConfigSection.MODEL, y, mouseX, mouseY, modelRows())) {
            toggleSection(ConfigSection.MODEL);
            return true;
        }
        y = advanceSectionY(ConfigSection.MODEL, y, modelRows());
        if (sectionHeaderClicked(ConfigSection.FEATURES, y, mouseX, mouseY, featureRows())) {
            toggleSection(ConfigSection.FEATURES);
            return true;
        }
        y = advanceSectionY(ConfigSection.FEATURES, y, featureRows());
        if (sectionHeaderClicked(ConfigSection.NAVIGATION, y, mouseX, mouseY, navigationRows())) {
            toggleSection(ConfigSection.NAVIGATION);
            return true;
        }
        y = advanceSectionY(ConfigSection.NAVIGATION, y, navigationRows());
        if (sectionHeaderClicked(ConfigSection.VOICE_INPUT, y, mouseX, mouseY, voiceInputRows())) {
            toggleSection(ConfigSection.VOICE_INPUT);
            return true;
        }
        y = advanceSectionY(ConfigSection.VOICE_INPUT, y, voiceInputRows());
        if (sectionHeaderClicked(ConfigSection.VISION, y, mouseX, mouseY, visionRows())) {
            toggleSection(ConfigSection.VISION);
            return true;
        }
        y = advanceSectionY(ConfigSection.VISION, y, visionRows());
        if (sectionHeaderClicked(ConfigSection.PROVIDERS, y, mouseX, mouseY, providersRows())) {
            toggleSection(ConfigSection.PROVIDERS);
            return true;
        }
        y = advanceSectionY(ConfigSection.PROVIDERS, y, providersRows());
        if (sectionHeaderClicked(ConfigSection.DEV_OPTIONS, y, mouseX, mouseY, devOptionRows())) {
            toggleSection(ConfigSection.DEV_OPTIONS);
            return true;
        }
        return false;
    }

    private boolean sectionHeaderClicked(ConfigSection section, int y, double mouseX, double mouseY, RowSpec... rows) {
        // A header must be visible for the search and inside the list area; the y band runs from y
        // - 2 up to but excluding y + 21, e.g. 110..132 for the first header at scroll 0.
        return sectionVisible(section, rows) && rowVisible(y, SECTION_HEIGHT)
                && mouseX >= LABEL_X && mouseX <= this.field_22789 - 52
                && mouseY >= y - 2 && mouseY < y + SECTION_HEIGHT - 3;
    }

    private void toggleSection(ConfigSection section) {
        // EnumSet.remove reports whether the section was open; if not, it is added, so one call
        // flips the state.
        if (!expandedSections.remove(section)) {
            expandedSections.add(section);
        }
        // Collapsing shrinks the content, so the offset is clamped before layout to avoid a blank
        // gap at the bottom.
        clampScrollOffset();
        layoutWidgets();
    }

    private boolean sectionOpen(ConfigSection section) {
        // Any non-empty search opens every section, so matching rows show without the user
        // expanding headers; expandedSections is left unchanged and applies again once the search
        // is cleared.
        return expandedSections.contains(section) || !searchQuery().isEmpty();
    }

    /**
     * Mirrors layoutWidgets' y advance for one section: nothing when hidden, a header height when
     * visible, plus each matching row's height when open.
     */
    private int advanceSectionY(ConfigSection section, int y, RowSpec... rows) {
        if (!sectionVisible(section, rows)) {
            return y;
        }
        y += SECTION_HEIGHT;
        if (sectionOpen(section)) {
            for (RowSpec row : rows) {
                // Matching here uses section.label, which is what the search is compared against,
                // e.g. "Voice Input" for VOICE_INPUT.
                if (matchesSearch(section.label, row.label)) {
                    y += row.height;
                }
            }
        }
        return y;
    }

    private boolean matchesSearch(String label) {
        return matchesSearch("", label);
    }

    /**
     * Case-insensitive substring test on the row label or the section name. With query "whisper"
     * only the three Whisper rows match; with "voice" every Voice Input row matches through the
     * section name, plus "OpenAI TTS Voice" through its own label.
     */
    private boolean matchesSearch(String section, String label) {
        String query = searchQuery();
        if (query.isEmpty()) {
            return true;
        }
        return label.toLowerCase(Locale.ROOT).contains(query) || section.toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * A section is shown when the search is empty, its name contains the query, or any of its
     * labels does, so a section appears as soon as one of its rows can.
     */
    private boolean sectionVisible(String section, String... labels) {
        String query = searchQuery();
        if (query.isEmpty() || section.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (String label : labels) {
            if (label.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as the String overload but over RowSpec labels; used for layout, hit-testing and
     * scroll height.
     */
    private boolean sectionVisible(ConfigSection section, RowSpec... rows) {
        String query = searchQuery();
        if (query.isEmpty() || section.label.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        for (RowSpec row : rows) {
            if (row.label.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    private String searchQuery() {
        // Null-guarded because the filter can be queried before method_25426 has created the
        // search field.
        return searchField == null ? "" : searchField.method_1882().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Tests only the 18 px control height against the list area, from y 108 to visibleListBottom +
     * 2: with a height of 480 a row at y is visible when 90 <= y <= 406. The rowHeight argument
     * does not change the result.
     */
    private boolean rowVisible(int y, int rowHeight) {
        int listTop = 108;
        int listBottom = visibleListBottom() + 2;
        return y + FIELD_HEIGHT >= listTop && y <= listBottom - FIELD_HEIGHT;
    }

    private int visibleListBottom() {
        // Bottom of the scrolling list; the footer buttons and lower rule sit below it.
        return this.field_22790 - FOOTER_HEIGHT;
    }

    private int maxScrollOffset() {
        // Content height plus the list's top offset minus the list bottom, plus 12 px of slack,
        // never below 0. With a height of 480 and only General open: content = 8 × 24 + 30 + 30 +
        // 100 + 30 = 382, and 382 + 112 - 422 + 12 = 84 px of scroll.
        return Math.max(0, visibleContentHeight() + FIRST_ROW_Y - visibleListBottom() + 12);
    }

    /**
     * Sums each section's current height; must cover the same sections as layoutWidgets so the
     * scroll range matches what is laid out.
     */
    private int visibleContentHeight() {
        return sectionContentHeight(ConfigSection.GENERAL, generalRows())
                + sectionContentHeight(ConfigSection.MODEL, modelRows())
                + sectionContentHeight(ConfigSection.FEATURES, featureRows())
                + sectionContentHeight(ConfigSection.NAVIGATION, navigationRows())
                + sectionContentHeight(ConfigSection.VOICE_INPUT, voiceInputRows())
                + sectionContentHeight(ConfigSection.VISION, visionRows())
                + sectionContentHeight(ConfigSection.PROVIDERS, providersRows())
                + sectionContentHeight(ConfigSection.DEV_OPTIONS, devOptionRows());
    }

    /**
     * Same arithmetic as advanceSectionY, returned as a height instead of an advanced y.
     */
    private int sectionContentHeight(ConfigSection section, RowSpec... rows) {
        if (!sectionVisible(section, rows)) {
            return 0;
        }
        int total = SECTION_HEIGHT;
        if (sectionOpen(section)) {
            for (RowSpec row : rows) {
                if (matchesSearch(section.label, row.label)) {
                    total += row.height;
                }
            }
        }
        return total;
    }

    private void clampScrollOffset() {
        // Keeps scrollOffset within 0..maxScrollOffset(); called from rendering, layout, section
        // toggles and wheel handling.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScrollOffset()));
    }

    /**
     * Only plain Ctrl+A/C/X/V reach the handlers. The personality box is served first if it has
     * focus or was last clicked; otherwise the chosen single-line field handles it. Returning
     * false lets the key fall through to the select-all check and super.
     */
    private boolean handleClipboardShortcut(int keyCode, int modifiers) {
        ClipboardShortcut shortcut = ClipboardShortcut.fromKey(keyCode, modifiers);
        if (shortcut == ClipboardShortcut.NONE) {
            return false;
        }
        if (personalityField.method_25370() || activeClipboardTarget == ClipboardTarget.PERSONALITY) {
            return handlePersonalityClipboard(shortcut);
        }
        class_342 activeTextField = activeTextField();
        if (activeTextField != null) {
            return handleTextFieldClipboard(activeTextField, shortcut);
        }
        return false;
    }

    private boolean handleTextFieldClipboard(class_342 field, ClipboardShortcut shortcut) {
        // Focus is moved to the target first, so the shortcut works even when the last click left
        // no widget focused.
        focus(field);
        switch (shortcut) {
            case SELECT_ALL -> {
                // method_1875(0) and method_1884 at the text length span the selection across the
                // whole text.
                field.method_1875(0);
                field.method_1884(field.method_1882().length());
                return true;
            }
            case COPY -> {
                String selected = field.method_1866();
                // With no selection, copy takes the whole field text, so Ctrl+C on an unselected
                // "qwen3" copies "qwen3".
                setClipboard(selected.isEmpty() ? field.method_1882() : selected);
                return true;
            }
            case CUT -> {
                String selected = field.method_1866();
                setClipboard(selected.isEmpty() ? field.method_1882() : selected);
                // Cut mirrors copy: with no selection the whole text is copied and the field
                // emptied; otherwise only the selection is removed.
                if (selected.isEmpty()) {
                    field.method_1852("");
                } else {
                    field.method_1867("");
                }
                return true;
            }
            case PASTE -> {
                // Pasted text goes through method_1867, the same call cut uses to replace a
                // selection.
                field.method_1867(getClipboard());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Clipboard handling for the multi-line personality box, built on personalityAllSelected
     * instead of a real selection: copy and cut always take the whole text.
     */
    private boolean handlePersonalityClipboard(ClipboardShortcut shortcut) {
        focus(personalityField);
        switch (shortcut) {
            case SELECT_ALL -> {
                // Only the flag is set; the next key, character or paste decides what select-all
                // means (see method_25404 and method_25400).
                personalityAllSelected = true;
                return true;
            }
            case COPY -> {
                setClipboard(personalityField.method_44405());
                return true;
            }
            case CUT -> {
                setClipboard(personalityField.method_44405());
                personalityField.method_44400("");
                personalityAllSelected = false;
                return true;
            }
            case PASTE -> {
                String clipboard = normalizePersonalityText(getClipboard());
                // An empty or null clipboard changes nothing but still cancels a pending
                // select-all.
                if (clipboard.isEmpty()) {
                    personalityAllSelected = false;
                    return true;
                }
                String current = personalityField.method_44405();
                // Replacement happens after select-all, into an empty or blank box, or for a
                // clipboard of at least 300 characters; otherwise the paste is appended on a new
                // line. For "Friendly" plus "Likes cats" the result is "Friendly\nLikes cats"; no
                // newline is added if the current text ends with one or the clipboard starts with
                // one.
                if (personalityAllSelected || current.isBlank() || clipboard.length() >= LARGE_PERSONALITY_PASTE_LENGTH) {
                    setPersonalityText(clipboard);
                } else {
                    String separator = current.endsWith("\n") || clipboard.startsWith("\n") ? "" : "\n";
                    setPersonalityText(current + separator + clipboard);
                }
                personalityAllSelected = false;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void setPersonalityText(String value) {
        // Line endings are normalized and the result truncated to PERSONALITY_MAX_LENGTH before it
        // reaches the widget.
        personalityField.method_44400(limitPersonalityText(normalizePersonalityText(value)));
    }

    private static String normalizePersonalityText(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Windows and old Mac line endings become '\n', e.g. "a\r\nb\rc" becomes "a\nb\nc"; "\r\n"
        // is replaced first so it yields one newline, not two.
        return value.replace("\r\n", "\n").replace('\r', '\n');
    }

    private static String limitPersonalityText(String value) {
        // Truncates, keeping the first 12000 characters.
        return value.length() <= PERSONALITY_MAX_LENGTH ? value : value.substring(0, PERSONALITY_MAX_LENGTH);
    }

    /**
     * Counts runs of letters or digits by code point, so non-Latin letters count. An apostrophe,
     * hyphen or underscore inside a word, followed by a letter or digit, keeps the word going:
     * "don't stop-now _x" counts 3 (don't, stop-now, x), and a trailing hyphen in "end-" ends the
     * word without adding one.
     */
    private static int countPersonalityWords(String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }
        int words = 0;
        boolean inWord = false;
        // The index advances by the code point's char count, so surrogate pairs are read as single
        // characters.
        for (int index = 0; index < value.length(); ) {
            int codePoint = value.codePointAt(index);
            if (Character.isLetterOrDigit(codePoint)) {
                if (!inWord) {
                    words++;
                }
                inWord = true;
            } else if (isWordConnector(codePoint) && inWord && hasLetterOrDigitAhead(value, index + Character.charCount(codePoint))) {
                inWord = true;
            } else {
                inWord = false;
            }
            index += Character.charCount(codePoint);
        }
        return words;
    }

    private static boolean isWordConnector(int codePoint) {
        return codePoint == '\'' || codePoint == '-' || codePoint == '_';
    }

    private static boolean hasLetterOrDigitAhead(String value, int startIndex) {
        // Out-of-range indexes, including the end of the text, count as no letter ahead.
        if (startIndex < 0 || startIndex >= value.length()) {
            return false;
        }
        int codePoint = value.codePointAt(startIndex);
        return Character.isLetterOrDigit(codePoint);
    }

    /**
     * Hit-tests the single-line fields and the personality box in a fixed order and makes the
     * first hit both focused and the clipboard target; a click elsewhere leaves the previous
     * target unchanged.
     */
    private void updateActiveClipboardTarget(double mouseX, double mouseY) {
        if (searchField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.SEARCH;
            focus(searchField);
        } else if (modelField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.MODEL;
            focus(modelField);
        } else if (nameField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.NAME;
            focus(nameField);
        } else if (personalityField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.PERSONALITY;
            focus(personalityField);
        } else if (temperatureField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.TEMPERATURE;
            focus(temperatureField);
        } else if (tokenLengthField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.TOKEN_LENGTH;
            focus(tokenLengthField);
        } else if (affectionIntensityField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.AFFECTION_INTENSITY;
            focus(affectionIntensityField);
        } else if (speechToTextUrlField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.SPEECH_TO_TEXT_URL;
            focus(speechToTextUrlField);
        } else if (whisperExecutablePathField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.WHISPER_EXECUTABLE_PATH;
            focus(whisperExecutablePathField);
        } else if (whisperModelPathField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.WHISPER_MODEL_PATH;
            focus(whisperModelPathField);
        } else if (whisperLanguageField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.WHISPER_LANGUAGE;
            focus(whisperLanguageField);
        } else if (voiceCaptureSecondsField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.VOICE_CAPTURE_SECONDS;
            focus(voiceCaptureSecondsField);
        } else if (speechToTextTimeoutSecondsField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.SPEECH_TO_TEXT_TIMEOUT_SECONDS;
            focus(speechToTextTimeoutSecondsField);
        } else if (visionModelField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.VISION_MODEL;
            focus(visionModelField);
        } else if (visionUpdateSecondsField.method_25405(mouseX, mouseY)) {
            activeClipboardTarget = ClipboardTarget.VISION_UPDATE_SECONDS;
            focus(visionUpdateSecondsField);
        }
    }

    /**
     * Returns the first field in this fixed order that is either focused or the stored target,
     * starting with search, so a focused field earlier in the list beats a target later in it.
     * Returns null when neither holds for any field.
     */
    private class_342 activeTextField() {
        if (searchField.method_25370() || activeClipboardTarget == ClipboardTarget.SEARCH) {
            return searchField;
        }
        if (modelField.method_25370() || activeClipboardTarget == ClipboardTarget.MODEL) {
            return modelField;
        }
        if (nameField.method_25370() || activeClipboardTarget == ClipboardTarget.NAME) {
            return nameField;
        }
        if (temperatureField.method_25370() || activeClipboardTarget == ClipboardTarget.TEMPERATURE) {
            return temperatureField;
        }
        if (tokenLengthField.method_25370() || activeClipboardTarget == ClipboardTarget.TOKEN_LENGTH) {
            return tokenLengthField;
        }
        if (affectionIntensityField.method_25370() || activeClipboardTarget == ClipboardTarget.AFFECTION_INTENSITY) {
            return affectionIntensityField;
        }
        if (speechToTextUrlField.method_25370() || activeClipboardTarget == ClipboardTarget.SPEECH_TO_TEXT_URL) {
            return speechToTextUrlField;
        }
        if (whisperExecutablePathField.method_25370() || activeClipboardTarget == ClipboardTarget.WHISPER_EXECUTABLE_PATH) {
            return whisperExecutablePathField;
        }
        if (whisperModelPathField.method_25370() || activeClipboardTarget == ClipboardTarget.WHISPER_MODEL_PATH) {
            return whisperModelPathField;
        }
        if (whisperLanguageField.method_25370() || activeClipboardTarget == ClipboardTarget.WHISPER_LANGUAGE) {
            return whisperLanguageField;
        }
        if (voiceCaptureSecondsField.method_25370() || activeClipboardTarget == ClipboardTarget.VOICE_CAPTURE_SECONDS) {
            return voiceCaptureSecondsField;
        }
        if (speechToTextTimeoutSecondsField.method_25370() || activeClipboardTarget == ClipboardTarget.SPEECH_TO_TEXT_TIMEOUT_SECONDS) {
            return speechToTextTimeoutSecondsField;
        }
        if (visionModelField.method_25370() || activeClipboardTarget == ClipboardTarget.VISION_MODEL) {
            return visionModelField;
        }
        if (visionUpdateSecondsField.method_25370() || activeClipboardTarget == ClipboardTarget.VISION_UPDATE_SECONDS) {
            return visionUpdateSecondsField;
        }
        return null;
    }

    /**
     * Passes the field to method_25395, then clears the focus flag of every listed text field and
     * the personality box before setting it on the chosen field, so only one text widget shows as
     * focused.
     */
    private void focus(class_342 field) {
        method_25395(field);
        searchField.method_25365(false);
        modelField.method_25365(false);
        nameField.method_25365(false);
        temperatureField.method_25365(false);
        tokenLengthField.method_25365(false);
        affectionIntensityField.method_25365(false);
        speechToTextUrlField.method_25365(false);
        whisperExecutablePathField.method_25365(false);
        whisperModelPathField.method_25365(false);
        whisperLanguageField.method_25365(false);
        voiceCaptureSecondsField.method_25365(false);
        speechToTextTimeoutSecondsField.method_25365(false);
        visionModelField.method_25365(false);
        visionUpdateSecondsField.method_25365(false);
        personalityField.method_25365(false);
        field.method_25365(true);
    }

    /**
     * Personality variant: clears the single-line fields and then sets the flag on the given
     * widget.
     */
    private void focus(class_7529 field) {
        method_25395(field);
        searchField.method_25365(false);
        modelField.method_25365(false);
        nameField.method_25365(false);
        temperatureField.method_25365(false);
        tokenLengthField.method_25365(false);
        affectionIntensityField.method_25365(false);
        speechToTextUrlField.method_25365(false);
        whisperExecutablePathField.method_25365(false);
        whisperModelPathField.method_25365(false);
        whisperLanguageField.method_25365(false);
        voiceCaptureSecondsField.method_25365(false);
        speechToTextTimeoutSecondsField.method_25365(false);
        visionModelField.method_25365(false);
        visionUpdateSecondsField.method_25365(false);
        field.method_25365(true);
    }

    private String getClipboard() {
        // Returns an empty string when field_22787 is null, which a personality paste treats as
        // nothing to paste.
        return field_22787 == null ? "" : field_22787.field_1774.method_1460();
    }

    private void setClipboard(String value) {
        if (field_22787 != null) {
            // A null value is written as an empty string.
            field_22787.field_1774.method_1455(value == null ? "" : value);
        }
    }

    /**
     * null and 0 both read "Off", -1 reads "Infinite", and any other value is shown as turns, e.g.
     * 25 becomes "25 turns".
     */
    private static class_2561 chatLengthText(Integer value) {
        if (value == null || value == 0) {
            return class_2561.method_43470("Off");
        }
        if (value == -1) {
            return class_2561.method_43470("Infinite");
        }
        return class_2561.method_43470(value + " turns");
    }

    /**
     * Linear search for the nearest entry in CHAT_LENGTHS; ties keep the earlier entry because the
     * comparison is strict. A stored 7 is 1 away from both 6 and 8 and becomes 6; -5 is nearer -1
     * than 0 and becomes -1, i.e. Infinite.
     */
    private static int closestChatLength(int value) {
        int best = CHAT_LENGTHS.get(0);
        int bestDistance = Math.abs(value - best);
        for (int option : CHAT_LENGTHS) {
            int distance = Math.abs(value - option);
            if (distance < bestDistance) {
                best = option;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Enables the thinking level button only when CoreCompanionConfig.modelSupportsThinkingLevel
     * accepts the current model text. The null check covers calls made before method_25426 has
     * built the button.
     */
    private void refreshThinkingLevelButton() {
        if (thinkingLevelButton == null) {
            return;
        }
        boolean supported = CoreCompanionConfig.modelSupportsThinkingLevel(modelField.method_1882());
        thinkingLevelButton.field_22763 = supported;
        // On a supported model the stored level is pushed back so the button shows it again after
        // an "Unsupported by model" label; the field value is kept while unsupported and is still
        // saved.
        if (supported) {
            thinkingLevelButton.method_32605(thinkingLevel);
        } else {
            thinkingLevelButton.method_25355(class_2561.method_43470("Unsupported by model"));
        }
    }

    private void refreshHandHoldingButton() {
        if (handHoldingButton == null) {
            return;
        }
        // While CompanionEntity.isHandHoldingDisabledForNow() is true the button is inactive, the
        // mirror field and button are forced to false and the label reads "Disabled", so a
        // restored or default true cannot be saved.
        boolean available = !CompanionEntity.isHandHoldingDisabledForNow();
        handHoldingButton.field_22763 = available;
        if (!available) {
            handHolding = false;
            handHoldingButton.method_32605(false);
            handHoldingButton.method_25355(class_2561.method_43470("Disabled"));
        }
    }

    private static boolean isTemperatureInput(String value) {
        // Allows an empty field or up to four digits and dots, e.g. "0.75"; the value is parsed
        // only on save.
        return value.isEmpty() || value.matches("[0-9.]{0,4}");
    }

    private static boolean isPositiveIntegerInput(String value) {
        // Allows an empty field or up to four digits, including 0; ranges are applied by
        // parseClampedInteger where a field needs them.
        return value.isEmpty() || value.matches("[0-9]{0,4}");
    }

    /**
     * Any text Double.parseDouble rejects, including an empty field, yields the fallback.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /**
     * Any text Integer.parseInt rejects, including an empty field, yields the fallback.
     */
    private static int parseInteger(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    private static int parseClampedInteger(String value, int fallback, int min, int max) {
        // Parses with fallback, then clamps into min..max; the fallback is clamped too. For 1..20,
        // "45" gives 20 and "0" gives 1.
        return Math.max(min, Math.min(max, parseInteger(value, fallback)));
    }

    /**
     * Yes/No cycle button whose value list is true then false; each change is forwarded to the
     * given listener, which normally writes the mirror field.
     */
    private class_5676<Boolean> createToggleButton(String label, boolean initialValue, Consumer<Boolean> changedListener) {
        return class_5676.method_32606(
                        (Boolean value) -> Boolean.TRUE.equals(value)
                                ? class_2561.method_43470("Yes").method_27692(class_124.field_1060)
                                : class_2561.method_43470("No").method_27692(class_124.field_1061),
                        initialValue)
                .method_32620(List.of(true, false))
                .method_32617(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470(label),
                        (button, value) -> changedListener.accept(value));
    }

    private class_342 providerField(String label, int maxLength, String value) {
        class_342 field = new class_342(field_22793, 0, 0, 100, FIELD_HEIGHT, class_2561.method_43470(label));
        field.method_1880(maxLength);
        // A null provider value becomes an empty field; the widget is registered with method_37063
        // before it is returned.
        field.method_1852(value == null ? "" : value);
        method_37063(field);
        return field;
    }

    private static String ttsProviderLabel(String value) {
        // Display name for a provider id; any other string, including "off", shows as "Off".
        return switch (value) {
            case "openai" -> "OpenAI";
            case "elevenlabs" -> "ElevenLabs";
            default -> "Off";
        };
    }

    private int layoutProviderText(String label, class_342 field, int controlX, int controlWidth, int y, int rowHeight) {
        // Provider rows always match against the "AI Providers" section name, so searching
        // "providers" shows all of them.
        boolean matches = matchesSearch("AI Providers", label);
        boolean visible = matches && rowVisible(y, rowHeight);
        field.method_1862(visible);
        if (visible) {
            field.method_46421(controlX);
            field.method_46419(y);
            field.method_25358(controlWidth);
        }
        return matches ? y + rowHeight : y;
    }

    private int layoutProviderButton(String label, class_5676<?> button, int controlX, int controlWidth, int y, int rowHeight) {
        boolean matches = matchesSearch("AI Providers", label);
        boolean visible = matches && rowVisible(y, rowHeight);
        button.field_22764 = visible;
        button.field_22763 = visible;
        if (visible) {
            button.method_46421(controlX);
            button.method_46419(y);
            button.method_25358(controlWidth);
        }
        return matches ? y + rowHeight : y;
    }

    /**
     * Row list for the provider section, used by the scroll height, header hit-testing and header
     * visibility; the order must follow layoutWidgets.
     */
    private static RowSpec[] providersRows() {
        return new RowSpec[] {
                row("Use OpenAI LLM", ROW_HEIGHT),
                row("OpenAI Base URL", ROW_HEIGHT),
                row("OpenAI API Key", ROW_HEIGHT),
                row("OpenAI Model", ROW_HEIGHT),
                row("TTS Provider", ROW_HEIGHT),
                row("OpenAI TTS Voice", ROW_HEIGHT),
                row("ElevenLabs API Key", ROW_HEIGHT),
                row("ElevenLabs Voice ID", ROW_HEIGHT)
        };
    }

    private static boolean isAffectionIntensityInput(String value) {
        // Allows an empty field or up to three digits; saveAndClose clamps the parsed value to
        // 0..100.
        return value.isEmpty() || value.matches("[0-9]{0,3}");
    }

    /**
     * Heights include the taller personality row, matching layoutPersonalityRow's
     * PERSONALITY_ROW_HEIGHT.
     */
    private static RowSpec[] generalRows() {
        return new RowSpec[] {
            row("Character", ROW_HEIGHT),
            row("Name", ROW_HEIGHT),
            row("Personality", PERSONALITY_ROW_HEIGHT),
            row("Normal Chat", ROW_HEIGHT)
        };
    }

    private static RowSpec[] modelRows() {
        return new RowSpec[] {
            row("Model", ROW_HEIGHT),
            row("Chat Length", ROW_HEIGHT),
            row("Thinking Level", ROW_HEIGHT),
            row("Temperature", ROW_HEIGHT),
            row("Token Length", ROW_HEIGHT)
        };
    }

    private static RowSpec[] voiceInputRows() {
        return new RowSpec[] {
            row("Voice Input", ROW_HEIGHT),
            row("STT Mode", ROW_HEIGHT),
            row("Speech To Text URL", ROW_HEIGHT),
            row("Whisper Executable", ROW_HEIGHT),
            row("Whisper Model", ROW_HEIGHT),
            row("Whisper Language", ROW_HEIGHT),
            row("Voice Capture Seconds", ROW_HEIGHT),
            row("Speech Timeout Seconds", ROW_HEIGHT)
        };
    }

    private static RowSpec[] visionRows() {
        return new RowSpec[] {
            row("Vision", ROW_HEIGHT),
            row("Vision Model", ROW_HEIGHT),
            row("Vision Update Seconds", ROW_HEIGHT)
        };
    }

    private static RowSpec[] featureRows() {
        return new RowSpec[] {
            row("Companion Actions", ROW_HEIGHT),
            row("Game Mode", ROW_HEIGHT),
            row("Passive Reactions", ROW_HEIGHT),
            row("Kissing", ROW_HEIGHT),
            row("Hand Holding", ROW_HEIGHT),
            row("Body Shape", ROW_HEIGHT),
            row("Shape Size", ROW_HEIGHT),
            row("Shape Separation", ROW_HEIGHT),
            row("Shape Height", ROW_HEIGHT),
            row("Shape Motion", ROW_HEIGHT),
            row("Cat Ears & Tail", ROW_HEIGHT),
            row("Affection Intensity", ROW_HEIGHT)
        };
    }

    private static RowSpec[] navigationRows() {
        return new RowSpec[] {
            row("Block Breaking", ROW_HEIGHT),
            row("Block Placing", ROW_HEIGHT)
        };
    }

    private static RowSpec[] devOptionRows() {
        return new RowSpec[] {
            row("Status HUD", ROW_HEIGHT),
            row("Path Debug", ROW_HEIGHT),
            row("Prompt Debug", ROW_HEIGHT)
        };
    }

    /**
     * Short factory used only to build the RowSpec arrays above.
     */
    private static RowSpec row(String label, int height) {
        return new RowSpec(label, height);
    }

    /**
     * One row's search label and vertical size, as summed by advanceSectionY and
     * sectionContentHeight.
     */
    private record RowSpec(String label, int height) {
    }

    /**
     * Declaration order is not display order; sections are drawn and laid out in the order the
     * walks list them (General, Model, Behavior, Navigation, Voice Input, Vision, AI Providers,
     * Debug). The label is the text searched and shown on the header.
     */
    private enum ConfigSection {
        GENERAL("General"),
        MODEL("AI Model"),
        VOICE_INPUT("Voice Input"),
        VISION("Vision"),
        FEATURES("Behavior"),
        NAVIGATION("Navigation"),
        PROVIDERS("AI Providers"),
        DEV_OPTIONS("Debug");

        private final String label;

        ConfigSection(String label) {
            this.label = label;
        }
    }

    /**
     * Integer percentage slider over min..max that keeps field_22753 as a 0..1 position and
     * intValue as the clamped integer. Every change to either goes through method_25346, so the
     * label always shows the integer followed by "%".
     */
    private static final class PercentSliderWidget extends class_357 {
        private final int min;
        private final int max;
        private int intValue;

        private PercentSliderWidget(int initialValue, int min, int max) {
            // The base class receives the normalized position of the clamped value: with 50..150
            // an initial 100 gives 0.5, and an initial 200 gives 1.0.
            super(0, 0, 100, FIELD_HEIGHT, class_2561.method_43470(""), normalized(initialValue, min, max));
            this.min = min;
            this.max = max;
            this.intValue = clamp(initialValue, min, max);
            // Sets the "%" label immediately so the slider does not start with the empty text
            // passed to super.
            method_25346();
        }

        private int intValue() {
            return intValue;
        }

        /**
         * Used by reset methods and EditState.apply; updates both the integer and field_22753 so
         * the handle moves with the value.
         */
        private void setIntValue(int value) {
            this.intValue = clamp(value, min, max);
            this.field_22753 = normalized(intValue, min, max);
            method_25346();
        }

        @Override
        protected void method_25346() {
            method_25355(class_2561.method_43470(intValue + "%"));
        }

        @Override
        protected void method_25344() {
            // Maps the 0..1 position back onto min..max and rounds: on 50..150 a position of 0.37
            // gives 87, on 0..150 a position of 0.5 gives 75.
            this.intValue = clamp((int) Math.round(min + this.field_22753 * (max - min)), min, max);
            method_25346();
        }

        private static double normalized(int value, int min, int max) {
            // Guards against a zero or negative span, which would otherwise divide by zero.
            if (max <= min) {
                return 0.0;
            }
            return (double) (clamp(value, min, max) - min) / (max - min);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * One constant per text widget that can receive clipboard shortcuts through
     * activeClipboardTarget; the provider fields have none.
     */
    private enum ClipboardTarget {
        SEARCH,
        MODEL,
        NAME,
        PERSONALITY,
        TEMPERATURE,
        TOKEN_LENGTH,
        AFFECTION_INTENSITY,
        SPEECH_TO_TEXT_URL,
        WHISPER_EXECUTABLE_PATH,
        WHISPER_MODEL_PATH,
        WHISPER_LANGUAGE,
        VOICE_CAPTURE_SECONDS,
        SPEECH_TO_TEXT_TIMEOUT_SECONDS,
        VISION_MODEL,
        VISION_UPDATE_SECONDS
    }

    private enum ClipboardShortcut {
        NONE,
        SELECT_ALL,
        COPY,
        CUT,
        PASTE;

        /**
         * Requires Ctrl with neither Alt nor Shift: Ctrl+C gives COPY, while Ctrl+Shift+C and
         * Ctrl+Alt+V give NONE, as does Ctrl with any other key.
         */
        private static ClipboardShortcut fromKey(int keyCode, int modifiers) {
            boolean control = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
            boolean alt = (modifiers & GLFW.GLFW_MOD_ALT) != 0;
            boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
            if (!control || alt || shift) {
                return NONE;
            }
            return switch (keyCode) {
                case GLFW.GLFW_KEY_A -> SELECT_ALL;
                case GLFW.GLFW_KEY_C -> COPY;
                case GLFW.GLFW_KEY_X -> CUT;
                case GLFW.GLFW_KEY_V -> PASTE;
                default -> NONE;
            };
        }
    }

    /**
     * Snapshot of the edit state used across a resize: the text of the listed fields, the mirror
     * fields, the two provider buttons' values and the four slider integers.
     */
    private record EditState(
            String search,
            String model,
            String name,
            String personality,
            String temperature,
            String tokenLength,
            String affectionIntensity,
            String speechToTextUrl,
            String whisperExecutablePath,
            String whisperModelPath,
            String whisperLanguage,
            String voiceCaptureSeconds,
            String speechToTextTimeoutSeconds,
            String visionModel,
            String openAiBaseUrl,
            String openAiApiKey,
            String openAiModel,
            String openAiTtsVoice,
            String elevenLabsApiKey,
            String elevenLabsVoiceId,
            CoreCompanionConfig.CharacterPreset characterPreset,
            Integer chatLength,
            CoreCompanionConfig.ThinkingLevel thinkingLevel,
            CoreCompanionConfig.SpeechToTextMode speechToTextMode,
            String ttsProvider,
            boolean useOpenAi,
            boolean normalChat,
            boolean companionActions,
            boolean creativeMode,
            boolean passiveReactions,
            boolean kissing,
            boolean handHolding,
            boolean bodyShape,
            boolean catFeatures,
            boolean baritoneAllowBreak,
            boolean baritoneAllowPlace,
            boolean baritonePathDebug,
            boolean promptDebugDumps,
            boolean statusHud,
            boolean voiceInput,
            boolean vision,
            int bodyShapeSize,
            int bodyShapeSeparation,
            int bodyShapeHeight,
            int bodyShapeMotion) {
        // Reads text with method_1882 and method_44405, the mirror fields directly, and the two
        // provider buttons through method_32603 because they have no mirror field.
        private static EditState capture(CoreCompanionConfigScreen screen) {
            return new EditState(
                    screen.searchField.method_1882(),
                    screen.modelField.method_1882(),
                    screen.nameField.method_1882(),
                    screen.personalityField.method_44405(),
                    screen.temperatureField.method_1882(),
                    screen.tokenLengthField.method_1882(),
                    screen.affectionIntensityField.method_1882(),
                    screen.speechToTextUrlField.method_1882(),
                    screen.whisperExecutablePathField.method_1882(),
                    screen.whisperModelPathField.method_1882(),
                    screen.whisperLanguageField.method_1882(),
                    screen.voiceCaptureSecondsField.method_1882(),
                    screen.speechToTextTimeoutSecondsField.method_1882(),
                    screen.visionModelField.method_1882(),
                    screen.openAiBaseUrlField.method_1882(),
                    screen.openAiApiKeyField.method_1882(),
                    screen.openAiModelField.method_1882(),
                    screen.openAiTtsVoiceField.method_1882(),
                    screen.elevenLabsApiKeyField.method_1882(),
                    screen.elevenLabsVoiceIdField.method_1882(),
                    screen.characterPreset,
                    screen.chatLength,
                    screen.thinkingLevel,
                    screen.speechToTextMode,
                    screen.ttsProviderButton.method_32603(),
                    screen.useOpenAiButton.method_32603(),
                    screen.normalChat,
                    screen.companionActions,
                    screen.creativeMode,
                    screen.passiveReactions,
                    screen.kissing,
                    screen.handHolding,
                    screen.bodyShape,
                    screen.catFeatures,
                    screen.baritoneAllowBreak,
                    screen.baritoneAllowPlace,
                    screen.baritonePathDebug,
                    screen.promptDebugDumps,
                    screen.statusHud,
                    screen.voiceInput,
                    screen.vision,
                    screen.bodyShapeSizeSlider.intValue(),
                    screen.bodyShapeSeparationSlider.intValue(),
                    screen.bodyShapeHeightSlider.intValue(),
                    screen.bodyShapeMotionSlider.intValue());
        }

        // Writes each value into both the mirror field and its button, since saveAndClose reads
        // fields while the screen shows buttons.
        private void apply(CoreCompanionConfigScreen screen) {
            screen.searchField.method_1852(search);
            screen.modelField.method_1852(model);
            screen.nameField.method_1852(name);
            screen.personalityField.method_44400(personality);
            screen.temperatureField.method_1852(temperature);
            screen.tokenLengthField.method_1852(tokenLength);
            screen.affectionIntensityField.method_1852(affectionIntensity);
            screen.speechToTextUrlField.method_1852(speechToTextUrl);
            screen.whisperExecutablePathField.method_1852(whisperExecutablePath);
            screen.whisperModelPathField.method_1852(whisperModelPath);
            screen.whisperLanguageField.method_1852(whisperLanguage);
            screen.voiceCaptureSecondsField.method_1852(voiceCaptureSeconds);
            screen.speechToTextTimeoutSecondsField.method_1852(speechToTextTimeoutSeconds);
            screen.visionModelField.method_1852(visionModel);
            screen.openAiBaseUrlField.method_1852(openAiBaseUrl);
            screen.openAiApiKeyField.method_1852(openAiApiKey);
            screen.openAiModelField.method_1852(openAiModel);
            screen.openAiTtsVoiceField.method_1852(openAiTtsVoice);
            screen.elevenLabsApiKeyField.method_1852(elevenLabsApiKey);
            screen.elevenLabsVoiceIdField.method_1852(elevenLabsVoiceId);
            screen.characterPreset = characterPreset;
            screen.characterPresetButton.method_32605(characterPreset);
            screen.chatLength = chatLength;
            screen.chatLengthButton.method_32605(chatLength);
            screen.thinkingLevel = thinkingLevel;
            screen.thinkingLevelButton.method_32605(thinkingLevel);
            screen.speechToTextMode = speechToTextMode;
            screen.speechToTextModeButton.method_32605(speechToTextMode);
            screen.ttsProviderButton.method_32605(ttsProvider);
            screen.useOpenAiButton.method_32605(useOpenAi);
            screen.normalChat = normalChat;
            screen.normalChatButton.method_32605(normalChat);
            screen.companionActions = companionActions;
            screen.companionActionsButton.method_32605(companionActions);
            screen.creativeMode = creativeMode;
            screen.creativeModeButton.method_32605(creativeMode);
            screen.passiveReactions = passiveReactions;
            screen.passiveReactionsButton.method_32605(passiveReactions);
            screen.kissing = kissing;
            screen.kissingButton.method_32605(kissing);
            screen.handHolding = handHolding;
            screen.handHoldingButton.method_32605(handHolding);
            screen.bodyShape = bodyShape;
            screen.bodyShapeButton.method_32605(bodyShape);
            screen.catFeatures = catFeatures;
            screen.catFeaturesButton.method_32605(catFeatures);
            screen.baritoneAllowBreak = baritoneAllowBreak;
            screen.baritoneAllowBreakButton.method_32605(baritoneAllowBreak);
            screen.baritoneAllowPlace = baritoneAllowPlace;
            screen.baritoneAllowPlaceButton.method_32605(baritoneAllowPlace);
            screen.baritonePathDebug = baritonePathDebug;
            screen.baritonePathDebugButton.method_32605(baritonePathDebug);
            screen.promptDebugDumps = promptDebugDumps;
            screen.promptDebugDumpsButton.method_32605(promptDebugDumps);
            screen.statusHud = statusHud;
            screen.statusHudButton.method_32605(statusHud);
            screen.voiceInput = voiceInput;
            screen.voiceInputButton.method_32605(voiceInput);
            screen.vision = vision;
            screen.visionButton.method_32605(vision);
            screen.bodyShapeSizeSlider.setIntValue(bodyShapeSize);
            screen.bodyShapeSeparationSlider.setIntValue(bodyShapeSeparation);
            screen.bodyShapeHeightSlider.setIntValue(bodyShapeHeight);
            screen.bodyShapeMotionSlider.setIntValue(bodyShapeMotion);
            // The refreshes run last so that current model support and hand holding availability
            // override restored values, e.g. a restored hand holding of true is forced back to
            // false while it is unavailable.
            screen.refreshThinkingLevelButton();
            screen.refreshHandHoldingButton();
        }
    }
}
