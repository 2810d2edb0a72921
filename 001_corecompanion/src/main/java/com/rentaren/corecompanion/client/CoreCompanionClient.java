/*
 * Client entry point that registers the companion renderer, the inventory screen factory, world
 * and HUD renderers, client networking, voice, vision and boot-line services. Default skins are
 * extracted before any of these registrations. An unload listener then clears per-entity client
 * caches whenever a companion or a class_1657 entity leaves the world.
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
import net.minecraft.class_3929;

public final class CoreCompanionClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		CompanionSkinTextures.extractDefaultSkins();
		EntityRendererRegistry.register(ModEntities.COMPANION, CompanionGeoEntityRenderer::new);
		// Binds the companion inventory handler type to the constructor of its screen.
		class_3929.method_17542(ModScreenHandlers.COMPANION_INVENTORY, CompanionInventoryScreen::new);
		PlayerLeadWorldRenderer.register();
		CompanionPathRenderer.register();
		CompanionStatusHud.register();
		CoreCompanionClientNetworking.register();
		CoreCompanionVoiceClient.register();
		CoreCompanionVisionClient.register();
		CompanionBootLineService.register();
		ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
			// Every other entity type returns early, because only these two kinds have entries in
			// the caches below.
			if (!(entity instanceof CompanionEntity) && !(entity instanceof class_1657)) {
				return;
			}

			// Each cache is keyed by the numeric entity id. Clearing every one of them keeps a
			// later entity that receives the same id from inheriting stale hand-holding, emote,
			// path, status or model state.
			int entityId = entity.method_5628();
			CompanionStatusClientState.removeEntity(entityId);
			CompanionGeoEntityRenderer.removeEntity(entityId);
			CompanionGeoModel.removeEntity(entityId);
			CompanionPathRenderer.removeEntity(entityId);
			HandHoldingClientState.removeEntity(entityId);
			HandHoldingAlignment.clear(entityId);
			ClientEmoteState.removeEntity(entityId);
		});
	}
}
