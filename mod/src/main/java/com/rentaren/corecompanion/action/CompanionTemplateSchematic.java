/*
 * Adapts a list of resolved placements into a Baritone ISchematic. fromPlacements computes the
 * bounding box and stores each block's state under its packed position relative to the box's
 * minimum corner. The lookup methods answer in that same relative space. Cells with no placement
 * are reported as outside the schematic and their desired state is the air field.
 */
package com.rentaren.corecompanion.action;

import baritone.api.schematic.ISchematic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2382;
import net.minecraft.class_2680;

public final class CompanionTemplateSchematic implements ISchematic {
    /**
     * Keys are class_2338.method_10064 of coordinates relative to origin, so lookups only match
     * when they pack the same relative values.
     */
    private final Map<Long, class_2680> states;
    private final int widthX;
    private final int heightY;
    private final int lengthZ;
    private final class_2382 origin;
    private final class_2680 air = class_2246.field_10124.method_9564();

    private CompanionTemplateSchematic(
            Map<Long, class_2680> states,
            int widthX,
            int heightY,
            int lengthZ,
            class_2382 origin
    ) {
        this.states = states;
        this.widthX = widthX;
        this.heightY = heightY;
        this.lengthZ = lengthZ;
        this.origin = origin;
    }

    /**
     * Returns null for a null or empty list, so callers must check the result before using it.
     */
    public static CompanionTemplateSchematic fromPlacements(List<CompanionStructureTemplates.ResolvedPlacement> placements) {
        if (placements == null || placements.isEmpty()) {
            return null;
        }

        // Starting each bound at the opposite extreme lets the first placement set every bound.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
            class_2338 pos = placement.pos();
            minX = Math.min(minX, pos.method_10263());
            minY = Math.min(minY, pos.method_10264());
            minZ = Math.min(minZ, pos.method_10260());
            maxX = Math.max(maxX, pos.method_10263());
            maxY = Math.max(maxY, pos.method_10264());
            maxZ = Math.max(maxZ, pos.method_10260());
        }

        class_2382 origin = new class_2382(minX, minY, minZ);
        // Keys are positions relative to the schematic origin.
        Map<Long, class_2680> states = new HashMap<>();
        for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
            class_2338 pos = placement.pos();
            // A repeated position keeps the block of the last placement. Each block is stored as
            // the state its method_9564 returns.
            states.put(
                    class_2338.method_10064(
                            pos.method_10263() - minX,
                            pos.method_10264() - minY,
                            pos.method_10260() - minZ
                    ),
                    placement.block().method_9564()
            );
        }
        // Each size counts both ends, so x from 10 to 14 gives widthX 5 and relative x 0 to 4.
        return new CompanionTemplateSchematic(
                states,
                maxX - minX + 1,
                maxY - minY + 1,
                maxZ - minZ + 1,
                origin
        );
    }

    public class_2382 origin() {
        return this.origin;
    }

    public boolean inSchematic(int x, int y, int z, class_2680 currentState) {
        // Membership depends only on whether a state was stored for the cell; currentState is
        // ignored.
        return this.states.containsKey(class_2338.method_10064(x, y, z));
    }

    public class_2680 desiredState(int x, int y, int z, class_2680 current, List<class_2680> approxPlaceable) {
        // Cells inside the box with no placement ask for the air field's state.
        class_2680 state = this.states.get(class_2338.method_10064(x, y, z));
        return state != null ? state : this.air;
    }

    public int widthX() {
        return this.widthX;
    }

    public int heightY() {
        return this.heightY;
    }

    public int lengthZ() {
        return this.lengthZ;
    }
}
