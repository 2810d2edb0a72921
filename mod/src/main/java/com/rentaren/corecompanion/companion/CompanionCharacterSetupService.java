/*
 * Runs a player's first-run flow through chat. When a local model is not ready, beginSetup first
 * waits for hardware detection and the model download; then promptIfNeeded shows preset buttons,
 * and once applyPreset saves a preset the start-mode buttons follow. The buttons run
 * /corecompanion chat commands rather than calling back directly, while applyPreset and
 * applyStartMode save the choices. Whether setup is complete comes from the shared mod config, and
 * each player's start mode comes from CompanionStartMode. Every async callback hops onto the
 * server thread with server.execute and looks the player up again by UUID before touching them.
 */
package com.rentaren.corecompanion.companion;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.ollama.HardwareModelSelector;
import com.rentaren.corecompanion.ollama.OllamaModelPullService;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public final class CompanionCharacterSetupService {
    /**
     * Separator line printed above and below each setup prompt.
     */
    private static final String RULE = "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501";

    private CompanionCharacterSetupService() {
    }

    /**
     * Starts first-run setup. With a local model that is not ready yet,
     * detects the hardware, picks a model, pulls it in the background and
     * prompts for the character once the download succeeds; otherwise
     * prompts right away.
     */
    public static void beginSetup(MinecraftServer server, class_3222 player) {
        if (server == null || player == null) {
            return;
        }
        // A null LLM config counts as local, so setup goes through the hardware check and download
        // path.
        boolean remoteLlm = CoreCompanionMod.llmConfig() != null && CoreCompanionMod.llmConfig().usesOpenAiLlm();
        // Fast path: remote LLM, or the local model is already ready.
        if (remoteLlm || OllamaModelPullService.isReady()) {
            promptIfNeeded(player);
            return;
        }

        player.method_7353(class_2561.method_43470("✦ Setting up CoreCompanion — checking your machine and downloading her mind. This happens once; watch the bar above your hotbar.")
                .method_27692(class_124.field_1065), false);
        // The callback looks the player up again by this UUID instead of reusing the captured
        // object. It returns if the lookup is null or method_14239 is true.
        UUID playerId = player.method_5667();
        // Detect the hardware first and announce the chosen model, then
        // prompt once the download has finished.
        HardwareModelSelector.detectAsync().whenComplete((selection, detectError) -> server.execute(() -> {
            class_3222 online = server.method_3760().method_14602(playerId);
            if (online == null || online.method_14239()) {
                return;
            }
            announceAndApplyModel(online, selection);
            downloadThenPrompt(server, online);
        }));
    }

    /**
     * Applies the hardware-based model pick only while the config still uses
     * the default model, and tells the player what was chosen.
     */
    private static void announceAndApplyModel(class_3222 player, HardwareModelSelector.Selection selection) {
        if (selection == null) {
            return;
        }
        CoreCompanionConfig config = CoreCompanionMod.config();
        // The pick replaces the model only while the config still names "dolphin3". A model the
        // player set by hand is never overwritten, and nothing is announced.
        boolean onDefaultModel = "dolphin3".equals(config.model());
        if (!onDefaultModel) {
            return;
        }
        // Saving and applying are skipped when detection chose the model already configured; the
        // message is still shown.
        if (!selection.model().equals(config.model())) {
            CoreCompanionConfig updated = config.toBuilder().model(selection.model()).buildSanitized();
            updated.save();
            CoreCompanionMod.applyConfig(updated);
        }
        // The size suffix appears only for a detected, positive figure. For example, 16 gives "
        // (~16 GB)", while an undetected machine gets no suffix.
        String detected = selection.detected() && selection.gigabytes() > 0
                ? " (~" + selection.gigabytes() + " GB)" : "";
        player.method_7353(class_2561.method_43470("✦ Chose ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(selection.model())
                        .method_27695(class_124.field_1068, class_124.field_1067))
                .method_10852(class_2561.method_43470(" for your machine" + detected + ".")
                        .method_27692(class_124.field_1065)), false);
        player.method_7353(class_2561.method_43470(selection.blurb())
                .method_27692(class_124.field_1080), false);
        player.method_7353(class_2561.method_43470("How sharp she feels depends on the model, so her responses may vary. Change it anytime in Mod Menu → CoreCompanion.")
                .method_27695(class_124.field_1063, class_124.field_1056), false);
    }

    private static void downloadThenPrompt(MinecraftServer server, class_3222 player) {
        UUID playerId = player.method_5667();
        // Only a TRUE result leads to the prompt. A failed or false download leaves the player
        // without one until promptIfNeeded is called again.
        OllamaModelPullService.ensureReady(player).whenComplete((ready, error) -> server.execute(() -> {
            class_3222 online = server.method_3760().method_14602(playerId);
            if (online == null || online.method_14239()) {
                return;
            }
            if (Boolean.TRUE.equals(ready)) {
                promptIfNeeded(online);
            }
        }));
    }

    /**
     * Shows the next missing step and returns true if it showed one: the preset buttons while
     * setup is incomplete, otherwise the start-mode buttons if this player has no mode yet.
     * Returns false when nothing is left or the player is null.
     */
    public static boolean promptIfNeeded(class_3222 player) {
        if (player == null) {
            return false;
        }
        if (!CoreCompanionMod.config().characterSetupComplete()) {
            player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
            player.method_7353(class_2561.method_43470("✦ CoreCompanion — first-time setup")
                            .method_27695(class_124.field_1065, class_124.field_1067), false);
            player.method_7353(class_2561.method_43470("Pick a starting look. You can rename and restyle her anytime.")
                    .method_27692(class_124.field_1080), false);
            player.method_7353(class_2561.method_43470("   ")
                    .method_10852(choiceButton("Female", CoreCompanionConfig.CharacterPreset.FEMALE))
                    .method_10852(class_2561.method_43470("   "))
                    .method_10852(choiceButton("Male", CoreCompanionConfig.CharacterPreset.MALE)), false);
            player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
            return true;
        }
        // Start mode is checked only after the preset step passes, so one call never shows both
        // prompts.
        if (!CompanionStartMode.chosenFor(player)) {
            promptStartMode(player);
            return true;
        }
        return false;
    }

    /** True when the player still has first-run setup to complete. */
    public static boolean isSetupNeeded(class_3222 player) {
        if (player == null) {
            return false;
        }
        // Mirrors the two checks in promptIfNeeded without sending any message.
        return !CoreCompanionMod.config().characterSetupComplete() || !CompanionStartMode.chosenFor(player);
    }

    public static boolean applyPreset(class_3222 player, CoreCompanionConfig.CharacterPreset preset) {
        // Presets for which configured() is false are rejected before anything is saved.
        if (player == null || preset == null || !preset.configured()) {
            return false;
        }

        // The new config is saved to disk and then applied, and the choice is written to the
        // player's persistent memory with the value 55.
        CoreCompanionConfig updated = CoreCompanionMod.config().withCharacterPresetDefaults(preset);
        updated.save();
        CoreCompanionMod.applyConfig(updated);
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "character setup",
                "Selected " + preset.label().toLowerCase(Locale.ROOT) + " companion preset " + preset.defaultName() + ".", 55);
        player.method_7353(class_2561.method_43470("✦ Configured as " + preset.defaultName() + ".")
                .method_27695(class_124.field_1060, class_124.field_1067), false);
        // Only logs the skin path under the Fabric config directory; whether the file exists is
        // not checked here.
        CoreCompanionMod.LOGGER.info("CoreCompanion: {} uses skin {} when that file exists.",
                preset.defaultName(), configDir().resolve(preset.skinFileName()));
        // Chains straight into the start-mode prompt, so the player does not have to trigger it
        // separately.
        if (!CompanionStartMode.chosenFor(player)) {
            promptStartMode(player);
        }
        return true;
    }

    /** After the character pick: bond with her now, or go find her out in a village. */
    public static void promptStartMode(class_3222 player) {
        if (player == null) {
            return;
        }
        String name = CoreCompanionMod.config().companionName();
        player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
        player.method_7353(class_2561.method_43470("✦ How should " + name + " arrive?")
                .method_27695(class_124.field_1065, class_124.field_1067), false);
        player.method_7353(class_2561.method_43470("   ")
                .method_10852(modeButton("Bond now", CompanionStartMode.Mode.BONDED, class_124.field_1076))
                .method_10852(class_2561.method_43470("   "))
                .method_10852(modeButton("Meet in a village", CompanionStartMode.Mode.VILLAGE, class_124.field_1075)), false);
        player.method_7353(class_2561.method_43470("Bond now — she joins you already bonded.")
                .method_27692(class_124.field_1080), false);
        player.method_7353(class_2561.method_43470("Meet in a village — find and win her over out in the world.")
                .method_27692(class_124.field_1080), false);
        player.method_7353(class_2561.method_43470(RULE).method_27692(class_124.field_1063), false);
    }

    public static boolean applyStartMode(class_3222 player, CompanionStartMode.Mode mode) {
        // UNSET is refused because it is not a real choice. Any mode sent before a preset has been
        // applied is refused too.
        if (player == null || mode == null || mode == CompanionStartMode.Mode.UNSET) {
            return false;
        }
        if (!CoreCompanionMod.config().characterSetupComplete()) {
            player.method_7353(class_2561.method_43470("Choose a character preset first.")
                    .method_27692(class_124.field_1054), false);
            return false;
        }

        String name = CoreCompanionMod.config().companionName();
        if (mode == CompanionStartMode.Mode.BONDED) {
            // The relationship is seeded to at least BONDED and the mode is stored right away,
            // even while the model is still downloading; only the spawn waits.
            InteractionRelationshipTracker.seedAtLeast(player.method_5667(), RelationshipLevel.BONDED);
            CompanionStartMode.set(player, mode);
            CompanionPersistentMemory.rememberMeaningfulEvent(player, "start mode",
                    name + " began already bonded to the player.", 60);
            // Spawn her only once the model is ready.
            runWhenModelReady(player, ready -> {
                // Runs on the server thread, either immediately or from the download callback with
                // the freshly looked-up player.
                CompanionManager.ensureSpawnedFor(ready);
                ready.method_7353(class_2561.method_43470(CoreCompanionMod.config().companionName() + " is here with you.")
                        .method_27692(class_124.field_1060), false);
            });
            return true;
        }

        // Any mode other than BONDED that reaches here is stored and handled as the village start.
        CompanionStartMode.set(player, mode);
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "start mode",
                "The player chose to meet companions out in the villages instead of starting bonded.", 60);
        runWhenModelReady(player, CompanionCharacterSetupService::populateVillage);
        return true;
    }

    /**
     * Runs the action now when the model is usable; otherwise tells the
     * player, waits for the model download and runs it if the player is
     * still online and the model became ready.
     */
    private static void runWhenModelReady(class_3222 player, Consumer<class_3222> onReady) {
        // Same readiness test as beginSetup. A remote LLM needs no download, so the action then
        // runs synchronously on the calling thread.
        boolean remoteLlm = CoreCompanionMod.llmConfig() != null && CoreCompanionMod.llmConfig().usesOpenAiLlm();
        if (remoteLlm || OllamaModelPullService.isReady()) {
            onReady.accept(player);
            return;
        }
        String name = CoreCompanionMod.config().companionName();
        player.method_7353(class_2561.method_43470("✦ " + name + " is waking up — building her mind. This happens once; watch the bar above your hotbar.")
                .method_27692(class_124.field_1054), false);
        // If the player's world yields no server, the wait is abandoned after the notice and
        // onReady never runs.
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        UUID playerId = player.method_5667();
        OllamaModelPullService.ensureReady(player).whenComplete((modelReady, error) -> server.execute(() -> {
            class_3222 online = server.method_3760().method_14602(playerId);
            if (online == null || online.method_14239()) {
                return;
            }
            // onReady is dropped when the download fails or the player has left, and it is not
            // retried here.
            if (Boolean.TRUE.equals(modelReady)) {
                onReady.accept(online);
            }
        }));
    }

    private static void populateVillage(class_3222 player) {
        try {
            // A false result means no village was handled near the player, who is told to find
            // one. Exceptions are logged and their message is sent to the player rather than
            // thrown.
            boolean populated = CompanionManager.populateNearbyVillageFor(player);
            if (!populated) {
                player.method_7353(class_2561.method_43470("Find a village to meet CoreCompanion candidates.")
                        .method_27692(class_124.field_1054), false);
            } else {
                player.method_7353(class_2561.method_43470("Look for new faces among the villagers and win one over.")
                        .method_27692(class_124.field_1060), false);
            }
        } catch (Exception error) {
            CoreCompanionMod.LOGGER.warn("Could not populate village companions for {}.",
                    player.method_5477().getString(), error);
            player.method_7353(class_2561.method_43470("Village companion setup failed: " + error.getMessage())
                    .method_27692(class_124.field_1061), false);
        }
    }

    /**
     * FEMALE gets one colour and every other preset the other. Clicking runs "/corecompanion
     * setup" followed by the preset's configValue.
     */
    private static class_5250 choiceButton(String label, CoreCompanionConfig.CharacterPreset preset) {
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style
                        .method_10977(preset == CoreCompanionConfig.CharacterPreset.FEMALE
                                ? class_124.field_1076 : class_124.field_1075)
                        .method_10982(true)
                        .method_10958(new class_2558.class_10609("/corecompanion setup " + preset.configValue())));
    }

    /**
     * The command argument is the enum name in lower case, so BONDED becomes "/corecompanion start
     * bonded".
     */
    private static class_5250 modeButton(String label, CompanionStartMode.Mode mode, class_124 color) {
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style
                        .method_10977(color)
                        .method_10982(true)
                        .method_10958(new class_2558.class_10609("/corecompanion start " + mode.name().toLowerCase(Locale.ROOT))));
    }

    /**
     * Fabric's config directory, used only to build the skin path that applyPreset logs.
     */
    private static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
