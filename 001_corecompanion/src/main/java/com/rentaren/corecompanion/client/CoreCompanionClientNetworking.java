/*
 * Client half of the mod's networking. It registers receivers that either update client-side
 * companion state (hand-holding, emotes, paths, status) or open a screen built from the payload.
 * Each receiver does its work inside context.client().execute. On disconnect, every per-entity
 * cache is wiped. Three send helpers check canSend before sending a request, release or
 * interaction choice to the server.
 */
package com.rentaren.corecompanion.client;

import com.rentaren.corecompanion.client.emote.ClientEmoteState;
import com.rentaren.corecompanion.client.hud.CompanionStatusClientState;
import com.rentaren.corecompanion.client.render.CompanionGeoEntityRenderer;
import com.rentaren.corecompanion.client.render.CompanionGeoModel;
import com.rentaren.corecompanion.client.render.CompanionPathRenderer;
import com.rentaren.corecompanion.client.render.HandHoldingAlignment;
import com.rentaren.corecompanion.client.render.HandHoldingClientState;
import com.rentaren.corecompanion.client.screen.ActionQueuePanelScreen;
import com.rentaren.corecompanion.client.screen.GatherPanelScreen;
import com.rentaren.corecompanion.client.screen.InteractionMenuScreen;
import com.rentaren.corecompanion.client.screen.JobBoardScreen;
import com.rentaren.corecompanion.client.screen.RelationshipPanelScreen;
import com.rentaren.corecompanion.client.screen.StructureBrowserScreen;
import com.rentaren.corecompanion.client.screen.WaypointPanelScreen;
import com.rentaren.corecompanion.network.ActionQueuePanelPayload;
import com.rentaren.corecompanion.network.CompanionPathSyncPayload;
import com.rentaren.corecompanion.network.CompanionStatusPayload;
import com.rentaren.corecompanion.network.EmoteSyncPayload;
import com.rentaren.corecompanion.network.HandholdBreakPayload;
import com.rentaren.corecompanion.network.HandholdResyncPayload;
import com.rentaren.corecompanion.network.HandholdStatePayload;
import com.rentaren.corecompanion.network.InteractionChoicePayload;
import com.rentaren.corecompanion.network.JobBoardPayload;
import com.rentaren.corecompanion.network.OpenGatherPanelPayload;
import com.rentaren.corecompanion.network.OpenInteractionMenuPayload;
import com.rentaren.corecompanion.network.RelationshipPanelPayload;
import com.rentaren.corecompanion.network.ReleaseHandholdPayload;
import com.rentaren.corecompanion.network.RequestHandholdPayload;
import com.rentaren.corecompanion.network.StructureBrowserPayload;
import com.rentaren.corecompanion.network.WaypointPanelPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class CoreCompanionClientNetworking {
	private CoreCompanionClientNetworking() {
	}

	public static void register() {
		// The three hand-holding receivers hand full state, break and resync payloads to
		// HandHoldingClientState, which owns how each is applied.
		ClientPlayNetworking.registerGlobalReceiver(HandholdStatePayload.ID, (payload, context) ->
			context.client().execute(() -> HandHoldingClientState.applyState(payload)));
		ClientPlayNetworking.registerGlobalReceiver(HandholdBreakPayload.ID, (payload, context) ->
			context.client().execute(() -> HandHoldingClientState.applyBreak(payload)));
		ClientPlayNetworking.registerGlobalReceiver(HandholdResyncPayload.ID, (payload, context) ->
			context.client().execute(() -> HandHoldingClientState.applyResync(payload)));
		// Each screen-opening receiver builds its screen straight from the payload and passes it
		// to method_1507, so the screen shows whatever data the server packed into that payload.
		ClientPlayNetworking.registerGlobalReceiver(OpenInteractionMenuPayload.ID, (payload, context) ->
			context.client().execute(() -> context.client().method_1507(new InteractionMenuScreen(payload))));
		ClientPlayNetworking.registerGlobalReceiver(EmoteSyncPayload.ID, (payload, context) ->
			context.client().execute(() -> {
				// One payload type carries both start and stop; a start also carries the emote id,
				// its duration in ticks and a paired player id.
				if (payload.isStop()) {
					ClientEmoteState.stop(payload.companionId());
				} else {
					ClientEmoteState.start(payload.companionId(), payload.emoteId(), payload.durationTicks(), payload.pairedPlayerId());
				}
			}));
		ClientPlayNetworking.registerGlobalReceiver(CompanionPathSyncPayload.ID, (payload, context) ->
			context.client().execute(() -> CompanionPathRenderer.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(CompanionStatusPayload.ID, (payload, context) ->
			context.client().execute(() -> CompanionStatusClientState.apply(payload)));
		ClientPlayNetworking.registerGlobalReceiver(RelationshipPanelPayload.ID, (payload, context) ->
			context.client().execute(() -> context.client().method_1507(new RelationshipPanelScreen(payload))));
		ClientPlayNetworking.registerGlobalReceiver(JobBoardPayload.ID, (payload, context) ->
			context.client().execute(() -> context.client().method_1507(new JobBoardScreen(payload))));
		ClientPlayNetworking.registerGlobalReceiver(StructureBrowserPayload.ID, (payload, context) ->
			context.client().execute(() -> context.client().method_1507(new StructureBrowserScreen(payload))));
		ClientPlayNetworking.registerGlobalReceiver(ActionQueuePanelPayload.ID, (payload, context) ->
			context.client().execute(() -> context.client().method_1507(new ActionQueuePanelScreen(payload))));
		ClientPlayNetworking.registerGlobalReceiver(WaypointPanelPayload.ID, (payload, context) ->
			context.client().execute(() -> context.client().method_1507(new WaypointPanelScreen(payload))));
		ClientPlayNetworking.registerGlobalReceiver(OpenGatherPanelPayload.ID, (payload, context) ->
			context.client().execute(() -> context.client().method_1507(new GatherPanelScreen(payload))));
		// Clears the same seven caches the entity-unload listener clears one id at a time, so no
		// state carries over into the next connection.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
			HandHoldingClientState.clearAll();
			HandHoldingAlignment.clearAll();
			ClientEmoteState.clearAll();
			CompanionPathRenderer.clearAll();
			CompanionStatusClientState.clearAll();
			CompanionGeoModel.clearAll();
			CompanionGeoEntityRenderer.clearAll();
		}));
	}

	/**
	 * Returns false without sending when the connection cannot accept this payload. A true result
	 * means only that the request was sent, not that the server granted it.
	 */
	public static boolean requestHandhold(int companionId, boolean preferLeftHand) {
		if (!ClientPlayNetworking.canSend(RequestHandholdPayload.ID)) {
			return false;
		}

		ClientPlayNetworking.send(new RequestHandholdPayload(companionId, preferLeftHand));
		return true;
	}

	/**
	 * Follows the same contract as requestHandhold: false means nothing was sent.
	 */
	public static boolean releaseHandhold(int companionId) {
		if (!ClientPlayNetworking.canSend(ReleaseHandholdPayload.ID)) {
			return false;
		}

		ClientPlayNetworking.send(new ReleaseHandholdPayload(companionId));
		return true;
	}

	/**
	 * Unlike the two methods above, this one does not report whether the choice was actually sent;
	 * it simply does nothing when canSend is false.
	 */
	public static void sendInteractionChoice(int companionId, String interactionId) {
		if (ClientPlayNetworking.canSend(InteractionChoicePayload.ID)) {
			ClientPlayNetworking.send(new InteractionChoicePayload(companionId, interactionId));
		}
	}
}
