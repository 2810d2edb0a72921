/*
 * Client entry point that registers the companion renderer, the inventory screen, world renderers,
 * the HUD, networking, voice, vision and boot lines. It also adds a listener that drops cached
 * per-entity client state when a matching entity unloads.
 */
package com.rentaren.corecompanion.client;

import com.rentaren.corecompanion.client.boot.CompanionBootLineService;
import com.rentaren.corecompanion.client.emote.ClientEmoteState;
import com.rentaren.corecompanion.client.hud.CompanionStatusClientState;
import com.rentaren.corecompanion.client.hud.CompanionStatusHud;
import com.rentaren.corecompanion.client.render.CompanionGeoEntityRenderer;
import com.rentaren.corecompanion.client.render.CompanionGeoModel;
import com.rentaren.corecompanion.client.render.CompanionPathRenderer;
import com.rentaren.corecompanion.client.render.CompanionSkinTextures;
import com.rentaren.corecompanion.client.render.HandHoldingAlignment;
import com.rentaren.corecompanion.client.render.HandHoldingClientState;
import com.rentaren.corecompanion.client.render.PlayerLeadWorldRenderer;
import com.rentaren.corecompanion.client.screen.CompanionInventoryScreen;
import com.rentaren.corecompanion.client.vision.CoreCompanionVisionClient;
import com.rentaren.corecompanion.client.voice.CoreCompanionVoiceClient;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.ModEntities;
import com.rentaren.corecompanion.screen.ModScreenHandlers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3929;

public final class CoreCompanionClient implements ClientModInitializer {
    // Keybind category for the mod's key mappings.
    public static final class_304.class_11900 KEY_CATEGORY = class_304.class_11900.method_74698(
            class_2960.method_60655("core_companion", "main")
    );

    @Override
    public void onInitializeClient() {
        CompanionSkinTextures.extractDefaultSkins();
        // Every CompanionEntity of type ModEntities.COMPANION is drawn by a new
        // CompanionGeoEntityRenderer.
        EntityRendererRegistry.register(ModEntities.COMPANION, CompanionGeoEntityRenderer::new);
        // Ties the COMPANION_INVENTORY handler type to CompanionInventoryScreen::new through
        // class_3929.method_17542.
        class_3929.method_17542(ModScreenHandlers.COMPANION_INVENTORY, CompanionInventoryScreen::new);
        PlayerLeadWorldRenderer.register();
        CompanionPathRenderer.register();
        CompanionStatusHud.register();
        CoreCompanionClientNetworking.register();
        CoreCompanionVoiceClient.register();
        CoreCompanionVisionClient.register();
        CompanionBootLineService.register();

        // Drop per-entity client state when a companion or player unloads.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // Only CompanionEntity or class_1657 instances continue; any other unloading entity
            // returns early.
            if (!(entity instanceof CompanionEntity) && !(entity instanceof class_1657)) {
                return;
            }
            // Every store is keyed by this int from method_5628, and the same id is removed from
            // all seven. A new store that keeps per-entity state needs a call here, and a matching
            // one in the disconnect handler of CoreCompanionClientNetworking, or its entries
            // outlive the entity.
            int id = entity.method_5628();
            CompanionStatusClientState.removeEntity(id);
            CompanionGeoEntityRenderer.removeEntity(id);
            CompanionGeoModel.removeEntity(id);
            CompanionPathRenderer.removeEntity(id);
            HandHoldingClientState.removeEntity(id);
            HandHoldingAlignment.clear(id);
            ClientEmoteState.removeEntity(id);
        });
    }
}
