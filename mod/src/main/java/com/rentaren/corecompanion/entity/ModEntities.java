/*
 * Defines the companion entity type and its default attributes. A static initializer builds the
 * type and places it in the entity type registry, so it exists once the class is first used;
 * register() then attaches CompanionEntity's attributes.
 */
package com.rentaren.corecompanion.entity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModEntities {
    public static final class_2960 COMPANION_ASSET_ID = class_2960.method_60655("core_companion", "companion");
    /**
     * The registry key is built from this id, whose namespace differs from COMPANION_ASSET_ID.
     */
    public static final class_2960 COMPANION_ID = class_2960.method_60655("ai_companion", "companion");
    private static final class_5321<class_1299<?>> COMPANION_KEY = class_5321.method_29179(class_7924.field_41266, COMPANION_ID);
    public static final class_1299<CompanionEntity> COMPANION = (class_1299) class_2378.method_39197(class_7923.field_41177, COMPANION_KEY, class_1299.class_1300.method_5903(CompanionEntity::new, class_1311.field_6294).method_17687(0.6f, 1.8f).method_27299(10).method_27300(3).method_5905(COMPANION_KEY));

    private ModEntities() {
    }

    /**
     * Reading COMPANION here runs the static registration first, so one call registers both the
     * type and its attributes.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(COMPANION, CompanionEntity.createAttributes());
    }
}
