/*
 * Registers every payload type the mod sends or receives, routes each incoming client payload to a
 * handler on the server, and provides helpers that push companion state out to players. Most
 * handlers look up the companion by id in the sender's world, check ownership and sometimes
 * distance, and then call the companion, memory, action or interaction services. Two concurrent
 * maps hold per-player cooldowns, one for hand-hold requests and one for memory clears, and
 * clearForPlayer drops a player's entries from both. Hand-hold and emote state is sent again when
 * a player starts tracking a companion or joins, and a break notice is sent when tracking stops.
 * register sets up all payload IDs, receivers and hooks that the rest of the class relies on.
 */
package com.rentaren.corecompanion.network;

import com.rentaren.corecompanion.CoreCompanionMod;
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
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Static-only holder; all state lives in the two static cooldown maps.
 */
public final class CoreCompanionNetworking {
    /**
     * Squared radius of 4.5, which is 20.25, compared with companion.method_5858(player) in
     * validateHandholdTarget only when requireRange is true, so it limits requests but not
     * releases.
     */
    private static final double HANDHOLD_REQUEST_RANGE_SQUARED = 4.5D * 4.5D;
    /**
     * Per player-and-companion key, shared by requests and releases, so a release within 350 ms of
     * an accepted request for the same companion is dropped.
     */
    private static final long HANDHOLD_REQUEST_COOLDOWN_MILLIS = 350L;
    private static final long CLEAR_MEMORY_COOLDOWN_MILLIS = 2_000L;
    /**
     * Sent as the owner UUID in hand-hold state when getOwnerUuid returns null.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Keys are player.method_5845() text, a colon, then the companion id; values are the epoch
     * millisecond from which the next request is accepted. Entries are only removed by
     * clearForPlayer.
     */
    private static final Map<String, Long> NEXT_HANDHOLD_REQUEST_AT = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, holding the epoch millisecond from which the next memory clear is
     * accepted.
     */
    private static final Map<UUID, Long> NEXT_CLEAR_MEMORY_AT = new ConcurrentHashMap<>();

    private CoreCompanionNetworking() {
    }

    /**
     * Each receiver hands its handler to context.server().execute, so the handler runs as a task
     * on the server rather than inside the receiver callback.
     */
    public static void register() {
        // Ten client-to-server types; each needs a matching receiver below.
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

        // Fourteen server-to-client types used by the send helpers in this class.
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

        ServerPlayNetworking.registerGlobalReceiver(VoiceAskPayload.ID, (payload, context) -> context.server().execute(() ->
                handleVoiceAsk(context.player(), payload)
        ));

        ServerPlayNetworking.registerGlobalReceiver(VisionContextPayload.ID, (payload, context) -> context.server().execute(() ->
                handleVisionContext(context.player(), payload)
        ));

        ServerPlayNetworking.registerGlobalReceiver(RequestHandholdPayload.ID, (payload, context) -> context.server().execute(() ->
                handleRequestHandhold(context.player(), payload)
        ));

        ServerPlayNetworking.registerGlobalReceiver(ReleaseHandholdPayload.ID, (payload, context) -> context.server().execute(() ->
                handleReleaseHandhold(context.player(), payload)
        ));

        // Interaction choices are passed straight to InteractionHandler with no ownership or range
        // checks here.
        ServerPlayNetworking.registerGlobalReceiver(InteractionChoicePayload.ID, (payload, context) -> context.server().execute(() ->
                InteractionHandler.handleChoice(context.player(), payload.companionId(), payload.interactionId())
        ));

        ServerPlayNetworking.registerGlobalReceiver(ClearMemoryPayload.ID, (payload, context) -> context.server().execute(() ->
                handleClearMemory(context.player())
        ));

        ServerPlayNetworking.registerGlobalReceiver(SelectBuildBlockPayload.ID, (payload, context) -> context.server().execute(() ->
                handleSelectBuildBlock(context.player(), payload)
        ));

        ServerPlayNetworking.registerGlobalReceiver(WaypointActionPayload.ID, (payload, context) -> context.server().execute(() ->
                handleWaypointAction(context.player(), payload)
        ));

        ServerPlayNetworking.registerGlobalReceiver(SelectGatherTargetPayload.ID, (payload, context) -> context.server().execute(() ->
                handleSelectGatherTarget(context.player(), payload)
        ));

        ServerPlayNetworking.registerGlobalReceiver(StartGatherPayload.ID, (payload, context) -> context.server().execute(() ->
                handleStartGather(context.player(), payload)
        ));

        // Tracking and join hooks are registered after all payload types, since they send payloads
        // registered above.
        registerHandholdResyncHooks();
    }

