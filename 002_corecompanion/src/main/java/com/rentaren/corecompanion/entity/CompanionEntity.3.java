package com.rentaren.corecompanion.entity;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.reaction.AngerReactionService;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1314;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

import software.bernie.geckolib.animatable.GeoEntity;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<String> OWNER_UUID_SYNC =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<Integer> CAT_EXPRESSION =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> COMPANION_HUNGER =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<String> SKIN_VARIANT =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<String> VILLAGE_ROLE =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<String> SELECTED_BUILD_BLOCK =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<String> GATHER_TARGETS =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<Boolean> IS_MINING_BLOCK =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> IS_EATING_FOOD =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> PLACING_TICKS =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> EATING_BITE_INDEX =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Tick offsets of the three bites in one eating run; EATING_BITE_INDEX is clamped into this
     * array's bounds, so adding a bite here widens the valid index range.
     */
    static final int[] EATING_BITE_TICKS = {10, 24, 38};

    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    final VillageBehavior villageBehavior;
    private final AffectionController affection;
    private final EatingController eatingController;
    private UUID ownerUuid;
    private boolean villageSpawned;
    private boolean villageMet;
    private String villageRole = "";
    private boolean baritoneActive;
    private long throwawayHotUntilAge = Long.MIN_VALUE;
    private boolean shoulderCarryConsentPending;
    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    private boolean playerLeadWasInsideSoftRange = true;
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();
    private long retaliationCooldownExpiresMillis = 0L;

    private void faceMovementDirection() {
        if (method_5765()
                || isShoulderCarried()
                || isHoldingHands()
                || isLeadingPlayer()
                || hasBedCuddleOwner()
                || baritoneActive) {
            return; // riding, carried, held, leading, cuddling or moved by Baritone
        }
        class_243 velocity = method_18798();
        double horizontalSpeedSquared = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
        // 0.000625 is 0.025 squared, so the body only turns while it moves faster than 0.025
        // blocks per tick across the ground; below that, noise in the velocity would jitter the
        // yaw.
        if (horizontalSpeedSquared < 0.0006250000000000001) {
            return;
        }
        // atan2(-x, z) converts the horizontal velocity into a yaw in degrees, with +z giving 0
        // and -x giving 90.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-velocity.field_1352, velocity.field_1350));
        // Moves 55% of the remaining angle toward the target each call, taking the short way
        // around the 360-degree wrap, so turning eases in over a few ticks.
        float yaw = class_3532.method_17821(0.55F, method_36454(), targetYaw);
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0F);
    }

    public CompanionInventory getEquipmentInventory() {
        return equipmentInventory;
    }

    public CompanionInventory getBackpackInventory() {
        return backpackInventory;
    }

    public CompanionActionController getActionController() {
        return actionController;
    }

    public GoalTaskExecutor getGoalTaskExecutor() {
        return goalTaskExecutor;
    }

    /**
     * True while the companion is executing something: a player-ordered action or a planned
     * goal task.
     */
    public boolean isBusyWithAction() {
        return actionController.isBusy() || goalTaskExecutor.isRunning();
    }

    public int getCompanionHunger() {
        // Clamped to 0..20 on read, so an out-of-range synced value never reaches callers.
        return Math.max(0, Math.min(20, method_5841().method_12789(COMPANION_HUNGER)));
    }

    public int getMaxCompanionHunger() {
        return 20;
    }

    /** True when the companion is topped up on both health and hunger. */
    public boolean doesNotNeedFood() {
        // The 0.001 slack keeps float rounding in health from reporting "needs food" at full
        // health.
        return method_6032() >= method_6063() - 0.001F && getCompanionHunger() >= getMaxCompanionHunger();
    }

    // Carried-food queries delegate to EatingController.

    /** The carried food that eating would use. */
    public class_1799 carriedFoodPreview(class_2960 preferredItemId) {
        return eatingController.carriedFoodPreview(preferredItemId);
    }

    public boolean isEatingFood() {
        return method_5841().method_12789(IS_EATING_FOOD);
    }

    public int getEatingBiteIndex() {
        return class_3532.method_15340(method_5841().method_12789(EATING_BITE_INDEX), 0, EATING_BITE_TICKS.length - 1);
    }

    /** Eats carried food right away. */
    public EatResult eatFoodNow(class_2960 preferredItemId) {
        return eatingController.eatFoodNow(preferredItemId);
    }

    /** Starts eating carried food; playerRequested marks an order from the player. */
    public EatResult beginEatingFood(class_2960 preferredItemId, boolean playerRequested) {
        return eatingController.beginEatingFood(preferredItemId, playerRequested);
    }

    /** Cancels eating that is in progress. */
    public boolean cancelEatingFood(String reason) {
        return eatingController.cancelEatingFood(reason);
    }

    public String takeLastEatingResultMessage() {
        return eatingController.takeLastEatingResultMessage();
    }

    public EatingCompletion takeLastEatingResult() {
        return eatingController.takeLastEatingResult();
    }

    /** Lets other AI/control systems break the hand-hold before they take over movement. */
    public void breakHandholdForMovementControl(HoldBreakReason reason) {
        breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason);
    }

    public void setOwner(class_3222 owner) {
        villageBehavior.stopSleep();
        assignOwnerUuid(owner.method_5667());
        setPersistentHandholdOwner(ownerUuid);
    }

    public boolean isVillageSpawned() {
        return villageSpawned;
    }

    public void setVillageSpawned(boolean villageSpawned) {
        this.villageSpawned = villageSpawned;
    }

    public boolean hasBeenMet() {
        return villageMet;
    }

    public void markVillageMet() {
        if (villageMet) {
            return;
        }
        villageMet = true;
        method_5971();
    }

    public String getVillageRole() {
        // The synced value wins when it is not blank, so a client, which only sees synced data,
        // gets the role the server set; the field is the fallback.
        String trackedRole = method_5841().method_12789(VILLAGE_ROLE);
        if (trackedRole != null && !trackedRole.isBlank()) {
            return trackedRole;
        }
        return villageRole == null ? "" : villageRole;
    }

    public void setVillageRole(String villageRole) {
        // Stored trimmed and never null, and the same value is pushed into synced data so both
        // sides agree.
        this.villageRole = villageRole == null ? "" : villageRole.trim();
        method_5841().method_12778(VILLAGE_ROLE, this.villageRole);
    }

    public boolean isUnownedVillageCandidate() {
        return villageSpawned && ownerUuid == null;
    }

    public String getSkinVariant() {
        String variant = method_5841().method_12789(SKIN_VARIANT);
        return variant == null ? "" : variant;
    }

    public void setSkinVariant(String skinVariant) {
        method_5841().method_12778(SKIN_VARIANT, skinVariant == null ? "" : skinVariant.trim());
    }

    /** Raw ';'-separated ids of the blocks selected for building. */
    public String getSelectedBuildBlocksData() {
        String raw = method_5841().method_12789(SELECTED_BUILD_BLOCK);
        return raw == null ? "" : raw;
    }

    /** Replaces the build-block selection wholesale; values over 30000 characters clear it. */
    public void setSelectedBuildBlocksData(String raw) {
        // Anything null or longer than 30000 characters becomes an empty selection rather than
        // being stored in part.
        method_5841().method_12778(SELECTED_BUILD_BLOCK,
                raw == null || raw.length() > 30000 ? "" : raw);
    }

    public List<String> getSelectedBuildBlockIds() {
        String raw = getSelectedBuildBlocksData();
        if (raw.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Empty segments and repeats are dropped while first-seen order is kept, so "a;;b;a"
        // yields [a, b].
        for (String part : raw.split(";")) {
            if (!part.isEmpty() && !out.contains(part)) {
                out.add(part);
            }
        }
        return out;
    }

    public List<class_2248> getSelectedBuildBlocks() {
        List<class_2248> blocks = new ArrayList<>();
        for (String id : getSelectedBuildBlockIds()) {
            class_2960 ident = class_2960.method_12829(id);
            // Ids that fail to parse or are not in the block registry are skipped without error,
            // so stale entries just vanish from the result.
            if (ident != null && class_7923.field_41175.method_10250(ident)) {
                blocks.add(class_7923.field_41175.method_63535(ident));
            }
        }
        return blocks;
    }

    public boolean isBuildBlockSelected(class_2248 block) {
        if (block == null) {
            return false;
        }
        return getSelectedBuildBlockIds().contains(class_7923.field_41175.method_10221(block).toString());
    }

    public void toggleSelectedBuildBlock(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return;
        }
        class_2960 id = class_2960.method_12829(blockId.trim());
        // Only registered blocks whose item is a block item can be toggled; anything else is
        // ignored.
        if (id == null || !class_7923.field_41175.method_10250(id)
                || !(class_7923.field_41175.method_63535(id).method_8389() instanceof class_1747)) {
            return;
        }
        String key = id.toString();
        List<String> ids = new ArrayList<>(getSelectedBuildBlockIds());
        // remove() returning false means the id was absent, so it is appended; one call therefore
        // flips membership.
        if (!ids.remove(key)) {
            ids.add(key);
        }
        String joined = String.join(";", ids);
        // When adding would push the joined text past 30000 characters the toggle is dropped and
        // the old selection stays.
        if (joined.length() <= 30000) {
            method_5841().method_12778(SELECTED_BUILD_BLOCK, joined);
        }
    }

    public void clearSelectedBuildBlocks() {
        method_5841().method_12778(SELECTED_BUILD_BLOCK, "");
    }

    /** Raw ';'-separated ids of the blocks allowed for gathering. */
    public String getGatherTargetsData() {
        String raw = method_5841().method_12789(GATHER_TARGETS);
        return raw == null ? "" : raw;
    }

    public void setGatherTargetsData(String raw) {
        // Same 30000-character rule as the build-block selection: an oversize or null value clears
        // the targets.
        method_5841().method_12778(GATHER_TARGETS,
                raw == null || raw.length() > 30000 ? "" : raw);
    }

    public List<String> getGatherTargetIds() {
        String raw = getGatherTargetsData();
        if (raw.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String part : raw.split(";")) {
            if (!part.isEmpty() && !out.contains(part)) {
                out.add(part);
            }
        }
        return out;
    }

    public List<class_2248> getGatherTargetBlocks() {
        List<class_2248> blocks = new ArrayList<>();
        for (String id : getGatherTargetIds()) {
            class_2960 ident = class_2960.method_12829(id);
            if (ident != null && class_7923.field_41175.method_10250(ident)) {
                blocks.add(class_7923.field_41175.method_63535(ident));
            }
        }
        return blocks;
    }

    public void toggleGatherTarget(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return;
        }
        class_2960 id = class_2960.method_12829(blockId.trim());
        if (id == null || !class_7923.field_41175.method_10250(id)
                || !(class_7923.field_41175.method_63535(id).method_8389() instanceof class_1747)) {
            return;
        }
        String key = id.toString();
        List<String> ids = new ArrayList<>(getGatherTargetIds());
        // Toggle rule matches toggleSelectedBuildBlock: present ids are removed, absent ones
        // appended.
        if (!ids.remove(key)) {
            ids.add(key);
        }
        String joined = String.join(";", ids);
        // An oversize result is dropped and the previous gather targets stay in place.
        if (joined.length() <= 30000) {
            method_5841().method_12778(GATHER_TARGETS, joined);
        }
    }

    public void clearGatherTargets() {
        method_5841().method_12778(GATHER_TARGETS, "");
    }

    public boolean isOwnedBy(UUID playerUuid) {
        // playerUuid must not be null; a null owner compares unequal and gives false.
        return playerUuid.equals(getOwnerUuid());
    }

    /**
     * Owner UUID. Server: the field. Client: the UUID the server mirrors into
     * {@link #OWNER_UUID_SYNC}, or null when it is empty or malformed.
     */
    public UUID getOwnerUuid() {
        // On the client the field is never written by assignOwnerUuid, so the synced string is the
        // only source.
        if (method_73183() != null && method_73183().method_8608()) {
            String synced = method_5841().method_12789(OWNER_UUID_SYNC);
            if (synced == null || synced.isEmpty()) {
                return null;
            }
            try {
                return UUID.fromString(synced);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return ownerUuid;
    }

    /**
     * Assigns the owner UUID and, on the server, mirrors it into synced data so the client
     * resolves the same owner.
     */
    private void assignOwnerUuid(UUID uuid) {
        this.ownerUuid = uuid;
        // Only the server writes the synced value; an empty string stands for no owner.
        if (method_73183() != null && !method_73183().method_8608()) {
            method_5841().method_12778(OWNER_UUID_SYNC, uuid == null ? "" : uuid.toString());
        }
    }

    public class_3222 getOwner() {
        // Resolves only on the server and only while the owner is online; otherwise null.
        if (ownerUuid == null || !(method_73183() instanceof class_3218 serverWorld)) {
            return null;
        }
        return serverWorld.method_8503().method_3760().method_14602(ownerUuid);
    }

    public boolean isHoldingHands() {
        return getHandHoldingOwnerId() >= 0;
    }

    public int getShoulderCarryOwnerId() {
        return method_5841().method_12789(SHOULDER_CARRY_OWNER_ID);
    }

    public int getPlayerLeadOwnerId() {
        return method_5841().method_12789(PLAYER_LEAD_OWNER_ID);
    }
    public boolean isLeadingPlayer() {
        // Counts a pending attach and a suspended lead (UUID kept, synced id -1) as leading, not
        // just an attached one.
        return getPlayerLeadOwnerId() >= 0 || playerLeadAttachPending || playerLeadOwnerUuid != null;
    }
    public boolean isPlayerLeadAttachedTo(class_3222 player) {
        // Matches by live entity id or by the kept UUID, so a player who returned with a new
        // entity id is still recognised.
        return player != null && (getPlayerLeadOwnerId() == player.method_5628()
                || playerLeadOwnerUuid != null && playerLeadOwnerUuid.equals(player.method_5667()));
    }
    public void stopOwnerBoundInteractions(class_3222 player, String reason) {
        stopOwnerBoundInteractions(player, reason, false);
    }
    /**
     * Ends every server-side effect bound to the given player. State that belongs to the owner
     * alone is cleared only when that player owns the companion; a null player does nothing.
     */
    public void stopOwnerBoundInteractions(class_3222 player, String reason, boolean preservePlayerLead) {
        // Server only; the client cannot end these interactions itself.
        if (method_73183().method_8608() || player == null) {
            return;
        }
        boolean ownerMatches = isOwnedBy(player.method_5667());
        String detail = reason == null || reason.isBlank()
                ? "The owner became unavailable, so the companion stopped the interaction."
                : reason;
        // The paired emote lock is released for any player, owner or not.
        PairedEmoteLock.stopForPlayer(player);
        if (ownerMatches && isEmoting()) {
            stopEmote();
        }
        // Carry and hand-hold are ended only when this exact player is the one doing them.
        if (isShoulderCarried() && getShoulderCarryOwnerId() == player.method_5628()) {
            stopShoulderCarry(null, false);
        }
        if (isHoldingHands() && getHandHoldingOwnerId() == player.method_5628()) {
            breakHandhold(HoldBreakReason.INVALID_OWNER, player, detail, false);
        }
        // A pending request only counts for the owner, since pending state does not record which
        // player asked.
        if (isPlayerLeadAttachedTo(player) || ownerMatches && playerLeadAttachPending) {
            if (preservePlayerLead) {
                pausePlayerLeadForUnavailablePlayer(player);
            } else {
                releasePlayerLead(null, true);
            }
        }
        // Affection state is cleared with ownerMatches passed on, so owner-only parts stay for a
        // non-owner.
        affection.clearForOwnerUnavailable(player, ownerMatches);
        if (ownerMatches) {
            shoulderCarryConsentPending = false;
        }
    }

    /**
     * Suspends the lead for a player who became temporarily unavailable: an attached lead keeps
     * that player's UUID, while a pending lead request is cancelled.
     */
    private void pausePlayerLeadForUnavailablePlayer(class_3222 player) {
        boolean wasAttached = isPlayerLeadAttachedTo(player);
        boolean wasPending = playerLeadAttachPending
                && player != null
                && isOwnedBy(player.method_5667());
        if (!wasAttached && !wasPending) {
            return;
        }
        // All lead counters go back to their idle values so a later resume starts clean.
        playerLeadAttachPending = false;
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        playerLeadWasInsideSoftRange = true;
        // -1 in the synced id means no attached player on clients while the UUID below may still
        // be kept.
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        method_5942().method_6340();
        actionController.pathBackend().stop(this);
        if (wasAttached) {
            // Keeping the UUID makes isLeadingPlayer stay true, so the lead can reattach when this
            // player returns.
            playerLeadOwnerUuid = player.method_5667();
            rememberCompanionEvent(
                    "PLAYER_LEAD_SUSPENDED",
                    "The player became temporarily unavailable while the companion kept the lead/choker attached."
            );
        } else {
            playerLeadOwnerUuid = null;
            rememberCompanionEvent(
                    "PLAYER_LEAD_REQUEST_CANCELLED",
                    "The lead/choker request stopped before attachment because the player became unavailable."
            );
        }
    }
    /**
     * Ends every transient interaction because the companion body is going away; unlike an
     * unavailable owner, this also releases the lead outright.
     */
    public void stopTransientInteractionsForRemoval(String reason) {
        if (method_73183().method_8608()) {
            return;
        }
        class_3222 owner = getOwner();
        String detail = reason == null || reason.isBlank()
                ? "The companion body became unavailable, so the interaction stopped."
                : reason;
        if (owner != null) {
            // The owner's emote lock is released first, then any lock held through the companion
            // itself.
            PairedEmoteLock.stopForPlayer(owner);
        }
        PairedEmoteLock.stopForCompanion(this);
        if (isEmoting()) {
            stopEmote();
        }
        if (isShoulderCarried()) {
            stopShoulderCarry(null, false);
        }
        if (isHoldingHands()) {
            breakHandhold(HoldBreakReason.INVALID_OWNER, owner, detail, false);
        }
        if (isLeadingPlayer()) {
            // Unlike the owner-unavailable path, the lead is always released, since there will be
            // no body to hold it.
            releasePlayerLead(null, false);
        }
        affection.clearForRemoval();
        shoulderCarryConsentPending = false;
    }
    /** Escape attempt history used by the anger reactions. */
    public EscapeAttemptTracker getEscapeAttempts() {
        return escapeAttempts;
    }

    /**
     * The shared retaliation cooldown: false before the first retaliation ever, and false again
     * once the duration passed to {@link #startRetaliationCooldown} has elapsed.
     */
    public boolean isRetaliationOnCooldown(long nowMillis) {
        // The expiry starts at 0, so any real clock time is already past it before the first
        // retaliation.
        return nowMillis < retaliationCooldownExpiresMillis;
    }

    /** Starts the shared retaliation cooldown. */
    public void startRetaliationCooldown(long nowMillis, long durationMillis) {
        // Overwrites any running cooldown rather than extending it.
        retaliationCooldownExpiresMillis = nowMillis + durationMillis;
    }

    /** Records one escape attempt into the tracker and lets the anger reactions respond to it. */
    public void recordEscapeAttempt(EscapeAttemptTracker.Kind kind, class_3222 player) {
        long now = System.currentTimeMillis();
        escapeAttempts.recordAttempt(kind, now);
        AngerReactionService.escapeAttemptRecorded(this, player, kind);
    }

    /**
     * Praised compliance: an active compliance window of at least five minutes with zero escape
     * attempts inside the trailing five minutes; fires once per clean window.
     */
    private void maybeFirePraise(class_3222 player) {
        if (!escapeAttempts.hasActiveComplianceWindow()) {
            return;
        }
        long now = System.currentTimeMillis();
        // 300000 ms is five minutes.
        if (escapeAttempts.complianceWindowDurationMillis(now) < 300000L) {
            return; // still calm, but the window has not survived five full minutes yet
        }
        if (escapeAttempts.countWithinWindow(now, 300000L) > 0) {
            return; // an escape inside the trailing five minutes disqualifies the praise
        }
        // Cleared before praising so a repeat call inside the same window returns at the first
        // check.
        escapeAttempts.clearComplianceWindow(); // one praise per clean window
        AngerReactionService.compliancePraise(this, player, 300000L);
    }

    public boolean isShoulderCarried() {
        return getShoulderCarryOwnerId() >= 0;
    }

    public boolean isMiningBlock() {
        return method_5841().method_12789(IS_MINING_BLOCK);
    }

    public void setMiningBlock(boolean mining) {
        method_5841().method_12778(IS_MINING_BLOCK, mining);
    }

    public boolean isPlacingBlock() {
        return method_5841().method_12789(PLACING_TICKS) > 0;
    }

    public float getPlacingProgress() {
        // PLACING_TICKS runs from 8 down, so progress is ticks/8 clamped to 0..1; for example, 4
        // ticks gives 0.5.
        return class_3532.method_15363(method_5841().method_12789(PLACING_TICKS) / 8.0F, 0.0F, 1.0F);
    }

    public void markPlacedBlock() {
        if (!method_73183().method_8608()) {
            method_5841().method_12778(PLACING_TICKS, 8);
            // The hot window ends 4 ticks after this placement in entity age.
            throwawayHotUntilAge = field_6012 + 4;
        }
    }

    @Override
    public boolean method_5810() {
        // While carried on a shoulder the companion is not pushable, does not push others and
        // takes part in no collision checks, so it cannot shove its carrier.
        return !isShoulderCarried() && super.method_5810();
    }

    @Override
    public void method_5697(class_1297 entity) {
        if (!isShoulderCarried()) {
            super.method_5697(entity);
        }
    }

    @Override
    public boolean method_30948(class_1297 other) {
        return !isShoulderCarried() && super.method_30948(other);
    }

    @Override
    public boolean method_30949(class_1297 other) {
        return !isShoulderCarried() && super.method_30949(other);
    }

    public boolean isBedCuddlingWith(class_3222 player) {
        return affection.isBedCuddlingWith(player);
    }

    public String getBedCuddleModeName() {
        return getBedCuddleMode().displayName();
    }

    public boolean isChestCuddleMode() {
        // Always false; cuddles here are only the bed modes from getBedCuddleMode.
        return false;
    }

    public boolean isSharedBedCuddleMode() {
        return getBedCuddleMode() == BedCuddleMode.SHARED_BED;
    }

    public void startBedCuddle(class_3222 player, class_2338 companionBedHead) {
        affection.startBedCuddle(player, companionBedHead, false);
    }

    public void startBedCuddle(class_3222 player, class_2338 companionBedHead, boolean sharedBed) {
        affection.startBedCuddle(player, companionBedHead, sharedBed);
    }

    public void stopBedCuddle() {
        affection.stopBedCuddle();
    }

    /** Snaps the body to the cuddle position with a fixed facing, no pitch and no motion. */
    void applyCuddlePose(double x, double y, double z, float yaw) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_5636(yaw);
        method_5847(yaw);
        method_36457(0.0F);
        // Previous-tick yaw and body/head yaw are set as well, so rendering does not interpolate a
        // spin from the old facing.
        field_5982 = yaw;
        field_6220 = yaw;
        field_6259 = yaw;
        field_6004 = 0.0F;
        // Velocity is zeroed and marked dirty so the snapped position is sent without leftover
        // motion.
        method_18799(class_243.field_1353);
        field_64356 = true;
    }

    void markVelocityDirty() {
        field_64356 = true;
    }

    void setNoClip(boolean noClip) {
        field_5960 = noClip;
    }

    public CompanionExpression getCatExpression() {
        return CompanionExpression.byId(method_5841().method_12789(CAT_EXPRESSION));
    }

}
