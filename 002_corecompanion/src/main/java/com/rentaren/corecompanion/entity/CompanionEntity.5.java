package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionInventoryIntentService;
import com.rentaren.corecompanion.affection.AffectionConsentService;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_11372;
import net.minecraft.class_1262;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    private final CompanionEmoteController emoteController;
    private UUID ownerUuid;
    private boolean villageSpawned;
    private boolean villageMet;
    private String villageRole = "";
    private boolean assistClimbUp = true;
    private boolean assistClimbDown = true;
    private boolean assistStepUp = true;
    private boolean assistGapJump = true;
    private boolean assistBridgeSneak = true;
    private boolean assistAim = true;
    private boolean assistStepTypes = true;
    private boolean assistBridgeYaw = true;
    private boolean handHoldingConsentPending;
    private int shoulderSwimCarryGraceTicks;
    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private boolean chokerKnownAttached;
    private Float smoothedHandholdYaw;
    private Float prevOwnerBodyYaw;
    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    private boolean playerLeadWasInsideSoftRange = true;
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();

    public boolean stopShoulderCarry(class_3222 player, boolean moveBesidePlayer) {
        if (!isShoulderCarried()) {
            return false;
        }
        // -1 in a synced owner id means "none". The is-held checks compare against it, so clearing
        // it first makes the companion count as put down.
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
        shoulderSwimCarryGraceTicks = 0;
        setShoulderSwimCarryPose(false);
        actionController.exitHandholdControl(false);
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        method_5875(false);
        field_5960 = false;
        method_5977(false);
        method_5942().method_6340();
        // Velocity and fall distance are reset so the drop from the shoulder does not cause fall
        // damage.
        method_18799(class_243.field_1353);
        field_6017 = 0.0;
        method_5855(method_5748());
        field_64356 = true;
        // The companion is only moved beside a player in the same world. Otherwise it is released
        // where it is.
        if (moveBesidePlayer && player != null && player.method_51469() == method_73183()) {
            class_243 dropPos = findShoulderDropPos(player);
            // The companion faces opposite the player's yaw. Body, head and previous-tick
            // rotations are all set so the client does not interpolate a turn.
            float yaw = player.method_73188() + 180.0F;
            method_5808(dropPos.field_1352, dropPos.field_1351, dropPos.field_1350, yaw, 0.0F);
            method_36456(yaw);
            method_5636(yaw);
            method_5847(yaw);
            method_36457(0.0F);
            field_5982 = yaw;
            field_6220 = yaw;
            field_6259 = yaw;
            field_6004 = 0.0F;
        }
        rememberCompanionEvent("SHOULDER_CARRY_STOPPED", "The player put the companion back down.");
        if (player != null) {
            player.method_7353(class_2561.method_43470("You put " + method_5476().getString() + " down."), true);
        }
        PassiveReactionService.shoulderCarryStopped(this);
        return true;
    }

    public boolean requestPlayerLead(class_3222 player) {
        if (method_73183().method_8608() || player == null || !method_5805()) {
            return false;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can ask her to lead them."), true);
            return false;
        }
        // Re-requesting while already attached re-syncs both the stored UUID and the tracked
        // entity id, and reports success instead of failing as a duplicate.
        if (isPlayerLeadAttachedTo(player)) {
            playerLeadOwnerUuid = player.method_5667();
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead on you."), true);
            return true;
        }
        // Either the tracked entity id or the stored UUID means a lead is already in use. The UUID
        // alone can be set when the carrier id is not yet restored, such as after a load.
        if (getPlayerLeadOwnerId() >= 0 || playerLeadOwnerUuid != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead attached."), true);
            return false;
        }

        if (findLeadSlot() == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return false;
        }
        // Current actions, hand holding and shoulder carry are stopped before leading starts, so
        // the companion is never in two of these states at once.
        actionController.stop();
        if (isHoldingHands()) {
            releaseHandHolding(player, HoldBreakReason.AI_OVERRIDE, false);
        }
        if (isShoulderCarried()) {
            stopShoulderCarry(player, true);
        }
        // Any lead already on the companion itself is detached first, and the choker flag is
        // cleared to match.
        if (method_60953()) {
            method_65894();
            chokerKnownAttached = false;
        }
        // The lead is not attached here. A pending flag is set, and the UUID and tracked id stay
        // cleared until the companion reaches the player.
        playerLeadAttachPending = true;
        playerLeadOwnerUuid = null;
        playerLeadRepathTicks = 0;
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        rememberCompanionEvent("PLAYER_LEAD_REQUESTED", "The companion started walking up to put a lead/choker on the player.");
        player.method_7353(class_2561.method_43470(method_5476().getString() + " starts walking over with a lead."), true);
        return true;
    }

    public boolean releasePlayerLead(class_3222 player, boolean returnLeadToCompanion) {
        if (method_73183().method_8608()) {
            return false;
        }
        if (player != null && ownerUuid != null && !isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can release this lead."), true);
            return false;
        }

        // Capture both states before clearing so the caller learns whether anything was released.
        // Path and navigation are stopped even when nothing was active.
        boolean wasActive = getPlayerLeadOwnerId() >= 0 || playerLeadOwnerUuid != null;
        boolean wasPending = playerLeadAttachPending;
        playerLeadAttachPending = false;
        playerLeadOwnerUuid = null;
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        playerLeadWasInsideSoftRange = true;
        escapeAttempts.clearComplianceWindow();
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        method_5942().method_6340();
        actionController.pathBackend().stop(this);
        if (!wasActive && !wasPending) {
            return false;
        }

        // The lead item goes back to the backpack only if one was actually attached, not when the
        // attach was still pending. Anything that does not fit is dropped at the companion.
        if (returnLeadToCompanion && wasActive && method_73183() instanceof class_3218 world) {
            class_1799 leftover = backpackInventory.addStack(new class_1799(class_1802.field_8719));
            if (!leftover.method_7960()) {
                method_5775(world, leftover);
            }
        }
        rememberCompanionEvent("PLAYER_LEAD_RELEASED", "The companion released the lead/choker from the player.");
        if (player != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " releases the lead from you."), true);
        }
        return true;
    }

    public String playerLeadStatus(class_3222 player) {
        if (isPlayerLeadAttachedTo(player)) {
            if (getPlayerLeadOwnerId() != player.method_5628()) {
                // The lead belongs to this player, but the tracked carrier id has not been restored yet.
                return method_5476().getString() + " still has the lead on you and is reconnecting it.";
            }
            // method_5858 gives the squared distance, so the square root turns it into blocks.
            double distance = Math.sqrt(method_5858(player));
            return String.format(Locale.ROOT,
                    "%s has you on a lead. Distance %.1f blocks; pull starts after %.1f.",
                    method_5476().getString(), distance, 4.0);
        }
        if (playerLeadAttachPending) {
            return method_5476().getString() + " is walking up to put the lead on you.";
        }
        return method_5476().getString() + " does not have a lead on you.";
    }

    /**
     * The client side only returns a pass-through result. Ownership and config checks are done on
     * the server.
     */
    private class_1269 toggleHandHolding(class_1657 player) {
        if (method_73183().method_8608()) {
            return class_1269.field_5812;
        }
        if (!CoreCompanionMod.config().handHoldingEnabled()) {
            if (isHoldingHands()) {
                clearHandHolding();
            }
            player.method_7353(class_2561.method_43470("Hand holding is disabled in CoreCompanion config."), true);
            return class_1269.field_52422;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
            return class_1269.field_52422;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can hold hands with her."), true);
            return class_1269.field_52422;
        }
        // When the interacting player is not a server player, the release is credited to the
        // owner.
        if (isHoldingHands()) {
            clearHandHolding(player instanceof class_3222 serverPlayer ? serverPlayer : getOwner(),
                    "The player just let go of the companion's hand.", true);
            player.method_7353(class_2561.method_43470("You let go of " + method_5476().getString() + "'s hand."), true);
            return class_1269.field_52422;
        }
        if (player instanceof class_3222 serverPlayer) {
            startPhysicalHandHolding(serverPlayer, getPersistentLeftHandPreference());
            return class_1269.field_52422;
        }
        return class_1269.field_52422;
    }

    public class_1269 requestHandHolding(class_3222 player, Boolean preferLeftHand) {
        if (method_73183().method_8608()) {
            return class_1269.field_5812;
        }
        if (!CoreCompanionMod.config().handHoldingEnabled()) {
            if (isHoldingHands()) {
                clearHandHolding();
            }
            player.method_7353(class_2561.method_43470("Hand holding is disabled in CoreCompanion config."), true);
            return class_1269.field_52422;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
            return class_1269.field_52422;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can hold hands with her."), true);
            return class_1269.field_52422;
        }
        if (isHoldingHands()) {
            if (getHandHoldingOwnerId() == player.method_5628()) {
                releaseHandHolding(player, HoldBreakReason.USER, true);
                player.method_7353(class_2561.method_43470("You let go of " + method_5476().getString() + "'s hand."), true);
            } else {
                player.method_7353(class_2561.method_43470(method_5476().getString() + " is already holding someone else's hand."), true);
            }
            return class_1269.field_52422;
        }
        // Only one consent request can be outstanding. The flag is cleared in the callback on
        // every outcome, before the liveness and ownership checks.
        if (handHoldingConsentPending) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " is still thinking about it."), true);
            return class_1269.field_52422;
        }

        handHoldingConsentPending = true;
        player.method_7353(class_2561.method_43470("You ask " + method_5476().getString() + " to hold hands."), true);
        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.HAND_HOLDING,
                decision -> {
                    handHoldingConsentPending = false;
                    // The decision may come back later. The companion or player may have died or
                    // ownership may have changed, so the state is checked again before acting.
                    if (!method_5805() || !player.method_5805() || !isOwnedBy(player.method_5667())) {
                        return;
                    }
                    sendCompanionConsentMessage(player, decision.message());
                    boolean leftHand = preferLeftHand == null ? getPersistentLeftHandPreference() : preferLeftHand;
                    if (decision.accepted() && startPhysicalHandHolding(player, leftHand)) {
                        InteractionHandler.recordConsentedInteraction(player, this, "hand_hold");
                    }
                });
        return class_1269.field_52422;
    }

    public boolean releaseHandHolding(class_3222 player,
                                      HoldBreakReason reason,
                                      boolean react) {
        if (method_73183().method_8608()) {
            return false;
        }
        // Even with no hold in progress, the state is re-sent so a client that is out of sync sees
        // the release.
        if (!isHoldingHands()) {
            CoreCompanionNetworking.sendHandholdState(this);
            return false;
        }
        if (player != null && !isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can let go."), true);
            return false;
        }
        // A null player means a system release, so the owner is used for messages and reactions.
        class_3222 owner = player == null ? getOwner() : player;
        breakHandhold(reason, owner, handholdBreakDetail(reason), react);
        return true;
    }

    public boolean startAiHandholding(class_3222 player, Boolean preferLeftHand, String recentInteraction) {
        if (method_73183().method_8608() || player == null) {
            return false;
        }
        boolean leftHand = preferLeftHand == null ? getPersistentLeftHandPreference() : preferLeftHand;
        if (!canStartHandhold(player)) {
            return false;
        }
        startHandHolding(player, leftHand);
        if (isHoldingHands() && recentInteraction != null && !recentInteraction.isBlank()) {
            rememberCompanionEvent("HAND_HOLDING_STARTED", recentInteraction);
        }
        // Success means a hold exists and belongs to this player. startHandHolding can return
        // without holding, for example when the config disables it.
        return isHoldingHands() && getHandHoldingOwnerId() == player.method_5628();
    }

    public boolean releaseAiHandholding(class_3222 player, HoldBreakReason reason, String recentInteraction) {
        if (method_73183().method_8608() || !isHoldingHands()) {
            return false;
        }
        breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason, player, recentInteraction, true);
        return !isHoldingHands();
    }

    public boolean startPhysicalHandHolding(class_3222 player, boolean preferLeftHand) {
        if (method_73183().method_8608() || player == null) {
            return false;
        }
        if (!CoreCompanionMod.config().handHoldingEnabled()) {
            player.method_7353(class_2561.method_43470("Hand holding is disabled in CoreCompanion config."), true);
            return false;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can hold hands with her."), true);
            return false;
        }
        // A hold that already exists with the same player counts as success. With another player
        // it does not.
        if (isHoldingHands()) {
            return getHandHoldingOwnerId() == player.method_5628();
        }
        if (!canStartHandhold(player)) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " can't hold hands safely from here."), true);
            return false;
        }
        // A direct physical start overrides any outstanding consent request.
        handHoldingConsentPending = false;
        return startHandHolding(player, preferLeftHand);
    }

    private boolean startHandHolding(class_3222 player) {
        return startHandHolding(player, getPersistentLeftHandPreference());
    }

    /**
     * Preconditions are checked again here because the AI path calls this without the checks done
     * in startPhysicalHandHolding.
     */
    private boolean startHandHolding(class_3222 player, boolean preferLeftHand) {
        if (!CoreCompanionMod.config().handHoldingEnabled() || isHoldingHands() || !isOwnedBy(player.method_5667())) {
            return false;
        }
        if (!canStartHandhold(player)) {
            return false;
        }
        // Shoulder carry is ended before hand holding, because both modes drive the same handhold
        // control.
        if (isShoulderCarried()) {
            stopShoulderCarry(player, true);
        }

        // All synced handhold fields are reset together so the client never mixes state from an
        // earlier hold. The break reason defaults to USER until a real break sets it.
        actionController.enterHandholdControl();
        method_5942().method_6340();
        method_5875(false);
        field_5960 = false;
        setPersistentLeftHandPreference(preferLeftHand);
        method_5841().method_12778(HAND_HOLDING_OWNER_ID, player.method_5628());
        method_5841().method_12778(HAND_HOLD_LEFT_HAND, preferLeftHand);
        method_5841().method_12778(HAND_HOLD_TENSION, 0.0F);
        method_5841().method_12778(HAND_HOLD_RECOVERING, false);
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
        // The yaw smoothing is seeded with the player's current yaw so the first ticks do not snap
        // the companion around.
        smoothedHandholdYaw = player.method_73188();
        prevOwnerBodyYaw = player.method_73188();
        dragErrorTicks = 0;
        dragCalmTicks = 0;
        reacquireTicksRemaining = 0;
        method_5841().method_12778(HAND_HOLD_CONTACT_MODE, 0);
        method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0F);
        setHandholdPhase(HoldPhase.ATTACHING);
        ensurePersistentHandholdPreferences();
        setPersistentHandholdOwner(player.method_5667());
        rememberCompanionEvent("HAND_HOLDING_STARTED", "The player started holding the companion's hand.");
        player.method_7353(class_2561.method_43470("You hold " + method_5476().getString() + "'s hand."), true);
        PassiveReactionService.handHoldingStarted(this);
        CoreCompanionNetworking.sendHandholdState(this);
        return true;
    }

    @Override
    public boolean method_71002(class_1297 entity) {
        // Players other than the owner are refused here. Non-player entities fall through to the
        // default check.
        if (entity instanceof class_1657 player && !isOwnedBy(player.method_5667())) {
            return false;
        }
        return super.method_71002(entity);
    }

    @Override
    protected void method_5652(class_11372 view) {
        super.method_5652(view);
        if (ownerUuid != null) {
            view.method_71469("Owner", ownerUuid.toString());
        }
        // Flags are only written when set.
        if (villageSpawned) {
            view.method_71472("VillageSpawned", true);
        }
        if (villageMet) {
            view.method_71472("VillageMet", true);
        }
        if (villageRole != null && !villageRole.isBlank()) {
            view.method_71469("VillageRole", villageRole);
        }
        String skinVariant = getSkinVariant();
        if (!skinVariant.isBlank()) {
            view.method_71469("SkinVariant", skinVariant);
        }
        view.method_71465("CompanionHunger", getCompanionHunger());
        String buildPalette = getSelectedBuildBlocksData();
        if (!buildPalette.isEmpty()) {
            view.method_71469("SelectedBuildBlocks", buildPalette);
        }
        String gatherTargets = getGatherTargetsData();
        if (!gatherTargets.isEmpty()) {
            view.method_71469("GatherTargets", gatherTargets);
        }
        view.method_71469("CatExpression", getCatExpression().serializedName());
        // The choker and assist flags are always written, including false, because the assist
        // flags default to true and an omitted key would not restore false.
        view.method_71472("ChokerAttached", chokerKnownAttached);
        view.method_71472("AssistClimbUp", assistClimbUp);
        view.method_71472("AssistClimbDown", assistClimbDown);
        view.method_71472("AssistStepUp", assistStepUp);
        view.method_71472("AssistGapJump", assistGapJump);
        view.method_71472("AssistBridgeSneak", assistBridgeSneak);
        view.method_71472("AssistAim", assistAim);
        view.method_71472("AssistStepTypes", assistStepTypes);
        view.method_71472("AssistBridgeYaw", assistBridgeYaw);
        if (isStaying()) {
            view.method_71472("Staying", true);
        }
        // Only the sit emote is persisted.
        if (isEmoting() && "sit".equals(getEmoteId())) {
            view.method_71469("EmoteId", getEmoteId());
            // -1 = indefinite (no end tick) — never save it as 1 tick.
            view.method_71465("EmoteRemainingTicks",
                    emoteController.emoteEndTick() < 0L ? -1 : Math.max(1,
                            (int) (emoteController.emoteEndTick() - method_73183().method_75260())));
        }
        // Without a stored UUID, fall back to the currently tracked lead target.
        UUID savedPlayerLeadOwner = playerLeadOwnerUuid;
        // If the lead owner UUID has not been set yet but a tracked owner entity id exists, the
        // UUID is taken from that live player, so a lead attached this session survives a save
        // before the UUID is stored.
        if (savedPlayerLeadOwner == null && getPlayerLeadOwnerId() >= 0) {
            class_3222 playerLeadTarget = playerLeadTarget(getOwner(), getPlayerLeadOwnerId());
            if (playerLeadTarget != null) {
                savedPlayerLeadOwner = playerLeadTarget.method_5667();
            }
        }
        if (savedPlayerLeadOwner != null) {
            view.method_71469("PlayerLeadOwner", savedPlayerLeadOwner.toString());
        }
        // Backpack and equipment are written as separate lists keyed by name, so slot indexes are
        // kept within each inventory.
        CompanionInventoryIntentService.write(this, view);
        class_1262.method_5426(view.method_71461("Backpack"), backpackInventory.getHeldStacks());
        class_1262.method_5426(view.method_71461("Equipment"), equipmentInventory.getHeldStacks());
    }
}