    /**
     * A blank blockId clears the whole selection; any other id toggles just that block. Requests
     * that fail a check are dropped without a message.
     */
    private static void handleSelectBuildBlock(class_3222 player, SelectBuildBlockPayload payload) {
        if (player == null) return;
        class_1937 world = player.method_51469();
        if (!(world instanceof class_3218 serverWorld)) return;
        class_1297 entity = serverWorld.method_8469(payload.companionId());
        if (!(entity instanceof CompanionEntity companion)) return;
        // The sender must own the companion and method_5858 must not exceed 64; for example a
        // value of 70 fails and nothing changes.
        if (!companion.isOwnedBy(player.method_5667()) || player.method_5858(companion) > 8D * 8D) return;
        if (payload.blockId().isBlank()) companion.clearSelectedBuildBlocks();
        else companion.toggleSelectedBuildBlock(payload.blockId());
    }

    /**
     * Rate-limited per player. Example: a clear at now 10000 stores 12000, a second request at
     * 11500 is ignored silently, and one at 12000 passes because 12000 is not greater than 12000.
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

        // The next allowed time is stored before the three stores are cleared.
        NEXT_CLEAR_MEMORY_AT.put(player.method_5667(), now + CLEAR_MEMORY_COOLDOWN_MILLIS);
        // Clears persistent memory, conversation history and heard speech for this player, in that
        // order, then confirms with one message.
        CompanionPersistentMemory.clearFor(player);
        ConversationMemory.clear(player.method_5667());
        CompanionHearing.clearForPlayer(player.method_5667());
        player.method_7353(class_2561.method_43470("Cleared CoreCompanion memories and chat history."), true);
    }

    /**
     * Flow: config gate, clean to at most 500 characters, reject blank text, let the
     * lost-companion teleport check consume the text, otherwise echo it to the player and ask the
     * responder with the voice flag set to true.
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

        // When handleChat returns true the message was consumed, so no echo is shown and the
        // responder is not asked.
        if (CompanionLostTeleportService.handleChat(player, message)) {
            return;
        }

        player.method_7353(class_2561.method_43470("Voice heard: " + message), true);
        CoreCompanionResponder.ask(player, message, true);
    }

    /**
     * Silently ignored when vision is disabled or the cleaned summary is blank; summaries are
     * capped at 1200 characters before being stored and passed to the passive reaction service.
     */
    private static void handleVisionContext(class_3222 player, VisionContextPayload payload) {
        if (!CoreCompanionMod.config().visionEnabled()) {
            return;
        }

        String summary = sanitize(payload.summary(), 1_200);
        if (summary.isBlank()) {
            return;
        }

        VisionContextStore.update(player, summary);
        PassiveReactionService.visionObserved(player, summary);
    }

