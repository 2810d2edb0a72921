/*
 * Registers every client-to-server and server-to-client payload type of the companion mod and
 * routes each incoming payload to a handler that runs on the server. Inbound handlers check the
 * sender, look the companion up by entity id in the sender's class_3218 world, require ownership
 * and usually nearness, then mutate the companion or call the memory, action and responder
 * services. Outbound helpers send to the owner, to the owner plus every player tracking the
 * companion, or to one player, always gated by ServerPlayNetworking.canSend. Two static cooldown
 * maps throttle hand-hold requests and memory clears, and clearForPlayer removes a player's
 * entries from both. Tracking and join hooks resend hand-hold and emote state so late viewers
 * match the server.
 */
package com.rentaren.corecompanion.network;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.companion.CompanionLostTeleportService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.HandholdRuntimeState;
import com.rentaren.corecompanion.entity.HoldBreakReason;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.memory.CompanionHearing;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.VisionContextStore;
import com.rentaren.corecompanion.ollama.ConversationMemory;
import com.rentaren.corecompanion.ollama.CoreCompanionResponder;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class CoreCompanionNetworking {
    /**
     * Squared so it can be compared directly with the value from method_5858 without a square
     * root; 4.5 * 4.5 = 20.25.
     */
    private static final double HANDHOLD_REQUEST_RANGE_SQUARED = 4.5D * 4.5D;
    /**
     * Shared by request and release because both use the same key, so a release arriving within
     * 350 ms of a request is dropped.
     */
    private static final long HANDHOLD_REQUEST_COOLDOWN_MILLIS = 350L;
    private static final long CLEAR_MEMORY_COOLDOWN_MILLIS = 2_000L;
    /**
     * Sent in place of a null owner UUID, so the state payload always carries a non-null UUID
     * value.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);
    /**
     * Entries are added on each accepted hand-hold message and are only removed by clearForPlayer,
     * so the map keeps growing with every new player and companion pair until then.
     */
    private static final Map<String, Long> NEXT_HANDHOLD_REQUEST_AT = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID; holds the earliest millisecond timestamp at which another clear is
     * accepted.
     */
    private static final Map<UUID, Long> NEXT_CLEAR_MEMORY_AT = new ConcurrentHashMap<>();

    private CoreCompanionNetworking() {

    }

    /**
     * Both directions must be registered in PayloadTypeRegistry before any receiver or send uses
     * an ID, which is why the type registrations come first.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(VoiceAskPayload.ID, VoiceAskPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(VisionContextPayload.ID, VisionContextPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(RequestHandholdPayload.ID, RequestHandholdPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ReleaseHandholdPayload.ID, ReleaseHandholdPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(InteractionChoicePayload.ID, InteractionChoicePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClearMemoryPayload.ID, ClearMemoryPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SelectBuildBlockPayload.ID, SelectBuildBlockPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(WaypointActionPayload.ID, WaypointActionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(SelectGatherTargetPayload.ID, SelectGatherTargetPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(StartGatherPayload.ID, StartGatherPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(SpeakPayload.ID, SpeakPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HandholdStatePayload.ID, HandholdStatePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HandholdBreakPayload.ID, HandholdBreakPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(HandholdResyncPayload.ID, HandholdResyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenInteractionMenuPayload.ID, OpenInteractionMenuPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(EmoteSyncPayload.ID, EmoteSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CompanionPathSyncPayload.ID, CompanionPathSyncPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CompanionStatusPayload.ID, CompanionStatusPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(RelationshipPanelPayload.ID, RelationshipPanelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(JobBoardPayload.ID, JobBoardPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(StructureBrowserPayload.ID, StructureBrowserPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ActionQueuePanelPayload.ID, ActionQueuePanelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(WaypointPanelPayload.ID, WaypointPanelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpenGatherPanelPayload.ID, OpenGatherPanelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(GoalToastPayload.ID, GoalToastPayload.CODEC);

        // Each receiver hands its work to context.server().execute, so handlers run on the
        // server's main thread instead of the networking thread and can touch entities and worlds
        // directly.
        ServerPlayNetworking.registerGlobalReceiver(VoiceAskPayload.ID, (payload, context) ->
                context.server().execute(() -> handleVoiceAsk(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(VisionContextPayload.ID, (payload, context) ->
                context.server().execute(() -> handleVisionContext(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(RequestHandholdPayload.ID, (payload, context) ->
                context.server().execute(() -> handleRequestHandhold(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(ReleaseHandholdPayload.ID, (payload, context) ->
                context.server().execute(() -> handleReleaseHandhold(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(InteractionChoicePayload.ID, (payload, context) ->
            context.server().execute(() -> InteractionHandler.handleChoice(context.player(), payload.companionId(), payload.interactionId())));
        ServerPlayNetworking.registerGlobalReceiver(ClearMemoryPayload.ID, (payload, context) ->
            context.server().execute(() -> handleClearMemory(context.player())));
        ServerPlayNetworking.registerGlobalReceiver(SelectBuildBlockPayload.ID, (payload, context) ->
            context.server().execute(() -> handleSelectBuildBlock(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(WaypointActionPayload.ID, (payload, context) ->
            context.server().execute(() -> handleWaypointAction(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(SelectGatherTargetPayload.ID, (payload, context) ->
            context.server().execute(() -> handleSelectGatherTarget(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(StartGatherPayload.ID, (payload, context) ->
            context.server().execute(() -> handleStartGather(context.player(), payload)));

        // Hooked last, after the S2C types they send are registered.
        registerHandholdResyncHooks();
    }

    /**
     * Any failed check returns silently with no feedback to the player.
     */
    private static void handleSelectBuildBlock(class_3222 player, SelectBuildBlockPayload payload) {
        if (player == null) {
            return;
        }
        if (!(player.method_51469() instanceof class_3218 serverWorld)) {
            return;
        }
        if (!(serverWorld.method_8469(payload.companionId()) instanceof CompanionEntity companion)) {
            return;
        }
        // A non-owner, or an owner whose method_5858 value to the companion exceeds 64.0, is
        // ignored.
        if (!companion.isOwnedBy(player.method_5667()) || player.method_5858(companion) > 64.0D) {
            return;
        }
        // A blank id is the clear-all signal; any other id toggles, so sending the same id twice
        // selects it and then deselects it.
        if (payload.blockId().isBlank()) {
            companion.clearSelectedBuildBlocks();
        } else {
            companion.toggleSelectedBuildBlock(payload.blockId());
        }
    }

    /**
     * Rate limited to one accepted clear per player every 2 seconds; requests inside the window
     * are dropped with no message.
     */
    private static void handleClearMemory(class_3222 player) {
        if (player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long nextAllowed = NEXT_CLEAR_MEMORY_AT.get(player.method_5667());
        if (nextAllowed != null && nextAllowed > now) {
            return;
        }
        // The next allowed time is stored before clearing, so even a clear that fails partway
        // still starts the cooldown.
        NEXT_CLEAR_MEMORY_AT.put(player.method_5667(), now + CLEAR_MEMORY_COOLDOWN_MILLIS);

        // Persistent memory, conversation history and heard speech are each cleared for this
        // player, in that order, before the confirmation text is shown.
        CompanionPersistentMemory.clearFor(player);
        ConversationMemory.clear(player.method_5667());
        CompanionHearing.clearForPlayer(player.method_5667());
        player.method_7353(class_2561.method_43470("Cleared CoreCompanion memories and chat history."), true);
    }

    /**
     * Steps run in a fixed order: config gate, sanitizing to at most 500 characters, blank check,
     * the lost-teleport chat hook, then the echo and the responder call.
     */
    private static void handleVoiceAsk(class_3222 player, VoiceAskPayload payload) {
        if (!CoreCompanionMod.config().voiceInputEnabled()) {
            player.method_7353(class_2561.method_43470("CoreCompanion voice input is disabled in config."), true);
            return;
        }

        String message = sanitizeMessage(payload.message());
        if (message.isBlank()) {
            player.method_7353(class_2561.method_43470("CoreCompanion did not hear any speech."), true);
            return;
        }
        // When the lost-teleport service reports that it handled the message, no echo is shown and
        // the responder is never asked.
        if (CompanionLostTeleportService.handleChat(player, message)) {
            return;
        }

        player.method_7353(class_2561.method_43470("Voice heard: " + message), true);
        CoreCompanionResponder.ask(player, message, true);
    }

    /**
     * Disabled config or a blank summary return silently; a kept summary is first stored and then
     * passed to passive reactions.
     */
    private static void handleVisionContext(class_3222 player, VisionContextPayload payload) {
        if (!CoreCompanionMod.config().visionEnabled()) {
            return;
        }
        // Summaries are capped at 1,200 characters, more than the 500 allowed for voice messages.
        String summary = sanitize(payload.summary(), 1_200);
        if (summary.isBlank()) {
            return;
        }
        VisionContextStore.update(player, summary);
        PassiveReactionService.visionObserved(player, summary);
    }

    /**
     * Goes to everyone tracking the companion plus the owner, deduplicated by trackingRecipients;
     * nothing is sent when the companion's method_73183 reports method_8608.
     */
    public static void sendCompanionPathSync(CompanionEntity companion, CompanionPathSyncPayload payload) {
        if (companion == null || companion.method_73183().method_8608()) {
            return;
        }
        for (class_3222 player : trackingRecipients(companion, companion.getOwner())) {
            if (ServerPlayNetworking.canSend(player, CompanionPathSyncPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    public static void sendCompanionStatus(CompanionEntity companion, CompanionStatusPayload payload) {
        if (companion == null || payload == null || companion.method_73183().method_8608()) {
            return;
        }
        for (class_3222 player : trackingRecipients(companion, companion.getOwner())) {
            if (ServerPlayNetworking.canSend(player, CompanionStatusPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Single-recipient sender; canSend skips clients that have not registered this channel, so no
     * packet reaches them.
     */
    public static void sendOpenGatherPanel(class_3222 player, OpenGatherPanelPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, OpenGatherPanelPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    public static void sendGoalToast(class_3222 owner, GoalToastPayload payload) {
        if (owner == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(owner, GoalToastPayload.ID)) {
            ServerPlayNetworking.send(owner, payload);
        }
    }

    /**
     * Same checks as build-block selection; a blank id clears all gather targets and any other id
     * toggles one.
     */
    private static void handleSelectGatherTarget(class_3222 player, SelectGatherTargetPayload payload) {
        if (player == null) {
            return;
        }
        if (!(player.method_51469() instanceof class_3218 serverWorld)) {
            return;
        }
        if (!(serverWorld.method_8469(payload.companionId()) instanceof CompanionEntity companion)) {
            return;
        }
        if (!companion.isOwnedBy(player.method_5667()) || player.method_5858(companion) > 64.0D) {
            return;
        }
        if (payload.blockId().isBlank()) {
            companion.clearGatherTargets();
        } else {
            companion.toggleGatherTarget(payload.blockId());
        }
    }

    /**
     * Turns the companion's stored gather targets into one queued mine action per target, after
     * the same owner and method_5858 checks.
     */
    private static void handleStartGather(class_3222 player, StartGatherPayload payload) {
        if (player == null) {
            return;
        }
        if (!(player.method_51469() instanceof class_3218 serverWorld)) {
            return;
        }
        if (!(serverWorld.method_8469(payload.companionId()) instanceof CompanionEntity companion)) {
            return;
        }
        if (!companion.isOwnedBy(player.method_5667()) || player.method_5858(companion) > 64.0D) {
            return;
        }
        List<String> targets = companion.getGatherTargetIds();
        if (targets.isEmpty()) {
            player.method_7353(class_2561.method_43470(companion.method_5476().getString()
                    + " has no gather targets set."), true);
            return;
        }
        // Client values are clamped before use: amount 0 becomes 1 and 20 becomes 8; radius 200
        // becomes 96 and -5 becomes 1.
        int amount = Math.max(1, Math.min(8, payload.amount()));
        int radius = Math.max(1, Math.min(96, payload.radius()));
        // With targets [a, b], amount 8 and radius 32, two commands are queued: "mine a 8 32" and
        // "mine b 8 32".
        for (String id : targets) {
            CompanionActionService.enqueue(player, "mine " + id + " " + amount + " " + radius);
        }
        player.method_7353(class_2561.method_43470("Sent " + companion.method_5476().getString()
                + " to gather " + targets.size() + " resource type(s), up to "
                + amount + " each."), true);
    }

    public static void sendWaypointPanel(class_3222 player, WaypointPanelPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, WaypointPanelPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Unlike the other companion handlers there is no method_5858 check here, so only ownership
     * and world lookup gate the action.
     */
    private static void handleWaypointAction(class_3222 player, WaypointActionPayload payload) {
        if (player == null) {
            return;
        }
        if (!(player.method_51469() instanceof class_3218 serverWorld)) {
            return;
        }
        if (!(serverWorld.method_8469(payload.companionId()) instanceof CompanionEntity companion)) {
            return;
        }
        if (!companion.isOwnedBy(player.method_5667())) {
            return;
        }
        // Unknown op strings fall into the empty default and do nothing; goto runs immediately
        // through execute rather than being queued.
        switch (payload.op()) {
            case "goto" -> CompanionActionService.execute(player, "goto_memory " + payload.name());
            case "delete" -> {
                CompanionPersistentMemory.deleteRememberedLocation(player, payload.kind(), payload.name());
                // Delete, save and rename reopen the waypoints panel so the client receives the
                // updated list; goto does not.
                InteractionHandler.openWaypointsPanel(player, companion);
            }
            case "save" -> {
                // Saves always use the kind "coordinate", whatever kind the payload carries.
                CompanionPersistentMemory.rememberCurrentLocation(player, "coordinate", payload.name());
                InteractionHandler.openWaypointsPanel(player, companion);
            }
            case "rename" -> {
                boolean renamed = CompanionPersistentMemory.renameRememberedLocation(
                        player, payload.kind(), payload.name(), payload.arg());
                // A false result is reported to the player as a name clash, and the panel is
                // refreshed either way.
                if (!renamed) {
                    player.method_7353(class_2561.method_43470("Couldn't rename \"" + payload.name()
                            + "\" \u2014 a location with that name already exists."), true);
                }
                InteractionHandler.openWaypointsPanel(player, companion);
            }
            default -> {
            }
        }
    }

    public static void sendRelationshipPanel(class_3222 player, RelationshipPanelPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, RelationshipPanelPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    public static void sendJobBoard(class_3222 player, JobBoardPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, JobBoardPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    public static void sendStructureBrowser(class_3222 player, StructureBrowserPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, StructureBrowserPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    public static void sendActionQueuePanel(class_3222 player, ActionQueuePanelPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, ActionQueuePanelPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * The end marker is an empty emote id, 0 remaining ticks and -1 in the paired-player slot,
     * sent to all tracking players and the owner.
     */
    public static void sendCompanionEmoteEnded(CompanionEntity companion) {
        if (companion == null || companion.method_73183().method_8608()) {
            return;
        }
        EmoteSyncPayload payload = new EmoteSyncPayload(companion.method_5628(), "", 0, -1);
        for (class_3222 player : trackingRecipients(companion, companion.getOwner())) {
            if (ServerPlayNetworking.canSend(player, EmoteSyncPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Sends nothing while the companion is not emoting or when the player's method_51469 differs
     * from the companion's method_73183, so a resync only reports a live emote in the same world.
     */
    public static void sendEmoteResync(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null || companion.method_73183().method_8608()) {
            return;
        }
        if (!companion.isEmoting()) {
            return;
        }
        if (player.method_51469() != companion.method_73183()) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, EmoteSyncPayload.ID)) {
            ServerPlayNetworking.send(player, new EmoteSyncPayload(
                    companion.method_5628(),
                    companion.getEmoteId(),
                    companion.remainingEmoteTicks(),
                    PairedEmoteLock.pairedPlayerIdForCompanion(companion)
            ));
        }
    }

    /**
     * Only the given player receives the speech; null or blank text sends nothing.
     */
    public static void sendCompanionSpeech(class_3222 player, String text) {
        if (text == null || text.isBlank()) {
            return;
        }

        String cleaned = text.trim();
        // Over-long text becomes at most 700 characters: an 850-character text keeps its first
        // 697, trimmed, then "..." is appended.
        if (cleaned.length() > 700) {
            cleaned = cleaned.substring(0, 697).trim() + "...";
        }

        if (ServerPlayNetworking.canSend(player, SpeakPayload.ID)) {
            ServerPlayNetworking.send(player, new SpeakPayload(cleaned));
        }
    }

    public static void sendHandholdState(CompanionEntity companion) {
        if (companion == null || companion.method_73183().method_8608()) {
            return;
        }

        // One payload object is built and reused for every recipient, so all viewers get the same
        // snapshot.
        HandholdStatePayload payload = createHandholdStatePayload(companion);
        class_3222 owner = companion.getOwner();
        for (class_3222 player : trackingRecipients(companion, owner)) {
            if (ServerPlayNetworking.canSend(player, HandholdStatePayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * A null companion passes a null owner on, and the overload below then returns early.
     */
    public static void sendHandholdBreak(CompanionEntity companion, HoldBreakReason reason) {
        sendHandholdBreak(companion, companion == null ? null : companion.getOwner(), reason);
    }

    public static void sendHandholdBreak(CompanionEntity companion, class_3222 owner, HoldBreakReason reason) {
        if (companion == null || companion.method_73183().method_8608()) {
            return;
        }

        // The reason is sent as readable text: USER becomes "user", a constant named A_B would
        // become "a b", and null becomes "unknown".
        String reasonText = reason == null ? "unknown" : reason.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        HandholdBreakPayload payload = new HandholdBreakPayload(companion.method_5628(), reasonText);
        for (class_3222 player : trackingRecipients(companion, owner)) {
            if (ServerPlayNetworking.canSend(player, HandholdBreakPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Sends the same data as a state update, wrapped by HandholdResyncPayload.fromState so the
     * client can tell a resync apart from a live change.
     */
    public static void sendHandholdResync(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null || companion.method_73183().method_8608()) {
            return;
        }

        if (player.method_51469() != companion.method_73183()) {
            return;
        }

        if (ServerPlayNetworking.canSend(player, HandholdResyncPayload.ID)) {
            ServerPlayNetworking.send(player, HandholdResyncPayload.fromState(createHandholdStatePayload(companion)));
        }
    }

    private static void registerHandholdResyncHooks() {
        // A player who starts tracking a companion gets its current hand-hold and any running
        // emote, since earlier broadcasts went out before they could see it.
        EntityTrackingEvents.START_TRACKING.register((trackedEntity, player) -> {
            if (trackedEntity instanceof CompanionEntity companion) {
                sendHandholdResync(player, companion);
                sendEmoteResync(player, companion);
            }
        });

        // When tracking stops the client is told the hold broke with reason "untracked", so it
        // drops hand-hold state for an entity it no longer sees.
        EntityTrackingEvents.STOP_TRACKING.register((trackedEntity, player) -> {
            if (trackedEntity instanceof CompanionEntity companion && ServerPlayNetworking.canSend(player, HandholdBreakPayload.ID)) {
                ServerPlayNetworking.send(player, new HandholdBreakPayload(companion.method_5628(), "untracked"));
            }
        });

        // On join the lookup is scheduled onto the server thread, and only a companion found by
        // CompanionManager.getFor for the joining player is resynced.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() ->
                CompanionManager.getFor(handler.method_32311()).ifPresent(companion -> {
                    sendHandholdResync(handler.method_32311(), companion);
                    sendEmoteResync(handler.method_32311(), companion);
                })));
    }

    /**
     * Validation runs before the cooldown, so rejected requests report a reason without spending
     * the cooldown, while throttled ones are dropped silently.
     */
    private static void handleRequestHandhold(class_3222 player, RequestHandholdPayload payload) {
        CompanionEntity companion = validateHandholdTarget(player, payload.companionId(), true);
        if (companion == null) {
            return;
        }
        if (!consumeHandholdCooldown(player, payload.companionId())) {
            return;
        }
        // Even when hand holding is disabled the current state is resent, so a client that
        // predicted the hold is corrected.
        if (CompanionEntity.isHandHoldingDisabledForNow()) {
            rejectHandhold(player, "disabled for now");
            sendHandholdState(companion);
            return;
        }

        companion.requestHandHolding(player, payload.preferLeftHand());
        sendHandholdState(companion);
    }

    /**
     * Release skips the range check so a player can let go from any distance in the same world.
     */
    private static void handleReleaseHandhold(class_3222 player, ReleaseHandholdPayload payload) {
        CompanionEntity companion = validateHandholdTarget(player, payload.companionId(), false);
        if (companion == null) {
            return;
        }
        if (!consumeHandholdCooldown(player, payload.companionId())) {
            return;
        }

        companion.releaseHandHolding(player, HoldBreakReason.USER, true);
        sendHandholdState(companion);
    }

    /**
     * Returns null after sending a rejection reason, checked in this order: missing or dead
     * entity, different world, wrong owner, then range if requested.
     */
    private static CompanionEntity validateHandholdTarget(class_3222 player, int companionId, boolean requireRange) {
        class_1297 entity = player.method_51469().method_8469(companionId);
        if (!(entity instanceof CompanionEntity companion) || !companion.method_5805()) {
            rejectHandhold(player, "invalid companion");
            return null;
        }

        if (companion.method_73183() != player.method_51469()) {
            rejectHandhold(player, "wrong dimension");
            return null;
        }

        UUID ownerUuid = companion.getOwnerUuid();
        // A companion whose getOwnerUuid is null passes this check for any player.
        if (ownerUuid != null && !companion.isOwnedBy(player.method_5667())) {
            rejectHandhold(player, "permission denied");
            return null;
        }

        if (requireRange && companion.method_5858(player) > HANDHOLD_REQUEST_RANGE_SQUARED) {
            rejectHandhold(player, "too far away");
            return null;
        }

        return companion;
    }

    /**
     * Removes every hand-hold cooldown key starting with the given UUID followed by a colon, plus
     * that UUID's memory-clear cooldown.
     */
    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return;
        }
        String prefix = playerUuid + ":";
        NEXT_HANDHOLD_REQUEST_AT.keySet().removeIf(key -> key.startsWith(prefix));
        NEXT_CLEAR_MEMORY_AT.remove(playerUuid);
    }

    // Cooldown is keyed per player and companion as "<player uuid>:<companion id>".
    private static boolean consumeHandholdCooldown(class_3222 player, int companionId) {
        long now = System.currentTimeMillis();
        // The player part of the key comes from method_5845, while clearForPlayer matches keys by
        // the UUID string it is given.
        String key = player.method_5845() + ":" + companionId;
        Long nextAllowed = NEXT_HANDHOLD_REQUEST_AT.get(key);
        if (nextAllowed != null && nextAllowed > now) {
            return false;
        }
        // An accepted call stores now + 350 ms, so a second call 200 ms later is refused and one
        // 400 ms later is accepted.
        NEXT_HANDHOLD_REQUEST_AT.put(key, now + HANDHOLD_REQUEST_COOLDOWN_MILLIS);
        return true;
    }

    private static void rejectHandhold(class_3222 player, String reason) {
        player.method_7353(class_2561.method_43470("Hand holding request rejected: " + reason + "."), true);
    }

    /**
     * When the owner entity is absent, the owner id comes from the companion's stored hand-holding
     * id and both anchor and target fall back to the companion's own method_73189 position.
     */
    private static HandholdStatePayload createHandholdStatePayload(CompanionEntity companion) {
        class_3222 owner = companion.getOwner();
        UUID ownerUuid = companion.getOwnerUuid();
        int ownerId = owner == null ? companion.getHandHoldingOwnerId() : owner.method_5628();
        class_243 coarseAnchor = owner == null ? companion.method_73189() : companion.getHandHoldingCoarseAnchor(owner);
        class_243 targetRoot = owner == null ? companion.method_73189() : companion.getHandHoldingTarget(owner);
        HandholdRuntimeState state = companion.getHandholdRuntimeState();

        // The phase travels as an enum ordinal, so reordering that enum's constants changes the
        // meaning of values clients already decode.
        return new HandholdStatePayload(
                companion.method_5628(),
                ownerUuid == null ? NIL_UUID : ownerUuid,
                ownerId,
                state.phase().ordinal(),
                state.leftHanded(),
                state.tension(),
                coarseAnchor,
                targetRoot
        );
    }

    /**
     * A HashSet is used so an owner who is also tracking the companion is sent each packet only
     * once.
     */
    private static Set<class_3222> trackingRecipients(CompanionEntity companion, class_3222 owner) {
        Set<class_3222> recipients = new HashSet<>(PlayerLookup.tracking(companion));
        if (owner != null) {
            recipients.add(owner);
        }
        return recipients;
    }

    private static String sanitizeMessage(String message) {
        return sanitize(message, 500);
    }

    /**
     * Null becomes an empty string, so the callers' blank checks cover missing values.
     */
    private static String sanitize(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        // Control characters are stripped except tab, line feed and carriage return, which the
        // whitespace collapse then turns into single spaces: "hi\n\n  there " becomes "hi there".
        String cleaned = value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "").replaceAll("\\s+", " ").trim();
        // Cut at maxLength and trimmed again, so the result may be shorter than the limit when the
        // cut lands after a space.
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength).trim();
        }
        return cleaned;
    }
}
