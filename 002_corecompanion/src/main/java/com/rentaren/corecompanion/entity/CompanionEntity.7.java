package com.rentaren.corecompanion.entity;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionPathBackend;
import com.rentaren.corecompanion.action.UnreachableThreatTracker;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.mood.CompanionMoodStance;
import com.rentaren.corecompanion.mood.MoodStance;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.planner.PlannerInventory;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import com.rentaren.corecompanion.screen.CompanionInventoryScreenHandler;
import java.util.UUID;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;
import net.minecraft.class_5354;
import net.minecraft.class_5418;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    /**
     * Synced entity id of the player currently on her lead; -1 means no lead target is bound this
     * session.
     */
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Synced game tick when the last attack swing began, read on the client to animate the swing.
     */
    private static final class_2940<Integer> ATTACK_SWING_TICK =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Synced emote id; an empty string means no emote is playing, so null is never stored.
     */
    private static final class_2940<String> EMOTE_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private final CompanionEmoteController emoteController;
    final VillageBehavior villageBehavior;
    private final AffectionController affection;
    private final EatingController eatingController;
    private UUID ownerUuid;
    private boolean baritoneActive;
    private int waterSwimPoseTicks;
    private boolean ownerInventoryOpen;
    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private boolean chokerKnownAttached;
    private boolean wasLeashedLastTick;
    private boolean leashStateInitialized;
    private int leashStateSettleTicks;
    private int selfCareCheckTicks;
    private int foodCooldownTicks;
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    /**
     * Starts true so the first tick outside four blocks counts as a fresh yank.
     */
    private boolean playerLeadWasInsideSoftRange = true;
    private boolean staying = false;
    private boolean suppressInventoryReactions;

    /**
     * Keeps the off-hand shield raised only while a hostile threat is within five blocks,
     * and lowers it otherwise or when no shield is held.
     */
    private void updateShieldStance(class_3218 world) {
        boolean usingShield = method_6115() && method_6030().method_31574(class_1802.field_8255);
        if (!method_5998(class_1268.field_5810).method_31574(class_1802.field_8255)) {
            // A raised shield is lowered when the off hand no longer holds one.
            if (usingShield) method_6021();
            return;
        }
        boolean threatened = hostileWithinShieldRange(world);
        // The shield is raised only when not already using an item, so an active use of something
        // else is not replaced.
        if (threatened && !method_6115()) method_6019(class_1268.field_5810);
        else if (!threatened && usingShield) method_6021();
    }

    private boolean hostileWithinShieldRange(class_3218 world) {
        class_238 box = method_5829().method_1014(5.0D);
        class_3222 owner = getOwner();
        return !world.method_8390(class_1588.class, box, mob -> mob.method_5805()
                && !mob.method_7325() && isHostileThreat(mob, this, owner)).isEmpty();
    }

    /** Asks the planner to craft a replacement pickaxe; false without an owner. */
    public boolean craftReplacementMiningTool() {
        class_3222 owner = getOwner();
        return owner != null && PlannerInventory.craftReplacementPickaxe(this, owner);
    }

    /** Records the current game tick as the start of an attack swing. */
    public void markAttackSwing() {
        method_5841().method_12778(ATTACK_SWING_TICK, (int) method_73183().method_75260());
    }

    /** Returns 0..1 swing progress over the eight ticks after the last swing. */
    public float attackSwingProgress(float partialTick) {
        // Elapsed ticks from the synced swing start; negative values after a time reset and
        // anything at eight or later give no swing.
        int elapsed = (int) method_73183().method_75260() - method_5841().method_12789(ATTACK_SWING_TICK);
        if (elapsed < 0 || elapsed >= 8) return 0.0F;
        // partialTick smooths the animation between ticks, e.g. elapsed 3 and partial 0.5 give
        // 0.4375; the result is clamped to 0..1.
        float progress = (elapsed + partialTick) / 8.0F;
        return progress < 0.0F ? 0.0F : progress > 1.0F ? 1.0F : progress;
    }

    /** Leaves her strongest tool/weapon in the main hand; server side only. */
    public void equipBestWeaponForCombat() {
        if (method_73183().method_8608()) return;
        autoEquipBestMainHand();
    }

    /**
     * Swaps the best-scoring backpack item into the equipment main-hand slot, moving the
     * previous main-hand item into that backpack slot.
     */
    private void autoEquipBestMainHand() {
        // Borrowed main-hand items are returned first so the scoring sees her own held item.
        restoreBaritoneMainHandBorrows();
        class_1799 current = equipmentInventory.method_5438(4);
        double currentScore = CompanionEquipmentScoring.mainHandScore(current);
        InventorySlot bestSlot = null;
        double bestScore = currentScore;
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            class_1799 stack = backpackInventory.method_5438(slot);
            double score = CompanionEquipmentScoring.mainHandScore(stack);
            // A candidate must beat the best score by more than 0.05, so near-equal items do not
            // swap back and forth.
            if (score > bestScore + 0.05D) { bestScore = score; bestSlot = new InventorySlot(backpackInventory, slot, stack.method_7972()); }
        }
        if (bestSlot == null) return;
        // Copies are written so the two inventories never share one stack instance.
        class_1799 replacement = bestSlot.stack().method_7972(); class_1799 previous = current.method_7972();
        equipmentInventory.method_5447(4, replacement);
        bestSlot.inventory().method_5447(bestSlot.slot(), previous);
        rememberCompanionEvent("SELF_CARE_TOOL", "The companion equipped "
                + replacement.method_7964().getString() + " for work or defense.");
    }

    /**
     * When a hostile is close by, breaks off whatever she was doing and paths to the player,
     * or else to a remembered base in this dimension.
     */
    private boolean retreatFromNearbyThreats(class_3218 world) {
        class_238 box = method_5829().method_1009(10.0D, 5.0D, 10.0D);
        class_3222 retreatOwner = getOwner();
        boolean threatened = !world.method_8390(class_1588.class, box, mob -> mob.method_5805()
                && !mob.method_7325() && isHostileThreat(mob, this, retreatOwner)).isEmpty();
        if (!threatened) return false;
        class_3222 owner = getOwner();
        // The player is preferred only when alive and in this same world; otherwise a remembered
        // base is tried.
        if (owner != null && owner.method_51469() == world && owner.method_5805()) {
            goalTaskExecutor.cancel("retreating from danger");
            actionController.stop();
            actionController.startGoto(owner.method_24515());
            CompanionLineGenerator.speakIntent(owner, this,
                    "you are badly hurt, so you are falling back to them for safety");
            rememberCompanionEvent("SELF_CARE_RETREAT", "The companion retreated to the player while badly hurt.");
            return true;
        }
        class_2338 base = rememberedBaseInWorld(owner, world);
        if (base != null) {
            goalTaskExecutor.cancel("retreating from danger");
            actionController.stop();
            actionController.startGoto(base);
            if (owner != null) CompanionLineGenerator.speakIntent(owner, this,
                    "you are badly hurt and they are not close by, so you are pulling back to your remembered base");
            rememberCompanionEvent("SELF_CARE_RETREAT", "The companion retreated to a remembered base while badly hurt.");
            return true;
        }
        return false;
    }

    private class_2338 rememberedBaseInWorld(class_3222 owner, class_3218 world) {
        if (owner == null) return null;
        String dimensionId = world.method_27983().method_29177().toString();
        return CompanionPersistentMemory.findRememberedLocation(owner, "base")
                .filter(view -> view.dimension() == null || view.dimension().isBlank()
                || view.dimension().equals(dimensionId))
                .map(CompanionPersistentMemory.RememberedLocationView::pos)
                .orElse(null);
    }

    private float moodAdjustedRetreatRatio(float ratio) {
        float biased = ratio + CompanionMoodStance.currentProfile(this).retreatHealthRatioDelta();
        // Mood shifts the retreat threshold, which is then clamped to 0.10..0.70 of health; e.g.
        // 0.30 plus 0.50 gives 0.70.
        return Math.max(0.10F, Math.min(0.70F, biased));
    }

    private boolean isInProtectiveMood() {
        return CompanionMoodStance.current(this) == MoodStance.PROTECTIVE;
    }

    /** Pacifies neutral mobs unless they are actively targeting the player or this companion. */
    public static boolean isHostileThreat(class_1309 mob, CompanionEntity companion, class_3222 owner) {
        if (!(mob instanceof class_1588 hostile) || !hostile.method_5805() || hostile.method_7325()) return false;
        // These neutral kinds count as threats only while targeting this companion or the owner; a
        // null target means no threat.
        if (hostile instanceof class_5418 || hostile instanceof class_5354) {
            class_1309 their = hostile.method_5968();
            return their != null && (their == companion || their == owner);
        }
        return true;
    }

    /**
     * True when a living, reachable hostile within the radius of the player can see them.
     */
    private boolean ownerHasNearbyThreats(class_3218 world, double radius) {
        class_3222 owner = getOwner();
        if (owner == null || owner.method_51469() != world || !owner.method_5805()) return false;
        class_238 box = owner.method_5829().method_1009(radius, 5.0D, radius);
        // The box is a cube-ish query; the squared-distance check trims it to the radius sphere
        // horizontally.
        double maxDistanceSquared = radius * radius;
        return !world.method_8390(class_1588.class, box, mob -> mob.method_5805()
                && !mob.method_7325() && mob.method_5858(owner) <= maxDistanceSquared
                && isHostileThreat(mob, this, owner) && mob.method_6057(owner)
                && !UnreachableThreatTracker.isUnreachable(mob.method_5667())).isEmpty();
    }

    /** True while the village sleep routine is running. */
    public boolean isVillageSleepRoutineActive() {
        return villageBehavior.isSleepRoutineActive();
    }

    boolean hasActiveEatingProcess() {
        return eatingController.hasActiveProcess();
    }

    void setSuppressInventoryReactions(boolean suppress) {
        suppressInventoryReactions = suppress;
    }

    /** Moves the next self-care pass away while a meal is being eaten. */
    void extendSelfCareForEating() {
        // Only pushes the next check later; never shortens a longer wait.
        selfCareCheckTicks = Math.max(selfCareCheckTicks, 48);
    }

    /** Starts the food cooldown once a meal has ended. */
    void markEatingFinishedCooldown() {
        // Eighty ticks before eating again; self-care waits at least ten ticks.
        foodCooldownTicks = 80;
        selfCareCheckTicks = Math.max(selfCareCheckTicks, 10);
    }

    /** Lets the eating state machine drop leftovers into the world. */
    void dropEatenStack(class_3218 world, class_1799 stack) {
        method_5775(world, stack);
    }

    boolean hasBedCuddleOwner() {
        return affection.hasBedCuddleOwner();
    }

    private InventorySlot findBetterArmor(class_1304 equipmentSlot, double currentScore) {
        InventorySlot bestSlot = null;
        double bestScore = currentScore;
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            class_1799 stack = backpackInventory.method_5438(slot);
            double score = CompanionEquipmentScoring.armorScore(stack, equipmentSlot);
            // Armor needs only a 0.01 margin to count as better; returns null when nothing beats
            // the current score.
            if (score > bestScore + 0.01D) {
                bestScore = score;
                bestSlot = new InventorySlot(backpackInventory, slot, stack.method_7972());
            }
        }
        return bestSlot;
    }

    private static int equipmentIndex(class_1304 slot) {
        return switch (slot) {
            case field_6169 -> 0;
            case field_6174 -> 1;
            case field_6172 -> 2;
            case field_6166 -> 3;
            case field_6173 -> 4;
            case field_6171 -> 5;
            default -> -1;
        };
    }

    public boolean isStaying() {
        return staying;
    }

    public void setStaying(boolean staying) {
        this.staying = staying;
        if (staying) {
            method_5942().method_6340();
            clearBaritoneMovement();
            method_18799(class_243.field_1353);
            this.field_64356 = true;
            // A paired emote is stopped through the lock first; the local stop only runs if that
            // left her still emoting.
            if (isEmoting() && !"sit".equals(getEmoteId())) {
                PairedEmoteLock.stopForCompanion(this);
                if (isEmoting()) stopEmote();
            }
            // Restarts sit as a persistent emote when sit is not playing or when the current sit
            // has a timed end.
            if (!"sit".equals(getEmoteId()) || emoteController.emoteEndTick() >= 0L) {
                emoteController.startPersistentEmote("sit");
            }
        } else if ("sit".equals(getEmoteId())) {
            stopEmote();
        }
    }

    public String getEmoteId() {
        return method_5841().method_12789(EMOTE_ID);
    }

    void setEmoteId(String emoteId) {
        method_5841().method_12778(EMOTE_ID, emoteId == null ? "" : emoteId);
    }

    public void startEmote(String emoteId, int durationTicks) {
        emoteController.startEmote(emoteId, durationTicks);
    }

    public void stopEmote() {
        emoteController.stopEmote();
    }

    public boolean isEmoting() {
        String id = getEmoteId();
        return id != null && !id.isEmpty();
    }

    public int remainingEmoteTicks() {
        return emoteController.remainingEmoteTicks();
    }

    public void openInventoryFor(class_3222 player) {
        // Anyone may open the inventory of an unowned companion.
        if (!isOwnedBy(player.method_5667()) && ownerUuid != null) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can open her inventory."), true);
            return;
        }
        // Borrowed items and an in-progress meal are settled before the screen shows the
        // inventory.
        restoreBaritoneMainHandBorrows();
        eatingController.abortEatingForInventoryAccess();
        ownerInventoryOpen = true;
        player.method_17355(new ExtendedScreenHandlerFactory<Integer>() {
            @Override
            public Integer getScreenOpeningData(class_3222 p) {
                // The entity id is sent to the client so the screen handler can find this
                // companion.
                return CompanionEntity.this.method_5628();
            }

            @Override
            public class_2561 method_5476() {
                return CompanionEntity.this.method_5476();
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 inv, class_1657 p) {
                return new CompanionInventoryScreenHandler(syncId, inv, CompanionEntity.this);
            }
        });
    }

    /** Toggles shoulder carry on behalf of a player interaction. */
    public void toggleShoulderCarryFromInteraction(class_3222 player) {
        toggleShoulderCarry(player);
    }

    /**
     * Refills air while shoulder-carried or submerged, keeps the swim pose in sync, and floats
     * her upward when she idles underwater.
     */
    private void tickWaterSafety() {
        if (isShoulderCarried()) {
            // While carried, air is refilled every tick and no swim logic runs.
            method_5855(method_5748());
            return;
        }
        if (method_5869()) method_5855(method_5748());
        if (!method_5799()) {
            waterSwimPoseTicks = 0;
            // Out of water the swim flag and swim pose are reset so she does not stay in the
            // swimming pose on land.
            if (method_5681()) method_5796(false);
            if (method_18376() == class_4050.field_18079) method_18380(class_4050.field_18076);
            return;
        }

        method_5796(true);
        boolean activelyPathing = baritoneActive || !method_5942().method_6357();
        class_3222 owner = getOwner();
        boolean ownerInWater = owner != null && owner.method_5799() && owner.method_51469() == method_73183();
        boolean activelySwimming = activelyPathing || ownerInWater || method_18798().method_37268() > 0.005D;
        if (activelySwimming) {
            // Activity holds the swim pose for twelve ticks, then it decays one tick at a time
            // back to standing.
            waterSwimPoseTicks = 12;
        } else if (waterSwimPoseTicks > 0) {
            waterSwimPoseTicks--;
        }
        class_4050 desiredPose = waterSwimPoseTicks > 0 ? class_4050.field_18079 : class_4050.field_18076;
        if (method_18376() != desiredPose) {
            method_18380(desiredPose);
        }
        if (activelyPathing || ownerInWater) return;
        if (!method_5869()) return;
        class_243 velocity = method_18798();
        // When idle and submerged she is lifted by 0.08 per tick up to a rise of 0.22 so she
        // floats up.
        if (velocity.field_1351 < 0.22D) {
            method_18800(velocity.field_1352, Math.min(0.22D, velocity.field_1351 + 0.08D), velocity.field_1350);
            this.field_64356 = true;
        }
    }

    /**
     * Reacts only to physical leash state changes; once leashed, the choker counts as attached.
     */
    private void tickPhysicalStateAwareness() {
        boolean leashed = method_60953();
        // Attachment is sticky: dropping the lead later never clears this flag here.
        if (leashed) chokerKnownAttached = true;
        if (!leashStateInitialized) {
            // Deliberately ignore entity reconstruction; a lead saved on disk is not a fresh action.
            if (!leashed && leashStateSettleTicks++ < 5) return;
            leashStateInitialized = true;
            wasLeashedLastTick = leashed;
            return;
        }
        // Only a change from the previous tick triggers events, so a lead held across ticks reacts
        // once.
        if (leashed == wasLeashedLastTick) return;
        wasLeashedLastTick = leashed;
        if (leashed) {
            chokerKnownAttached = true;
            // Being led overrides staying, so the sit pose and stay flag are released first.
            setStaying(false);
            actionController.stop();
            rememberCompanionEvent("CHOKER_ATTACHED", "The companion is currently attached to a lead/choker and being led.");
            PassiveReactionService.chokerPutOn(this);
        } else {
            rememberCompanionEvent("LEAD_DROPPED", "The lead detached but the choker remains around the companion's neck.");
        }
    }

    /**
     * Keeps a player on the companion's lead: she follows them, pulls them back beyond four
     * blocks, alerts beyond six, and the lead snaps beyond 28 blocks.
     */
    private void tickPlayerLead() {
        if (!(method_73183() instanceof class_3218 world)) return;
        class_3222 owner = getOwner();
        if (playerLeadAttachPending) { tickPlayerLeadAttach(owner, world); return; }
        int playerId = getPlayerLeadOwnerId();
        if (playerId < 0 && playerLeadOwnerUuid == null) return;

        if (playerLeadPullAlertCooldownTicks > 0) playerLeadPullAlertCooldownTicks--;
        class_3222 player = playerLeadTarget(owner, playerId);
        if (player == null || player.method_14239() || player.method_51469() != world) {
            // Keep the owner UUID for rejoining. Temporary unloading should not eject the choker.
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
            method_5942().method_6340(); actionController.pathBackend().stop(this); return;
        }
        if (!player.method_5805() || !method_5805()) { releasePlayerLead(player, true); return; }
        // A rejoining player gets a new entity id, so a mismatch here means reattachment after a
        // reload or relog.
        if (getPlayerLeadOwnerId() != player.method_5628()) {
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628()); playerLeadWasInsideSoftRange = true;
            rememberCompanionEvent("PLAYER_LEAD_REATTACHED", "The player rejoined and the companion still has the lead/choker attached.");
            player.method_7353(class_2561.method_43470(method_5476().getString() + " still has the lead clipped onto you."), true);
        }
        playerLeadOwnerUuid = player.method_5667();
        maybeFirePraise(player);

        double distanceSquared = method_5858(player);
        // Compared in squared form to skip a square root; beyond 28 blocks the lead releases
        // without the forced flag.
        if (distanceSquared > 28.0D * 28.0D) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + "'s lead snapped because you got too far away."), true);
            recordEscapeAttempt(EscapeAttemptTracker.Kind.SNAP, player);
            releasePlayerLead(player, false);
            return;
        }
        method_5988().method_35111(player);
        double distance = Math.sqrt(distanceSquared);
        tickPlayerLeadFollow(player, distance);
        boolean insideSoftRange = distance <= 4.0D;
        if (distance > 4.0D) {
            // A yank is recorded only on the tick the player crosses from inside to outside four
            // blocks, not on every tick outside.
            if (playerLeadWasInsideSoftRange) recordEscapeAttempt(EscapeAttemptTracker.Kind.YANK, player);
            pullPlayerTowardCompanion(player, distance);
        }
        playerLeadWasInsideSoftRange = insideSoftRange;
        // Between four and six blocks the player is only pulled; the alert needs more than six.
        boolean hardLeadTension = distance > 6.0D;
        if (hardLeadTension) { alertPlayerLeadPull(player, distance); }
    }

    /** Follows the leading player, repathing every ten ticks and standing still when close to a resting player. */
    private void tickPlayerLeadFollow(class_3222 player, double distance) {
        CompanionPathBackend pathBackend = actionController.pathBackend();
        boolean playerMoving = horizontalSpeed(player.method_18798()) > 0.025D;
        // The counter is decremented every tick even when the resting branch returns, so it can go
        // negative before being reset.
        boolean repathDue = --playerLeadRepathTicks <= 0;
        // Within 2.25 blocks of a standing player she halts and the counter is zeroed, so the next
        // move repaths immediately.
        if (distance <= 2.25D && !playerMoving) {
            if (!pathBackend.isIdle(this)) pathBackend.stop(this);
            playerLeadRepathTicks = 0;
            return;
        }
        // An idle backend repaths at once even before the ten-tick interval has run out.
        if (!repathDue && !pathBackend.isIdle(this)) return;
        playerLeadRepathTicks = 10;
        pathBackend.startMovingTo(this, playerLeadFollowTarget(player, distance), 1.15D);
    }

    /** Aims a little behind a moving player when close, otherwise at the player's position. */
    private class_2338 playerLeadFollowTarget(class_3222 player, double distance) {
        if (distance > 4.0D) return player.method_24515();
        class_243 velocity = player.method_18798();
        double horizontalSpeed = horizontalSpeed(velocity);
        if (horizontalSpeed < 0.025D) return player.method_24515();
        // Velocity is normalised to a unit direction, so the target sits 1.35 blocks behind
        // regardless of speed; e.g. velocity (0.3, 0, 0.4) gives speed 0.5 and an offset of
        // (-0.81, -1.08).
        double trailX = player.method_23317() - (velocity.field_1352 / horizontalSpeed) * 1.35D;
        double trailZ = player.method_23321() - (velocity.field_1350 / horizontalSpeed) * 1.35D;
        return class_2338.method_49637(trailX, player.method_23318(), trailZ);
    }

    /**
     * Walks to the owner and clips the lead on once within reach; gives up if either of them
     * is gone or she no longer carries a lead.
     */
    private void tickPlayerLeadAttach(class_3222 owner, class_3218 world) {
        if (owner == null || !owner.method_5805() || owner.method_51469() != method_73183() || !method_5805()) {
            playerLeadAttachPending = false; method_5942().method_6340(); return;
        }
        if (findLeadSlot() == null) {
            playerLeadAttachPending = false; method_5942().method_6340();
            owner.method_7353(class_2561.method_43470(method_5476().getString() + " cannot put the lead on you because she is not carrying one anymore."), true);
            return;
        }
        method_5988().method_35111(owner);
        // Reach is 2.15 blocks, checked squared (about 4.62).
        if (method_5858(owner) <= 2.15D * 2.15D) attachPlayerLead(owner, world);
        else {
            // Repaths every ten ticks or as soon as the navigator goes idle, whichever comes
            // first.
            if (--playerLeadRepathTicks <= 0 || method_5942().method_6357()) {
                playerLeadRepathTicks = 10; method_5942().method_6335(owner, 1.15D);
            }
        }
    }
}
