/*
 * Wires the client side of the mod's network traffic. Incoming payloads update the hand-holding,
 * emote, path and status stores, open the panel screens, or show goal toasts. Each receiver hands
 * its work to context.client().execute, so the store or screen change runs as a task on the
 * client's executor. A disconnect clears the same seven stores that the unload listener in
 * CoreCompanionClient clears per entity. The send helpers check canSend first, so a server without
 * these channels gets no packet.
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
import com.rentaren.corecompanion.network.GoalToastPayload;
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
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

public final class CoreCompanionClientNetworking {
    // Goal toasts stay on screen for 5 seconds.
    private static final class_370.class_9037 GOAL_TOAST_TYPE = new class_370.class_9037(5000L);

    private CoreCompanionClientNetworking() {
    }

    public static void register() {
        // The three hand-holding payloads each map to their own HandHoldingClientState method:
        // state, break or resync.
        ClientPlayNetworking.registerGlobalReceiver(HandholdStatePayload.ID, (payload, context) ->
                context.client().execute(() -> HandHoldingClientState.applyState(payload)));
        ClientPlayNetworking.registerGlobalReceiver(HandholdBreakPayload.ID, (payload, context) ->
                context.client().execute(() -> HandHoldingClientState.applyBreak(payload)));
        ClientPlayNetworking.registerGlobalReceiver(HandholdResyncPayload.ID, (payload, context) ->
                context.client().execute(() -> HandHoldingClientState.applyResync(payload)));

        // The open-style payloads build a new screen from the payload on every packet and pass it
        // to method_1507.
        ClientPlayNetworking.registerGlobalReceiver(OpenInteractionMenuPayload.ID, (payload, context) ->
                context.client().execute(() -> context.client().method_1507(new InteractionMenuScreen(payload))));

        ClientPlayNetworking.registerGlobalReceiver(EmoteSyncPayload.ID, (payload, context) ->
                context.client().execute(() -> {
                    // One payload type carries both directions. A stop clears the companion's
                    // emote, while a start also passes the duration in ticks and the paired player
                    // id on to ClientEmoteState.
                    if (payload.isStop()) {
                        ClientEmoteState.stop(payload.companionId());
                    } else {
                        ClientEmoteState.start(
                                payload.companionId(),
                                payload.emoteId(),
                                payload.durationTicks(),
                                payload.pairedPlayerId()
                        );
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

        // The toast is built on the client executor because showGoalToast reads
        // client.method_1566().
        ClientPlayNetworking.registerGlobalReceiver(GoalToastPayload.ID, (payload, context) ->
                context.client().execute(() -> showGoalToast(context.client(), payload)));

        // Clear all client-side companion state on disconnect.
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
     * kind 1 means failed and 2 means cancelled; any other value, 0 included, shows as complete.
     * Null name or detail becomes "". For example, "Mine iron" with detail "no pickaxe" gives the
     * body "Mine iron — no pickaxe", while a blank detail leaves just "Mine iron".
     */
    private static void showGoalToast(class_310 client, GoalToastPayload payload) {
        String title;
        switch (payload.kind()) {
            case 1 -> title = "Goal failed";
            case 2 -> title = "Goal cancelled";
            default -> title = "Goal complete";
        }
        String goalName = payload.goalName() == null ? "" : payload.goalName();
        String detail = payload.detail() == null ? "" : payload.detail();
        String body = detail.isBlank() ? goalName : goalName + " — " + detail;
        class_370.method_27024(
                client.method_1566(),
                GOAL_TOAST_TYPE,
                class_2561.method_43470(title),
                class_2561.method_43470(body));
    }

    /**
     * Returns false without sending when the server cannot receive RequestHandholdPayload. True
     * only means the request went out, not that the server granted the hold; the outcome arrives
     * later as a HandholdStatePayload or a break.
     */
    public static boolean requestHandhold(int companionId, boolean preferLeftHand) {
        if (!ClientPlayNetworking.canSend(RequestHandholdPayload.ID)) {
            return false;
        }
        ClientPlayNetworking.send(new RequestHandholdPayload(companionId, preferLeftHand));
        return true;
    }

    /**
     * Same contract as requestHandhold: false means the channel is unavailable and nothing was
     * sent.
     */
    public static boolean releaseHandhold(int companionId) {
        if (!ClientPlayNetworking.canSend(ReleaseHandholdPayload.ID)) {
            return false;
        }
        ClientPlayNetworking.send(new ReleaseHandholdPayload(companionId));
        return true;
    }

    /**
     * Unlike the hand-hold helpers, this gives the caller no result, and a choice is dropped
     * quietly when the channel is unavailable.
     */
    public static void sendInteractionChoice(int companionId, String interactionId) {
        if (ClientPlayNetworking.canSend(InteractionChoicePayload.ID)) {
            ClientPlayNetworking.send(new InteractionChoicePayload(companionId, interactionId));
        }
    }
}
