/*
 * Turns the companion's state into prompt text and screen values, and turns player clicks and
 * requests into owner-only actions: hand holding, shoulder carries and a lead she puts on the
 * player. Request methods set a pending flag and call AffectionConsentService.request with a
 * callback. That callback clears the flag, checks again that both entities and the ownership still
 * qualify, and only then starts the action. Carry and lead state is kept twice: in synced data
 * entries holding an entity id, where -1 means none, and in plain fields such as UUIDs, pending
 * flags and tick counters. The start, request and release methods reset these together. Starting
 * one action first tears down the ones it conflicts with.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.affection.AffectionConsentService;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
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
import net.minecraft.class_3913;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Companion entity. Owner-only hand holding and shoulder carries are explicit
 * consent requests that the companion can decline.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    /**
     * Synced entity id of the carrying player, or -1 once stopShoulderCarry runs. Carry checks
     * compare it with player.method_5628(), so they match by entity id, not by UUID.
     */
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    /**
     * Synced entity id of the player wearing her lead. It is -1 while she is still walking up to
     * attach it and after a release. A new lead is refused while either this id is at least 0 or
     * playerLeadOwnerUuid is non-null.
     */
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13327);
    /**
     * Read only by describePhysicalState, which prints it with two decimals as a distance in
     * blocks.
     */
    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class,
            class_2943.field_13320);

    /** Backpack storage; a released lead is returned here. */
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    /** Owns navigation, handhold control and the server path backend. */
    private final CompanionActionController actionController;
    /**
     * A null owner makes every carry, lead and hand-holding entry point refuse with the "does not
     * trust you enough" message.
     */
    private UUID ownerUuid;
    /**
     * Stays true from the moment a hand-holding request is sent until its decision callback runs;
     * any second request in that window is answered with "still thinking about it".
     */
    private boolean handHoldingConsentPending;
    /**
     * Blocks a second carry request while a decision is outstanding. The consent callback clears
     * it, and so does a successful startShoulderCarry.
     */
    private boolean shoulderCarryConsentPending;
    /** Grace ticks for the low swim/crawl carry pose. */
    private int shoulderSwimCarryGraceTicks;
    /**
     * True from requestPlayerLead until releasePlayerLead clears it. While it is set and no lead
     * is attached, the prompt and status text say she is walking up with the lead.
     */
    private boolean playerLeadAttachPending;
    /**
     * UUID of the lead wearer. requestPlayerLead sets it to null when a new walk-up starts and
     * re-stamps it when the lead is already attached.
     */
    private UUID playerLeadOwnerUuid;
    /** Set while a choker/lead is known to be attached. */
    private boolean chokerKnownAttached;
    /**
     * Set back to 0 both when a walk-up starts and on release.
     */
    private int playerLeadRepathTicks;
    /**
     * Set back to 0 on release, so a new lead starts with no cooldown left over.
     */
    private int playerLeadPullAlertCooldownTicks;
    /**
     * Starts true, and release restores it to true, so each new lead begins as if the player were
     * inside the soft range.
     */
    private boolean playerLeadWasInsideSoftRange = true;
    /**
     * Release clears its compliance window, so escape attempts are not carried over to a later
     * lead.
     */
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();

    /** Plain-English report of the companion's physical state for the prompt. */
    public String describePhysicalState(class_3222 player) {
        // Builds six sections joined by "; " in a fixed order: vitals, choker, hand holding, lead
        // on the player, carry and bed cuddle. A recent event, if any, follows on its own line.
        // For example: "health 15.0/20.0 (75%), hunger 9/20 (peckish); not currently wearing...".
        StringBuilder state = new StringBuilder("Companion physical state: ");
        appendVitals(state);
        state.append("; ");
        // The choker counts as attached when either the chokerKnownAttached flag or method_60953()
        // is true. Only method_60953() decides whether the text says she is being led or that the
        // player recently put it on.
        if (hasChokerAttachedForPrompt()) {
            state.append("choker/lead is attached");
            if (method_60953()) {
                state.append(", so she is currently being led");
            } else {
                state.append(", because the player recently put it on");
            }
        } else {
            state.append("not currently wearing an attached choker/lead");
        }
        state.append("; ");
        if (isHoldingHands()) {
            // The hand-holding owner is matched by entity id against this player. Any other holder
            // is reported only as "someone else".
            if (getHandHoldingOwnerId() == player.method_5628()) {
                state.append("currently holding the player's hand");
            } else {
                state.append("currently holding someone else's hand");
            }
            state.append(" with phase ").append(getHandholdPhase().name().toLowerCase(Locale.ROOT));
            state.append(" and tension ")
                    .append(String.format(Locale.ROOT, "%.2f", method_5841().method_12789(HAND_HOLD_TENSION)))
                    .append(" blocks");
        } else {
            state.append("not currently holding hands");
            // A break reason is printed only while she is not holding hands and the phase is still
            // BREAKING.
            if (getHandholdPhase() == HoldPhase.BREAKING) {
                state.append("; hand hold is breaking because ")
                        .append(getLastHandholdBreakReason().name().toLowerCase(Locale.ROOT));
            }
        }
        state.append("; ");
        // An attached lead takes priority over a pending walk-up, so pending is reported only when
        // the lead is not attached to this player.
        if (isPlayerLeadAttachedTo(player)) {
            state.append("currently has a lead/choker attached to the player and may tug them back if they go too far, but the tug should not damage them");
        } else if (playerLeadAttachPending) {
            state.append("currently walking up to attach a lead/choker to the player");
        } else {
            state.append("not currently leading the player");
        }
        state.append("; ");
        if (isShoulderCarried()) {
            if (getShoulderCarryOwnerId() == player.method_5628()) {
                // The swim or crawl pose is only checked when this player is the carrier. Another
                // carrier always gets the generic text.
                if (isShoulderSwimCarryPose(player)) {
                    state.append("currently clinging low to the player's back while they swim or crawl");
                } else {
                    state.append("currently being carried on the player's shoulders");
                }
            } else {
                state.append("currently being carried by someone else");
            }
        } else {
            state.append("not currently being carried");
        }
        state.append("; ");
        if (isBedCuddlingWith(player)) {
            if (getBedCuddleMode() == BedCuddleMode.SHARED_BED) {
                state.append("currently sharing one bed with the player from the opposite side");
            } else {
                state.append("currently sleeping beside the player with cuddle position ")
                        .append(getBedCuddleMode().displayName());
            }
        } else {
            state.append("not currently bed cuddling");
        }
        // A blank recent event adds nothing, so the returned text then ends with the bed-cuddle
        // section.
        String recent = recentCompanionEventForPrompt();
        if (!recent.isBlank()) {
            state.append("\nRecent companion event: ").append(recent);
        }
        return state.toString();
    }

    /**
     * True if the local flag or method_60953() holds. Both carry start and lead request clear the
     * flag when they call method_65894(), so the prompt stops reporting the choker.
     */
    private boolean hasChokerAttachedForPrompt() {
        return chokerKnownAttached || method_60953();
    }

    private void appendVitals(StringBuilder state) {
        float health = method_6032();
        float maxHealth = method_6063();
        // Health as a rounded percentage of the maximum; for example, 15 of 20 gives 75.
        int healthPct = Math.round(health / maxHealth * 100.0F);
        state.append(String.format(Locale.ROOT, "health %.1f/%.1f (%d%%)", Float.valueOf(health),
                Float.valueOf(maxHealth), Integer.valueOf(healthPct)));
        int hunger = getCompanionHunger();
        // The text always states 20 as the hunger maximum. At 6 or less it adds "hungry", from 7
        // to 12 "peckish", and above 12 nothing; hunger 9 gives "hunger 9/20 (peckish)".
        state.append(", hunger ").append(hunger).append('/').append(20);
        if (hunger <= 6) {
            state.append(" (hungry)");
        } else if (hunger <= 12) {
            state.append(" (peckish)");
        }
        int air = method_5669();
        int maxAir = method_5748();
        // Air is reported only when below its maximum. The drowning note is added only when
        // method_5869() also holds.
        if (air < maxAir) {
            state.append(", air ").append(air).append('/').append(maxAir);
            if (method_5869()) {
                state.append(" (underwater, drowning soon)");
            }
        }
        if (method_5809()) {
            state.append(", ON FIRE");
        }
        if (method_32314()) {
            state.append(", freezing");
        }
        Collection<class_1293> activeEffects = method_6026();
        if (!activeEffects.isEmpty()) {
            state.append(", effects: ");
            // The first flag puts ", " between effect names but not before the first one, so two
            // effects read "effects: a, b".
            boolean first = true;
            for (class_1293 effect : activeEffects) {
                if (!first) {
                    state.append(", ");
                }
                // Each effect contributes only its lowercased display name; amplifier and duration
                // are not included.
                state.append(((class_1291) effect.method_5579().comp_349()).method_5560().getString()
                        .toLowerCase(Locale.ROOT));
                first = false;
            }
        }
    }

    /** Health (scaled by 10), hunger and air values for the companion screen. */
    public class_3913 createHealthPropertyDelegate() {
        // Exposes six read-only ints. Index 0 is health ×10 and index 1 is max health ×10, so 19.5
        // becomes 195. Index 2 is hunger, index 3 is max hunger, index 4 is air floored at 0 and
        // index 5 is max air floored at 1. Any other index reads 0.
        return new class_3913() {
            @Override
            public int method_17390(int index) {
                return switch (index) {
                    case 0 -> Math.round(CompanionEntity.this.method_6032() * 10.0F);
                    case 1 -> Math.round(CompanionEntity.this.method_6063() * 10.0F);
                    case 2 -> CompanionEntity.this.getCompanionHunger();
                    case 3 -> CompanionEntity.this.getMaxCompanionHunger();
                    case 4 -> Math.max(0, CompanionEntity.this.method_5669());
                    case 5 -> Math.max(1, CompanionEntity.this.method_5748());
                    default -> 0;
                };
            }

            @Override
            public void method_17391(int index, int value) {
            }

            @Override
            public int method_17389() {
                return 6;
            }
        };
    }

    /**
     * An empty hand while the player meets method_5715() opens the menu. An empty hand otherwise
     * opens the backpack, but only for the owner. A held item returns field_5811 and does nothing
     * here. On the side where method_8608() is true, both empty-hand paths return field_5812
     * before any server logic runs.
     */
    @Override
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 handStack = player.method_5998(hand);
        if (handStack.method_7960() && player.method_5715()) {
            if (method_37908().method_8608()) {
                return class_1269.field_5812;
            }
            // A player that is not a class_3222 still gets field_52422, but nothing is opened.
            if (player instanceof class_3222 serverPlayer) {
                InteractionHandler.openMenuFor(serverPlayer, this);
                return class_1269.field_52422;
            }
            return class_1269.field_52422;
        }
        if (handStack.method_7960()) {
            if (method_37908().method_8608()) {
                return class_1269.field_5812;
            }
            if (player instanceof class_3222 serverPlayer) {
                if (!isOwnedBy(player.method_5667())) {
                    player.method_7353(class_2561.method_43470(method_5476().getString()
                            + " does not trust you enough to open her inventory yet."), true);
                    return class_1269.field_52422;
                }
                openInventoryFor(serverPlayer);
                return class_1269.field_52422;
            }
            return class_1269.field_52422;
        }
        return class_1269.field_5811;
    }

    /**
     * Owner-only toggle. If she is already carried, this puts her down beside the player;
     * otherwise it sends a consent request instead of lifting her straight away.
     */
    private class_1269 toggleShoulderCarry(class_1657 player) {
        if (method_37908().method_8608()) {
            return class_1269.field_5812;
        }
        if (player instanceof class_3222 serverPlayer) {
            if (ownerUuid == null) {
                player.method_7353(class_2561.method_43470(method_5476().getString()
                        + " does not trust you enough for that yet."), true);
                return class_1269.field_52422;
            }
            if (!isOwnedBy(player.method_5667())) {
                player.method_7353(class_2561.method_43470("Only " + method_5476().getString()
                        + "'s owner can carry her."), true);
                return class_1269.field_52422;
            }
            if (isShoulderCarried()) {
                stopShoulderCarry(serverPlayer, true);
                return class_1269.field_52422;
            }
            requestShoulderCarry(serverPlayer);
            return class_1269.field_52422;
        }
        return class_1269.field_52422;
    }

    /**
     * Returns true once the request is sent, not once she is carried. The carry itself starts
     * later, in the callback, after a decision.
     */
    public boolean requestShoulderCarry(class_3222 player) {
        if (method_37908().method_8608() || player == null) {
            return false;
        }
        // The same checks as the start path, with messages shown. They pass early if she is
        // already carried by this same player, so only the pending flag can stop a repeat request.
        if (!canStartShoulderCarry(player, true)) {
            return false;
        }
        if (shoulderCarryConsentPending) {
            player.method_7353(class_2561.method_43470(method_5476().getString()
                    + " is still deciding if she wants to be carried."), true);
            return false;
        }
        shoulderCarryConsentPending = true;
        rememberCompanionEvent("SHOULDER_CARRY_REQUESTED",
                "The player asked for permission to carry the companion on their shoulders.");
        player.method_7353(class_2561.method_43470("You ask " + method_5476().getString() + " if you can carry her."),
                true);
        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.SHOULDER_CARRY,
                decision -> {
                    // The flag is cleared before the checks below, so a decision that gets
                    // discarded still allows a new request.
                    shoulderCarryConsentPending = false;
                    // The decision arrives after a delay, so life, world and ownership are checked
                    // again. If any of them changed, the decision is dropped without a message.
                    if (!method_5805() || !player.method_5805() || player.method_51469() != method_37908()
                            || !isOwnedBy(player.method_5667())) {
                        return;
                    }
                    sendCompanionConsentMessage(player, decision.message());
                    // startShoulderCarry checks everything again. An accepted decision can still
                    // fail, for example if the player walked more than three blocks away, and the
                    // interaction is recorded only when the carry really started.
                    if (decision.accepted() && startShoulderCarry(player)) {
                        InteractionHandler.recordConsentedInteraction(player, this, "shoulder_carry");
                    }
                });
        return true;
    }

    /**
     * Lifts her with no consent step. First it clears conflicting state in order: bed cuddle,
     * paired emote, own emote, controller put into handhold mode, navigation stopped, hand hold
     * cleared and an attached choker removed. Then it sets the carry flags, refills air to its
     * maximum, writes the carrier's entity id and finally updates the pose and position on the
     * shoulder.
     */
    public boolean startShoulderCarry(class_3222 player) {
        if (method_37908().method_8608() || !method_5805()) {
            return false;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString()
                    + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!canStartShoulderCarry(player, true)) {
            return false;
        }
        shoulderCarryConsentPending = false;
        if (isBedCuddlingWith(player)) {
            stopBedCuddle();
        }
        PairedEmoteLock.stopForPlayer(player);
        stopEmote();
        actionController.enterHandholdControl();
        method_5942().method_6340();
        clearHandHolding(player, "The player let go of the companion's hand to carry her on their shoulders.",
                false);
        // Removing the choker also clears the local flag, so the prompt no longer reports a choker
        // while she is carried.
        if (method_60953()) {
            method_65894();
            chokerKnownAttached = false;
        }
        method_5875(true);
        field_5960 = true;
        method_5855(method_5748());
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, player.method_5628());
        updateShoulderSwimCarryPose(player);
        moveToShoulder(player);
        rememberCompanionEvent("SHOULDER_CARRY_STARTED", "The player picked the companion up onto their shoulders.");
        player.method_7353(class_2561.method_43470("You lift " + method_5476().getString() + " onto your shoulders."),
                true);
        PassiveReactionService.shoulderCarryStarted(this);
        return true;
    }

    /**
     * Checks run in a fixed order: player and life, owner set, caller is owner, existing carry,
     * same world, nobody riding, distance. The first failure sends its message only when notify is
     * true. The 9.0 limit is compared to method_5858, whose square root playerLeadStatus prints as
     * blocks, so this is a 3-block reach.
     */
    private boolean canStartShoulderCarry(class_3222 player, boolean notify) {
        if (player == null || !method_5805()) {
            return false;
        }
        if (ownerUuid == null) {
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString()
                        + " does not trust you enough for that yet."), true);
            }
            return false;
        }
        if (!isOwnedBy(player.method_5667())) {
            if (notify) {
                player.method_7353(class_2561.method_43470("Only " + method_5476().getString()
                        + "'s owner can carry her."), true);
            }
            return false;
        }
        if (isShoulderCarried()) {
            // A carry already held by this player passes at once, skipping the world, riding and
            // distance checks.
            if (getShoulderCarryOwnerId() == player.method_5628()) {
                return true;
            }
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString()
                        + " is already being carried by someone else."), true);
            }
            return false;
        }
        if (player.method_51469() != method_37908()) {
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString()
                        + " is not in the same world."), true);
            }
            return false;
        }
        if (method_5765() || player.method_5765()) {
            if (notify) {
                player.method_7353(class_2561.method_43470("You can't pick " + method_5476().getString()
                        + " up while riding."), true);
            }
            return false;
        }
        if (method_5858(player) > 9.0D) {
            if (notify) {
                player.method_7353(class_2561.method_43470(method_5476().getString()
                        + " is too far away to pick up."), true);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns false with no message if she is not carried. Otherwise it undoes the carry state:
     * carrier id set to -1, grace ticks and swim pose reset, handhold control exited, motion,
     * velocity and the field_6017 value zeroed, flags reversed and air refilled.
     */
    public boolean stopShoulderCarry(class_3222 player, boolean moveBesidePlayer) {
        if (!isShoulderCarried()) {
            return false;
        }
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
        shoulderSwimCarryGraceTicks = 0;
        setShoulderSwimCarryPose(false);
        actionController.exitHandholdControl(false);
        setHandholdMotionState(0.0D, 0.0D, 0.0D, false);
        method_5875(false);
        field_5960 = false;
        method_5977(false);
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6017 = 0.0D;
        method_5855(method_5748());
        field_6007 = true;
        // She is moved beside the player only when asked to and when both are in the same world.
        // Her yaw is the player's plus 180, so a player at yaw 90 leaves her at 270. That same yaw
        // is copied into every rotation field so they all agree.
        if (moveBesidePlayer && player != null && player.method_51469() == method_37908()) {
            class_243 dropPos = findShoulderDropPos(player);
            float yaw = player.method_43078() + 180.0F;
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
        // A null player is allowed; the state is still reset and the event recorded, and only the
        // chat message is skipped.
        if (player != null) {
            player.method_7353(class_2561.method_43470("You put " + method_5476().getString() + " down."), true);
        }
        PassiveReactionService.shoulderCarryStopped(this);
        return true;
    }

    /**
     * Starts a walk-up to put a lead on the owner. It returns true in two cases: a walk-up
     * started, or a lead already on this player was re-stamped. It refuses if any lead state
     * exists for someone else or if her inventory has no lead slot.
     */
    public boolean requestPlayerLead(class_3222 player) {
        if (method_37908().method_8608() || player == null || !method_5805()) {
            return false;
        }
        if (ownerUuid == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString()
                    + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString()
                    + "'s owner can ask her to lead them."), true);
            return false;
        }
        // Writes the player's UUID and current entity id again. playerLeadStatus reports
        // "reconnecting" whenever the synced id differs from the player's entity id.
        if (isPlayerLeadAttachedTo(player)) {
            playerLeadOwnerUuid = player.method_5667();
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead on you."),
                    true);
            return true;
        }
        // Either piece of lead state alone is enough to block a new lead, even if the other is
        // already cleared.
        if (getPlayerLeadOwnerId() >= 0 || playerLeadOwnerUuid != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead attached."),
                    true);
            return false;
        }
        if (findLeadSlot() == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString()
                    + " needs a lead in her inventory first."), true);
            return false;
        }
        // Clears conflicting activity before walking over: the controller stops, any hand hold is
        // released as AI_OVERRIDE, any carry ends with her set down beside the player, and any
        // choker is removed.
        actionController.stop();
        if (isHoldingHands()) {
            releaseHandHolding(player, HoldBreakReason.AI_OVERRIDE, false);
        }
        if (isShoulderCarried()) {
            stopShoulderCarry(player, true);
        }
        if (method_60953()) {
            method_65894();
            chokerKnownAttached = false;
        }
        // Only the pending flag is set here. The UUID and the synced id stay empty until the lead
        // is actually attached.
        playerLeadAttachPending = true;
        playerLeadOwnerUuid = null;
        playerLeadRepathTicks = 0;
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        rememberCompanionEvent("PLAYER_LEAD_REQUESTED",
                "The companion started walking up to put a lead/choker on the player.");
        player.method_7353(class_2561.method_43470(method_5476().getString()
                + " starts walking over with a lead."), true);
        return true;
    }

    /**
     * Checks ownership only when both a player and an owner exist, so a null player can always
     * release. All lead fields are reset and navigation stopped before the activity test, so even
     * a call that returns false leaves the lead state cleared.
     */
    public boolean releasePlayerLead(class_3222 player, boolean returnLeadToCompanion) {
        if (method_37908().method_8608()) {
            return false;
        }
        if (player != null && ownerUuid != null && !isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString()
                    + "'s owner can release this lead."), true);
            return false;
        }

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
        // A lead item goes back only if a lead was actually attached, not if she was still walking
        // up, and only when the world is a class_3218. Whatever addStack cannot fit into the 27
        // slots is dropped in the world through method_5775.
        if (returnLeadToCompanion && wasActive && method_37908() instanceof class_3218 world) {
            class_1799 leftover = backpackInventory.addStack(new class_1799(class_1802.field_8719));
            if (!leftover.method_7960()) {
                method_5775(world, leftover);
            }
        }
        rememberCompanionEvent("PLAYER_LEAD_RELEASED", "The companion released the lead/choker from the player.");
        if (player != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " releases the lead from you."),
                    true);
        }
        return true;
    }

    /**
     * The distance is the square root of method_5858. The 4.0-block pull threshold is fixed text
     * here; for example, 5.3 blocks reads "Distance 5.3 blocks; pull starts after 4.0."
     */
    public String playerLeadStatus(class_3222 player) {
        if (isPlayerLeadAttachedTo(player)) {
            if (getPlayerLeadOwnerId() != player.method_5628()) {
                return method_5476().getString() + " still has the lead on you and is reconnecting it.";
            }
            double distance = Math.sqrt(method_5858(player));
            return String.format(Locale.ROOT,
                    "%s has you on a lead. Distance %.1f blocks; pull starts after %.1f.",
                    method_5476().getString(), Double.valueOf(distance), Double.valueOf(4.0D));
        }
        if (playerLeadAttachPending) {
            return method_5476().getString() + " is walking up to put the lead on you.";
        }
        return method_5476().getString() + " does not have a lead on you.";
    }

    /**
     * Owner-only toggle that starts hand holding at once, with no consent request, using her
     * stored hand preference. When the config disables hand holding, it drops any current hold and
     * refuses.
     */
    private class_1269 toggleHandHolding(class_1657 player) {
        if (method_37908().method_8608()) {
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
            player.method_7353(class_2561.method_43470(method_5476().getString()
                    + " does not trust you enough for that yet."), true);
            return class_1269.field_52422;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString()
                    + "'s owner can hold hands with her."), true);
            return class_1269.field_52422;
        }
        if (isHoldingHands()) {
            // A player that is not a class_3222 falls back to getOwner() as the one whose hold is
            // cleared.
            clearHandHolding(player instanceof class_3222 serverPlayer ? serverPlayer : getOwner(),
                    "The player just let go of the companion's hand.", true);
            player.method_7353(class_2561.method_43470("You let go of " + method_5476().getString() + "'s hand."), true);
            return class_1269.field_52422;
        }
        // Other player types get field_52422, but no hand holding starts.
        if (player instanceof class_3222 serverPlayer) {
            startPhysicalHandHolding(serverPlayer, getPersistentLeftHandPreference());
            return class_1269.field_52422;
        }
        return class_1269.field_52422;
    }

    /**
     * Like the carry request, it returns field_52422 at once and acts later in the callback. A
     * null preferLeftHand is resolved to her stored preference only when the decision arrives.
     */
    public class_1269 requestHandHolding(class_3222 player, Boolean preferLeftHand) {
        if (method_37908().method_8608()) {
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
            player.method_7353(class_2561.method_43470(method_5476().getString()
                    + " does not trust you enough for that yet."), true);
            return class_1269.field_52422;
        }
        if (!isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString()
                    + "'s owner can hold hands with her."), true);
            return class_1269.field_52422;
        }
        // If this player already holds her hand, the call acts as a toggle and releases with
        // reason USER. If someone else holds it, the call refuses without changing anything.
        if (isHoldingHands()) {
            if (getHandHoldingOwnerId() == player.method_5628()) {
                releaseHandHolding(player, HoldBreakReason.USER, true);
                player.method_7353(class_2561.method_43470("You let go of " + method_5476().getString() + "'s hand."),
                        true);
            } else {
                player.method_7353(class_2561.method_43470(
                        method_5476().getString() + " is already holding someone else's hand."), true);
            }
            return class_1269.field_52422;
        }
        if (handHoldingConsentPending) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " is still thinking about it."),
                    true);
            return class_1269.field_52422;
        }
        handHoldingConsentPending = true;
        player.method_7353(class_2561.method_43470("You ask " + method_5476().getString() + " to hold hands."), true);
        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.HAND_HOLDING, decision -> {
            handHoldingConsentPending = false;
            // Unlike the carry callback, this one does not check that both are in the same world
            // before starting the hold.
            if (!method_5805() || !player.method_5805() || !isOwnedBy(player.method_5667())) {
                return;
            }
            sendCompanionConsentMessage(player, decision.message());
            boolean leftHand = preferLeftHand == null ? getPersistentLeftHandPreference() : preferLeftHand;
            // startPhysicalHandHolding can still fail after an accepted decision; the interaction
            // is recorded only when it succeeds.
            if (decision.accepted() && startPhysicalHandHolding(player, leftHand)) {
                InteractionHandler.recordConsentedInteraction(player, this, "hand_hold");
            }
        });
        return class_1269.field_52422;
    }

}
