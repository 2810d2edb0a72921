/*
 * Defines the companion mob: a pathfinding entity that GeckoLib animates, with many synced keys
 * that carry hand-holding, shoulder-carry, lead, hunger, emote, mining, eating and attack-swing
 * state. The constructor builds the helper controllers, passing each this entity, installs a
 * custom jump control, and hooks both inventories so that changes queue an inventory reaction
 * check. GeckoLib drives one "main" controller, whose predicate picks a single looping animation
 * by a fixed priority. The jump control merges the inherited jump flag with one-shot requests from
 * the baritone bridge.
 */
package com.rentaren.corecompanion.entity;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import java.util.UUID;
import net.minecraft.class_1299;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1408;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_5766;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animatable.processing.AnimationController;
import software.bernie.geckolib.animatable.processing.AnimationTest;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Extends class_1314 and implements GeoEntity, so GeckoLib reads its animations through
 * registerControllers and getAnimatableInstanceCache, which hands back the cache that is built
 * once per instance.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {
    private static final String MAIN_ANIMATION_CONTROLLER = "main";
    private static final String ANIMATION_PREFIX = "animation.core_companion.companion.";
    /**
     * Each animation is built once at class load and reused on every predicate call, so
     * selectMainAnimation hands back shared instances and allocates nothing per frame.
     */
    private static final RawAnimation IDLE_ANIMATION = loop("idle");
    private static final RawAnimation WALK_ANIMATION = loop("walk");
    private static final RawAnimation SPRINT_ANIMATION = loop("sprint");
    private static final RawAnimation SWIM_ANIMATION = loop("swim");
    private static final RawAnimation JUMP_ANIMATION = loop("jump");
    private static final RawAnimation FALL_ANIMATION = loop("fall");
    private static final RawAnimation MINING_ANIMATION = loop("mine");
    private static final RawAnimation CROUCH_ANIMATION = loop("crouch");
    private static final RawAnimation SHOULDER_CARRY_ANIMATION = loop("shoulder_carry");

    // Emote animations.
    private static final RawAnimation WAVE_EMOTE_ANIMATION = loop("emote.wave");
    private static final RawAnimation HIGH_FIVE_EMOTE_ANIMATION = loop("emote.high_five");
    private static final RawAnimation SIT_EMOTE_ANIMATION = loop("emote.sit");
    private static final RawAnimation LEAN_EMOTE_ANIMATION = loop("emote.lean");
    private static final RawAnimation HUG_EMOTE_ANIMATION = loop("emote.hug");
    private static final RawAnimation KISS_EMOTE_ANIMATION = loop("emote.kiss");
    private static final RawAnimation SPIN_EMOTE_ANIMATION = loop("emote.spin");
    /**
     * Every key below is registered against CompanionEntity.class with a serializer that matches
     * its generic type (Integer, Boolean, Float or String). The class-load order of these static
     * fields fixes their registration order.
     */
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * The owner UUID travels as a String key, alongside the plain ownerUuid field that the entity
     * itself holds.
     */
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

    /** Ticks into the current attack swing; 0 = not swinging. */
    private static final class_2940<Integer> ATTACK_SWING_TICK =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Length of one swing in ticks; ATTACK_SWING_TICK counts up toward it, and 0 means no swing is
     * running.
     */
    private static final int ATTACK_SWING_DURATION_TICKS = 8;
    /**
     * Weight given to a favorite gift; used by code outside this file.
     */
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
     * Values carried by the HAND_HOLD_CONTACT_MODE key: plain contact, drag, and reacquire after
     * contact is lost. They are public so that other classes can read the synced mode.
     */
    public static final int CONTACT_MODE_CONTACT = 0;
    public static final int CONTACT_MODE_DRAG = 1;
    public static final int CONTACT_MODE_REACQUIRE = 2;

    /**
     * Returned as-is by isHandHoldingDisabledForNow(); while it is false, that check never blocks
     * hand-holding.
     */
    private static final boolean HAND_HOLDING_DISABLED_FOR_NOW = false;
    /**
     * Tension tuning. The dead zone of 0.05 and the range of 0.22 are distances. The sprint
     * smoothing alpha (0.08) and lead time (0.05) are each smaller than their walk values (0.18
     * and 0.10), and any lead offset is capped at 0.45.
     */
    private static final double HAND_HOLD_TENSION_DEAD_ZONE = 0.05;
    private static final double HAND_HOLD_TENSION_RANGE = 0.22;
    private static final float HAND_HOLD_TENSION_ALPHA_WALK = 0.18F;
    private static final float HAND_HOLD_TENSION_ALPHA_SPRINT = 0.08F;
    private static final double HAND_HOLD_LEAD_TIME_WALK = 0.10;
    private static final double HAND_HOLD_LEAD_TIME_SPRINT = 0.05;
    private static final double HAND_HOLD_LEAD_OFFSET_MAX = 0.45;
    /**
     * Synced integer for the bed cuddle mode; its values are set outside this file.
     */
    private static final class_2940<Integer> BED_CUDDLE_MODE =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    // 0..MAX_COMPANION_HUNGER.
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

    /** Synced true while the companion is mining a block. */
    private static final class_2940<Boolean> IS_MINING_BLOCK =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);

    /** Synced true while the companion is eating. */
    private static final class_2940<Boolean> IS_EATING_FOOD =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);

    /** Ticks left on the block-place gesture; 0 = no gesture in progress. */
    private static final class_2940<Integer> PLACING_TICKS =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * The placing gesture runs 8 ticks and PLACING_TICKS counts down from it to 0.
     * THROWAWAY_HOT_TICKS is a separate, shorter window of 4 ticks.
     */
    private static final int PLACING_GESTURE_TICKS = 8;
    private static final int THROWAWAY_HOT_TICKS = 4;

    /** Synced index of the current bite while eating. */
    private static final class_2940<Integer> EATING_BITE_INDEX =
            class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);

    /** Emote id used while the companion is staying put. */
    private static final String STAYING_EMOTE_ID = "sit";

    /**
     * Slot counts for the two inventories and their matching snapshot lists.
     * EQUIPMENT_MAIN_HAND_SLOT = 4 must stay below EQUIPMENT_SIZE = 6.
     */
    private static final int EQUIPMENT_SIZE = 6;
    private static final int BACKPACK_SIZE = 27;
    /**
     * Public hand anchor offsets, which other classes can read. The player hand sits 0.36 to the
     * side, 0.05 forward and 0.56 up; the companion hand sits slightly closer in at 0.34, 0.04 and
     * 0.50.
     */
    public static final double HAND_HOLD_PLAYER_HAND_SIDE_OFFSET = 0.36;
    public static final double HAND_HOLD_PLAYER_HAND_FORWARD_OFFSET = 0.05;
    public static final double HAND_HOLD_PLAYER_HAND_HEIGHT = 0.56;
    public static final double HAND_HOLD_COMPANION_HAND_SIDE_OFFSET = 0.34;
    public static final double HAND_HOLD_COMPANION_HAND_FORWARD_OFFSET = 0.04;
    public static final double HAND_HOLD_COMPANION_HAND_HEIGHT = 0.50;
    public static final float HAND_HOLD_YAW_SMOOTH_ALPHA = 0.6f;
    /**
     * Slot the companion aims for beside the owner while holding hands. Drag mode pulls the slot
     * further back, from -0.05 to -0.32 along the forward axis.
     */
    private static final double HAND_HOLD_SLOT_SIDE_OFFSET = 0.7;
    private static final double HAND_HOLD_SLOT_FORWARD_OFFSET = -0.05;
    private static final double HAND_HOLD_SLOT_DRAG_FORWARD_OFFSET = -0.32;
    /** Max body-yaw change per tick. */
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_WALK = 14.0f;
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_SPRINT = 18.0f;
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_REACQUIRE = 22.0f;
    /** Owner yaw turn-rate (deg/tick) above which the drag mode is considered. */
    private static final float HAND_HOLD_OWNER_TURN_RATE_DRAG_THRESHOLD = 9.0f;
    /**
     * Distance thresholds are stored squared so they can be compared with squared distances
     * without taking a square root; for example, 0.55 * 0.55 = 0.3025.
     */
    private static final double HAND_HOLD_DRAG_ERROR_CEILING_SQUARED = 0.55 * 0.55;
    /**
     * Tick counters for the contact, drag and reacquire mode switches. They are compared against
     * the runtime fields dragErrorTicks, dragCalmTicks and reacquireTicksRemaining.
     */
    private static final int HAND_HOLD_DRAG_ERROR_TICKS = 4;
    private static final int HAND_HOLD_REACQUIRE_TICKS = 8;
    private static final int HAND_HOLD_DRAG_CALM_TICKS = 6;
    private static final double HAND_HOLD_CATCH_UP_DISTANCE_SQUARED = 1.70 * 1.70;
    private static final double HAND_HOLD_CONTACT_SPRING = 0.50;
    private static final double HAND_HOLD_DRAG_SPRING = 0.62;
    /**
     * Hand-holding uses a 20-block release radius (400 squared), far wider than the 2.75-block
     * recovery radius (about 7.56 squared).
     */
    private static final double HAND_HOLD_RELEASE_DISTANCE_SQUARED = 20.0 * 20.0;
    private static final double HAND_HOLD_RECOVERY_DISTANCE_SQUARED = 2.75 * 2.75;
    private static final int HAND_HOLD_ATTACH_SETTLE_TICKS = 10;
    private static final int HAND_HOLD_MAX_RECOVERY_TICKS = 20;
    private static final double SHOULDER_CARRY_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_CARRY_BACK_OFFSET = 0.30;
    private static final double SHOULDER_CARRY_HEIGHT_FACTOR = 0.56;
    /**
     * Equals -1/6 of a block, as a vertical nudge on the shoulder-carry render position.
     */
    private static final double SHOULDER_CARRY_VERTICAL_OFFSET = -0.16666666666666666;
    private static final double SHOULDER_CARRY_PHYSICS_BACK_OFFSET = 0.0;
    private static final double SHOULDER_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18;
    private static final double SHOULDER_CARRY_PHYSICS_VERTICAL_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_BACK_OFFSET = 1.05;
    private static final double SHOULDER_SWIM_CARRY_HEIGHT_FACTOR = 1.10;
    private static final double SHOULDER_SWIM_CARRY_VERTICAL_OFFSET = 0.26;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_BACK_OFFSET = 0.85;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_VERTICAL_OFFSET = 0.28;
    /**
     * After the swim-carry pose ends there is a grace window of 14 ticks. The swim test uses a
     * squared horizontal speed of 0.003, which is about 0.055 blocks per tick.
     */
    private static final int SHOULDER_SWIM_CARRY_EXIT_GRACE_TICKS = 14;
    private static final double SHOULDER_SWIM_CARRY_HORIZONTAL_SPEED_SQUARED = 0.003;
    /**
     * Shoulder carry starts only within 3 blocks (9 squared). On drop, the companion is placed
     * 1.45 forward and 1.25 to the side.
     */
    private static final double SHOULDER_CARRY_START_DISTANCE_SQUARED = 3.0 * 3.0;
    private static final double SHOULDER_CARRY_DROP_FORWARD = 1.45;
    private static final double SHOULDER_CARRY_DROP_SIDE = 1.25;
    private static final float SHOULDER_CARRY_LOOK_UP_PITCH = -35.0F;
    private static final double BOAT_BOARD_DISTANCE_SQUARED = 4.0 * 4.0;
    private static final double BOAT_APPROACH_DISTANCE_SQUARED = 24.0 * 24.0;
    private static final double MOVEMENT_FACE_SPEED_SQUARED = 0.025 * 0.025;
    /**
     * 4.6225 is 2.15 squared, the distance within which a player lead attaches.
     */
    private static final double PLAYER_LEAD_ATTACH_DISTANCE_SQUARED = 4.6225;
    /**
     * Lead distance bands. Up to 4 blocks is soft, 6 is hard, and release comes at 28 blocks (784
     * squared). The lead repaths every 10 ticks and pull alerts repeat at most every 200 ticks.
     */
    private static final double PLAYER_LEAD_SOFT_DISTANCE = 4.0;
    private static final double PLAYER_LEAD_HARD_DISTANCE = 6.0;
    private static final double PLAYER_LEAD_RELEASE_DISTANCE_SQUARED = 28.0 * 28.0;
    private static final int PLAYER_LEAD_REPATH_INTERVAL_TICKS = 10;
    private static final int PLAYER_LEAD_PULL_ALERT_COOLDOWN_TICKS = 200;
    private static final double PLAYER_LEAD_APPROACH_SPEED = 1.15;
    private static final double PLAYER_LEAD_FOLLOW_DISTANCE = 2.25;
    private static final double PLAYER_LEAD_TRAIL_DISTANCE = 1.35;
    private static final double PLAYER_LEAD_PULL_MAX = 0.42;
    /**
     * Extra upward push while escaping water; upward speed is capped at 0.22.
     */
    private static final double WATER_ESCAPE_UPWARD_BOOST = 0.08;
    private static final double WATER_ESCAPE_MAX_UPWARD_SPEED = 0.22;
    /**
     * 20 * 120 = 2400 ticks, which is two minutes at the standard 20 ticks per second.
     */
    private static final int RECENT_PHYSICAL_INTERACTION_TICKS = 20 * 120;
    /**
     * Self-care cadence in ticks. Checks run every 20 ticks, food has an 80-tick cooldown, potions
     * 160, armor checks come every 100, food requests every 900 and retreats every 300.
     */
    private static final int SELF_CARE_CHECK_INTERVAL_TICKS = 20;
    private static final int FOOD_COOLDOWN_TICKS = 80;
    private static final int POTION_COOLDOWN_TICKS = 160;
    private static final int ARMOR_CHECK_INTERVAL_TICKS = 100;
    private static final int FOOD_REQUEST_COOLDOWN_TICKS = 20 * 45;
    private static final int RETREAT_COOLDOWN_TICKS = 20 * 15;
    private static final int AUTO_GUARD_COOLDOWN_TICKS = 240;
    /**
     * Thresholds as fractions of max health. Retreat begins below 0.30, and potions (0.45) are
     * considered before food (0.72) as health falls. For example, at 20 max health the thresholds
     * are 6, 9 and 14.4.
     */
    private static final float RETREAT_HEALTH_RATIO = 0.30F;
    private static final double SHIELD_RAISE_RADIUS = 5.0;
    /**
     * Threat search radii in blocks. The shield is raised at 5, retreat is considered at 10 and
     * auto guard at 14.
     */
    private static final double RETREAT_THREAT_RADIUS = 10.0;
    private static final double AUTO_GUARD_THREAT_RADIUS = 14.0;
    /**
     * Package-private so that helper classes in this package, such as EatingController, can read
     * the hunger scale. Eating triggers at or below 7 of 20, and hunger decays every 1800 ticks
     * (90 seconds).
     */
    static final int MAX_COMPANION_HUNGER = 20;
    static final int HUNGER_EAT_THRESHOLD = 7;
    static final int HUNGER_DECAY_INTERVAL_TICKS = 20 * 90;
    private static final float FOOD_HEALTH_RATIO = 0.72F;
    private static final float POTION_HEALTH_RATIO = 0.45F;
    static final int EQUIPMENT_MAIN_HAND_SLOT = 4;
    // Eating spans several ticks, with bites on the listed ticks.
    static final int EATING_TOTAL_TICKS = 48;
    /**
     * All three bite ticks (10, 24 and 38) fall inside the 48-tick meal, so a full meal passes
     * through every bite before it ends.
     */
    static final int[] EATING_BITE_TICKS = {10, 24, 38};

    /**
     * The live inventories. The listeners attached in the constructor react to each change.
     */
    private final CompanionInventory equipmentInventory = new CompanionInventory(EQUIPMENT_SIZE);
    private final CompanionInventory backpackInventory = new CompanionInventory(BACKPACK_SIZE);
    /**
     * Fixed-size lists whose sizes match the two inventories, with every slot starting at
     * class_1799.field_8037.
     */
    private final class_2371<class_1799> equipmentSnapshot = class_2371.method_10213(EQUIPMENT_SIZE, class_1799.field_8037);
    private final class_2371<class_1799> backpackSnapshot = class_2371.method_10213(BACKPACK_SIZE, class_1799.field_8037);
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private final CompanionJumpControl companionJumpControl;
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private final CompanionStatusSync statusSync;
    private final CompanionEmoteController emoteController;
    /**
     * Package-private, unlike its sibling controllers, so that other classes in this package can
     * reach village behavior directly.
     */
    final VillageBehavior villageBehavior;
    private final AffectionController affection;
    private final EatingController eatingController;
    private UUID ownerUuid;
    private boolean villageSpawned;
    private boolean villageMet;
    private String villageRole = "";
    private static final double DEFAULT_MOVEMENT_SPEED = 0.28;
    private static final double CLIMB_UP_SPEED = 0.2;
    private static final double CLIMB_DOWN_SPEED = 0.2;
    private boolean baritoneActive;
    private float baritoneForward;
    private float baritoneStrafe;
    private float baritoneMovementSpeed;
    private boolean baritoneSwimUp;
    private boolean baritoneSwimDown;
    private boolean baritoneClimbUp;
    private boolean baritoneClimbDown;
    private int waterSwimPoseTicks;
    private float baritoneIntendedYaw;
    private float baritoneIntendedPitch;
    /**
     * Starting at Integer.MIN_VALUE puts the last intended look as far in the past as possible
     * before the bridge first sets one.
     */
    private int baritoneIntendedLookAge = Integer.MIN_VALUE;
    /**
     * -1 is the sentinel for "no slot borrowed" for both the tool and the throwaway item.
     */
    private int baritoneToolBorrowSlot = -1;
    private int baritoneThrowawayBorrowSlot = -1;
    /**
     * Long.MIN_VALUE makes any real age later than this mark, so the throwaway starts out not hot.
     */
    private long throwawayHotUntilAge = Long.MIN_VALUE;

    private boolean ownerInventoryOpen;
    private boolean handHoldingConsentPending;
    private boolean shoulderCarryConsentPending;
    private int shoulderSwimCarryGraceTicks;
    private boolean playerLeadAttachPending;
    private UUID playerLeadOwnerUuid;
    private String recentCompanionEvent = "";
    /**
     * Same sentinel idea: the recent-event tick starts out older than any real tick.
     */
    private long recentCompanionEventTick = Long.MIN_VALUE;
    private boolean chokerKnownAttached;
    private boolean wasLeashedLastTick;
    /**
     * The leash state settles over 5 ticks, counted by leashStateSettleTicks, once
     * leashStateInitialized is set.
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
     * Boxed Floats, so unlike the primitive fields around them they can hold null.
     */
    private Float smoothedHandholdYaw;
    private Float prevOwnerBodyYaw;
    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;

    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    /**
     * Starts true, so the companion begins treated as inside the soft lead range.
     */
    private boolean playerLeadWasInsideSoftRange = true;
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();
    // Wall-clock time after which retaliation is allowed again; 0 means ready.
    private long retaliationCooldownExpiresMillis = 0L;
    /** Owner-toggled "stay put" flag. Defaults to {@code false}. */
    private boolean staying = false;

    /** Skips queued inventory reaction checks while set. */
    private boolean suppressInventoryReactions;
    /** Whether an inventory reaction check is already queued. */
    private boolean inventoryReactionPending;
    /**
     * Delimiter and size cap of 30000 for the build-block data string.
     */
    private static final String BUILD_BLOCK_DELIM = ";";
    private static final int BUILD_BLOCK_DATA_LIMIT = 30000;
    private boolean baritoneBridgeGuard;

    /**
     * Assignment order matters. The jump control must exist before it is installed, and every
     * helper receives this entity while the constructor is still running, so a helper's own
     * constructor sees fields that have not yet been assigned.
     */
    public CompanionEntity(class_1299<? extends CompanionEntity> entityType, class_1937 level) {
        super(entityType, level);
        this.companionJumpControl = new CompanionJumpControl(this);
        // Replaces the inherited jump control with the subclass, so the base class calls the
        // override of method_6234 below.
        this.field_6204 = this.companionJumpControl;
        this.actionController = new CompanionActionController(this);
        this.goalTaskExecutor = new GoalTaskExecutor(this);
        this.statusSync = new CompanionStatusSync(this);
        this.emoteController = new CompanionEmoteController(this);
        this.villageBehavior = new VillageBehavior(this);
        this.affection = new AffectionController(this);
        this.eatingController = new EatingController(this);
        // Equipment changes both resync the equipment stacks and queue a reaction check; backpack
        // changes only queue the check.
        this.equipmentInventory.addListener(inventory -> {
            syncEquipmentStacks();
            queueInventoryReactionCheck();
        });
        this.backpackInventory.addListener(inventory -> queueInventoryReactionCheck());
    }

    /**
     * Builds a class_5766 navigation and enables its option before returning it to the base class.
     */
    @Override
    protected class_1408 method_5965(class_1937 level) {
        class_5766 navigation = new class_5766(this, level);
        navigation.method_6354(true);
        return navigation;
    }

    public static boolean isHandHoldingDisabledForNow() {
        return HAND_HOLDING_DISABLED_FOR_NOW;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Registers a single controller named "main", with a 5-tick transition and sine
        // ease-in-out easing; the predicate below supplies the animation each time the controller
        // is evaluated.
        controllers.add(new AnimationController<>("main", 5, this::mainAnimationPredicate)
                .setOverrideEasingType(EasingType.EASE_IN_OUT_SINE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    /**
     * Always returns CONTINUE, so the controller never stops. The speed is set from whichever
     * animation was chosen, which lets one controller serve every state.
     */
    private PlayState mainAnimationPredicate(AnimationTest<CompanionEntity> state) {
        RawAnimation animation = selectMainAnimation();
        state.setAnimation(animation);
        state.setControllerSpeed(animationSpeedFor(animation));
        return PlayState.CONTINUE;
    }

    /**
     * Priority order: emote, shoulder carry, swim, airborne, mining or eating, crouch, then
     * stride-based sprint, walk or idle. The first match wins.
     */
    private RawAnimation selectMainAnimation() {
        // Emote animation wins over all locomotion.
        String emote = getEmoteId();
        // A null or empty id, or an id that emoteAnimation does not map, falls through to the
        // checks below instead of returning.
        if (emote != null && !emote.isEmpty()) {
            RawAnimation emoteAnim = emoteAnimation(emote);
            if (emoteAnim != null) {
                return emoteAnim;
            }
        }
        if (isShoulderCarried()) {
            return SHOULDER_CARRY_ANIMATION;
        }
        if (shouldUseSwimAnimation()) {
            return SWIM_ANIMATION;
        }
        // Airborne: falling when moving down fast enough, otherwise jumping.
        if (!method_24828() && !method_5799()) {
            // The airborne case applies only when the companion is neither on the ground nor in
            // water. A vertical velocity of -0.1 gives the fall animation, while -0.05 or any
            // upward motion gives the jump animation.
            return method_18798().field_1351 < -0.08D ? FALL_ANIMATION : JUMP_ANIMATION;
        }
        // Mining and eating both show idle, but only once the airborne checks have passed, so a
        // companion that mines in mid-air still plays jump or fall.
        if (isMiningBlock()) {
            return IDLE_ANIMATION;
        }
        if (isEatingFood()) {
            return IDLE_ANIMATION;
        }
        if (method_5715()) {
            return CROUCH_ANIMATION;
        }
        float strideSpeed = controllerStrideSpeed();
        // Any one of four signals counts as sprinting, including a stride speed of 0.48 or more on
        // its own.
        boolean sprinting = method_5624()
                || getHandholdRuntimeState().sprinting()
                || controllerOwnerHandholdSprinting()
                || strideSpeed >= 0.48F;
        // Sprinting still needs movement above 0.018. A stride of 0.5 gives sprint, 0.3 without a
        // sprint flag gives walk, and 0.01 gives idle even when a sprint flag is set.
        if (sprinting && strideSpeed > 0.018F) {
            return SPRINT_ANIMATION;
        }
        if (strideSpeed > 0.018F) {
            return WALK_ANIMATION;
        }
        return IDLE_ANIMATION;
    }

    /** Jump control that also honours jump requests from the baritone bridge. */
    private static final class CompanionJumpControl extends class_1334 {
        private final CompanionEntity companion;
        private boolean baritoneJumpRequested;

        /**
         * Keeps its own reference to the companion so that its override can set the companion's
         * jump state directly.
         */
        private CompanionJumpControl(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        /**
         * Sets a one-shot request; the next method_6234 call consumes it.
         */
        private void setBaritoneJumpRequested(boolean jumping) {
            this.baritoneJumpRequested = jumping;
        }

        @Override
        public void method_6234() {
            // Jumps if either the inherited flag or the bridge request is set.
            this.companion.method_6100(this.field_6365 || this.baritoneJumpRequested);
            // Clears both flags after each call, so every request lasts a single call. Without
            // this the companion would keep jumping, so the bridge must request again on each tick
            // it wants a jump.
            this.field_6365 = false;
            this.baritoneJumpRequested = false;
        }
    }
}
