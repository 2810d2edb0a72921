/*
 * Checks the companion's building actions in the host game: single placements, lines, JSON
 * structure templates, the block picked in her inventory screen, and refusals of bad input. Each
 * scenario starts from emptied, which spawns her once per JVM, turns on the debug prompt dumps
 * that open the debug build actions, and empties her backpack. The scenario then fills chosen
 * slots and types commands. It waits with finishes before it reads the world and her inventory.
 */
package com.rentaren.corecompanion.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.InHost;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** Job 24: place, build_line, preview_template, build_template, structures, and the build block chosen in her inventory screen. */
class BuildingTest {
    @Test
    void placesABlockFromHerInventory() throws Throwable {
        InHost.run(BuildingTest.class, "place");
    }

    @Test
    void buildsALineOfTheBlockChosenInHerInventoryScreen() throws Throwable {
        InHost.run(BuildingTest.class, "chosenBlock");
    }

    @Test
    void gathersMissingBlocksFirstThenBuildsTheLine() throws Throwable {
        InHost.run(BuildingTest.class, "gatherThenBuild");
    }

    @Test
    void templatesAreListedPreviewedAndBuilt() throws Throwable {
        InHost.run(BuildingTest.class, "templates");
    }

    @Test
    void structuresStandOnTheGroundThroughTheirOwnBlocks() throws Throwable {
        InHost.run(BuildingTest.class, "joinedToTheGround");
    }

    @Test
    void placementRefusesBlockedSpotsMissingBlocksAndUnknownNames() throws Throwable {
        InHost.run(BuildingTest.class, "refusals");
    }

    /** Her, spawned once, with an empty backpack and the debug build actions open. */
    private static CompanionEntity emptied(InHost host) {
        // Only the first scenario spawns her; later ones in the same JVM reuse her.
        if (host.companion() == null) {
            host.type("/corecompanion spawn");
        }
        // This is applied on every call, so each scenario has the debug actions no matter which
        // scenario runs first.
        CoreCompanionMod.applyConfig(CoreCompanionMod.config().withPromptDebugDumps(true));
        CompanionEntity companion = host.companion();
        // Emptying the backpack makes every later count start from exactly what the scenario puts
        // in.
        companion.getBackpackInventory().method_5448();
        return companion;
    }

    private static class_2248 blockAt(InHost host, int x, int y, int z) {
        return host.game.world.method_8320(new class_2338(x, y, z)).method_26204();
    }

    private static void finishes(InHost host, CompanionEntity companion) {
        // Done means not busy and nothing queued, so any gathering that runs before a build is
        // part of the wait; 4000 ticks bound it.
        assertTrue(host.until(() -> !companion.getActionController().isBusy() && companion.getActionController().queuedLabels().isEmpty(), 4000));
    }

    static void place(InHost host) {
        CompanionEntity companion = emptied(host);
        // One slot holds 5 cobblestone, so placing one block should leave 4.
        companion.getBackpackInventory().method_5447(0, InHost.stack("cobblestone", 5));
        // Out of her reach, so she walks there first.
        host.shows("/corecompanion action place cobblestone 9 64 -7", "Companion is placing minecraft:cobblestone at 9 64 -7.");
        finishes(host, companion);
        assertEquals(class_2246.field_10445, blockAt(host, 9, 64, -7));
        assertEquals(4, InHost.count(companion.getBackpackInventory(), "cobblestone"));
        // Status reports the finished placement along with its count of placed blocks.
        host.shows("/corecompanion action status", "Finished minecraft:cobblestone at 9 64 -7 (1 block(s) placed).");
    }

