package com.rentaren.corecompanion.entity;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.companion.CompanionLostTeleportService;
import com.rentaren.corecompanion.entity.goal.BusyAwareLookAroundGoal;
import com.rentaren.corecompanion.entity.goal.BusyAwareLookAtEntityGoal;
import com.rentaren.corecompanion.entity.goal.CompanionFollowOwnerGoal;
import com.rentaren.corecompanion.entity.goal.VillageWanderGoal;
import com.rentaren.corecompanion.interaction.CompanionDiaryService;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompanion.role.CompanionRoleService;
import net.minecraft.class_10255;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1408;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5766;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.EasingType;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.animation.state.AnimationTest;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final RawAnimation IDLE_ANIMATION = loop("idle");
    private static final RawAnimation WALK_ANIMATION = loop("walk");
    private static final RawAnimation SPRINT_ANIMATION = loop("sprint");

    private static final RawAnimation SWIM_ANIMATION = loop("swim");

    private static final RawAnimation JUMP_ANIMATION = loop("jump");

    private static final RawAnimation FALL_ANIMATION = loop("fall");

    private static final RawAnimation CROUCH_ANIMATION = loop("crouch");

    private static final RawAnimation SHOULDER_CARRY_ANIMATION = loop("shoulder_carry");

    private static final RawAnimation WAVE_EMOTE_ANIMATION = loop("emote.wave");

    private static final RawAnimation HIGH_FIVE_EMOTE_ANIMATION = loop("emote.high_five");

    private static final RawAnimation HUG_EMOTE_ANIMATION = loop("emote.hug");

    private static final RawAnimation KISS_EMOTE_ANIMATION = loop("emote.kiss");

    private static final RawAnimation SPIN_EMOTE_ANIMATION = loop("emote.spin");

    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    private static final class_2940<String> OWNER_UUID_SYNC = class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);

    private static final class_2940<Integer> CAT_EXPRESSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_PHASE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    private static final class_2940<Float> HAND_HOLD_TENSION = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> ATTACK_SWING_TICK = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);

    private static final class_2940<Boolean> HAND_HOLD_RECOVERING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);

    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH = class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private static final class_2940<Boolean> HAND_HOLD_SPRINTING = class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);

    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE = class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    private final CompanionInventory equipmentInventory = new CompanionInventory(6);
    private final CompanionInventory backpackInventory = new CompanionInventory(27);

    private int offhandPolicyTicks;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final CompanionJumpControl companionJumpControl;
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private final CompanionStatusSync statusSync;
    private final CompanionEmoteController emoteController;
    final VillageBehavior villageBehavior;
    private final AffectionController affection;
    private final EatingController eatingController;
    private boolean villageMet;

    /**
     * Jump control that also honours one-shot jump requests coming from outside the vanilla
     * movement code.
     */
    private static final class CompanionJumpControl extends class_1334 {
        private final CompanionEntity companion;
        private boolean baritoneJumpRequested;

        private CompanionJumpControl(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        private void setBaritoneJumpRequested(boolean requested) {
            this.baritoneJumpRequested = requested;
        }

        @Override
        public void method_6234() {
            // A jump happens if either the vanilla jump flag or the externally requested jump is
            // set; both flags are cleared each tick, so a request lasts exactly one tick and must
            // be renewed to keep jumping.
            this.companion.method_6100(this.field_6365 || this.baritoneJumpRequested);
            this.field_6365 = false;
            this.baritoneJumpRequested = false;
        }
    }

    private Float prevOwnerBodyYaw;

    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    private boolean playerLeadWasInsideSoftRange = true;

    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();
    private long retaliationCooldownExpiresMillis = 0L;

    private boolean staying = false;

    private boolean suppressInventoryReactions;
    private boolean inventoryReactionPending;

    private static final String BUILD_BLOCK_DELIM = ";";
    private static final int BUILD_BLOCK_DATA_LIMIT = 30000;
    private static final float JUMP_LOCK_HEAD_RANGE = 60.0f;
    private boolean baritoneBridgeGuard;

    public static boolean isHandHoldingDisabledForNow() {
        return false;
    }

    public CompanionEntity(class_1299<? extends CompanionEntity> entityType, class_1937 world) {
        super((class_1299) entityType, world);

        this.companionJumpControl = new CompanionJumpControl(this);
        // The custom jump control replaces the default one so that external jump requests reach
        // the same jump call.
        this.field_6204 = this.companionJumpControl;
        this.actionController = new CompanionActionController(this);
        this.goalTaskExecutor = new GoalTaskExecutor(this);
        this.statusSync = new CompanionStatusSync(this);
        this.emoteController = new CompanionEmoteController(this);
        this.villageBehavior = new VillageBehavior(this);
        this.affection = new AffectionController(this);
        this.eatingController = new EatingController(this);

        // Equipment changes are synced to clients and trigger a reaction check; backpack changes
        // only trigger the reaction check.
        this.equipmentInventory.addListener(inventory -> {
            this.syncEquipmentStacks();
            this.queueInventoryReactionCheck();
        });
        this.backpackInventory.addListener(inventory -> this.queueInventoryReactionCheck());
    }

    @Override
    protected class_1408 method_5965(class_1937 world) {
        // Navigation that can open doors, so owner following and wandering can pass through them.
        class_5766 navigation = new class_5766(this, world);
        navigation.method_6354(true);
        return navigation;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 5, this::mainAnimationPredicate)
                .setOverrideEasingType(EasingType.EASE_IN_OUT_SINE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    private PlayState mainAnimationPredicate(AnimationTest<CompanionEntity> state) {
        RawAnimation animation = this.selectMainAnimation();
        state.setAnimation(animation);
        state.setControllerSpeed(this.animationSpeedFor(animation));
        return PlayState.CONTINUE;
    }

    /**
     * Priority order matters: a known emote wins, then shoulder carry, swimming, airborne,
     * mining/eating (idle), crouching, and finally movement speed. An unknown or empty emote id
     * falls through to the normal selection.
     */
    private RawAnimation selectMainAnimation() {
        String emoteId = this.getEmoteId();
        if (emoteId != null && !emoteId.isEmpty()) {
            RawAnimation emoteAnimation = CompanionEntity.emoteAnimation(emoteId);
            if (emoteAnimation != null) {
                return emoteAnimation;
            }
        }
        if (this.isShoulderCarried()) {
            return SHOULDER_CARRY_ANIMATION;
        }
        if (this.shouldUseSwimAnimation()) {
            return SWIM_ANIMATION;
        }
        if (!this.method_24828() && !this.method_5799()) {
            // Downward speed beyond 0.08 blocks per tick plays the fall loop; anything slower
            // while airborne, including rising, plays the jump loop.
            return this.method_18798().field_1351 < -0.08 ? FALL_ANIMATION : JUMP_ANIMATION;
        }
        if (this.isMiningBlock()) {
            return IDLE_ANIMATION;
        }
        if (this.isEatingFood()) {
            return IDLE_ANIMATION;
        }
        if (this.method_5715()) {
            return CROUCH_ANIMATION;
        }
        // Sprint is chosen when any sprint signal is set or the stride speed reaches 0.48, but
        // only while actually moving faster than 0.018; below that threshold the companion idles
        // even if a sprint flag is set.
        float strideSpeed = this.controllerStrideSpeed();
        boolean sprinting = this.method_5624()
                || this.getHandholdRuntimeState().sprinting()
                || this.controllerOwnerHandholdSprinting()
                || strideSpeed >= 0.48F;
        if (sprinting && strideSpeed > 0.018F) {
            return SPRINT_ANIMATION;
        }
        if (strideSpeed > 0.018F) {
            return WALK_ANIMATION;
        }
        return IDLE_ANIMATION;
    }

    /**
     * Playback speed scales with stride speed and is clamped; for example a walk stride of 0.2
     * gives 0.2 * 4.4 = 0.88, while 0.1 gives 0.44 and is raised to 0.70.
     */
    private float animationSpeedFor(RawAnimation animation) {
        if (animation == WALK_ANIMATION) {
            return class_3532.method_15363(this.controllerStrideSpeed() * 4.4F, 0.70F, 1.35F);
        }
        if (animation == SPRINT_ANIMATION) {
            return class_3532.method_15363(this.controllerStrideSpeed() * 3.6F, 0.85F, 1.55F);
        }
        if (animation == SWIM_ANIMATION) {
            return class_3532.method_15363(this.controllerStrideSpeed() * 3.4F, 0.55F, 1.35F);
        }
        return 1.0F;
    }

    private boolean shouldUseSwimAnimation() {
        if (!this.method_5799()) {
            return false;
        }
        return this.method_18376() == class_4050.field_18079;
    }

    /**
     * While holding hands the stride speed is the highest of own speed, synced hold stride speed
     * and the owner's speed, so the legs keep moving even when the companion is pulled along with
     * little velocity of its own.
     */
    private float controllerStrideSpeed() {
        class_243 velocity = this.method_18798();
        float selfSpeed = (float) CompanionEntity.horizontalSpeed(velocity);
        if (!this.isHoldingHands()) {
            return selfSpeed;
        }
        return Math.max(Math.max(selfSpeed, this.getHandholdRuntimeState().strideSpeed()), this.controllerOwnerHandholdSpeed());
    }

    private float controllerOwnerHandholdSpeed() {
        // Looks up the hand-holding owner by entity id; the id defaults to -1, for which no player
        // is expected and the result is 0.
        class_1297 owner = this.method_73183().method_8469(this.getHandHoldingOwnerId());
        if (owner instanceof class_1657 player) {
            class_243 vel = player.method_18798();
            return (float) CompanionEntity.horizontalSpeed(vel);
        }
        return 0.0F;
    }

    private boolean controllerOwnerHandholdSprinting() {
        class_1297 owner = this.method_73183().method_8469(this.getHandHoldingOwnerId());
        return owner instanceof class_1657 player && player.method_5624();
    }

    /**
     * "sit" and "lean" reuse the idle loop; any id not listed returns null so the caller falls
     * back to state-based animation.
     */
    private static RawAnimation emoteAnimation(String emoteId) {
        RawAnimation animation;
        switch (emoteId) {
            case "wave" -> animation = WAVE_EMOTE_ANIMATION;
            case "high_five" -> animation = HIGH_FIVE_EMOTE_ANIMATION;
            case "sit" -> animation = IDLE_ANIMATION;
            case "lean" -> animation = IDLE_ANIMATION;
            case "hug" -> animation = HUG_EMOTE_ANIMATION;
            case "kiss" -> animation = KISS_EMOTE_ANIMATION;
            case "spin" -> animation = SPIN_EMOTE_ANIMATION;
            default -> animation = null;
        }
        return animation;
    }

    private static RawAnimation loop(String animationName) {
        return RawAnimation.begin().thenLoop("animation.core_companion.companion." + animationName);
    }

    /**
     * Every tracked value must get a default here before use; the id fields default to -1 to mean
     * no entity, and strings default to empty.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        super.method_5693(builder);
        builder.method_56912(HAND_HOLDING_OWNER_ID, -1);
        builder.method_56912(SHOULDER_CARRY_OWNER_ID, -1);
        builder.method_56912(SHOULDER_SWIM_CARRY_POSE, false);
        builder.method_56912(PLAYER_LEAD_OWNER_ID, -1);
        builder.method_56912(OWNER_UUID_SYNC, "");
        builder.method_56912(CAT_EXPRESSION, CompanionExpression.NEUTRAL.id());
        builder.method_56912(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
        builder.method_56912(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
        builder.method_56912(HAND_HOLD_TENSION, 0.0F);
        builder.method_56912(HAND_HOLD_LEFT_HAND, false);
        builder.method_56912(HAND_HOLD_RECOVERING, false);
        builder.method_56912(HAND_HOLD_CONTACT_ERROR, 0.0F);
        builder.method_56912(HAND_HOLD_STRIDE_SPEED, 0.0F);
        builder.method_56912(HAND_HOLD_CORRECTION_STRENGTH, 0.0F);
        builder.method_56912(HAND_HOLD_SPRINTING, false);
        builder.method_56912(HAND_HOLD_CONTACT_MODE, 0);
        builder.method_56912(HAND_HOLD_SMOOTHED_TENSION, 0.0F);
        builder.method_56912(BED_CUDDLE_MODE, BedCuddleMode.NORMAL.ordinal());
        builder.method_56912(COMPANION_HUNGER, 20);
        builder.method_56912(EMOTE_ID, "");
        builder.method_56912(SKIN_VARIANT, "");
        builder.method_56912(SELECTED_BUILD_BLOCK, "");
        builder.method_56912(GATHER_TARGETS, "");
        builder.method_56912(VILLAGE_ROLE, "");
        builder.method_56912(IS_MINING_BLOCK, false);
        builder.method_56912(IS_EATING_FOOD, false);
        builder.method_56912(ATTACK_SWING_TICK, 0);
        builder.method_56912(PLACING_TICKS, 0);
        builder.method_56912(EATING_BITE_INDEX, 0);
    }

    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23719, 0.28)
                .method_26868(class_5134.field_23717, 32.0)
                .method_26868(class_5134.field_23721, 1.0);
    }

    @Override
    protected void method_5959() {
        // Following the owner has top priority; looking at players, looking around and village
        // wandering follow in that order.
        this.field_6201.method_6277(1, new CompanionFollowOwnerGoal(this, 1.0, 3.0F));
        this.field_6201.method_6277(2, new BusyAwareLookAtEntityGoal(this, class_1657.class, 8.0f));
        this.field_6201.method_6277(3, new BusyAwareLookAroundGoal(this));
        this.field_6201.method_6277(4, new VillageWanderGoal(this, 0.75));
    }

    // Only unowned village companions the player has not met yet may despawn.
    @Override
    public boolean method_5974(double distanceSquared) {
        return this.isUnownedVillageCandidate() && !this.villageMet;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // On the server, a persistent flag is forced off every tick.
        if (!this.method_73183().method_8608() && this.method_5987()) {
            this.method_5977(false);
        }

        // Server-only ticking; the remaining steps run in this fixed order each tick, with
        // attachment physics reset first and queued inventory reactions handled last, after all
        // other state changes of the tick.
        if (this.method_73183() instanceof class_3218 serverWorld) {
            this.eatingController.tickEatingProcess(serverWorld);
            this.tickSelfCare(serverWorld);
            this.villageBehavior.tickSleep(serverWorld);
            this.villageBehavior.tickAmbient(serverWorld);
        }
        if (!this.method_73183().method_8608()) {
            this.tickAttachmentPhysicsGuard();
            this.affection.tickCooldowns();
            this.emoteController.tick();
            this.tickPhysicalStateAwareness();
            this.affection.tickBedCuddle();
            this.tickWaterSafety();
            this.tickBoatWithOwner();
            this.tickPlayerLead();
            this.tickShoulderCarry();
            this.tickHandHolding();
            this.affection.tickKissProximity();
            this.statusSync.tick();
            CompanionLostTeleportService.tick(this);
            CompanionPiglinAggro.tick(this);
            CompanionClimbAssist.tick(this);
            this.processPendingInventoryReactions();
        }
    }

    @Override
    public boolean method_18276() {
        return this.method_5715() || super.method_18276();
    }

    @Override
    protected void method_5958(class_3218 world) {
        super.method_5958(world);
        // The placing counter counts down by one per AI tick and stops at zero.
        int placingTicks = this.method_5841().method_12789(PLACING_TICKS);
        if (placingTicks > 0) {
            this.method_5841().method_12778(PLACING_TICKS, placingTicks - 1);
        }
        // While carried on the shoulder, any running plan and action are cancelled every tick so
        // nothing moves the companion; otherwise actions, plans, role logic and facing run in that
        // order.
        if (this.isShoulderCarried()) {
            this.goalTaskExecutor.cancel("shoulder carry started");
            this.actionController.stop();
        } else {
            this.actionController.tick(world);
            this.goalTaskExecutor.tick(world);
            CompanionRoleService.tick(world, this);
            this.faceMovementDirection();
        }
        // The offhand policy runs whether or not the companion is carried.
        this.tickOffhandPolicy();
    }

    /**
     * Re-evaluates the offhand slot (equipment slot 5) once every 41 AI ticks: 40 ticks of
     * countdown plus the evaluating tick.
     */
    private void tickOffhandPolicy() {
        if (this.offhandPolicyTicks > 0) {
            this.offhandPolicyTicks--;
            return;
        }
        this.offhandPolicyTicks = 40;
        class_1799 offhand = this.equipmentInventory.method_5438(5);
        class_3222 owner = this.getOwner();
        int totemIndex = this.findTotemIndex();
        // The decision uses what is in the offhand now, whether the backpack holds a totem, and
        // whether the owner has any diary entries.
        CompanionOffhandPolicy.Action action = CompanionOffhandPolicy.decide(
                this.classifyOffhand(offhand), totemIndex >= 0,
                owner != null && CompanionDiaryService.hasWrittenAnything(owner));
        switch (action) {
            case KEEP -> {
                return;
            }
            case EQUIP_TOTEM -> {
                if (totemIndex < 0) return;
                // The first totem found in the backpack is removed from it and placed in the
                // offhand; whatever was in the offhand is overwritten.
                this.equipmentInventory.method_5447(5, this.backpackInventory.method_5441(totemIndex));
            }
            case EQUIP_DIARY -> {
                if (owner == null) return;
                class_1799 diary = CompanionDiaryService.buildDiaryStack(owner);
                // No diary is equipped when the built stack is empty.
                if (diary.method_7960()) return;
                this.equipmentInventory.method_5447(5, diary);
            }
            case CLEAR_DIARY -> this.equipmentInventory.method_5447(5, class_1799.field_8037);
            default -> {
            }
        }
        // Reached only when a slot change was attempted; KEEP and the early returns skip the sync.
        this.syncEquipmentStacks();
        this.updateInventorySnapshots();
    }

    private CompanionOffhandPolicy.Offhand classifyOffhand(class_1799 stack) {
        if (stack == null || stack.method_7960()) return CompanionOffhandPolicy.Offhand.EMPTY;
        if (stack.method_31574(class_1802.field_8288)) return CompanionOffhandPolicy.Offhand.TOTEM;
        if (CompanionDiaryService.isDiary(stack)) return CompanionOffhandPolicy.Offhand.DIARY;
        return CompanionOffhandPolicy.Offhand.OTHER;
    }

    /**
     * Returns the first backpack slot holding a totem, or -1 if none.
     */
    private int findTotemIndex() {
        for (int i = 0; i < this.backpackInventory.method_5439(); i++) {
            if (this.backpackInventory.method_5438(i).method_31574(class_1802.field_8288)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void method_5650(class_1297.class_5529 reason) {
        // Plans and actions are stopped on the server before removal; the role record is dropped
        // only for removal reasons that report true, so other removals keep it.
        if (!this.method_73183().method_8608()) {
            this.goalTaskExecutor.cancel("companion removed");
            this.actionController.stop();
            if (reason.method_31486()) {
                CompanionRoleService.remove(this.method_5667());
            }
        }
        super.method_5650(reason);
    }

    /**
     * Unless shoulder-carried, two physics-related flags are reset every tick so they cannot stay
     * set after an attachment ends.
     */
    private void tickAttachmentPhysicsGuard() {
        if (this.isShoulderCarried()) {
            return;
        }
        this.method_5875(false);
        this.field_5960 = false;
    }

    private void tickBoatWithOwner() {
        class_3222 owner = this.getOwner();
        class_1297 ownerVehicle = owner == null ? null : owner.method_5854();
        class_1297 currentVehicle = this.method_5854();
        // A boat the companion sits in is left whenever it is not the owner's current vehicle,
        // including when the owner has dismounted or is gone.
        if (currentVehicle instanceof class_10255 && currentVehicle != ownerVehicle) {
            this.method_5848();
            currentVehicle = null;
        }
        if (!(ownerVehicle instanceof class_10255 boat)) {
            return;
        }
        // Boarding is skipped while any attachment, stay order, bed cuddle or a blocking action is
        // active, so the companion never rides while also being carried, led or holding hands.
        if (owner.method_51469() != this.method_73183() || !owner.method_5805() || !this.method_5805()
                || this.isShoulderCarried() || this.isHoldingHands() || this.isLeadingPlayer()
                || this.isStaying() || this.hasBedCuddleOwner()
                || !this.actionController.allowsOwnerVehicleBoarding()) {
            return;
        }
        if (currentVehicle == boat) {
            return;
        }
        // Two or more passengers already aboard means there is no seat left for the companion.
        if (boat.method_5685().size() >= 2) {
            return;
        }
        // Squared distances: within 4 blocks (16) the companion boards directly; between 4 and 24
        // blocks (576) it paths to the boat only when navigation is idle, so an in-progress path
        // is not restarted every tick; farther than that it does nothing.
        double distToBoatSquared = this.method_5858(boat);
        if (distToBoatSquared > 16.0) {
            if (distToBoatSquared <= 576.0 && this.method_5942().method_6357()) {
                this.method_5942().method_6335(boat, 1.0);
            }
            return;
        }
        // Navigation, the current action and any external movement are all stopped before mounting
        // so none of them keeps steering the companion once seated.
        this.method_5942().method_6340();
        this.actionController.stop();
        this.clearBaritoneMovement();
        if (currentVehicle != null) {
            this.method_5848();
        }
        // After a successful mount, velocity is zeroed and yaw, body yaw and head yaw are copied
        // from the owner so the companion faces the same way; pitch is levelled.
        if (this.method_5804(boat)) {
            this.method_18799(class_243.field_1353);
            this.method_36456(owner.method_36454());
            this.method_5636(owner.method_73188());
            this.method_5847(owner.method_5791());
            this.method_36457(0.0F);
        }
    }

}
