package com.rentaren.corecompanion.entity;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import java.util.UUID;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class CompanionEntity extends class_1314 implements GeoEntity {

    // Jump control that also honours a one-tick jump request from Baritone.
    private static final class CompanionJumpControl extends class_1334 {
        private final CompanionEntity companion;
        private boolean baritoneJumpRequested;

        private CompanionJumpControl(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        private void setBaritoneJumpRequested(boolean requested) {
            baritoneJumpRequested = requested;
        }

        /**
         * Runs once per tick. It decides whether to jump from either the regular jump flag or the
         * Baritone request.
         */
        @Override
        public void method_6234() {
            // The flag field_6365 and the Baritone request are ORed, then both are cleared every
            // call, so a request made with setBaritoneJumpRequested lasts only until the next
            // call. To jump again it must be re-sent each tick.
            companion.method_6100(field_6365 || baritoneJumpRequested);
            field_6365 = false;
            baritoneJumpRequested = false;
        }
    }

    private static final String MAIN_ANIMATION_CONTROLLER = "main";
    private static final String ANIMATION_PREFIX = "animation.core_companion.companion.";
    private static final RawAnimation IDLE_ANIMATION = loop("idle");
    private static final RawAnimation WALK_ANIMATION = loop("walk");
    private static final RawAnimation SPRINT_ANIMATION = loop("sprint");
    private static final RawAnimation SWIM_ANIMATION = loop("swim");
    private static final RawAnimation JUMP_ANIMATION = loop("jump");
    private static final RawAnimation FALL_ANIMATION = loop("fall");
    private static final RawAnimation MINING_ANIMATION = loop("mine");
    private static final RawAnimation CROUCH_ANIMATION = loop("crouch");
    private static final RawAnimation SHOULDER_CARRY_ANIMATION = loop("shoulder_carry");
    private static final RawAnimation WAVE_EMOTE_ANIMATION = loop("emote.wave");
    private static final RawAnimation HIGH_FIVE_EMOTE_ANIMATION = loop("emote.high_five");
    private static final RawAnimation SIT_EMOTE_ANIMATION = loop("emote.sit");
    private static final RawAnimation LEAN_EMOTE_ANIMATION = loop("emote.lean");
    private static final RawAnimation HUG_EMOTE_ANIMATION = loop("emote.hug");
    private static final RawAnimation KISS_EMOTE_ANIMATION = loop("emote.kiss");
    private static final RawAnimation SPIN_EMOTE_ANIMATION = loop("emote.spin");
    /**
     * Each method_12791 call hands out the next data key for this class. Keep these static
     * declarations together, and do not reorder or interleave them conditionally.
     */
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<String> OWNER_UUID_SYNC =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<Integer> CAT_EXPRESSION =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_PHASE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_TENSION =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> ATTACK_SWING_TICK =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final int ATTACK_SWING_DURATION_TICKS = 8;

    private static final int FAVORITE_GIFT_BOND_WEIGHT = 6;

    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);

    private static final class_2940<Boolean> HAND_HOLD_SPRINTING =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    /**
     * These are the values stored in HAND_HOLD_CONTACT_MODE. Other values have no meaning here.
     */
    public static final int CONTACT_MODE_CONTACT = 0;
    public static final int CONTACT_MODE_DRAG = 1;
    public static final int CONTACT_MODE_REACQUIRE = 2;
    private static final boolean HAND_HOLDING_DISABLED_FOR_NOW = false;
    /**
     * Tension below the dead zone counts as zero. The range gives the span over which it rises to
     * full. With 0.05 and 0.22, full tension is reached at 0.27.
     */
    private static final double HAND_HOLD_TENSION_DEAD_ZONE = 0.05;
    private static final double HAND_HOLD_TENSION_RANGE = 0.22;
    /**
     * Smoothing weight per tick. The sprint value is smaller, so tension reacts more slowly while
     * sprinting. For example, with 0.18, a jump from 0 to 1 reaches 0.18 after one tick.
     */
    private static final float HAND_HOLD_TENSION_ALPHA_WALK = 0.18F;
    private static final float HAND_HOLD_TENSION_ALPHA_SPRINT = 0.08F;
    private static final double HAND_HOLD_LEAD_TIME_WALK = 0.1;
    private static final double HAND_HOLD_LEAD_TIME_SPRINT = 0.05;
    private static final double HAND_HOLD_LEAD_OFFSET_MAX = 0.45;
    private static final class_2940<Integer> BED_CUDDLE_MODE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> COMPANION_HUNGER =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    private static final class_2940<String> EMOTE_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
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
    private static final int PLACING_GESTURE_TICKS = 8;
    private static final int THROWAWAY_HOT_TICKS = 4;
    private static final class_2940<Integer> EATING_BITE_INDEX =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Staying is shown with the same "sit" id that SIT_EMOTE_ANIMATION uses.
     */
    private static final String STAYING_EMOTE_ID = "sit";
    /**
     * EQUIPMENT_MAIN_HAND_SLOT (4) and OFFHAND_INDEX (5) must stay inside this size. The offhand
     * is the last slot.
     */
    private static final int EQUIPMENT_SIZE = 6;
    private static final int BACKPACK_SIZE = 27;
    private static final int OFFHAND_INDEX = 5;
    private static final int OFFHAND_POLICY_INTERVAL_TICKS = 40;
    public static final double HAND_HOLD_PLAYER_HAND_SIDE_OFFSET = 0.36;
    public static final double HAND_HOLD_PLAYER_HAND_FORWARD_OFFSET = 0.05;
    public static final double HAND_HOLD_PLAYER_HAND_HEIGHT = 0.56;
    public static final double HAND_HOLD_COMPANION_HAND_SIDE_OFFSET = 0.34;
    public static final double HAND_HOLD_COMPANION_HAND_FORWARD_OFFSET = 0.04;
    public static final double HAND_HOLD_COMPANION_HAND_HEIGHT = 0.5;
    public static final float HAND_HOLD_YAW_SMOOTH_ALPHA = 0.6F;
    private static final double HAND_HOLD_SLOT_SIDE_OFFSET = 0.7;
    private static final double HAND_HOLD_SLOT_FORWARD_OFFSET = -0.05;
    private static final double HAND_HOLD_SLOT_DRAG_FORWARD_OFFSET = -0.32;
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_WALK = 14.0F;
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_SPRINT = 18.0F;
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_REACQUIRE = 22.0F;
    private static final float HAND_HOLD_OWNER_TURN_RATE_DRAG_THRESHOLD = 9.0F;
    /**
     * This is 0.55 squared. All distance thresholds here are stored squared so they can be
     * compared with squared distances without a square root.
     */
    private static final double HAND_HOLD_DRAG_ERROR_CEILING_SQUARED = 0.30250000000000005;
    private static final int HAND_HOLD_DRAG_ERROR_TICKS = 4;
    private static final int HAND_HOLD_REACQUIRE_TICKS = 8;
    private static final int HAND_HOLD_DRAG_CALM_TICKS = 6;
    /**
     * This is 1.7 squared.
     */
    private static final double HAND_HOLD_CATCH_UP_DISTANCE_SQUARED = 2.8899999999999997;
    private static final double HAND_HOLD_CONTACT_SPRING = 0.5;
    private static final double HAND_HOLD_DRAG_SPRING = 0.62;
    /**
     * This is 20 squared, and it sits far above the recovery threshold. Between 2.75 and 20 blocks
     * the hand-hold tries to recover rather than release.
     */
    private static final double HAND_HOLD_RELEASE_DISTANCE_SQUARED = 400.0;
    /**
     * This is 2.75 squared.
     */
    private static final double HAND_HOLD_RECOVERY_DISTANCE_SQUARED = 7.5625;
    private static final int HAND_HOLD_ATTACH_SETTLE_TICKS = 10;
    private static final int HAND_HOLD_MAX_RECOVERY_TICKS = 20;
    private static final double SHOULDER_CARRY_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_CARRY_BACK_OFFSET = 0.3;
    private static final double SHOULDER_CARRY_HEIGHT_FACTOR = 0.56;
    /**
     * This is minus one sixth of a block.
     */
    private static final double SHOULDER_CARRY_VERTICAL_OFFSET = -0.16666666666666666;
    private static final double SHOULDER_CARRY_PHYSICS_BACK_OFFSET = 0.0;
    private static final double SHOULDER_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18;
    private static final double SHOULDER_CARRY_PHYSICS_VERTICAL_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_BACK_OFFSET = 1.05;
    private static final double SHOULDER_SWIM_CARRY_HEIGHT_FACTOR = 1.1;
    private static final double SHOULDER_SWIM_CARRY_VERTICAL_OFFSET = 0.26;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_BACK_OFFSET = 0.85;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_VERTICAL_OFFSET = 0.28;
    private static final int SHOULDER_SWIM_CARRY_EXIT_GRACE_TICKS = 14;
    private static final double SHOULDER_SWIM_CARRY_HORIZONTAL_SPEED_SQUARED = 0.003;
    /**
     * This is 3 squared.
     */
    private static final double SHOULDER_CARRY_START_DISTANCE_SQUARED = 9.0;
    private static final double SHOULDER_CARRY_DROP_FORWARD = 1.45;
    private static final double SHOULDER_CARRY_DROP_SIDE = 1.25;
    private static final float SHOULDER_CARRY_LOOK_UP_PITCH = -35.0F;
    /**
     * This is 4 squared for boarding, against 24 squared (576) for the approach below. The
     * approach radius must stay the larger of the two.
     */
    private static final double BOAT_BOARD_DISTANCE_SQUARED = 16.0;
    private static final double BOAT_APPROACH_DISTANCE_SQUARED = 576.0;
    /**
     * This is 0.025 squared, a horizontal speed in blocks per tick.
     */
    private static final double MOVEMENT_FACE_SPEED_SQUARED = 0.0006250000000000001;
    /**
     * This is 2.15 squared.
     */
    private static final double PLAYER_LEAD_ATTACH_DISTANCE_SQUARED = 4.6225;
    /**
     * Soft (4) must stay below hard (6). The pull presumably scales between them and is capped by
     * PLAYER_LEAD_PULL_MAX.
     */
    private static final double PLAYER_LEAD_SOFT_DISTANCE = 4.0;
    private static final double PLAYER_LEAD_HARD_DISTANCE = 6.0;
    /**
     * This is 28 squared. It is compared against a squared distance, unlike the soft and hard lead
     * distances above it, which are plain.
     */
    private static final double PLAYER_LEAD_RELEASE_DISTANCE_SQUARED = 784.0;
    private static final int PLAYER_LEAD_REPATH_INTERVAL_TICKS = 10;
    private static final int PLAYER_LEAD_PULL_ALERT_COOLDOWN_TICKS = 200;
    private static final double PLAYER_LEAD_APPROACH_SPEED = 1.15;
    private static final double PLAYER_LEAD_FOLLOW_DISTANCE = 2.25;
    private static final double PLAYER_LEAD_TRAIL_DISTANCE = 1.35;
    private static final double PLAYER_LEAD_PULL_MAX = 0.42;
    private static final double WATER_ESCAPE_UPWARD_BOOST = 0.08;
    private static final double WATER_ESCAPE_MAX_UPWARD_SPEED = 0.22;
    /**
     * This is 2400 ticks, two minutes at 20 ticks per second.
     */
    private static final int RECENT_PHYSICAL_INTERACTION_TICKS = 2400;
    private static final int SELF_CARE_CHECK_INTERVAL_TICKS = 20;
    private static final int FOOD_COOLDOWN_TICKS = 80;
    private static final int POTION_COOLDOWN_TICKS = 160;
    private static final int ARMOR_CHECK_INTERVAL_TICKS = 100;
    private static final int FOOD_REQUEST_COOLDOWN_TICKS = 900;
    private static final int RETREAT_COOLDOWN_TICKS = 300;
    private static final int AUTO_GUARD_COOLDOWN_TICKS = 240;
    /**
     * The health ratios are ordered retreat 0.3 below potion 0.45 below food 0.72. Food is
     * considered first as health drops, then potions, then retreat.
     */
    private static final float RETREAT_HEALTH_RATIO = 0.3F;
    private static final double SHIELD_RAISE_RADIUS = 5.0;
    private static final double RETREAT_THREAT_RADIUS = 10.0;
    private static final double AUTO_GUARD_THREAT_RADIUS = 14.0;
    /**
     * Hunger runs from 0 to 20. The companion wants to eat at 7 or below. Decay happens every 1800
     * ticks, which is 90 seconds at 20 ticks per second.
     */
    static final int MAX_COMPANION_HUNGER = 20;
    static final int HUNGER_EAT_THRESHOLD = 7;
    static final int HUNGER_DECAY_INTERVAL_TICKS = 1800;
    private static final float FOOD_HEALTH_RATIO = 0.72F;
    private static final float POTION_HEALTH_RATIO = 0.45F;

    static final int EQUIPMENT_MAIN_HAND_SLOT = 4;

    /**
     * The bite ticks must be ascending and below EATING_TOTAL_TICKS. Here bites land at 10, 24 and
     * 38 of the 48 ticks.
     */
    static final int EATING_TOTAL_TICKS = 48;
    static final int[] EATING_BITE_TICKS = {10, 24, 38};
    private final CompanionInventory equipmentInventory = new CompanionInventory(EQUIPMENT_SIZE);
    private final CompanionInventory backpackInventory = new CompanionInventory(BACKPACK_SIZE);
    private int offhandPolicyTicks;
    /**
     * The snapshots have the same sizes as the two inventories and start filled with
     * class_1799.field_8037 in every slot.
     */
    private final class_2371<class_1799> equipmentSnapshot =
        class_2371.method_10213(EQUIPMENT_SIZE, class_1799.field_8037);
    private final class_2371<class_1799> backpackSnapshot =
        class_2371.method_10213(BACKPACK_SIZE, class_1799.field_8037);
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final CompanionJumpControl companionJumpControl;
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private final CompanionStatusSync statusSync;
    private final CompanionEmoteController emoteController;
    final VillageBehavior villageBehavior;
    private final AffectionController affection;
    private final EatingController eatingController;

    private UUID ownerUuid;

    private boolean villageSpawned;
    private boolean villageMet;

    private String villageRole = "";

    private static final double DEFAULT_MOVEMENT_SPEED = 0.28D;
    private static final double CLIMB_UP_SPEED = 0.20D;
    private static final double CLIMB_DOWN_SPEED = 0.20D;
    private static final float SPRINT_SPEED_MULT = 1.3f;

    private boolean baritoneActive;
    private float baritoneForward;
    private float baritoneStrafe;
    private float baritoneMovementSpeed;
    private boolean baritoneSwimUp;
    private boolean baritoneSwimDown;
    private boolean baritoneClimbUp;
    private boolean baritoneClimbDown;
    private int waterSwimPoseTicks;
    /**
     * All movement assists start enabled. Each one is toggled independently by its setter.
     */
    private boolean assistClimbUp = true;
    private boolean assistClimbDown = true;
    private boolean assistStepUp = true;
    private boolean assistGapJump = true;
    private boolean assistBridgeSneak = true;
    private boolean assistAim = true;
    private boolean assistStepTypes = true;
    private boolean assistBridgeYaw = true;
    private boolean smoothLookEnabled = true;

    private boolean baritoneJumpArmed = true;

    private boolean baritoneLaunchPending;

    /**
     * NaN means no planned jump. Check it with Double.isNaN, because NaN never compares equal to
     * anything.
     */
    private double baritonePlannedJumpBlocks = Double.NaN;

    private double baritonePlannedJumpDy;

    private double baritonePlannedJumpAxisX = Double.NaN;

    private double baritonePlannedJumpAxisZ = Double.NaN;

    /**
     * A planned jump counts as fresh only within this many ticks of baritonePlannedJumpAge.
     */
    private static final int PLANNED_JUMP_FRESH_TICKS = 10;

    /**
     * Long.MIN_VALUE means never set. Subtracting it from a current age overflows, so test for
     * this sentinel before doing arithmetic with it.
     */
    private long baritonePlannedJumpAge = Long.MIN_VALUE;

    private boolean baritoneAirborneJumpYawLock;

    private float baritoneJumpLockYaw;

    private boolean wasOnGroundLastTravel;

    private float baritoneIntendedYaw;
    private float baritoneIntendedPitch;

    public boolean isAssistClimbUp() { return assistClimbUp; }
    public void setAssistClimbUp(boolean v) { this.assistClimbUp = v; }
    public boolean isAssistClimbDown() { return assistClimbDown; }
    public void setAssistClimbDown(boolean v) { this.assistClimbDown = v; }
    public boolean isAssistStepUp() { return assistStepUp; }
    public void setAssistStepUp(boolean v) { this.assistStepUp = v; }
    public boolean isAssistGapJump() { return assistGapJump; }
    public void setAssistGapJump(boolean v) { this.assistGapJump = v; }
    public boolean isAssistBridgeSneak() { return assistBridgeSneak; }
    public void setAssistBridgeSneak(boolean v) { this.assistBridgeSneak = v; }
    public boolean isAssistAim() { return assistAim; }
    public void setAssistAim(boolean v) { this.assistAim = v; }
    public boolean isAssistStepTypes() { return assistStepTypes; }
    public void setAssistStepTypes(boolean v) { this.assistStepTypes = v; }
    public boolean isAssistBridgeYaw() { return assistBridgeYaw; }
    public void setAssistBridgeYaw(boolean v) { this.assistBridgeYaw = v; }
    public boolean isSmoothLookEnabled() { return smoothLookEnabled; }
    public void setSmoothLookEnabled(boolean v) { this.smoothLookEnabled = v; }

    public void applyBaritoneAim(float intendedYaw, float intendedPitch) {
        // method_36456 always gets the raw intended yaw first, whether or not smoothing is on.
        // Only the other rotations below are smoothed.
        method_36456(intendedYaw);
        // With smoothing off, all rotations snap to the target in the same tick. The pitch comes
        // straight from intendedPitch.
        if (!smoothLookEnabled) {
            method_5636(intendedYaw);
            method_5847(intendedYaw);
            method_36457(intendedPitch);
            return;
        }
        // Smoothing steps from the current rotations toward the target, so a large turn is spread
        // over several calls rather than finished in one.
        CompanionAimSmoothing.Result r = CompanionAimSmoothing.step(
            method_5791(), method_73188(), method_36455(),
            intendedYaw, intendedPitch);
        method_5636(r.bodyYaw());
        method_5847(r.headYaw());
        method_36457(r.pitch());
    }

    /**
     * Integer.MIN_VALUE is the never-set sentinel, with the same overflow caution as the long
     * ages.
     */
    private int baritoneIntendedLookAge = Integer.MIN_VALUE;

    private class_2338 plannedBreakAim;

    /**
     * A value of -1 means no slot is currently borrowed.
     */
    private int baritoneToolBorrowSlot = -1;

    private int baritoneThrowawayBorrowSlot = -1;

    /**
     * Long.MIN_VALUE means no throwaway block is hot. THROWAWAY_HOT_TICKS sets the window length.
     */
    private long throwawayHotUntilAge = Long.MIN_VALUE;
    private boolean ownerInventoryOpen;

    private boolean handHoldingConsentPending;

    private boolean shoulderCarryConsentPending;

    private int shoulderSwimCarryGraceTicks;

    private boolean playerLeadAttachPending;

    private UUID playerLeadOwnerUuid;

    private String recentCompanionEvent = "";

    private long recentCompanionEventTick = Long.MIN_VALUE;

    private boolean chokerKnownAttached;
    private boolean wasLeashedLastTick;

    /**
     * Leash state is only trusted after it has settled for this many ticks.
     */
    private static final int LEASH_STATE_SETTLE_TICKS = 5;

    private boolean leashStateInitialized;

    private int leashStateSettleTicks;

    private int selfCareCheckTicks;
    private int foodCooldownTicks;
    private int potionCooldownTicks;
    private int armorCheckTicks;
    private int foodRequestCooldownTicks;
    private int retreatCooldownTicks;
    private int autoGuardCooldownTicks;

    private int handholdPhaseTicks;
    private int handholdRecoveryTicks;

    private boolean handholdSpringActive;

    /**
     * Null means there is no smoothed yaw yet. The first value should be taken as-is, not blended.
     */
    private Float smoothedHandholdYaw;

}