    static void chosenBlock(InHost host) {
        CompanionEntity companion = emptied(host);
        companion.getBackpackInventory().method_5447(0, InHost.stack("cobblestone", 10));
        companion.getBackpackInventory().method_5447(1, InHost.stack("oak_planks", 10));
        // The library grid (drawn before her slots) shows the one match.
        host.type("!use", "!click ", "!type oak_planks", "!click Oak Planks", "!close");
        assertEquals(List.of(class_2246.field_10161), companion.getSelectedBuildBlocks());

        // auto uses the selected block, so the line is built of oak planks even though cobblestone
        // sits in the first slot.
        host.shows("/corecompanion action build_line auto -3 64 6 east 3", "of minecraft:oak_planks.");
        finishes(host, companion);
        // Going east from x -3 covers x -3, -2 and -1 at y 64, z 6.
        for (int x = -3; x <= -1; x++) {
            assertEquals(class_2246.field_10161, blockAt(host, x, 64, 6));
        }
        // 10 planks minus the 3 placed leaves 7, and the cobblestone is untouched.
        assertEquals(7, InHost.count(companion.getBackpackInventory(), "oak_planks"));
        assertEquals(10, InHost.count(companion.getBackpackInventory(), "cobblestone"));
    }

    static void gatherThenBuild(InHost host) {
        CompanionEntity companion = emptied(host);
        // Her backpack is empty, so for a line of 3 she must gather all 3 dirt before building.
        host.shows("/corecompanion action build_line dirt -6 64 -2 north 3",
                "I need 3 more minecraft:dirt for that bridge. I am gathering minecraft:dirt first, then I will build the line.");
        finishes(host, companion);
        // North runs toward lower z, so the line covers z -2, -3 and -4.
        for (int z = -2; z >= -4; z--) {
            assertEquals(class_2246.field_10566, blockAt(host, -6, 64, z));
        }
        host.shows("/corecompanion action status", "Finished the line of minecraft:dirt (3 block(s) placed).");
    }

    static void templates(InHost host) throws Exception {
        CompanionEntity companion = emptied(host);
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("core_companion/structure_templates");
        Files.createDirectories(dir);
        // The template gives positions in two forms, a lone x offset and a pos array, and both
        // forms must load.
        Files.writeString(dir.resolve("stepping_stones.json"), """
                {"name": "Stepping-Stones", "description": "three stones in a row",
                 "blocks": [{"block": "cobblestone", "x": 0}, {"block": "cobblestone", "x": 1}, {"block": "stone", "pos": [2, 0, 0]}]}
                """);
        String listed = host.type("/corecompanion action structures");
        // The list shows the built-in camp template next to the new file, with the file's block
        // counts and what she lacks.
        assertTrue(listed.contains("build_template camp - starter camp"), listed);
        assertTrue(listed.contains("build_template stepping_stones - three stones in a row (3 blocks; resources: minecraft:cobblestone x2, minecraft:stone x1; missing"), listed);

        // Preview only reports the blueprint and its missing blocks and places nothing;
        // build_template with an empty backpack is then refused.
        String preview = host.type("/corecompanion action preview_template stepping_stones 4 64 8");
        assertTrue(preview.contains("Blueprint `stepping_stones` at 4 64 8 facing "), preview);
        assertTrue(preview.contains(": 3 block(s). Required: minecraft:cobblestone x2, minecraft:stone x1. Missing: minecraft:cobblestone x2, minecraft:stone x1."), preview);
        host.shows("/corecompanion action build_template stepping_stones 4 64 8", "I need more blocks for stepping_stones: minecraft:cobblestone x2, minecraft:stone x1.");
        // These are exactly the three blocks needed, so no cobblestone is left after the build.
        companion.getBackpackInventory().method_5447(0, InHost.stack("cobblestone", 2));
        companion.getBackpackInventory().method_5447(1, InHost.stack("stone", 1));
        // Facing west turns the row a quarter: x offsets run along z.
        host.shows("/corecompanion action build_template stepping_stones 4 64 8 west", "Companion is building stepping_stones at 4 64 8.");
        finishes(host, companion);
        // Offsets 0, 1 and 2 land on z 8, 9 and 10 at x 4, with the stone at offset 2.
        assertEquals(class_2246.field_10445, blockAt(host, 4, 64, 8));
        assertEquals(class_2246.field_10445, blockAt(host, 4, 64, 9));
        assertEquals(class_2246.field_10340, blockAt(host, 4, 64, 10));
        assertEquals(0, InHost.count(companion.getBackpackInventory(), "cobblestone"));
    }

