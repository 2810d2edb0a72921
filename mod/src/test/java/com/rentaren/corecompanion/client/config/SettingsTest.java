/*
 * Checks that companion settings reach the running game: edits saved from the config screen, the
 * model and reload commands, user interaction packs and structure templates in the config folder,
 * and skin files. before seeds the config folder ahead of the game start with a female preset and
 * a 64x64 skin whose top-left pixel is opaque red. skins later reads that pixel back, both from
 * the file and from the loaded texture. saved re-parses core_companion.json from disk on each
 * call, so assertions see what was written to the file rather than the in-memory config.
 */
package com.rentaren.corecompanion.client.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.client.render.CompanionSkinTextures;
import com.rentaren.corecompanion.interaction.InteractionRegistry;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 38: the Mod Menu config screen (a save applies at once), model and reload commands, and the skins in the config folder. */
class SettingsTest {
    /** A player who set up a female companion and drew her own skinF.png before this start. */
    @BeforeAll
    static void before() throws Exception {
        // Runs before any scenario, so the mod starts with this file and skin already in place and
        // must keep them.
        Path config = InHost.runDir().resolve("config");
        Files.createDirectories(config);
        Files.writeString(config.resolve("core_companion.json"), "{\"characterPreset\": \"female\"}");
        BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        // A single marker pixel of 0xFFFF0000 lets skins tell her own file apart from the bundled
        // one.
        skin.setRGB(0, 0, 0xFFFF0000);
        ImageIO.write(skin, "png", config.resolve("skinF.png").toFile());
    }

    @Test
    void theConfigScreenSavesAndAppliesAtOnce() throws Throwable {
        InHost.run(SettingsTest.class, "configScreen");
    }

    @Test
    void theModelAndReloadCommandsChangeTheSettings() throws Throwable {
        InHost.run(SettingsTest.class, "commands");
    }

    @Test
    void theBundledSkinsAreCopiedAndHerOwnSkinIsKeptAndDrawn() throws Throwable {
        InHost.run(SettingsTest.class, "skins");
    }

    private static Path config(String file) {
        // Resolved against Fabric's config directory, the folder the mod reads and writes.
        return FabricLoader.getInstance().getConfigDir().resolve(file);
    }

    private static JsonObject saved() throws Exception {
        return JsonParser.parseString(Files.readString(config("core_companion.json"))).getAsJsonObject();
    }

    static void configScreen(InHost host) throws Exception {
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        // The HUD is switched on first so the toggle has a known starting value; clicking its Yes
        // button turns it to No.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withCompanionStatusHud(true));
        host.type("!modmenu", "!type status");
        assertTrue(host.type("!click Status HUD: Yes").contains("[Status HUD: No]"));
        // Saving closes the screen and writes false to the file, and the HUD stops drawing without
        // any reload.
        assertTrue(host.type("!click Save").contains("[screen closed]"));
        assertFalse(saved().get("companionStatusHud").getAsBoolean());
        assertTrue(host.type("!hud").contains("[hud] (nothing drawn)"));

        String name = CoreCompanionMod.config().companionName();
        // Clicking the name field and typing 2 appends to the current name, so a name X is saved
        // as X2 and used by /corecompanion where at once.
        host.type("!modmenu", "!type name", "!click " + name, "!type 2", "!click Save");
        assertEquals(name + "2", saved().get("companionName").getAsString());
        String where = host.type("/corecompanion where");
        assertTrue(where.contains(name + "2 is at"), where);
    }

    static void commands(InHost host) throws Exception {
        // The preset low maps to dolphin-phi, which must land both in the file and in the live
        // config.
        String set = host.type("/corecompanion model low");
        assertTrue(set.contains("Companion model set to dolphin-phi"), set);
        assertEquals("dolphin-phi", saved().get("model").getAsString());
        assertEquals("dolphin-phi", CoreCompanionMod.config().model());

        // An edit to the file takes effect on reload.
        JsonObject edited = saved();
        // The file is edited directly, outside the game, so only the reload can bring 1.5 into
        // config().
        edited.addProperty("temperature", 1.5);
        Files.writeString(config("core_companion.json"), edited.toString());
        assertTrue(host.type("/corecompanion reload").contains("Reloaded CoreCompanion config."));
        assertEquals(1.5, CoreCompanionMod.config().temperature());

        // A user pack: entries without a display name, null entries and malformed files are skipped.
        Path packs = config("core_companion/interaction_packs");
        Files.createDirectories(packs);
        // The file holds one valid entry, one without a displayName and one null entry. With
        // broken.json cut off mid-array, only test_poke loads, giving 1 interaction from 1 user
        // pack.
        Files.writeString(packs.resolve("poke.json"), """
            {"packId": "test_pack", "interactions": [
              {"id": "test_poke", "displayName": "Poke", "category": "battle", "range": 4.0, "cooldownTicks": 40},
              {"id": "test_nameless"}, null]}""");
        Files.writeString(packs.resolve("broken.json"), "{\"interactions\": [");
        String packsShown = host.type("/corecompanion reload packs");
        assertTrue(packsShown.contains("Reloaded companion interaction packs: 1 interaction(s) loaded (0 bundled, 1 user pack)."), packsShown);
        assertTrue(InteractionRegistry.get("test_poke").isPresent());
        assertFalse(InteractionRegistry.get("test_nameless").isPresent());

        // A user template: an unknown block is dropped from it.
        Path templates = config("core_companion/structure_templates");
        Files.createDirectories(templates);
        // Three blocks are given, one by pos and two by y alone. not_a_block is dropped, so post
        // lists 2 blocks, and the total of 4 templates includes it.
        Files.writeString(templates.resolve("post.json"), """
            {"name": "Post", "blocks": [{"block": "stone", "pos": [0, 0, 0]}, {"block": "minecraft:cobblestone", "y": 1},
              {"block": "not_a_block", "y": 2}]}""");
        String templatesShown = host.type("/corecompanion reload templates");
        assertTrue(templatesShown.contains("Available companion structure templates (4):"), templatesShown);
        assertTrue(templatesShown.contains("- post - custom structure template (2 blocks, resources: "), templatesShown);
    }

    static void skins(InHost host) throws Exception {
        // skinM.png did not exist beforehand, so it must be a byte-for-byte copy of the bundled
        // skin_m.png.
        try (InputStream bundled = SettingsTest.class.getResourceAsStream("/assets/core_companion/textures/entity/skin_m.png")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config("skinM.png")));
        }
        // skinF.png already existed, so it still holds the red marker instead of being replaced.
        assertEquals(0xFFFF0000, ImageIO.read(config("skinF.png").toFile()).getRGB(0, 0));

        // As her model asks each frame: first the bundled texture, then her own file, loaded in the background.
        assertEquals(class_2960.method_60655("core_companion", "textures/entity/skin_f.png"), CompanionSkinTextures.currentTexture());
        // Her own file becomes a dynamic texture later, so the check polls up to 200 until the
        // texture id's path starts with dynamic/skinf_.
        assertTrue(host.until(() -> CompanionSkinTextures.currentTexture().method_12832().startsWith("dynamic/skinf_"), 200));
        class_1043 texture = class_310.method_1551().method_1531().textures.get(CompanionSkinTextures.currentTexture());
        // The loaded image carries the marker pixel, proving the drawn texture came from her file.
        assertEquals(0xFFFF0000, texture.image.method_61940(0, 0));
    }
}
