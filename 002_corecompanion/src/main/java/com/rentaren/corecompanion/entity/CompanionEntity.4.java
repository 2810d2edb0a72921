package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.affection.AffectionConsentService;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1314;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_4050;
import net.minecraft.class_8111;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> CAT_EXPRESSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Boolean> HAND_HOLD_SPRINTING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final int SHOULDER_SWIM_CARRY_GRACE_TICKS = 14;

    private final CompanionActionController actionController;
    private UUID ownerUuid;
    private boolean shoulderCarryConsentPending;
    private int shoulderSwimCarryGraceTicks;
    private boolean playerLeadAttachPending;
    private boolean chokerKnownAttached;

    private Float smoothedHandholdYaw;

    public void setCatExpression(CompanionExpression expression) {
        // The tracked value is written only on the server; client calls are ignored.
        if (expression == null || this.method_73183().method_8608()) {
            return;
        }
        // When cat features are off, any expression other than neutral is forced to neutral
        // instead of being ignored, so an earlier cat expression is cleared.
        if (!CoreCompanionMod.config().catFeaturesEnabled() && expression != CompanionExpression.NEUTRAL) {
            this.method_5841().method_12778(CAT_EXPRESSION, CompanionExpression.NEUTRAL.id());
            return;
        }
        this.method_5841().method_12778(CAT_EXPRESSION, expression.id());
    }

    public boolean method_29920() {
        return true;
    }

    public class_243 method_29919() {
        return new class_243(0.0, this.method_17682() * 0.84, 0.0);
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        if (CoreCompanionMod.config().companionCreativeModeEnabled()
                && !source.method_49708(class_8111.field_42347)
                && !source.method_49708(class_8111.field_44869)) {
            return false;
        }
        if (source.method_49708(class_8111.field_42342)) {
            this.method_5855(this.method_5748());
            return false;
        }
        boolean damaged = super.method_64397(world, source, amount);
        // Reactions fire only for real damage that she survives. Blocked hits, zero-amount hits
        // and killing blows are skipped.
        if (damaged && amount > 0.0F && this.method_5805()) {
            PassiveReactionService.damaged(this, source, amount);
        }
        return damaged;
    }

    public int getHandHoldingOwnerId() { return this.method_5841().method_12789(HAND_HOLDING_OWNER_ID); }
    public HoldPhase getHandholdPhase() { return HoldPhase.byId(this.method_5841().method_12789(HAND_HOLD_PHASE)); }
    public HoldBreakReason getLastHandholdBreakReason() { return HoldBreakReason.byId(this.method_5841().method_12789(HAND_HOLD_BREAK_REASON)); }
    public HandholdRuntimeState getHandholdRuntimeState() {
        return new HandholdRuntimeState(
                this.getHandholdPhase(),
                this.getLastHandholdBreakReason(),
                this.method_5841().method_12789(HAND_HOLD_TENSION),
                this.method_5841().method_12789(HAND_HOLD_LEFT_HAND),
                this.method_5841().method_12789(HAND_HOLD_RECOVERING),
                this.method_5841().method_12789(HAND_HOLD_CONTACT_ERROR),
                this.method_5841().method_12789(HAND_HOLD_STRIDE_SPEED),
                this.method_5841().method_12789(HAND_HOLD_CORRECTION_STRENGTH),
                this.method_5841().method_12789(HAND_HOLD_SPRINTING),
                this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE),
                this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION)
        );
    }
    public int getHandholdContactMode() { return this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE); }
    public float getSmoothedHandholdTension() { return this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION); }
    public class_243 getHandHoldingTarget(class_1657 owner) { return this.computeTargetRoot(owner, this.currentHandholdYaw(owner)); }
    public class_243 getHandHoldingCoarseAnchor(class_1657 owner) { return this.getCoarseHolderAnchor(owner, this.currentHandholdYaw(owner)); }
    public float getHandholdYawForAnchor(class_1657 owner) { return this.currentHandholdYaw(owner); }
    /**
     * Until a smoothed yaw exists, the owner's raw yaw is used, so anchors are defined even before
     * the first smoothing step.
     */
    private float currentHandholdYaw(class_1657 owner) { return this.smoothedHandholdYaw != null ? this.smoothedHandholdYaw.floatValue() : owner.method_73188(); }

    public class_243 getShoulderCarryTarget(class_1657 owner) {
        return this.getShoulderCarryTarget(owner, owner.method_73189(), this.shoulderCarryYaw(owner));
    }

    public class_243 getShoulderCarryTarget(class_1657 owner, class_243 ownerPos, float yaw) {
        if (this.isShoulderSwimCarryPose(owner)) {
            return this.shoulderCarryTarget(owner, 0.0, 1.05, 1.1, 0.26, ownerPos, yaw);
        }
        return this.shoulderCarryTarget(owner, 0.0, 0.3, 0.56, -0.16666666666666666, ownerPos, yaw);
    }

    /**
     * The physics target differs from the shown target. Outside the swim pose it uses no back
     * offset and the owner's body-facing yaw instead of head yaw, so collision and position
     * tracking can follow the body while rendering follows the head.
     */
    private class_243 getShoulderCarryPhysicsTarget(class_1657 owner) {
        if (this.isShoulderSwimCarryPose(owner)) {
            return this.shoulderCarryTarget(owner, 0.0, 0.85, 1.18, 0.28, owner.method_73189(), this.shoulderCarryYaw(owner));
        }
        return this.shoulderCarryTarget(owner, 0.0, 0.0, 1.18, 0.0, owner.method_73189(), owner.method_73188());
    }

    public boolean isShoulderSwimCarryPose(class_1657 owner) {
        return this.isShoulderCarried()
                && owner != null
                && this.method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE);
    }

    /**
     * The swim pose gets a grace window. Swimming or crawling with horizontal speed sets 14 ticks.
     * While the owner is still in or under water and moving, the pose holds until those ticks run
     * out. Stopping, or leaving the water, drops it at once. This keeps the pose from flickering
     * when the swim state toggles for a tick.
     */
    private void updateShoulderSwimCarryPose(class_1657 owner) {
        if (owner == null || !this.isShoulderCarried()) {
            this.shoulderSwimCarryGraceTicks = 0;
            this.setShoulderSwimCarryPose(false);
            return;
        }
        // This is a squared horizontal speed, so 0.003 is roughly 0.055 blocks per tick.
        boolean horizontalMotion = owner.method_18798().method_37268() > 0.003;
        boolean swimPose = owner.method_18376() == class_4050.field_18079 || owner.method_5681();
        if (swimPose && horizontalMotion) {
            this.shoulderSwimCarryGraceTicks = SHOULDER_SWIM_CARRY_GRACE_TICKS;
            this.setShoulderSwimCarryPose(true);
        } else if (horizontalMotion && (owner.method_5799() || owner.method_5869()) && this.shoulderSwimCarryGraceTicks > 0) {
            this.shoulderSwimCarryGraceTicks--;
            this.setShoulderSwimCarryPose(true);
        } else {
            this.shoulderSwimCarryGraceTicks = 0;
            this.setShoulderSwimCarryPose(false);
        }
    }

    /**
     * The tracked value is written only when it changes, so an unchanged pose is not marked dirty
     * and re-synced every tick.
     */
    private void setShoulderSwimCarryPose(boolean active) {
        if (this.method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE) != active) {
            this.method_5841().method_12778(SHOULDER_SWIM_CARRY_POSE, active);
        }
    }

    private float shoulderCarryYaw(class_1657 owner) {
        return owner.method_5791();
    }

    /**
     * These are unit vectors from the yaw. At yaw 0, right is (-1, 0) and back is (0, -1). Height
     * is the owner's height times heightFactor plus verticalOffset. For example, with height 1.8,
     * factor 0.56 and offset -1/6, the point sits about 0.84 above ownerPos.
     */
    private class_243 shoulderCarryTarget(class_1657 owner, double sideOffset, double backOffset, double heightFactor, double verticalOffset, class_243 ownerPos, float yaw) {
        double yawRadians = Math.toRadians(yaw);
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double backX = Math.sin(yawRadians);
        double backZ = -Math.cos(yawRadians);
        return ownerPos.method_1031(rightX * sideOffset + backX * backOffset, owner.method_17682() * heightFactor + verticalOffset, rightZ * sideOffset + backZ * backOffset);
    }

    /**
     * This builds one prompt line. Each section is separated by "; ", and the recent event is
     * appended on its own line only when it is not blank.
     */
    public String describePhysicalState(class_3222 player) {
        StringBuilder state = new StringBuilder("Companion physical state: ");
        this.appendVitals(state);
        state.append("; ");
        if (this.hasChokerAttachedForPrompt()) {
            state.append("choker/lead is attached");
            if (this.method_60953()) {
                state.append(", so she is currently being led");
            } else {
                state.append(", because the player recently put it on");
            }
        } else {
            state.append("not currently wearing an attached choker/lead");
        }
        state.append("; ");
        if (this.isHoldingHands()) {
            if (this.getHandHoldingOwnerId() == player.method_5628()) {
                state.append("currently holding the player's hand");
            } else {
                state.append("currently holding someone else's hand");
            }
            state.append(" with phase ").append(this.getHandholdPhase().name().toLowerCase());
            state.append(" and tension ").append(String.format(Locale.ROOT, "%.2f", this.method_5841().method_12789(HAND_HOLD_TENSION))).append(" blocks");
        } else {
            state.append("not currently holding hands");
            if (this.getHandholdPhase() == HoldPhase.BREAKING) {
                state.append("; hand hold is breaking because ").append(this.getLastHandholdBreakReason().name().toLowerCase());
            }
        }
        state.append("; ");
        if (this.isPlayerLeadAttachedTo(player)) {
            state.append("currently has a lead/choker attached to the player and may tug them back if they go too far, but the tug should not damage them");
        } else if (this.playerLeadAttachPending) {
            state.append("currently walking up to attach a lead/choker to the player");
        } else {
            state.append("not currently leading the player");
        }
        state.append("; ");
        if (this.isShoulderCarried()) {
            if (this.getShoulderCarryOwnerId() == player.method_5628()) {
                if (this.isShoulderSwimCarryPose(player)) {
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
        if (this.isBedCuddlingWith(player)) {
            if (this.getBedCuddleMode() == BedCuddleMode.SHARED_BED) {
                state.append("currently sharing one bed with the player from the opposite side");
            } else {
                state.append("currently sleeping beside the player with cuddle position ").append(this.getBedCuddleMode().displayName());
            }
        } else {
            state.append("not currently bed cuddling");
        }
        String recent = this.recentCompanionEventForPrompt();
        if (!recent.isBlank()) {
            state.append("\nRecent companion event: ").append(recent);
        }
        return state.toString();
    }

    /**
     * The remembered flag covers a choker that was just put on but is not yet seen as leashed.
     */
    private boolean hasChokerAttachedForPrompt() {
        return this.chokerKnownAttached || this.method_60953();
    }

    /**
     * Health percent divides by max health; a max health of 0 would give NaN or infinity in the
     * text. Hunger is shown out of a fixed 20. Hunger of 6 or less reads as hungry, 7 to 12 as
     * peckish. Air is listed only when below the maximum.
     */
    private void appendVitals(StringBuilder state) {
        float health = this.method_6032();
        float maxHealth = this.method_6063();
        int healthPct = Math.round(health / maxHealth * 100.0F);
        state.append(String.format(Locale.ROOT, "health %.1f/%.1f (%d%%)", health, maxHealth, healthPct));
        int hunger = this.getCompanionHunger();
        state.append(", hunger ").append(hunger).append('/').append(20);
        if (hunger <= 6) {
            state.append(" (hungry)");
        } else if (hunger <= 12) {
            state.append(" (peckish)");
        }
        int air = this.method_5669();
        int maxAir = this.method_5748();
        if (air < maxAir) {
            state.append(", air ").append(air).append('/').append(maxAir);
            if (this.method_5869()) {
                state.append(" (underwater, drowning soon)");
            }
        }
        if (this.method_5809()) {
            state.append(", ON FIRE");
        }
        if (this.method_32314()) {
            state.append(", freezing");
        }
        Collection<class_1293> activeEffects = this.method_6026();
        if (!activeEffects.isEmpty()) {
            state.append(", effects: ");
            boolean first = true;
            for (class_1293 effect : activeEffects) {
                if (!first) {
                    state.append(", ");
                }
                String effectName = effect.method_5579().comp_349().method_5560().getString();
                state.append(effectName.toLowerCase(Locale.ROOT));
                first = false;
            }
        }
    }

    /** index 0 = 10x health, 1 = 10x max health, 2 = hunger, 3 = max hunger, 4 = air, 5 = max air. */
    public class_3913 createHealthPropertyDelegate() {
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

            // The values are read-only: writes from the client are dropped.
            @Override
            public void method_17391(int index, int value) {
            }

            @Override
            public int method_17389() {
                // This must match the number of indexes handled above.
                return 6;
            }
        };
    }

    @Override
    protected class_1269 method_5992(class_1657 player, class_1268 hand) {
        class_1799 handStack = player.method_5998(hand);
        if (handStack.method_7960() && player.method_5715()) {
            if (this.method_73183().method_8608()) return class_1269.field_5812;
            if (player instanceof class_3222 serverPlayer) {
                InteractionHandler.openMenuFor(serverPlayer, this);
                return class_1269.field_52422;
            }
            return class_1269.field_52422;
        }
        if (handStack.method_7960()) {
            if (this.method_73183().method_8608()) return class_1269.field_5812;
            if (player instanceof class_3222 serverPlayer) {
                if (!this.isOwnedBy(player.method_5667())) {
                    player.method_7353(class_2561.method_43470(this.method_5476().getString() + " does not trust you enough to open her inventory yet."), true);
                    return class_1269.field_52422;
                }
                this.openInventoryFor(serverPlayer);
                return class_1269.field_52422;
            }
            return class_1269.field_52422;
        }
        return class_1269.field_5811;
    }

    private class_1269 toggleShoulderCarry(class_1657 player) {
        if (this.method_73183().method_8608()) return class_1269.field_5812;
        // A second use by the carrier puts her down; any other use starts a consent request
        // instead of lifting her at once.
        if (player instanceof class_3222 serverPlayer) {
            if (this.ownerUuid == null) {
                player.method_7353(class_2561.method_43470(this.method_5476().getString() + " does not trust you enough for that yet."), true);
                return class_1269.field_52422;
            }
            if (!this.isOwnedBy(player.method_5667())) {
                player.method_7353(class_2561.method_43470("Only " + this.method_5476().getString() + "'s owner can carry her."), true);
                return class_1269.field_52422;
            }
            if (this.isShoulderCarried()) {
                this.stopShoulderCarry(serverPlayer, true);
                return class_1269.field_52422;
            }
            this.requestShoulderCarry(serverPlayer);
            return class_1269.field_52422;
        }
        return class_1269.field_52422;
    }

    public boolean requestShoulderCarry(class_3222 player) {
        if (this.method_73183().method_8608() || player == null) return false;
        if (!this.canStartShoulderCarry(player, true)) return false;
        // Only one consent request may be open at a time; the flag is set before the request is
        // sent and cleared in the callback or when a carry starts.
        if (this.shoulderCarryConsentPending) {
            player.method_7353(class_2561.method_43470(this.method_5476().getString() + " is still deciding if she wants to be carried."), true);
            return false;
        }
        this.shoulderCarryConsentPending = true;
        this.rememberCompanionEvent("SHOULDER_CARRY_REQUESTED", "The player asked for permission to carry the companion on their shoulders.");
        player.method_7353(class_2561.method_43470("You ask " + this.method_5476().getString() + " if you can carry her."), true);
        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.SHOULDER_CARRY, decision -> {
            this.shoulderCarryConsentPending = false;
            // The consent answer arrives later, so everything checked at request time is checked
            // again here: either side may have died, changed world or lost ownership in between.
            // The pending flag is cleared first so a stale answer never blocks later requests.
            if (!this.method_5805() || !player.method_5805() || player.method_51469() != this.method_73183() || !this.isOwnedBy(player.method_5667())) {
                return;
            }
            this.sendCompanionConsentMessage(player, decision.message());
            if (decision.accepted() && this.startShoulderCarry(player)) {
                InteractionHandler.recordConsentedInteraction(player, this, "shoulder_carry");
            }
        });
        return true;
    }

    public boolean startShoulderCarry(class_3222 player) {
        if (this.method_73183().method_8608() || !this.method_5805()) return false;
        if (this.ownerUuid == null) {
            player.method_7353(class_2561.method_43470(this.method_5476().getString() + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!this.canStartShoulderCarry(player, true)) return false;
        // Starting a carry directly, without going through the consent callback, also clears any
        // open request so it cannot stay stuck.
        this.shoulderCarryConsentPending = false;
        // Everything that also positions or animates her is ended before the carry owner id is
        // written: bed cuddle, paired emote, hand holding, pathing and any lead. Otherwise two
        // systems would move her at once.
        if (this.isBedCuddlingWith(player)) this.stopBedCuddle();
        PairedEmoteLock.stopForPlayer(player);
        this.stopEmote();
        this.actionController.enterHandholdControl();
        this.method_5942().method_6340();
        this.clearHandHolding(player, "The player let go of the companion's hand to carry her on their shoulders.", false);
        // The lead is detached before she goes onto the shoulders, and the choker flag is cleared
        // with it so the prompt text stops reporting it as attached.
        if (this.method_60953()) {
            this.method_65894();
            this.chokerKnownAttached = false;
        }
        this.method_5875(true);
        this.field_5960 = true;
        // Air is refilled to the maximum so she starts the carry with full air, even if she was
        // underwater when picked up.
        this.method_5855(this.method_5748());
        this.method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, player.method_5628());
        // The swim pose is set before the first move so the first shoulder position already uses
        // the right offsets.
        this.updateShoulderSwimCarryPose(player);
        this.moveToShoulder(player);
        this.rememberCompanionEvent("SHOULDER_CARRY_STARTED", "The player picked the companion up onto their shoulders.");
        player.method_7353(class_2561.method_43470("You lift " + this.method_5476().getString() + " onto your shoulders."), true);
        PassiveReactionService.shoulderCarryStarted(this);
        return true;
    }

    private boolean canStartShoulderCarry(class_3222 player, boolean notify) {
        if (player == null || !this.method_5805()) return false;
        if (this.ownerUuid == null) {
            if (notify) player.method_7353(class_2561.method_43470(this.method_5476().getString() + " does not trust you enough for that yet."), true);
            return false;
        }
        if (!this.isOwnedBy(player.method_5667())) {
            if (notify) player.method_7353(class_2561.method_43470("Only " + this.method_5476().getString() + "'s owner can carry her."), true);
            return false;
        }
        if (this.isShoulderCarried()) {
            // A second request from the player already carrying her passes, so
            // requestShoulderCarry and startShoulderCarry can run again for the current carrier
            // without being refused.
            if (this.getShoulderCarryOwnerId() == player.method_5628()) return true;
            if (notify) player.method_7353(class_2561.method_43470(this.method_5476().getString() + " is already being carried by someone else."), true);
            return false;
        }
        if (player.method_51469() != this.method_73183()) {
            if (notify) player.method_7353(class_2561.method_43470(this.method_5476().getString() + " is not in the same world."), true);
            return false;
        }
        if (this.method_5765() || player.method_5765()) {
            if (notify) player.method_7353(class_2561.method_43470("You can't pick " + this.method_5476().getString() + " up while riding."), true);
            return false;
        }
        // Distance is compared squared, so 9.0 means a pick-up reach of 3 blocks; changing the
        // reach means squaring the new value.
        if (this.method_5858(player) > 9.0) {
            if (notify) player.method_7353(class_2561.method_43470(this.method_5476().getString() + " is too far away to pick up."), true);
            return false;
        }
        return true;
    }
}
