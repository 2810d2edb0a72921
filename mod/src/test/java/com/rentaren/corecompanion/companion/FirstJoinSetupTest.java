/*
 * Walks a new player through setup in a host. The join message names the model chosen for the
 * machine, which must equal the config's model, and the pull service must report ready. A bonded
 * start is refused until a look is chosen, which leaves the mode UNSET and no companion. Choosing
 * female sets the preset and writes it to core_companion.json in the config folder. The bonded
 * start then spawns a companion he owns, with the relationship and start mode both at BONDED.
 */
package com.rentaren.corecompanion.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.ollama.OllamaModelPullService;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** Job 2: a new player's setup: the model picked for the machine and pulled, the look, then a bonded start. */
class FirstJoinSetupTest {
    @Test
    void aNewPlayerGetsAModelForTheMachinePicksALookAndStartsBonded() throws Throwable {
        InHost.run(FirstJoinSetupTest.class, "scenario");
    }

    static void scenario(InHost host) throws Exception {
        String joined = host.await("first-time setup");
        // Takes the non-space word after "Chose" as the model name.
        Matcher chose = Pattern.compile("Chose (\\S+) for your machine").matcher(joined);
        // The joined text is printed if the phrase is missing.
        assertTrue(chose.find(), joined);
        assertEquals(chose.group(1), CoreCompanionMod.config().model());
        assertTrue(OllamaModelPullService.isReady());

        // The start mode waits for the look.
        assertTrue(host.type("/corecompanion start bonded").contains("Choose a character preset first."));
        // The refused start leaves the mode unset and spawns nothing.
        assertEquals(CompanionStartMode.Mode.UNSET, CompanionStartMode.modeFor(host.game.player));
        assertNull(host.companion());

        String look = host.type("/corecompanion setup female");
        // Besides the configured name, the reply offers both start choices.
        assertTrue(look.contains("Configured as Companion.") && look.contains("[Bond now]   [Meet in a village]"), look);
        assertEquals(CoreCompanionConfig.CharacterPreset.FEMALE, CoreCompanionMod.config().characterPresetValue());
        // Reads the file back, so the preset is checked on disk and not only in the live config.
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("core_companion.json"));
        // The saved JSON stores the preset in lower case.
        assertEquals("female", JsonParser.parseString(saved).getAsJsonObject().get("characterPreset").getAsString());

        String start = host.type("/corecompanion start bonded");
        assertTrue(start.contains("Companion is here with you."), start);
        CompanionEntity companion = host.companion();
        assertNotNull(companion);
        // Ownership is checked against the player's UUID from method_5667.
        assertTrue(companion.isOwnedBy(host.game.player.method_5667()));
        assertEquals(RelationshipLevel.BONDED, InteractionRelationshipTracker.getLevel(host.game.player.method_5667()));
        // The start mode is recorded as BONDED for this player.
        assertEquals(CompanionStartMode.Mode.BONDED, CompanionStartMode.modeFor(host.game.player));
        // She greets him (the LLM's line arrives when it is ready).
        assertTrue(start.contains("Companion: ") || host.await("Companion: ").contains("Companion: "));
    }
}
