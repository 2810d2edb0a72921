/*
 * Builds a plain-text snapshot of what the player's companion carries, for use in model prompts.
 * describe finds the companion and feeds its equipment inventory and then its backpack inventory
 * through collectInventory into three ordered count maps. It then writes ownership instructions,
 * the three lists, build rules that depend on whether any placeable block is carried, and
 * readiness lines for each build template. When the player has no loaded companion, a single
 * instruction sentence is returned instead.
 */
package com.rentaren.corecompanion.ollama;

import com.rentaren.corecompanion.action.CompanionStructureTemplates;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1263;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class CompanionInventoryContext {

    /**
     * Limit on distinct ids written per list line; any further entries are summarised as a
     * remaining count.
     */
    private static final int MAX_LISTED_ENTRIES = 24;

    private CompanionInventoryContext() {
    }

    public static String describe(class_3222 player) {
        Optional<CompanionEntity> foundCompanion = CompanionManager.getFor(player);
        if (foundCompanion.isEmpty()) {
            // Returns guidance text rather than an empty string, so the prompt still tells the
            // model why physical actions cannot happen.
            return "No loaded companion found. Spawn or recall the companion before physical actions.";
        }

        CompanionEntity companion = foundCompanion.get();
        // Insertion-ordered maps keep first-seen order: equipment slots come before backpack
        // slots, and slot order holds within each, so the listing stays stable for the same
        // inventory.
        Map<String, Integer> allItems = new LinkedHashMap<>();
        Map<String, Integer> placeableBlocks = new LinkedHashMap<>();
        Map<String, Integer> usefulItems = new LinkedHashMap<>();

        collectInventory(companion.getEquipmentInventory(), allItems, placeableBlocks, usefulItems);
        collectInventory(companion.getBackpackInventory(), allItems, placeableBlocks, usefulItems);

        StringBuilder context = new StringBuilder();
        String companionName = companion.method_5476().getString();
        String playerName = player.method_5477().getString();
        context.append("Inventory owner: companion entity `").append(companionName)
                .append("`, not player `").append(playerName).append("`.\n");
        context.append("Every item listed below is carried by the companion. Do not say the player has these items.\n");
        context.append("The player's inventory is not listed here and should be treated as unknown.\n");
        context.append("If the player asks whether you have an item, answer from this companion inventory snapshot.\n");
        context.append("Use exact item/block ids from this snapshot for give/drop/place/build/farming/combat decisions.\n");
        context.append("Carried build blocks available now: ")
                .append(CompanionStructureTemplates.carriedBlockResources(companion))
                .append(".\n");
        appendMap(context, "Companion carried items", allItems);
        appendMap(context, "Companion placeable blocks", placeableBlocks);
        appendMap(context, "Companion useful non-block items", usefulItems);
        // Only checks the useful-items map, which receives the lead through isUsefulNonBlock; a
        // lead is not a block item, so it never lands in the placeable map.
        if (usefulItems.containsKey("minecraft:lead")) {
            context.append("The carried minecraft:lead can be used for player lead/leash/choker social actions when the player asks for that.\n");
        }
        // An empty placeable map means no carried stack is a block item, so the model is steered
        // toward block auto instead of naming exact block ids.
        if (placeableBlocks.isEmpty()) {
            context.append("For exact place and build_template commands, say the companion needs blocks in her inventory instead of guessing ids.\n");
            context.append("For bridge/build_line requests, the companion may use block auto so Java can gather dirt/cobblestone/deepslate/netherrack first.\n");
        } else {
            context.append("If the player asks for a generic block such as log, plank, dirt, or stone, choose the closest matching id from Companion placeable blocks.\n");
            context.append("Build/place rule: exact place and build_template can only use carried placeable block ids listed above; never invent oak/plank/stone ids that are not listed.\n");
            context.append("Bridge/build_line rule: use a carried block id when one fits, or use block auto so Java can pick and gather a practical bridge material.\n");
        }
        appendBuildTemplateReadiness(context, companion);
        // Trimming drops the trailing newline left by the last appended line.
        return context.toString().trim();
    }

    private static void appendBuildTemplateReadiness(StringBuilder context, CompanionEntity companion) {
        context.append("Build template readiness:\n");
        for (String summary : CompanionStructureTemplates.templateSummaries(companion)) {
            context.append("- ").append(summary).append('\n');
        }
        context.append("Only start build_template when its readiness says ready; if it says missing, tell the player the missing blocks or suggest collecting them first.\n");
    }

    private static void collectInventory(
            class_1263 inventory,
            Map<String, Integer> allItems,
            Map<String, Integer> placeableBlocks,
            Map<String, Integer> usefulItems) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            // Empty slots are skipped, so they never add zero-count entries.
            if (stack.method_7960()) {
                continue;
            }

            String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            // Counts for the same id are summed across slots; for example, stacks of 64 and 10
            // cobblestone give "minecraft:cobblestone x74".
            allItems.merge(itemId, stack.method_7947(), Integer::sum);

            // A block item is counted under its block's registry id, which can differ from its
            // item id, and it is never also counted as a useful item. Every stack still goes into
            // allItems.
            if (stack.method_7909() instanceof class_1747 blockItem) {
                String blockId = class_7923.field_41175.method_10221(blockItem.method_7711()).toString();
                placeableBlocks.merge(blockId, stack.method_7947(), Integer::sum);
            } else if (isUsefulNonBlock(itemId)) {
                usefulItems.merge(itemId, stack.method_7947(), Integer::sum);
            }
        }
    }

    private static boolean isUsefulNonBlock(String itemId) {
        // Matches by id suffix or exact id, so any seed, sword, axe, pickaxe, shovel or hoe id
        // counts, along with carrots, potatoes and leads.
        return itemId.endsWith("_seeds")
                || itemId.equals("minecraft:carrot")
                || itemId.equals("minecraft:potato")
                || itemId.equals("minecraft:beetroot_seeds")
                || itemId.equals("minecraft:lead")
                || itemId.endsWith("_sword")
                || itemId.endsWith("_axe")
                || itemId.endsWith("_pickaxe")
                || itemId.endsWith("_shovel")
                || itemId.endsWith("_hoe");
    }

    private static void appendMap(StringBuilder context, String label, Map<String, Integer> entries) {
        context.append(label).append(": ");
        // An empty map still writes its label followed by "none", so each label always appears in
        // the snapshot.
        if (entries.isEmpty()) {
            context.append("none\n");
            return;
        }

        int listed = 0;
        for (Map.Entry<String, Integer> entry : entries.entrySet()) {
            // The separator goes before every entry except the first, so the line has no trailing
            // comma.
            if (listed > 0) {
                context.append(", ");
            }
            context.append(entry.getKey()).append(" x").append(entry.getValue());
            listed++;
            // Once 24 entries are written the loop stops. With 30 entries this appends ", plus 6
            // more"; with exactly 24 nothing is added.
            if (listed >= MAX_LISTED_ENTRIES) {
                int remaining = entries.size() - listed;
                if (remaining > 0) {
                    context.append(", plus ").append(remaining).append(" more");
                }
                break;
            }
        }
        context.append('\n');
    }
}