    static void joinedToTheGround(InHost host) {
        CompanionEntity companion = emptied(host);
        int slot = 0;
        // Three of each item, except for two torches.
        for (String item : List.of("crafting_table", "furnace", "chest", "red_bed", "torch", "dirt")) {
            companion.getBackpackInventory().method_5447(slot++, InHost.stack(item, item.equals("torch") ? 2 : 3));
        }
        // The camp's torches stand on its table and furnace, which stand on the ground.
        host.shows("/corecompanion action build_template camp 10 64 -4 south", "Companion is building camp at 10 64 -4.");
        finishes(host, companion);
        // The block one above the camp's origin must hold the expected block once the build ends.
        assertEquals(class_2246.field_10336, blockAt(host, 10, 65, -4));
        // An upward line from y 64 stacks blocks at y 64, 65 and 66; only its lowest block touches
        // the ground, and the others rest on the line itself.
        host.shows("/corecompanion action build_line dirt 2 64 -8 up 3", "of minecraft:dirt.");
        finishes(host, companion);
        assertEquals(class_2246.field_10566, blockAt(host, 2, 66, -8));
        // A line that touches nothing, not even through its own blocks, is still refused.
        host.shows("/corecompanion action build_line dirt 2 70 -12 up 2", "The block needs an adjacent placement surface at 2 70 -12.");
        // Each built-in template stands on open ground.
        for (String template : List.of("tiny_house", "observatory", "camp")) {
            String preview = host.type("/corecompanion action preview_template " + template + " -20 64 20");
            assertTrue(preview.contains("Blueprint `" + template + "`") && !preview.contains("Placement issue"), preview);
        }
    }

    static void refusals(InHost host) {
        CompanionEntity companion = emptied(host);
        companion.getBackpackInventory().method_5447(0, InHost.stack("cobblestone", 1));
        // The spot at y 63 is already occupied, so it counts as blocked.
        host.shows("/corecompanion action place cobblestone 2 63 2", "The block space is blocked at 2 63 2.");
        // The refusal for a missing block also lists the placeable blocks she carries.
        host.shows("/corecompanion action place oak_log 2 64 2", "I need more blocks for that placement: minecraft:oak_log x1. Carried placeable blocks: minecraft:cobblestone x1.");
        host.shows("/corecompanion action place no_such_block 2 64 2", "Unknown or unplaceable block id `minecraft:no_such_block`.");
        // Direction words are checked: lines accept six directions, and templates accept only the
        // four horizontal ones.
        host.shows("/corecompanion action build_line cobblestone 2 64 2 sideways 3", "Build direction must be north, south, east, west, up, or down.");
        host.shows("/corecompanion action preview_template castle 2 64 2", "Unknown structure template `castle`.");
        host.shows("/corecompanion action build_template camp 2 64 2 up", "Build template direction must be north, south, east, or west.");

        // A block already in place needs nothing carried and counts as done.
        host.game.world.method_8652(new class_2338(-2, 64, 3), class_2246.field_10161.method_9564(), 3);
        host.shows("/corecompanion action place oak_planks -2 64 3", "Companion is placing minecraft:oak_planks at -2 64 3.");
        finishes(host, companion);
        // Nothing was placed and the one cobblestone stays in her backpack, since the existing
        // block needed nothing carried.
        host.shows("/corecompanion action status", "(0 block(s) placed).");
        assertEquals(1, InHost.count(companion.getBackpackInventory(), "cobblestone"));
    }
}
