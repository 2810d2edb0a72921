/*
 * Defines what a companion's path backend must provide for movement and schematic building. Only
 * name, status, startMovingTo, isIdle and stop must be implemented. Every other method either
 * falls back on those or returns a fixed default. Unless a backend overrides them, the specialised
 * movement variants all end up in startMovingTo.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.List;

import net.minecraft.class_2338;

public interface CompanionPathBackend {
    String name();

    String status();

    void startMovingTo(CompanionEntity companion, class_2338 target, double speed);

    default void startMovingExactlyTo(CompanionEntity companion, class_2338 target, double speed) {
        startMovingTo(companion, target, speed);
    }

    default void startMovingSafelyTo(CompanionEntity companion, class_2338 target, double speed) {
        startMovingTo(companion, target, speed);
    }

    default void startMovingToWithoutBreaking(CompanionEntity companion, class_2338 target, double speed) {
        startMovingTo(companion, target, speed);
    }

    default void startMovingToBuilding(CompanionEntity companion, class_2338 target, double speed) {
        startMovingTo(companion, target, speed);
    }

    /**
     * This goes through startMovingExactlyTo rather than straight to startMovingTo, so a backend
     * that overrides only the exact variant also gets that behaviour here.
     */
    default void startMovingExactlySafelyTo(CompanionEntity companion, class_2338 target, double speed) {
        startMovingExactlyTo(companion, target, speed);
    }

    boolean isIdle(CompanionEntity companion);

    void stop(CompanionEntity companion);

    /**
     * Returns false unless overridden, meaning this backend takes no schematic builds. Without
     * overrides, tickSchematicBuild returns true and stopSchematicBuild does nothing.
     */
    default boolean startSchematicBuild(
            CompanionEntity companion,
            String name,
            List<CompanionStructureTemplates.ResolvedPlacement> placements
    ) {
        return false;
    }

    default boolean tickSchematicBuild(CompanionEntity companion) {
        return true;
    }

    default void stopSchematicBuild(CompanionEntity companion) {
    }

    /**
     * The status comes only from isIdle, so a backend without its own tracking can only report
     * IDLE or PATHING.
     */
    default PathStatus lastStatus(CompanionEntity companion) {
        return isIdle(companion) ? PathStatus.IDLE : PathStatus.PATHING;
    }

    default List<String> debugLines(CompanionEntity companion) {
        return List.of();
    }

    default List<String> recentFailures(CompanionEntity companion) {
        return List.of();
    }
}
