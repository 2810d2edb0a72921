/*
 * Picks which block the companion should use to build a bridge along a given list of positions,
 * and whether that block can be mined nearby if there isn't enough of it. chooseForBridgeLine
 * tries four sources in a fixed order: the requested block, a line already built from one block,
 * the best block carried in the companion's equipment and backpack, then the first gatherable
 * material with a minable source nearby. The carried counts from carriedBlocks and the placement
 * counts from requiredPlacements feed every step. A null result means no usable material was
 * found.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

final class CompanionBuildMaterialService {
    /**
     * Each entry pairs a block that gets placed (buildId/buildBlock) with a block that canGather
     * looks for in the world (mineId/mineBlock). List order sets the fallback priority in
     * chooseForBridgeLine. It is also the lookup table for gatherableForBuildBlock.
     */
    private static final List<GatherableMaterial> GATHERABLE_BRIDGE_MATERIALS = List.of(
        new GatherableMaterial(class_2960.method_60656("cobblestone"), class_2246.field_10445, class_2960.method_60656("stone"), class_2246.field_10340, class_1802.field_20412),
        new GatherableMaterial(class_2960.method_60656("dirt"), class_2246.field_10566, class_2960.method_60656("dirt"), class_2246.field_10566, class_1802.field_8831),
        new GatherableMaterial(class_2960.method_60656("cobbled_deepslate"), class_2246.field_29031, class_2960.method_60656("deepslate"), class_2246.field_28888, class_1802.field_29025),
        new GatherableMaterial(class_2960.method_60656("netherrack"), class_2246.field_10515, class_2960.method_60656("netherrack"), class_2246.field_10515, class_1802.field_8328)
    );

    private CompanionBuildMaterialService() {
    }

    /**
     * The requested block is kept only if it passes isStableBridgeBlock and one of three things
     * holds: the line already needs no placements, the carried count covers the need, or it maps
     * to a gatherable material with a reachable source. For example, if 12 placements are needed
     * and 8 are carried, it is kept only when gathering is possible. An unknown or null id skips
     * straight to the fallbacks.
     */
    static Choice chooseForBridgeLine(class_3218 world, CompanionEntity companion, class_2960 requestedBlockId, List<class_2338> positions) {
        Map<class_2248, Integer> carried = carriedBlocks(companion);
        if (requestedBlockId != null && class_7923.field_41175.method_10250(requestedBlockId)) {
            class_2248 requestedBlock = class_7923.field_41175.method_63535(requestedBlockId);
            if (isStableBridgeBlock(world, companion, requestedBlock)) {
                int neededBlocks = requiredPlacements(world, requestedBlock, positions);
                int requestedCount = carried.getOrDefault(requestedBlock, 0);
                GatherableMaterial gatherable = gatherableForBuildBlock(requestedBlock);
                if (neededBlocks == 0 || requestedCount >= neededBlocks || gatherable != null && canGather(world, companion, gatherable)) {
                    return new Choice(requestedBlockId, requestedBlock, gatherable);
                }
            }
        }

        // A line already built entirely from one stable block keeps that block, so a finished
        // bridge is not re-chosen as a different material.
        Choice completedChoice = completedLineChoice(world, companion, positions);
        if (completedChoice != null) {
            return completedChoice;
        }

        Choice carriedChoice = bestCarriedChoice(world, companion, carried, positions);
        if (carriedChoice != null) {
            return carriedChoice;
        }

        // Last resort: the first material in list order whose mine block is found near the
        // companion. Nothing may be carried yet, so the caller must gather before placing.
        for (GatherableMaterial material : GATHERABLE_BRIDGE_MATERIALS) {
            if (canGather(world, companion, material)) {
                return new Choice(material.buildId(), material.buildBlock(), material);
            }
        }

        return null;
    }

    /**
     * Null companion or block counts as zero carried. The count sums matching stacks from both
     * inventories.
     */
    static int countCarriedBlock(CompanionEntity companion, class_2248 block) {
        if (companion == null || block == null) {
            return 0;
        }
        return carriedBlocks(companion).getOrDefault(block, 0);
    }

    /**
     * Counts positions that do not already hold the block. A position that fails either world
     * check counts as needing a placement without its state being read. For example, with 5
     * positions where 2 already hold the block and 1 fails the check, the result is 3. An empty
     * list gives 0.
     */
    static int requiredPlacements(class_3218 world, class_2248 block, List<class_2338> positions) {
        int required = 0;
        for (class_2338 pos : positions) {
            if (!world.method_24794(pos) || !world.method_37116(class_1923.method_37232(pos))) {
                required++;
                continue;
            }
            if (!world.method_8320(pos).method_27852(block)) {
                required++;
            }
        }
        return required;
    }

    /**
     * Among carried blocks with enough count for the line, picks the lowest carriedBridgeScore.
     * The comparison is strict and the map keeps first-seen order, so ties go to the block seen
     * first (equipment before backpack). With enough of both the cobblestone and dirt build
     * blocks, scores 0 and 2 pick cobblestone.
     */
    private static Choice bestCarriedChoice(class_3218 world, CompanionEntity companion, Map<class_2248, Integer> carried, List<class_2338> positions) {
        Choice best = null;
        int bestScore = Integer.MAX_VALUE;
        for (Map.Entry<class_2248, Integer> entry : carried.entrySet()) {
            int neededBlocks = requiredPlacements(world, entry.getKey(), positions);
            if (entry.getValue() < neededBlocks || !isStableBridgeBlock(world, companion, entry.getKey())) {
                continue;
            }

            int score = carriedBridgeScore(entry.getKey());
            if (score < bestScore) {
                bestScore = score;
                class_2960 blockId = class_7923.field_41175.method_10221(entry.getKey());
                best = new Choice(blockId, entry.getKey(), gatherableForBuildBlock(entry.getKey()));
            }
        }
        return best;
    }

    /**
     * Returns null as soon as any position fails the world checks, reads as empty through
     * method_26215, or holds a different block than the first. An empty position list also gives
     * null.
     */
    private static Choice completedLineChoice(class_3218 world, CompanionEntity companion, List<class_2338> positions) {
        class_2248 completedBlock = null;
        for (class_2338 pos : positions) {
            if (!world.method_24794(pos) || !world.method_37116(class_1923.method_37232(pos))) {
                return null;
            }
            class_2680 state = world.method_8320(pos);
            if (state.method_26215()) {
                return null;
            }
            class_2248 block = state.method_26204();
            if (completedBlock == null) {
                completedBlock = block;
                continue;
            }
            if (completedBlock != block) {
                return null;
            }
        }

        if (completedBlock == null || !isStableBridgeBlock(world, companion, completedBlock)) {
            return null;
        }
        return new Choice(class_7923.field_41175.method_10221(completedBlock), completedBlock, gatherableForBuildBlock(completedBlock));
    }

    /**
     * Lower is preferred. The first four values follow the cobblestone, cobbled_deepslate, dirt
     * and netherrack build blocks from the material list. Any other block scores 10.
     */
    private static int carriedBridgeScore(class_2248 block) {
        if (block == class_2246.field_10445) {
            return 0;
        }
        if (block == class_2246.field_29031) {
            return 1;
        }
        if (block == class_2246.field_10566) {
            return 2;
        }
        if (block == class_2246.field_10515) {
            return 3;
        }
        return 10;
    }

    /**
     * Three specific blocks, blocks whose item is class_1802.field_8162, and any class_2346
     * instance are rejected. For everything else, the answer comes from the default state's
     * method_26234 check at the companion's current position.
     */
    private static boolean isStableBridgeBlock(class_3218 world, CompanionEntity companion, class_2248 block) {
        if (block == null || block == class_2246.field_10124 || block == class_2246.field_10543 || block == class_2246.field_10243 || block.method_8389() == class_1802.field_8162) {
            return false;
        }
        if (block instanceof class_2346) {
            return false;
        }
        return block.method_9564().method_26234(world, companion.method_24515());
    }

    private static GatherableMaterial gatherableForBuildBlock(class_2248 block) {
        for (GatherableMaterial material : GATHERABLE_BRIDGE_MATERIALS) {
            if (material.buildBlock() == block) {
                return material;
            }
        }
        return null;
    }

    /**
     * Scans a box of 24 blocks each way around the companion, up to 49×49×49 = 117,649 positions,
     * and stops at the first usable match. A position is skipped if it fails the world checks,
     * fails method_8505 for this companion, holds another block, or has a negative method_26214
     * value.
     */
    private static boolean canGather(class_3218 world, CompanionEntity companion, GatherableMaterial material) {
        class_2338 origin = companion.method_24515();
        int radius = 24;
        for (class_2338 pos : class_2338.method_25996(origin, radius, radius, radius)) {
            class_2338 immutable = pos.method_10062();
            if (!world.method_24794(immutable) || !world.method_37116(class_1923.method_37232(immutable))) {
                continue;
            }
            if (!world.method_8505(companion, immutable)) {
                continue;
            }
            class_2680 state = world.method_8320(immutable);
            if (!state.method_27852(material.mineBlock()) || state.method_26214(world, immutable) < 0.0F) {
                continue;
            }
            // When method_29291 is false the match counts at once. Otherwise some carried stack
            // must pass isSuitableTool for this state.
            if (!state.method_29291() || hasSuitableTool(companion, state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the main hand first, then every equipment slot, then every backpack slot, and stops
     * at the first match.
     */
    private static boolean hasSuitableTool(CompanionEntity companion, class_2680 state) {
        if (isSuitableTool(companion.method_6047(), state)) {
            return true;
        }
        return hasSuitableTool(companion.getEquipmentInventory(), state) || hasSuitableTool(companion.getBackpackInventory(), state);
    }

    private static boolean hasSuitableTool(class_1263 inventory, class_2680 state) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (isSuitableTool(inventory.method_5438(slot), state)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSuitableTool(class_1799 stack, class_2680 state) {
        return !stack.method_7960() && stack.method_7951(state);
    }

    /**
     * Only block items are counted, keyed by the block they place. Equipment is collected before
     * backpack, which sets the tie order used in bestCarriedChoice.
     */
    private static Map<class_2248, Integer> carriedBlocks(CompanionEntity companion) {
        Map<class_2248, Integer> carried = new LinkedHashMap<>();
        if (companion == null) {
            return carried;
        }
        collect(companion.getEquipmentInventory(), carried);
        collect(companion.getBackpackInventory(), carried);
        return carried;
    }

    private static void collect(class_1263 inventory, Map<class_2248, Integer> carried) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747 blockItem) {
                // Stacks of the same block in different slots add up, so two stacks of 32 give one
                // entry of 64.
                carried.merge(blockItem.method_7711(), stack.method_7947(), Integer::sum);
            }
        }
    }

    /**
     * gatherable is null when the chosen block has no entry in the material list, so it cannot be
     * mined to refill.
     */
    record Choice(class_2960 blockId, class_2248 block, GatherableMaterial gatherable) {
    }

    record GatherableMaterial(class_2960 buildId, class_2248 buildBlock, class_2960 mineId, class_2248 mineBlock, class_1792 dropItem) {
    }
}