    /**
     * Sent to every player tracking the companion plus its owner; the payload is not null-checked
     * here, unlike in sendCompanionStatus.
     */
    public static void sendCompanionPathSync(CompanionEntity entity, CompanionPathSyncPayload payload) {
        if (entity == null || entity.method_37908().method_8608()) {
            return;
        }

        for (class_3222 player : trackingRecipients(entity, entity.getOwner())) {
            if (ServerPlayNetworking.canSend(player, CompanionPathSyncPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    public static void sendCompanionStatus(CompanionEntity entity, CompanionStatusPayload payload) {
        if (entity == null || payload == null || entity.method_37908().method_8608()) {
            return;
        }
        for (class_3222 player : trackingRecipients(entity, entity.getOwner())) {
            if (ServerPlayNetworking.canSend(player, CompanionStatusPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Sends only to the given player, and only if that client can receive this payload ID.
     */
    public static void sendOpenGatherPanel(class_3222 player, OpenGatherPanelPayload payload) {
        if (player == null || payload == null) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, OpenGatherPanelPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Same checks as handleSelectBuildBlock: owner only, method_5858 at most 64, blank blockId
     * clears all targets and any other id toggles one.
     */
    private static void handleSelectGatherTarget(class_3222 player, SelectGatherTargetPayload payload) {
        if (player == null) return;

        class_1937 world = player.method_51469();
        if (!(world instanceof class_3218 serverWorld)) return;

        class_1297 entity = serverWorld.method_8469(payload.companionId());
        if (!(entity instanceof CompanionEntity companion)) return;
        if (!companion.isOwnedBy(player.method_5667())) return;
        if (player.method_5858(companion) > 8.0D * 8.0D) return;

        if (payload.blockId().isBlank()) {
            companion.clearGatherTargets();
        } else {
            companion.toggleGatherTarget(payload.blockId());
        }
    }

    /**
     * Turns the companion's saved gather targets into mining commands queued for the player.
     */
    private static void handleStartGather(class_3222 player, StartGatherPayload payload) {
        if (player == null) return;

        class_1937 world = player.method_51469();
        if (!(world instanceof class_3218 serverWorld)) return;

        class_1297 entity = serverWorld.method_8469(payload.companionId());
        if (!(entity instanceof CompanionEntity companion)) return;
        if (!companion.isOwnedBy(player.method_5667())) return;
        if (player.method_5858(companion) > 8.0D * 8.0D) return;

        java.util.List<String> targets = companion.getGatherTargetIds();
        // With no targets nothing is queued and the player is told so.
        if (targets.isEmpty()) {
            player.method_7353(class_2561.method_43470(companion.method_5476().getString() + " has no gather targets set."), true);
            return;
        }

        // Both values are clamped: an amount of 20 and a radius of 0 become 8 and 1, while 3 and
        // 50 pass unchanged.
        int amount = Math.max(1, Math.min(8, payload.amount()));
        int radius = Math.max(1, Math.min(96, payload.radius()));

        // One text command per target, for example "mine <id> 8 96"; they are queued through the
        // action service in the order getGatherTargetIds returns them.
        for (String id : targets) {
            com.rentaren.corecompanion.action.CompanionActionService.enqueue(player, "mine " + id + " " + amount + " " + radius);
        }

        player.method_7353(class_2561.method_43470("Sent " + companion.method_5476().getString() + " to gather " + targets.size()
                + " resource type(s), up to " + amount + " each."), true);
    }

    public static void sendWaypointPanel(class_3222 player, WaypointPanelPayload payload) {
        if (player == null || payload == null) return;
        if (ServerPlayNetworking.canSend(player, WaypointPanelPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    /**
     * Unlike the build and gather handlers there is no distance check, only ownership. Unknown op
     * values fall through to the empty default and do nothing.
     */
    private static void handleWaypointAction(class_3222 player, WaypointActionPayload payload) {
        if (player == null) return;

        class_1937 world = player.method_51469();
        if (!(world instanceof class_3218 serverWorld)) return;

        class_1297 entity = serverWorld.method_8469(payload.companionId());
        if (!(entity instanceof CompanionEntity companion)) return;
        if (!companion.isOwnedBy(player.method_5667())) return;

        switch (payload.op()) {
            case "goto" -> {
                // goto runs a "go to <name>" command at once through execute instead of queueing
                // it.
                com.rentaren.corecompanion.action.CompanionActionService.execute(player, "go to " + payload.name());
            }
            case "save" -> {
                // Save always files the player's current location under kind "coordinate" and
                // ignores payload.kind; the panel is reopened afterwards to show the updated list.
                CompanionPersistentMemory.rememberCurrentLocation(player, "coordinate", payload.name());
                InteractionHandler.openWaypointsPanel(player, companion);
            }
            case "delete" -> {
                CompanionPersistentMemory.deleteRememberedLocation(player, payload.kind(), payload.name());
                InteractionHandler.openWaypointsPanel(player, companion);
            }
            case "rename" -> {
                // arg is the new name; a false result is reported with the already-exists message,
                // and the panel is refreshed either way.
                boolean renamed = CompanionPersistentMemory.renameRememberedLocation(
                        player, payload.kind(), payload.name(), payload.arg());
                if (!renamed) {
                    player.method_7353(class_2561.method_43470(
                            "Couldn't rename \"" + payload.name() + "\" — a location with that name already exists."), true);
                }
                InteractionHandler.openWaypointsPanel(player, companion);
            }
            default -> {
            }
        }
    }

    /**
     * The panel senders below share one shape: return on null player or payload, then send only if
     * the client can receive that payload ID, otherwise drop it silently.
     */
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
     * Announces the end of an emote with an empty emote id, 0 ticks and -1 as the paired player
     * id, the same fields sendEmoteResync fills with live values, to all trackers plus the owner.
     */
    public static void sendCompanionEmoteEnded(CompanionEntity entity) {
        if (entity == null || entity.method_37908().method_8608()) {
            return;
        }

        EmoteSyncPayload payload = new EmoteSyncPayload(entity.method_5628(), "", 0, -1);
        for (class_3222 player : trackingRecipients(entity, entity.getOwner())) {
            if (ServerPlayNetworking.canSend(player, EmoteSyncPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Only sends while the companion is emoting and the player is in the companion's world,
     * carrying the emote id, remaining ticks and paired player id so a late viewer can catch up.
     */
    public static void sendEmoteResync(class_3222 player, CompanionEntity entity) {
        if (player == null || entity == null || entity.method_37908().method_8608() || !entity.isEmoting()) {
            return;
        }
        if (player.method_51469() != entity.method_37908()) {
            return;
        }
        if (ServerPlayNetworking.canSend(player, EmoteSyncPayload.ID)) {
            ServerPlayNetworking.send(player, new EmoteSyncPayload(
                    entity.method_5628(),
                    entity.getEmoteId(),
                    entity.remainingEmoteTicks(),
                    PairedEmoteLock.pairedPlayerIdForCompanion(entity)
            ));
        }
    }

    /**
     * Text is trimmed and capped at 700 characters: a 750-character text keeps its first 697
     * characters, trimmed again, plus "...", so it ends at 700 or fewer.
     */
    public static void sendCompanionSpeech(class_3222 player, String text) {
        if (text == null || text.isBlank()) {
            return;
        }

        String cleaned = text.trim();
        if (cleaned.length() > 700) {
            cleaned = cleaned.substring(0, 697).trim() + "...";
        }

        if (ServerPlayNetworking.canSend(player, SpeakPayload.ID)) {
            ServerPlayNetworking.send(player, new SpeakPayload(cleaned));
        }
    }

    /**
     * Builds one payload and sends it to every tracking player plus the owner, so the owner gets
     * it even when not in the tracking list.
     */
    public static void sendHandholdState(CompanionEntity entity) {
        if (entity == null || entity.method_37908().method_8608()) {
            return;
        }

        HandholdStatePayload payload = createHandholdStatePayload(entity);
        class_3222 owner = entity.getOwner();

        for (class_3222 player : trackingRecipients(entity, owner)) {
            if (ServerPlayNetworking.canSend(player, HandholdStatePayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Uses the companion's current owner as the extra recipient; a null entity passes a null owner
     * and the overload below returns.
     */
    public static void sendHandholdBreak(CompanionEntity entity, HoldBreakReason reason) {
        sendHandholdBreak(entity, entity == null ? null : entity.getOwner(), reason);
    }

    /**
     * This overload lets the caller name the owner to include among the recipients.
     */
    public static void sendHandholdBreak(CompanionEntity entity, class_3222 owner, HoldBreakReason reason) {
        if (entity == null || entity.method_37908().method_8608()) {
            return;
        }

        // The enum name is lower-cased with underscores turned into spaces, so
        // HoldBreakReason.USER becomes "user"; a null reason becomes "unknown".
        String reasonText = reason == null ? "unknown" : reason.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        HandholdBreakPayload payload = new HandholdBreakPayload(entity.method_5628(), reasonText);

        for (class_3222 player : trackingRecipients(entity, owner)) {
            if (ServerPlayNetworking.canSend(player, HandholdBreakPayload.ID)) {
                ServerPlayNetworking.send(player, payload);
            }
        }
    }

    /**
     * Sends the full hand-hold state to one player only, and only when that player is in the
     * companion's world, wrapped through HandholdResyncPayload.fromState.
     */
    public static void sendHandholdResync(class_3222 player, CompanionEntity entity) {
        if (player == null || entity == null || entity.method_37908().method_8608()) {
            return;
        }
        if (player.method_51469() != entity.method_37908()) {
            return;
        }

        if (ServerPlayNetworking.canSend(player, HandholdResyncPayload.ID)) {
            ServerPlayNetworking.send(player, HandholdResyncPayload.fromState(createHandholdStatePayload(entity)));
        }
    }

    private static void registerHandholdResyncHooks() {
        // A player who starts tracking a companion gets both the hand-hold and emote state at
        // once.
        EntityTrackingEvents.START_TRACKING.register((trackedEntity, player) -> {
            if (trackedEntity instanceof CompanionEntity companion) {
                sendHandholdResync(player, companion);
                sendEmoteResync(player, companion);
            }
        });

        // Sends the "untracked" break notice straight to that one player, without the world checks
        // the other senders use.
        EntityTrackingEvents.STOP_TRACKING.register((trackedEntity, player) -> {
            if (trackedEntity instanceof CompanionEntity companion
                    && ServerPlayNetworking.canSend(player, HandholdBreakPayload.ID)) {
                ServerPlayNetworking.send(player, new HandholdBreakPayload(companion.method_5628(), "untracked"));
            }
        });

        // On join, the work is scheduled on the server and the player's companion, if
        // CompanionManager finds one, has its hand-hold and emote state sent to that player.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() ->
                CompanionManager.getFor(handler.method_32311()).ifPresent(companion -> {
                    sendHandholdResync(handler.method_32311(), companion);
                    sendEmoteResync(handler.method_32311(), companion);
                })
        ));
    }

    /**
     * Order matters: validation, which includes the range check, runs before the cooldown, so
     * rejected requests do not use up the cooldown. When hand holding is disabled the current
     * state is still sent after the rejection message.
     */
    private static void handleRequestHandhold(class_3222 player, RequestHandholdPayload payload) {
        CompanionEntity entity = validateHandholdTarget(player, payload.companionId(), true);
        if (entity == null) {
            return;
        }
        if (!consumeHandholdCooldown(player, payload.companionId())) {
            return;
        }
        if (CompanionEntity.isHandHoldingDisabledForNow()) {
            rejectHandhold(player, "disabled for now");
            sendHandholdState(entity);
            return;
        }

        entity.requestHandHolding(player, payload.preferLeftHand());
        sendHandholdState(entity);
    }

    /**
     * Release skips the range check so a player can let go from any distance, and it passes USER
     * as the break reason.
     */
    private static void handleReleaseHandhold(class_3222 player, ReleaseHandholdPayload payload) {
        CompanionEntity entity = validateHandholdTarget(player, payload.companionId(), false);
        if (entity == null) {
            return;
        }
        if (!consumeHandholdCooldown(player, payload.companionId())) {
            return;
        }

        entity.releaseHandHolding(player, HoldBreakReason.USER, true);
        sendHandholdState(entity);
    }

    /**
     * Checks in order: the id resolves in the player's world to a CompanionEntity for which
     * method_5805 is true, the same world, ownership, then optional range. The first failure sends
     * its reason to the player and returns null.
     */
    private static CompanionEntity validateHandholdTarget(class_3222 player, int companionId, boolean requireRange) {
        class_1297 entity = player.method_51469().method_8469(companionId);
        if (!(entity instanceof CompanionEntity companion) || !companion.method_5805()) {
            rejectHandhold(player, "invalid companion");
            return null;
        }
        if (companion.method_37908() != player.method_51469()) {
            rejectHandhold(player, "wrong dimension");
            return null;
        }
        UUID ownerUuid = companion.getOwnerUuid();
        // A companion with no owner UUID passes this check for any player.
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
     * Removes every hand-hold cooldown key that starts with the UUID and a colon, so it only
     * matches keys whose method_5845 text equals that UUID's string form, and drops the
     * memory-clear cooldown.
     */
    public static void clearForPlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        String prefix = playerUuid + ":";
        NEXT_HANDHOLD_REQUEST_AT.keySet().removeIf(key -> key.startsWith(prefix));
        NEXT_CLEAR_MEMORY_AT.remove(playerUuid);
    }

    /**
     * Returns true and starts a new window when allowed. Example: an accepted call at now 1000
     * stores 1350; a call at 1200 returns false without extending it, and one at 1350 returns
     * true.
     */
    private static boolean consumeHandholdCooldown(class_3222 player, int companionId) {
        long now = System.currentTimeMillis();
        String key = player.method_5845() + ":" + companionId;
        Long nextAllowed = NEXT_HANDHOLD_REQUEST_AT.get(key);
        if (nextAllowed != null && nextAllowed > now) {
            return false;
        }
        NEXT_HANDHOLD_REQUEST_AT.put(key, now + HANDHOLD_REQUEST_COOLDOWN_MILLIS);
        return true;
    }

    private static void rejectHandhold(class_3222 player, String reason) {
        player.method_7353(class_2561.method_43470("Hand holding request rejected: " + reason + "."), true);
    }

    /**
     * Without an online owner, the stored hand-holding owner id is used and both anchor and target
     * fall back to the companion's own position from method_19538.
     */
    private static HandholdStatePayload createHandholdStatePayload(CompanionEntity entity) {
        class_3222 owner = entity.getOwner();
        UUID ownerUuid = entity.getOwnerUuid();
        int ownerId = owner == null ? entity.getHandHoldingOwnerId() : owner.method_5628();
        class_243 coarseAnchor = owner == null ? entity.method_19538() : entity.getHandHoldingCoarseAnchor(owner);
        class_243 targetRoot = owner == null ? entity.method_19538() : entity.getHandHoldingTarget(owner);
        HandholdRuntimeState state = entity.getHandholdRuntimeState();

        // The phase is sent as its ordinal, so reordering the phase enum changes the numbers that
        // receivers read.
        return new HandholdStatePayload(
                entity.method_5628(),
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
     * A HashSet so the owner is not added twice when they are already tracking the companion.
     */
    private static Set<class_3222> trackingRecipients(CompanionEntity entity, class_3222 owner) {
        Set<class_3222> recipients = new HashSet<>(PlayerLookup.tracking(entity));
        if (owner != null) {
            recipients.add(owner);
        }
        return recipients;
    }

    private static String sanitizeMessage(String message) {
        return sanitize(message, 500);
    }

    private static String sanitize(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        String cleaned = value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "")
                .replaceAll("\\s+", " ")
                .trim();
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength).trim();
        }
        return cleaned;
    }
}
