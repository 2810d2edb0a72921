/*
 * A companion mob that follows an owner, holds six equipment slots and a 27-slot backpack, and
 * adds hand-holding, shoulder carry, a player lead, boat boarding, self-care and Baritone movement
 * support. The tick override runs these behaviours in a fixed order on the server, while helper
 * controllers for actions, goals, emotes, eating, affection and village life hold most task logic
 * and call back into package-visible hooks here. State the client reads lives in synced data
 * entries registered in method_5693, while server-only counters are plain fields. Baritone inputs
 * from setBaritoneMovement and setBaritonePlannedJump are consumed by the travel override
 * method_6091 on the next step.
 */
package com.rentaren.corecompanion.entity;
import baritone.api.BaritoneAPI;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionCareModeService;
import com.rentaren.corecompanion.action.CompanionCombatPolicyService;
import com.rentaren.corecompanion.action.CompanionInventoryIntentService;
import com.rentaren.corecompanion.action.CompanionPathBackend;
import com.rentaren.corecompanion.action.UnreachableThreatTracker;
import com.rentaren.corecompanion.affection.AffectionConsentService;
import com.rentaren.corecompanion.companion.CompanionLostTeleportService;
import com.rentaren.corecompanion.entity.goal.BusyAwareLookAroundGoal;
import com.rentaren.corecompanion.entity.goal.BusyAwareLookAtEntityGoal;
import com.rentaren.corecompanion.entity.goal.CompanionFollowOwnerGoal;
import com.rentaren.corecompanion.entity.goal.VillageWanderGoal;
import com.rentaren.corecompanion.interaction.CompanionDiaryService;
import com.rentaren.corecompanion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompanion.interaction.PairedEmoteLock;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.item.ModItems;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.mood.CompanionMoodStance;
import com.rentaren.corecompanion.mood.MoodStance;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;
import com.rentaren.corecompanion.planner.PlannerInventory;
import com.rentaren.corecompanion.reaction.AngerReactionService;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.rentaren.corecompanion.reaction.PassiveReactionService;
import com.rentaren.corecompanion.role.CompanionRoleService;
import com.rentaren.corecompanion.screen.CompanionInventoryScreenHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_10255;
import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1313;
import net.minecraft.class_1314;
import net.minecraft.class_1334;
import net.minecraft.class_1408;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3913;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;
import net.minecraft.class_5354;
import net.minecraft.class_5418;
import net.minecraft.class_5766;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_8111;
import net.minecraft.class_9334;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.object.EasingType;
import software.bernie.geckolib.animation.object.PlayState;
import software.bernie.geckolib.animation.state.AnimationTest;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Implements GeoEntity so GeckoLib animates the model through the controller added in
 * registerControllers and the cache returned by getAnimatableInstanceCache.
 */
public final class CompanionEntity extends class_1314 implements GeoEntity {

    // Jump control that also honours a one-tick jump request from Baritone.
    private static final class CompanionJumpControl extends class_1334 {
        private final CompanionEntity companion;
        /**
         * Baritone's jump request for the current pass. setBaritoneMovement rewrites it on every
         * call and clearBaritoneMovementInputs clears it.
         */
        private boolean baritoneJumpRequested;

        private CompanionJumpControl(CompanionEntity companion) {
            super(companion);
            this.companion = companion;
        }

        private void setBaritoneJumpRequested(boolean requested) {
            baritoneJumpRequested = requested;
        }

        /**
         * Jumps if either the inherited field_6365 flag or the Baritone request is set, then
         * clears both. A request therefore lasts one pass unless it is sent again before the next
         * one.
         */
        @Override
        public void method_6234() {
            companion.method_6100(field_6365 || baritoneJumpRequested);
            field_6365 = false;
            baritoneJumpRequested = false;
        }
    }

    private static final String MAIN_ANIMATION_CONTROLLER = "main";
    /**
     * Every animation key is this prefix plus the name given to loop, so loop("walk") plays
     * animation.core_companion.companion.walk.
     */
    private static final String ANIMATION_PREFIX = "animation.core_companion.companion.";
    /**
     * All main-body animations are built by loop, so each one repeats until selectMainAnimation
     * picks another.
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
    private static final RawAnimation WAVE_EMOTE_ANIMATION = loop("emote.wave");
    private static final RawAnimation HIGH_FIVE_EMOTE_ANIMATION = loop("emote.high_five");
    private static final RawAnimation SIT_EMOTE_ANIMATION = loop("emote.sit");
    private static final RawAnimation LEAN_EMOTE_ANIMATION = loop("emote.lean");
    private static final RawAnimation HUG_EMOTE_ANIMATION = loop("emote.hug");
    private static final RawAnimation KISS_EMOTE_ANIMATION = loop("emote.kiss");
    private static final RawAnimation SPIN_EMOTE_ANIMATION = loop("emote.spin");
    /**
     * Entity id of the player holding her hand, or -1 for none. isHoldingHands only tests for a
     * value of zero or more, so every release must write -1.
     */
    private static final class_2940<Integer> HAND_HOLDING_OWNER_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Entity id of the player carrying her on their shoulders, or -1. isShoulderCarried tests it
     * the same way, and tickShoulderCarry ends the carry when it no longer matches the owner's id.
     */
    private static final class_2940<Integer> SHOULDER_CARRY_OWNER_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * True while the carry uses the low swimming pose. updateShoulderSwimCarryPose decides it, and
     * setShoulderSwimCarryPose writes it only when it changes.
     */
    private static final class_2940<Boolean> SHOULDER_SWIM_CARRY_POSE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    /**
     * Entity id of the player on her lead, or -1. It is also -1 while the lead is only suspended;
     * playerLeadOwnerUuid then still names the player, and tickPlayerLead restores the id when
     * they come back.
     */
    private static final class_2940<Integer> PLAYER_LEAD_OWNER_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Owner UUID as text, empty while unowned. assignOwnerUuid writes it on the server and
     * getOwnerUuid parses it on the client.
     */
    private static final class_2940<String> OWNER_UUID_SYNC =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    /**
     * Expression id. setCatExpression is its only writer here and stores neutral instead when cat
     * features are off in the config.
     */
    private static final class_2940<Integer> CAT_EXPRESSION =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * HoldPhase ordinal. setHandholdPhase writes it, resets handholdPhaseTicks when the phase
     * changes and sends the hand-hold state packet.
     */
    private static final class_2940<Integer> HAND_HOLD_PHASE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * HoldBreakReason ordinal of the last break. Starting a hold resets it to USER.
     */
    private static final class_2940<Integer> HAND_HOLD_BREAK_REASON =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Distance in blocks from her body to the contact target. setHandholdTension clamps it to
     * 0..32.
     */
    private static final class_2940<Float> HAND_HOLD_TENSION =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    /**
     * World time, cast to int, at which the last attack swing began. markAttackSwing writes it,
     * and attackSwingProgress subtracts it from the current time cast the same way.
     */
    private static final class_2940<Integer> ATTACK_SWING_TICK =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Length of the swing curve. attackSwingProgress returns 0 outside this many ticks after the
     * swing and divides by the literal 8.0 inside them.
     */
    private static final int ATTACK_SWING_DURATION_TICKS = 8;

    /**
     * Same value as the weight 6 that processPendingInventoryReactions records for a favourite
     * gift.
     */
    private static final int FAVORITE_GIFT_BOND_WEIGHT = 6;
    /**
     * True when the player holds with their left hand. computeTargetRoot flips it, so her opposite
     * hand meets theirs.
     */
    private static final class_2940<Boolean> HAND_HOLD_LEFT_HAND =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    /**
     * True while the hold is recovering. enterRecovery sets it and tickHandholdRecovery clears it
     * when recovery succeeds.
     */
    private static final class_2940<Boolean> HAND_HOLD_RECOVERING =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    /**
     * Contact error in blocks. setHandholdMotionState clamps it to 0..32.
     */
    private static final class_2940<Float> HAND_HOLD_CONTACT_ERROR =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    /**
     * Her stride speed during the hold, clamped to 0..4. controllerStrideSpeed takes it into
     * account for the walk and sprint animations.
     */
    private static final class_2940<Float> HAND_HOLD_STRIDE_SPEED =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    /**
     * Correction strength clamped to 0..1. The recovery step writes 1.0 and the normal spring step
     * writes 0.
     */
    private static final class_2940<Float> HAND_HOLD_CORRECTION_STRENGTH =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    /**
     * Mirrors whether the owner sprints. selectMainAnimation counts it toward the sprint
     * animation.
     */
    private static final class_2940<Boolean> HAND_HOLD_SPRINTING =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    /**
     * One of the CONTACT_MODE values. updateContactMode writes it only when the mode changes.
     */
    private static final class_2940<Integer> HAND_HOLD_CONTACT_MODE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Tension smoothed into 0..1 by updateSmoothedTensionScalar.
     */
    private static final class_2940<Float> HAND_HOLD_SMOOTHED_TENSION =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13320);
    /**
     * Contact mode values. In contact mode the spring aims at the hand contact point, in drag mode
     * at a slot further behind the owner, and in reacquire mode at a blend from that slot back to
     * the contact point.
     */
    public static final int CONTACT_MODE_CONTACT = 0;
    public static final int CONTACT_MODE_DRAG = 1;
    public static final int CONTACT_MODE_REACQUIRE = 2;
    /**
     * isHandHoldingDisabledForNow returns this as-is. The hand-hold paths in this class check the
     * config switch handHoldingEnabled instead.
     */
    private static final boolean HAND_HOLDING_DISABLED_FOR_NOW = false;
    /**
     * updateSmoothedTensionScalar maps the raw contact error to (error - 0.05) / 0.22, clamped to
     * 0..1. So 0.05 blocks or less reads 0, 0.16 reads 0.5, and 0.27 or more reads 1.
     */
    private static final double HAND_HOLD_TENSION_DEAD_ZONE = 0.05;
    private static final double HAND_HOLD_TENSION_RANGE = 0.22;
    /**
     * Fraction of the gap to the new tension value closed per tick: 18% while walking and 8% while
     * sprinting. Smoothed tension therefore rises and falls more slowly during a sprint.
     */
    private static final float HAND_HOLD_TENSION_ALPHA_WALK = 0.18F;
    private static final float HAND_HOLD_TENSION_ALPHA_SPRINT = 0.08F;
    private static final double HAND_HOLD_LEAD_TIME_WALK = 0.1;
    private static final double HAND_HOLD_LEAD_TIME_SPRINT = 0.05;
    private static final double HAND_HOLD_LEAD_OFFSET_MAX = 0.45;
    /**
     * BedCuddleMode ordinal. Load resets it to NORMAL.
     */
    private static final class_2940<Integer> BED_CUDDLE_MODE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Hunger from 0 to 20. setCompanionHunger and getCompanionHunger both clamp to
     * MAX_COMPANION_HUNGER, and new entities start full.
     */
    private static final class_2940<Integer> COMPANION_HUNGER =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Current emote id, empty for none. isEmoting tests for a non-empty value, and
     * selectMainAnimation maps it to an animation.
     */
    private static final class_2940<String> EMOTE_ID =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    private static final class_2940<String> SKIN_VARIANT =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    /**
     * Synced copy of villageRole so the client can read it; getVillageRole prefers it over the
     * field.
     */
    private static final class_2940<String> VILLAGE_ROLE =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    /**
     * Build-block ids joined by BUILD_BLOCK_DELIM, at most BUILD_BLOCK_DATA_LIMIT characters long.
     */
    private static final class_2940<String> SELECTED_BUILD_BLOCK =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    /**
     * Gather-target ids joined by ';', capped at 30000 characters like the build selection.
     */
    private static final class_2940<String> GATHER_TARGETS =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13326);
    /**
     * Set through setMiningBlock. While it is true, the main animation stays idle.
     */
    private static final class_2940<Boolean> IS_MINING_BLOCK =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    private static final class_2940<Boolean> IS_EATING_FOOD =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13323);
    /**
     * Countdown for the placing gesture. markPlacedBlock sets it to 8 and method_5958 lowers it by
     * one per server step, so getPlacingProgress falls from 1.0 to 0.
     */
    private static final class_2940<Integer> PLACING_TICKS =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    private static final int PLACING_GESTURE_TICKS = 8;
    /**
     * Ticks after a placement during which isThrowawayHot stays true. A block placed at age 100
     * stays hot through age 104, which is five checks in all.
     */
    private static final int THROWAWAY_HOT_TICKS = 4;
    /**
     * Which of the three bites in EATING_BITE_TICKS is playing. It is clamped to 0..2 on write and
     * on read.
     */
    private static final class_2940<Integer> EATING_BITE_INDEX =
        class_2945.method_12791(CompanionEntity.class, class_2943.field_13327);
    /**
     * Emote used for the staying pose. setStaying and load both force it.
     */
    private static final String STAYING_EMOTE_ID = "sit";
    /**
     * Slot layout follows equipmentIndex: slots 0..3 are the four slots autoEquipBestArmor scores
     * with armorScore, slot 4 is the main hand and slot 5 the offhand. syncEquipmentStacks copies
     * all six to the entity.
     */
    private static final int EQUIPMENT_SIZE = 6;
    private static final int BACKPACK_SIZE = 27;
    private static final int OFFHAND_INDEX = 5;
    /**
     * tickOffhandPolicy decides when its counter is 0 and then resets the counter to 40. A
     * decision therefore happens on every 41st call.
     */
    private static final int OFFHAND_POLICY_INTERVAL_TICKS = 40;
    /**
     * Player and companion hand offsets. The same numbers appear as literals in
     * getCoarseHolderAnchor (0.36, 0.05, 0.56) and computeTargetRoot (0.34, 0.04, 0.5), each
     * scaled through handOffset.
     */
    public static final double HAND_HOLD_PLAYER_HAND_SIDE_OFFSET = 0.36;
    public static final double HAND_HOLD_PLAYER_HAND_FORWARD_OFFSET = 0.05;
    public static final double HAND_HOLD_PLAYER_HAND_HEIGHT = 0.56;
    public static final double HAND_HOLD_COMPANION_HAND_SIDE_OFFSET = 0.34;
    public static final double HAND_HOLD_COMPANION_HAND_FORWARD_OFFSET = 0.04;
    public static final double HAND_HOLD_COMPANION_HAND_HEIGHT = 0.5;
    /**
     * advanceSmoothedYaw closes 60% of the remaining yaw gap per tick. After an owner turn of 90
     * degrees, the smoothed yaw moves to 54, then 75.6, then 84.2.
     */
    public static final float HAND_HOLD_YAW_SMOOTH_ALPHA = 0.6F;
    /**
     * Slot offsets for drag and reacquire. computeSlotTarget uses the matching literals 0.70,
     * -0.05 and -0.32.
     */
    private static final double HAND_HOLD_SLOT_SIDE_OFFSET = 0.7;
    private static final double HAND_HOLD_SLOT_FORWARD_OFFSET = -0.05;
    private static final double HAND_HOLD_SLOT_DRAG_FORWARD_OFFSET = -0.32;
    /**
     * Most her body yaw may turn per hand-hold tick. tickHandhold uses 14 for contact, 18 when
     * dragged, and the reacquire constant otherwise.
     */
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_WALK = 14.0F;
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_SPRINT = 18.0F;
    private static final float HAND_HOLD_BODY_YAW_MAX_PER_TICK_REACQUIRE = 22.0F;
    /**
     * An owner body-yaw change of more than 9 degrees in one tick counts as tugging in
     * updateContactMode.
     */
    private static final float HAND_HOLD_OWNER_TURN_RATE_DRAG_THRESHOLD = 9.0F;
    /**
     * 0.55 squared, so a contact error beyond 0.55 blocks counts as tugging.
     */
    private static final double HAND_HOLD_DRAG_ERROR_CEILING_SQUARED = 0.30250000000000005;
    /**
     * Consecutive tugging ticks in contact mode before drag begins. updateContactMode also
     * preloads the counter with this value when reacquire falls back to drag.
     */
    private static final int HAND_HOLD_DRAG_ERROR_TICKS = 4;
    /**
     * Length of the reacquire blend. tickHandhold blends from the slot to the contact point by 1 -
     * remaining / 8.
     */
    private static final int HAND_HOLD_REACQUIRE_TICKS = 8;
    /**
     * Consecutive calm ticks in drag mode before reacquire begins.
     */
    private static final int HAND_HOLD_DRAG_CALM_TICKS = 6;
    /**
     * 1.7 squared. tickHandhold uses 1.7 * 1.7 as the leftover gap beyond which she snaps onto the
     * target.
     */
    private static final double HAND_HOLD_CATCH_UP_DISTANCE_SQUARED = 2.8899999999999997;
    /**
     * Share of the gap covered per tick: half in contact mode, 62% when dragged. A 1-block gap
     * gives a step of 0.5 or 0.62 blocks.
     */
    private static final double HAND_HOLD_CONTACT_SPRING = 0.5;
    private static final double HAND_HOLD_DRAG_SPRING = 0.62;
    /**
     * 20 squared. A hold breaks as TOO_FAR beyond 20 blocks.
     */
    private static final double HAND_HOLD_RELEASE_DISTANCE_SQUARED = 400.0;
    /**
     * 2.75 squared. Within 2.75 blocks recovery ends, and an ATTACHING hold settles to HOLDING.
     */
    private static final double HAND_HOLD_RECOVERY_DISTANCE_SQUARED = 7.5625;
    /**
     * An ATTACHING hold turns into HOLDING after this many ticks even if contact is still poor.
     */
    private static final int HAND_HOLD_ATTACH_SETTLE_TICKS = 10;
    /**
     * Recovery gives up with CHUNK_UNSAFE once handholdRecoveryTicks passes 20, which is on the
     * 21st recovery tick.
     */
    private static final int HAND_HOLD_MAX_RECOVERY_TICKS = 20;
    /**
     * The display target from getShoulderCarryTarget sits 0.3 behind, at 0.56 of the owner's
     * height minus 1/6. The physics target where she is actually placed sits straight above, at
     * 1.18 of the height. For an owner 1.8 tall that is 0.84 versus 2.12 blocks up.
     */
    private static final double SHOULDER_CARRY_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_CARRY_BACK_OFFSET = 0.3;
    private static final double SHOULDER_CARRY_HEIGHT_FACTOR = 0.56;
    private static final double SHOULDER_CARRY_VERTICAL_OFFSET = -0.16666666666666666;
    private static final double SHOULDER_CARRY_PHYSICS_BACK_OFFSET = 0.0;
    private static final double SHOULDER_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18;
    private static final double SHOULDER_CARRY_PHYSICS_VERTICAL_OFFSET = 0.0;
    /**
     * Swim-carry variants, used while SHOULDER_SWIM_CARRY_POSE is set. The display target is 1.05
     * behind at 1.1 of the height plus 0.26; the physics target is 0.85 behind at 1.18 plus 0.28.
     */
    private static final double SHOULDER_SWIM_CARRY_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_BACK_OFFSET = 1.05;
    private static final double SHOULDER_SWIM_CARRY_HEIGHT_FACTOR = 1.1;
    private static final double SHOULDER_SWIM_CARRY_VERTICAL_OFFSET = 0.26;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_SIDE_OFFSET = 0.0;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_BACK_OFFSET = 0.85;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_HEIGHT_FACTOR = 1.18;
    private static final double SHOULDER_SWIM_CARRY_PHYSICS_VERTICAL_OFFSET = 0.28;
    private static final int SHOULDER_SWIM_CARRY_EXIT_GRACE_TICKS = 14;
    /**
     * Matches the 0.003 threshold on the owner's velocity in updateShoulderSwimCarryPose.
     */
    private static final double SHOULDER_SWIM_CARRY_HORIZONTAL_SPEED_SQUARED = 0.003;
    /**
     * 3 squared. canStartShoulderCarry uses the literal 9.0 to refuse pickups beyond 3 blocks.
     */
    private static final double SHOULDER_CARRY_START_DISTANCE_SQUARED = 9.0;
    /**
     * The first two drop offsets in findShoulderDropPos: 1.45 ahead of the owner and 1.25 to
     * either side.
     */
    private static final double SHOULDER_CARRY_DROP_FORWARD = 1.45;
    private static final double SHOULDER_CARRY_DROP_SIDE = 1.25;
    private static final float SHOULDER_CARRY_LOOK_UP_PITCH = -35.0F;
    /**
     * 4 and 24 blocks, squared. tickBoatWithOwner boards within 4 blocks and paths to the boat
     * within 24, using the same values as literals.
     */
    private static final double BOAT_BOARD_DISTANCE_SQUARED = 16.0;
    private static final double BOAT_APPROACH_DISTANCE_SQUARED = 576.0;
    /**
     * 0.025 squared. faceMovementDirection ignores horizontal speeds below 0.025 blocks per tick.
     */
    private static final double MOVEMENT_FACE_SPEED_SQUARED = 0.0006250000000000001;
    /**
     * 2.15 squared. tickPlayerLeadAttach clips the lead on within 2.15 blocks.
     */
    private static final double PLAYER_LEAD_ATTACH_DISTANCE_SQUARED = 4.6225;
    /**
     * Lead ranges. Beyond 4 blocks she pulls the player, beyond 6 she raises a pull alert, and
     * beyond 28 (784 is 28 squared) the lead snaps. tickPlayerLead writes 4, 6 and 28 as literals.
     */
    private static final double PLAYER_LEAD_SOFT_DISTANCE = 4.0;
    private static final double PLAYER_LEAD_HARD_DISTANCE = 6.0;
    private static final double PLAYER_LEAD_RELEASE_DISTANCE_SQUARED = 784.0;
    /**
     * Lead timings and speeds, each matched by a literal in the lead code. She repaths every 10
     * ticks, alerts at most every 200 ticks, paths at speed 1.15, stands still within 2.25 blocks
     * of a resting player, trails 1.35 blocks behind a moving one, and pulls by at most 0.42 per
     * tick.
     */
    private static final int PLAYER_LEAD_REPATH_INTERVAL_TICKS = 10;
    private static final int PLAYER_LEAD_PULL_ALERT_COOLDOWN_TICKS = 200;
    private static final double PLAYER_LEAD_APPROACH_SPEED = 1.15;
    private static final double PLAYER_LEAD_FOLLOW_DISTANCE = 2.25;
    private static final double PLAYER_LEAD_TRAIL_DISTANCE = 1.35;
    private static final double PLAYER_LEAD_PULL_MAX = 0.42;
    /**
     * tickWaterSafety lifts an idle submerged companion by 0.08 per tick, up to an upward speed of
     * 0.22, using these values as literals.
     */
    private static final double WATER_ESCAPE_UPWARD_BOOST = 0.08;
    private static final double WATER_ESCAPE_MAX_UPWARD_SPEED = 0.22;
    /**
     * 2400 ticks. recentCompanionEventForPrompt forgets the last event after that age, which is
     * 120 seconds at the 20 ticks per second it divides by.
     */
    private static final int RECENT_PHYSICAL_INTERACTION_TICKS = 2400;
    /**
     * Self-care timings. A full self-care pass runs on every 20th call. Eating, potions, armor
     * checks, food requests, retreats and auto-guard each have their own countdown, which
     * tickSelfCare lowers once per call.
     */
    private static final int SELF_CARE_CHECK_INTERVAL_TICKS = 20;
    private static final int FOOD_COOLDOWN_TICKS = 80;
    private static final int POTION_COOLDOWN_TICKS = 160;
    private static final int ARMOR_CHECK_INTERVAL_TICKS = 100;
    private static final int FOOD_REQUEST_COOLDOWN_TICKS = 900;
    private static final int RETREAT_COOLDOWN_TICKS = 300;
    private static final int AUTO_GUARD_COOLDOWN_TICKS = 240;
    /**
     * Base retreat threshold of 30% health. CompanionCareModeService adjusts it first, then mood,
     * and the result stays within 10% to 70%.
     */
    private static final float RETREAT_HEALTH_RATIO = 0.3F;
    /**
     * Threat radii in blocks: 5 for raising the shield, 10 horizontally for retreating, and 14
     * around the owner for explicit guarding.
     */
    private static final double SHIELD_RAISE_RADIUS = 5.0;
    private static final double RETREAT_THREAT_RADIUS = 10.0;
    private static final double AUTO_GUARD_THREAT_RADIUS = 14.0;
    /**
     * Package-visible hunger limits: full at 20, eating allowed at 7 or less, and a decay interval
     * of 1800 ticks.
     */
    static final int MAX_COMPANION_HUNGER = 20;
    static final int HUNGER_EAT_THRESHOLD = 7;
    static final int HUNGER_DECAY_INTERVAL_TICKS = 1800;
    /**
     * Health ratios: she eats at 72% or below and drinks a potion at 45% or below.
     */
    private static final float FOOD_HEALTH_RATIO = 0.72F;
    private static final float POTION_HEALTH_RATIO = 0.45F;

    static final int EQUIPMENT_MAIN_HAND_SLOT = 4;

    /**
     * A meal lasts 48 ticks, with bites at ticks 10, 24 and 38. getEatingBiteIndex and
     * setEatingVisual clamp the index to those three entries.
     */
    static final int EATING_TOTAL_TICKS = 48;
    static final int[] EATING_BITE_TICKS = {10, 24, 38};
    /**
     * Fixed-size inventories. Their listeners, added in the constructor, keep the entity equipment
     * in step and queue inventory reaction checks.
     */
    private final CompanionInventory equipmentInventory = new CompanionInventory(EQUIPMENT_SIZE);
    private final CompanionInventory backpackInventory = new CompanionInventory(BACKPACK_SIZE);
    private int offhandPolicyTicks;
    /**
     * Copies of every slot as of the last updateInventorySnapshots call. findNetInventoryAddition
     * compares the live inventories against them to detect gifts.
     */
    private final class_2371<class_1799> equipmentSnapshot =
        class_2371.method_10213(EQUIPMENT_SIZE, class_1799.field_8037);
    private final class_2371<class_1799> backpackSnapshot =
        class_2371.method_10213(BACKPACK_SIZE, class_1799.field_8037);
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Kept under its own type so setBaritoneJumpRequested can be reached. The constructor also
     * installs it as field_6204.
     */
    private final CompanionJumpControl companionJumpControl;
    private final CompanionActionController actionController;
    private final GoalTaskExecutor goalTaskExecutor;
    private final CompanionStatusSync statusSync;
    private final CompanionEmoteController emoteController;
    /**
     * Package-visible so other classes in this package can use the village routines directly.
     */
    final VillageBehavior villageBehavior;
    private final AffectionController affection;
    private final EatingController eatingController;
    /**
     * Server-side owner, null while unowned. Change it only through assignOwnerUuid so the synced
     * copy follows.
     */
    private UUID ownerUuid;
    private boolean villageSpawned;
    private boolean villageMet;
    private String villageRole = "";

    /**
     * Default for the movement speed attribute. clearBaritoneMovementInputs sets method_6125 back
     * to the same 0.28 once Baritone stops.
     */
    private static final double DEFAULT_MOVEMENT_SPEED = 0.28D;
    /**
     * Vertical speeds the travel override forces while Baritone climbs a ladder up or down.
     */
    private static final double CLIMB_UP_SPEED = 0.20D;
    private static final double CLIMB_DOWN_SPEED = 0.20D;
    /**
     * Sprint multiplier for the Baritone speed: a requested speed of 0.2 becomes 0.26.
     */
    private static final float SPRINT_SPEED_MULT = 1.3f;
    /**
     * Baritone inputs for the next travel step. setBaritoneMovement writes them and
     * clearBaritoneMovementInputs zeroes them. While baritoneActive is true, the travel override
     * ignores its own movement input and uses these instead.
     */
    private boolean baritoneActive;
    private float baritoneForward;
    private float baritoneStrafe;
    private float baritoneMovementSpeed;
    private boolean baritoneSwimUp;
    private boolean baritoneSwimDown;
    private boolean baritoneClimbUp;
    private boolean baritoneClimbDown;
    /**
     * Swim pose hold. tickWaterSafety sets it to 12 on any active swimming and counts it down
     * otherwise, so the swim pose lasts 12 ticks after activity stops.
     */
    private int waterSwimPoseTicks;
    /**
     * Movement assist toggles. They are saved and loaded under Assist* keys and read as true when
     * a key is absent.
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
    /** Per-tick jump request latch. Armed by ground; consumed by the jump control. */
    private boolean baritoneJumpArmed = true;
    /** A jump was planned and its takeoff kick has not been applied yet. */
    private boolean baritoneLaunchPending;
    /**
     * Planned jump distance, rise and gap axis. NaN marks that no jump is planned, and the axis
     * goes back to NaN once the takeoff kick has been applied.
     */
    private double baritonePlannedJumpBlocks = Double.NaN;
    private double baritonePlannedJumpDy;
    private double baritonePlannedJumpAxisX = Double.NaN;
    private double baritonePlannedJumpAxisZ = Double.NaN;

    private static final int PLANNED_JUMP_FRESH_TICKS = 10;
    /**
     * Age at which the jump was planned. isBaritonePlannedJumpFresh compares it with field_6012.
     */
    private long baritonePlannedJumpAge = Long.MIN_VALUE;
    /**
     * While this is set and she is airborne, commitBaritoneAim keeps her body on
     * baritoneJumpLockYaw. The travel override sets it at takeoff and clears it on the ground, on
     * a ladder or in water.
     */
    private boolean baritoneAirborneJumpYawLock;
    private float baritoneJumpLockYaw;
    /**
     * Ground state at the end of the previous Baritone travel step, used to detect the step that
     * leaves the ground.
     */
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

    /**
     * Always sets the base yaw to the intended yaw. With smooth look off, body yaw, head yaw and
     * pitch snap to the target. With it on, CompanionAimSmoothing.step eases them from their
     * current values and its result is applied.
     */
    public void applyBaritoneAim(float intendedYaw, float intendedPitch) {
        method_36456(intendedYaw);
        if (!smoothLookEnabled) {
            method_5636(intendedYaw);
            method_5847(intendedYaw);
            method_36457(intendedPitch);
            return;
        }
        CompanionAimSmoothing.Result r = CompanionAimSmoothing.step(
            method_5791(), method_73188(), method_36455(),
            intendedYaw, intendedPitch);
        method_5636(r.bodyYaw());
        method_5847(r.headYaw());
        method_36457(r.pitch());
    }
    /**
     * Age of the last intended look. Integer.MIN_VALUE means it was never set, which
     * hasFreshBaritoneIntendedLook reads as stale.
     */
    private int baritoneIntendedLookAge = Integer.MIN_VALUE;
    private class_2338 plannedBreakAim;
    /**
     * Backpack slots whose items were swapped into the main hand for Baritone, or -1 for no
     * borrow. restoreBaritoneBorrow swaps them back.
     */
    private int baritoneToolBorrowSlot = -1;
    private int baritoneThrowawayBorrowSlot = -1;
    /**
     * Last age at which the throwaway block counts as hot. Long.MIN_VALUE means it never was.
     */
    private long throwawayHotUntilAge = Long.MIN_VALUE;
    /**
     * openInventoryFor sets it, and setOwnerInventoryOpen clears it.
     */
    private boolean ownerInventoryOpen;
    /**
     * Blocks a second consent request while one is waiting for a decision. The decision callbacks
     * clear these flags.
     */
    private boolean handHoldingConsentPending;
    private boolean shoulderCarryConsentPending;
    /**
     * Remaining ticks for which the swim carry pose outlasts the owner leaving the swim pose.
     */
    private int shoulderSwimCarryGraceTicks;
    /**
     * A lead request is in progress: she is walking to the owner to clip a lead on.
     */
    private boolean playerLeadAttachPending;
    /**
     * Player on the lead. Unlike PLAYER_LEAD_OWNER_ID, it survives the player going offline, and
     * it is saved as PlayerLeadOwner.
     */
    private UUID playerLeadOwnerUuid;
    /**
     * Latest event text and the world time it was recorded, used by recentCompanionEventForPrompt.
     */
    private String recentCompanionEvent = "";
    private long recentCompanionEventTick = Long.MIN_VALUE;
    /**
     * Becomes true once she is leashed and stays true after the lead drops. Only starting a
     * shoulder carry or a lead request clears it, and each does so after detaching the leash.
     * Saved as ChokerAttached.
     */
    private boolean chokerKnownAttached;
    private boolean wasLeashedLastTick;

    /**
     * After load, tickPhysicalStateAwareness waits up to 5 ticks for a leash to appear before it
     * starts reacting to changes.
     */
    private static final int LEASH_STATE_SETTLE_TICKS = 5;
    private boolean leashStateInitialized;
    private int leashStateSettleTicks;
    /**
     * Countdowns lowered by one per tickSelfCare call. A step may act only when its countdown is
     * 0.
     */
    private int selfCareCheckTicks;
    private int foodCooldownTicks;
    private int potionCooldownTicks;
    private int armorCheckTicks;
    private int foodRequestCooldownTicks;
    private int retreatCooldownTicks;
    private int autoGuardCooldownTicks;
    /**
     * Ticks spent in the current hand-hold phase and in recovery.
     */
    private int handholdPhaseTicks;
    private int handholdRecoveryTicks;
    /**
     * True for the tick in which tickHandhold moved her itself. The travel override skips all
     * movement while it is set.
     */
    private boolean handholdSpringActive;
    /**
     * Smoothed owner yaw for the hold. It is null before the first tick of a hold and after a
     * break.
     */
    private Float smoothedHandholdYaw;

    /**
     * Owner body yaw from the previous tick, used by computeOwnerTurnRate.
     */
    private Float prevOwnerBodyYaw;
    /**
     * Counters that drive updateContactMode.
     */
    private int dragErrorTicks;
    private int dragCalmTicks;
    private int reacquireTicksRemaining;
    /**
     * Lead bookkeeping: the repath countdown, the alert cooldown, and whether the player was
     * within 4 blocks last tick, so that a yank is counted only on the crossing.
     */
    private int playerLeadRepathTicks;
    private int playerLeadPullAlertCooldownTicks;
    private boolean playerLeadWasInsideSoftRange = true;
    /**
     * Escape attempt history. recordEscapeAttempt adds to it, and the lead code opens and clears
     * its compliance window.
     */
    private final EscapeAttemptTracker escapeAttempts = new EscapeAttemptTracker();
    /**
     * Wall-clock milliseconds at which the retaliation cooldown ends. 0 means it has never
     * started.
     */
    private long retaliationCooldownExpiresMillis = 0L;
    private boolean staying = false;
    /**
     * Inventory reaction state. While reactions are suppressed, changes refresh the snapshots
     * instead of queuing a reaction. Pending means a check is due at the end of the tick.
     */
    private boolean suppressInventoryReactions;
    private boolean inventoryReactionPending;

    private static final String BUILD_BLOCK_DELIM = ";";
    /**
     * Longest build or gather string accepted. Longer raw data is cleared, and a toggle that would
     * exceed the limit is dropped.
     */
    private static final int BUILD_BLOCK_DATA_LIMIT = 30000;
    /**
     * Degrees the head yaw may stray from the locked jump yaw while airborne.
     */
    private static final float JUMP_LOCK_HEAD_RANGE = 60.0f;
    /**
     * When true, method_18796 keeps her from stepping off ledges even when she is not sneaking.
     */
    private boolean baritoneBridgeGuard;
    private static final int SHOULDER_SWIM_CARRY_GRACE_TICKS = 14;

    public static boolean isHandHoldingDisabledForNow() {
        return HAND_HOLDING_DISABLED_FOR_NOW;
    }

    /**
     * Builds the helper controllers around this entity and installs the custom jump control. The
     * equipment listener copies the slots to the entity and queues a reaction; the backpack
     * listener only queues one.
     */
    public CompanionEntity(class_1299<? extends CompanionEntity> entityType, class_1937 world) {
        super(entityType, world);

        this.companionJumpControl = new CompanionJumpControl(this);
        // Replaces the inherited jump control so Baritone requests go through
        // CompanionJumpControl.method_6234.
        this.field_6204 = this.companionJumpControl;
        this.actionController = new CompanionActionController(this);
        this.goalTaskExecutor = new GoalTaskExecutor(this);
        this.statusSync = new CompanionStatusSync(this);
        this.emoteController = new CompanionEmoteController(this);
        this.villageBehavior = new VillageBehavior(this);
        this.affection = new AffectionController(this);
        this.eatingController = new EatingController(this);

        this.equipmentInventory.addListener(inventory -> {
            this.syncEquipmentStacks();
            this.queueInventoryReactionCheck();
        });
        this.backpackInventory.addListener(inventory -> this.queueInventoryReactionCheck());
    }

    @Override
    protected class_1408 method_5965(class_1937 world) {
        class_5766 navigation = new class_5766(this, world);
        navigation.method_6354(true);
        return navigation;
    }

    /**
     * Adds one controller named main with a transition length of 5 and sine easing. Its predicate
     * picks the animation and playback speed again on every evaluation.
     */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(MAIN_ANIMATION_CONTROLLER, 5, this::mainAnimationPredicate)
                .setOverrideEasingType(EasingType.EASE_IN_OUT_SINE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /**
     * Always returns CONTINUE and picks the animation from the current state, so the controller
     * never stops.
     */
    private PlayState mainAnimationPredicate(AnimationTest<CompanionEntity> state) {
        RawAnimation animation = this.selectMainAnimation();
        state.setAnimation(animation);
        state.setControllerSpeed(this.animationSpeedFor(animation));
        return PlayState.CONTINUE;
    }

    /**
     * Takes the first match: a known emote, shoulder carry, swimming, then airborne (fall when
     * dropping faster than 0.08 per tick, otherwise jump). After that come idle while mining or
     * eating, crouch, and finally sprint, walk or idle by stride speed.
     */
    private RawAnimation selectMainAnimation() {
        String emoteId = this.getEmoteId();
        // Unknown emote ids fall through to the state checks below, so a bad id plays the normal
        // animation.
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
        // Any sprint signal counts as sprinting, and so does a stride of 0.48 or more on its own.
        // Both sprint and walk still need a stride above 0.018, so a standing companion stays
        // idle.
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
     * Scales playback with stride. Walking at stride 0.2 plays at 0.88, while 0.1 would give 0.44
     * and is raised to the 0.70 floor. Sprint and swim use their own factors and limits, and
     * everything else plays at 1.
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

    /**
     * Swimming needs both method_5799 and the class_4050.field_18079 pose, which is the pose
     * tickWaterSafety sets in water.
     */
    private boolean shouldUseSwimAnimation() {
        if (!this.method_5799()) {
            return false;
        }
        return this.method_18376() == class_4050.field_18079;
    }

    /**
     * Uses her own horizontal speed. While she is holding hands it uses the largest of that, the
     * synced hand-hold stride and the owner's own speed, so her legs keep pace with the owner even
     * when the spring moves her.
     */
    private float controllerStrideSpeed() {
        class_243 velocity = this.method_18798();
        float selfSpeed = (float) CompanionEntity.horizontalSpeed(velocity);
        if (!this.isHoldingHands()) {
            return selfSpeed;
        }
        return Math.max(Math.max(selfSpeed, this.getHandholdRuntimeState().strideSpeed()), this.controllerOwnerHandholdSpeed());
    }

    /**
     * Looks the holder up by entity id; any other result, including no hold, gives 0.
     */
    private float controllerOwnerHandholdSpeed() {
        class_1297 owner = this.method_73183().method_8469(this.getHandHoldingOwnerId());
        if (owner instanceof class_1657 player) {
            class_243 vel = player.method_18798();
            return (float) CompanionEntity.horizontalSpeed(vel);
        }
        return 0.0F;
    }

    /**
     * Same lookup as controllerOwnerHandholdSpeed; false unless the id resolves to a sprinting
     * player.
     */
    private boolean controllerOwnerHandholdSprinting() {
        class_1297 owner = this.method_73183().method_8469(this.getHandHoldingOwnerId());
        return owner instanceof class_1657 player && player.method_5624();
    }

    /**
     * sit and lean play the idle loop. Ids not listed return null, and selectMainAnimation then
     * ignores the emote.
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
        return RawAnimation.begin().thenLoop(ANIMATION_PREFIX + animationName);
    }

    /**
     * Registers each synced entry with its default: -1 for the owner ids, 20 for hunger, empty
     * strings, a neutral expression, the NONE phase and the USER break reason.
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

    /**
     * Attribute defaults. The movement value is DEFAULT_MOVEMENT_SPEED, the same speed Baritone
     * movement falls back to.
     */
    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 20.0)
                .method_26868(class_5134.field_23719, DEFAULT_MOVEMENT_SPEED)
                .method_26868(class_5134.field_23717, 32.0)
                .method_26868(class_5134.field_23721, 1.0);
    }

    /**
     * Goals added with priorities 1 to 4: follow the owner at speed 1.0 within 3 blocks, look at
     * players within 8, look around, and wander the village at 0.75.
     */
    @Override
    protected void method_5959() {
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

    /**
     * Runs the inherited update, then the per-tick behaviour. In the server world block, eating
     * advances before self-care reads its state. The server block then runs the attachment guard,
     * cooldowns, emotes, leash awareness, cuddling, water, boat, lead, carry and hand-hold in that
     * order, so tickAttachmentPhysicsGuard resets flags before the carry and hand-hold code set
     * them again. Inventory reactions run last, to see the tick's net changes.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        if (!this.method_73183().method_8608() && this.method_5987()) {
            this.method_5977(false);
        }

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

    /**
     * Server step. The placing gesture counts down first. While she is carried, any goal task is
     * cancelled and the action controller stopped on every step; otherwise actions, goal tasks,
     * the role service and facing are ticked. The offhand policy runs in both cases.
     */
    @Override
    protected void method_5958(class_3218 world) {
        super.method_5958(world);
        int placingTicks = this.method_5841().method_12789(PLACING_TICKS);
        if (placingTicks > 0) {
            this.method_5841().method_12778(PLACING_TICKS, placingTicks - 1);
        }
        if (this.isShoulderCarried()) {
            this.goalTaskExecutor.cancel("shoulder carry started");
            this.actionController.stop();
        } else {
            this.actionController.tick(world);
            this.goalTaskExecutor.tick(world);
            CompanionRoleService.tick(world, this);
            this.faceMovementDirection();
        }
        this.tickOffhandPolicy();
    }

    /**
     * Decides once every 41 calls, based on the offhand contents, whether the backpack holds a
     * totem, and whether the owner has written in the diary. KEEP returns without syncing.
     */
    private void tickOffhandPolicy() {
        if (this.offhandPolicyTicks > 0) {
            this.offhandPolicyTicks--;
            return;
        }
        this.offhandPolicyTicks = OFFHAND_POLICY_INTERVAL_TICKS;
        class_1799 offhand = this.equipmentInventory.method_5438(OFFHAND_INDEX);
        class_3222 owner = this.getOwner();
        int totemIndex = this.findTotemIndex();
        CompanionOffhandPolicy.Action action = CompanionOffhandPolicy.decide(
                this.classifyOffhand(offhand), totemIndex >= 0,
                owner != null && CompanionDiaryService.hasWrittenAnything(owner));
        switch (action) {
            case KEEP -> {
                return;
            }
            case EQUIP_TOTEM -> {
                // The policy asked for a totem but none was found, so nothing changes.
                if (totemIndex < 0) return;
                // Takes the backpack stack at totemIndex out through method_5441 and puts it in
                // the offhand slot.
                this.equipmentInventory.method_5447(OFFHAND_INDEX, this.backpackInventory.method_5441(totemIndex));
            }
            case EQUIP_DIARY -> {
                if (owner == null) return;
                // Builds a fresh diary stack from the owner's entries. An empty result leaves the
                // offhand alone.
                class_1799 diary = CompanionDiaryService.buildDiaryStack(owner);
                if (diary.method_7960()) return;
                this.equipmentInventory.method_5447(OFFHAND_INDEX, diary);
            }
            case CLEAR_DIARY -> this.equipmentInventory.method_5447(OFFHAND_INDEX, class_1799.field_8037);
            default -> {
            }
        }
        // Pushes the slot to the entity and refreshes the snapshots, so
        // processPendingInventoryReactions sees no net gain from the policy's own move.
        this.syncEquipmentStacks();
        this.updateInventorySnapshots();
    }

    /**
     * A totem is recognised before a diary, and anything else that is not empty counts as OTHER.
     */
    private CompanionOffhandPolicy.Offhand classifyOffhand(class_1799 stack) {
        if (stack == null || stack.method_7960()) return CompanionOffhandPolicy.Offhand.EMPTY;
        if (stack.method_31574(class_1802.field_8288)) return CompanionOffhandPolicy.Offhand.TOTEM;
        if (CompanionDiaryService.isDiary(stack)) return CompanionOffhandPolicy.Offhand.DIARY;
        return CompanionOffhandPolicy.Offhand.OTHER;
    }

    /**
     * Index of the first totem in the backpack, or -1.
     */
    private int findTotemIndex() {
        for (int i = 0; i < this.backpackInventory.method_5439(); i++) {
            if (this.backpackInventory.method_5438(i).method_31574(class_1802.field_8288)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * On the server, cancels the goal task and stops actions before the entity goes. The role
     * registration is dropped only when reason.method_31486 is true.
     */
    @Override
    public void method_5650(class_1297.class_5529 reason) {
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
     * Each server tick, unless she is carried, switches method_5875 off and clears field_5960.
     * tickHandhold runs later in the same tick and turns method_5875 back on while it springs, so
     * the flag is on only during an active spring.
     */
    private void tickAttachmentPhysicsGuard() {
        if (this.isShoulderCarried()) {
            return;
        }
        this.method_5875(false);
        this.field_5960 = false;
    }

    /**
     * Boards the owner's boat. She leaves any other class_10255 vehicle first, then walks up from
     * within 24 blocks and mounts within 4. The boat must have fewer than two passengers.
     */
    private void tickBoatWithOwner() {
        class_3222 owner = this.getOwner();
        class_1297 ownerVehicle = owner == null ? null : owner.method_5854();
        class_1297 currentVehicle = this.method_5854();
        // Leaves a class_10255 vehicle that is not the owner's, even when the owner has no vehicle
        // at all.
        if (currentVehicle instanceof class_10255 && currentVehicle != ownerVehicle) {
            this.method_5848();
            currentVehicle = null;
        }
        if (!(ownerVehicle instanceof class_10255 boat)) {
            return;
        }
        // Any other attachment, staying, cuddling, or an action that forbids boarding keeps her
        // out.
        if (owner.method_51469() != this.method_73183() || !owner.method_5805() || !this.method_5805()
                || this.isShoulderCarried() || this.isHoldingHands() || this.isLeadingPlayer()
                || this.isStaying() || this.hasBedCuddleOwner()
                || !this.actionController.allowsOwnerVehicleBoarding()) {
            return;
        }
        if (currentVehicle == boat) {
            return;
        }
        // Two passengers already aboard means the boat is full.
        if (boat.method_5685().size() >= 2) {
            return;
        }
        double distToBoatSquared = this.method_5858(boat);
        // 16 and 576 equal BOAT_BOARD_DISTANCE_SQUARED and BOAT_APPROACH_DISTANCE_SQUARED. Within
        // 24 blocks she paths to the boat only while method_6357 reports navigation idle; beyond
        // 24 she waits.
        if (distToBoatSquared > 16.0) {
            if (distToBoatSquared <= 576.0 && this.method_5942().method_6357()) {
                this.method_5942().method_6335(boat, 1.0);
            }
            return;
        }
        // Drops navigation, actions and Baritone inputs before mounting, so none of them keeps
        // steering her.
        this.method_5942().method_6340();
        this.actionController.stop();
        this.clearBaritoneMovement();
        if (currentVehicle != null) {
            this.method_5848();
        }
        // On a successful mount, her motion is zeroed, her yaws are copied from the owner and her
        // pitch is levelled.
        if (this.method_5804(boat)) {
            this.method_18799(class_243.field_1353);
            this.method_36456(owner.method_36454());
            this.method_5636(owner.method_73188());
            this.method_5847(owner.method_5791());
            this.method_36457(0.0F);
        }
    }

    /**
     * Turns her toward her horizontal velocity on each server step unless something else controls
     * her heading. targetYaw follows atan2(-x, z): moving along +z gives 0 degrees, along +x gives
     * -90.
     */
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
        // The literal equals MOVEMENT_FACE_SPEED_SQUARED, so drift slower than 0.025 blocks per
        // tick leaves her heading unchanged.
        if (horizontalSpeedSquared < 0.0006250000000000001) {
            return;
        }
        float targetYaw = (float) Math.toDegrees(Math.atan2(-velocity.field_1352, velocity.field_1350));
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
        // Clamped again on read, so an out-of-range synced value still reports within 0..20.
        return Math.max(0, Math.min(MAX_COMPANION_HUNGER, method_5841().method_12789(COMPANION_HUNGER)));
    }

    public int getMaxCompanionHunger() {
        return MAX_COMPANION_HUNGER;
    }

    /** True when the companion is topped up on both health and hunger. */
    public boolean doesNotNeedFood() {
        // The 0.001 tolerance counts health within a thousandth of the maximum as full. Hunger
        // must be exactly 20.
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
        // A null reason is recorded as AI_OVERRIDE.
        breakHandhold(reason == null ? HoldBreakReason.AI_OVERRIDE : reason);
    }

    /**
     * Stops any village sleep, stores and syncs the owner, and records the same owner in the
     * persistent hand-hold attachment. owner must not be null.
     */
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
        // Only the first meeting calls method_5971; later calls return at once.
        if (villageMet) {
            return;
        }
        villageMet = true;
        method_5971();
    }

    public String getVillageRole() {
        // The synced role wins, so a side that only reads the synced value still gets the role.
        String trackedRole = method_5841().method_12789(VILLAGE_ROLE);
        if (trackedRole != null && !trackedRole.isBlank()) {
            return trackedRole;
        }
        return villageRole == null ? "" : villageRole;
    }

    public void setVillageRole(String villageRole) {
        // Trims the role and stores it in both the field and the synced entry. Null becomes empty.
        this.villageRole = villageRole == null ? "" : villageRole.trim();
        method_5841().method_12778(VILLAGE_ROLE, this.villageRole);
    }

    public boolean isUnownedVillageCandidate() {
        // Spawned in a village and still unowned. Such companions may despawn until they are met.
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
        method_5841().method_12778(SELECTED_BUILD_BLOCK,
                raw == null || raw.length() > BUILD_BLOCK_DATA_LIMIT ? "" : raw);
    }

    /**
     * Splits on ';' and drops empty parts and repeats, keeping first-seen order: "a;;b;a" gives
     * [a, b].
     */
    public List<String> getSelectedBuildBlockIds() {
        String raw = getSelectedBuildBlocksData();
        if (raw.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String part : raw.split(BUILD_BLOCK_DELIM)) {
            if (!part.isEmpty() && !out.contains(part)) {
                out.add(part);
            }
        }
        return out;
    }

    /**
     * Ids that fail to parse or are not registered blocks are skipped.
     */
    public List<class_2248> getSelectedBuildBlocks() {
        List<class_2248> blocks = new ArrayList<>();
        for (String id : getSelectedBuildBlockIds()) {
            class_2960 ident = class_2960.method_12829(id);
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

    /**
     * Accepts only registered blocks whose item is a class_1747. It removes the id if it is
     * selected and appends it otherwise, and keeps the old selection if the joined string would
     * pass 30000 characters.
     */
    public void toggleSelectedBuildBlock(String blockId) {
        if (blockId == null || blockId.isBlank()) {
            return;
        }
        class_2960 id = class_2960.method_12829(blockId.trim());
        if (id == null || !class_7923.field_41175.method_10250(id)
                || !(class_7923.field_41175.method_63535(id).method_8389() instanceof class_1747)) {
            return;
        }
        String key = id.toString();
        // Mutable copy, since getSelectedBuildBlockIds may return the immutable List.of().
        List<String> ids = new ArrayList<>(getSelectedBuildBlockIds());
        if (!ids.remove(key)) {
            ids.add(key);
        }
        String joined = String.join(BUILD_BLOCK_DELIM, ids);
        if (joined.length() <= BUILD_BLOCK_DATA_LIMIT) {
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

    /**
     * Same length rule as setSelectedBuildBlocksData: null or more than 30000 characters clears
     * the targets.
     */
    public void setGatherTargetsData(String raw) {
        method_5841().method_12778(GATHER_TARGETS,
                raw == null || raw.length() > 30000 ? "" : raw);
    }

    /**
     * Parsed like getSelectedBuildBlockIds: empty parts and repeats are dropped and order is kept.
     */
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

    /**
     * Same toggle rules as toggleSelectedBuildBlock, applied to the gather targets.
     */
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
        if (!ids.remove(key)) {
            ids.add(key);
        }
        String joined = String.join(";", ids);
        if (joined.length() <= 30000) {
            method_5841().method_12778(GATHER_TARGETS, joined);
        }
    }

    public void clearGatherTargets() {
        method_5841().method_12778(GATHER_TARGETS, "");
    }

    public boolean isOwnedBy(UUID playerUuid) {
        // playerUuid must not be null. An unowned companion gives false.
        return playerUuid.equals(getOwnerUuid());
    }

    /**
     * Owner UUID. Server: the field. Client: the UUID the server mirrors into
     * {@link #OWNER_UUID_SYNC}, or null when it is empty or malformed.
     */
    public UUID getOwnerUuid() {
        // The world check covers calls made before the entity has a world.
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
        if (method_73183() != null && !method_73183().method_8608()) {
            method_5841().method_12778(OWNER_UUID_SYNC, uuid == null ? "" : uuid.toString());
        }
    }

    /**
     * Server only. It resolves the owner by UUID among online players, so it returns null for an
     * unowned companion, on the client, or while the owner is offline.
     */
    public class_3222 getOwner() {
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
        // Also counts a pending request and a suspended lead, where the id is -1 but
        // playerLeadOwnerUuid is still set.
        return getPlayerLeadOwnerId() >= 0 || playerLeadAttachPending || playerLeadOwnerUuid != null;
    }
    public boolean isPlayerLeadAttachedTo(class_3222 player) {
        // Matches by current entity id or by the stored UUID, so a player whose id has not been
        // restored yet still counts.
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
        if (method_73183().method_8608() || player == null) {
            return;
        }
        // Ownership decides which owner-only state is cleared below. The player's own carry, hold
        // and lead are released either way.
        boolean ownerMatches = isOwnedBy(player.method_5667());
        String detail = reason == null || reason.isBlank()
                ? "The owner became unavailable, so the companion stopped the interaction."
                : reason;
        // Paired emotes are stopped for this player whether or not they own her.
        PairedEmoteLock.stopForPlayer(player);
        if (ownerMatches && isEmoting()) {
            stopEmote();
        }
        if (isShoulderCarried() && getShoulderCarryOwnerId() == player.method_5628()) {
            stopShoulderCarry(null, false);
        }
        if (isHoldingHands() && getHandHoldingOwnerId() == player.method_5628()) {
            breakHandhold(HoldBreakReason.INVALID_OWNER, player, detail, false);
        }
        // A pending lead request belongs to the owner, so it is dropped only when this player owns
        // her.
        if (isPlayerLeadAttachedTo(player) || ownerMatches && playerLeadAttachPending) {
            if (preservePlayerLead) {
                pausePlayerLeadForUnavailablePlayer(player);
            } else {
                releasePlayerLead(null, true);
            }
        }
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
        // A pending lead counts only when she was walking to this player and this player owns her.
        boolean wasAttached = isPlayerLeadAttachedTo(player);
        boolean wasPending = playerLeadAttachPending
                && player != null
                && isOwnedBy(player.method_5667());
        if (!wasAttached && !wasPending) {
            return;
        }
        playerLeadAttachPending = false;
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        playerLeadWasInsideSoftRange = true;
        // The entity id is cleared in both cases; only the UUID decides whether the lead resumes.
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        method_5942().method_6340();
        actionController.pathBackend().stop(this);
        if (wasAttached) {
            // Keeping the UUID lets tickPlayerLead restore the entity id and announce the
            // reattachment when the player returns.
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
        // The owner may be offline, so the owner-side emote lock is stopped only when they are
        // online. The companion-side lock is stopped regardless.
        if (owner != null) {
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
            // false means the lead item is not put back into her backpack.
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
        // retaliationCooldownExpiresMillis starts at 0, so before the first retaliation any
        // current time reads as off cooldown.
        return nowMillis < retaliationCooldownExpiresMillis;
    }

    /** Starts the shared retaliation cooldown. */
    public void startRetaliationCooldown(long nowMillis, long durationMillis) {
        // Overwrites any running cooldown rather than extending it.
        retaliationCooldownExpiresMillis = nowMillis + durationMillis;
    }

    /** Records one escape attempt into the tracker and lets the anger reactions respond to it. */
    public void recordEscapeAttempt(EscapeAttemptTracker.Kind kind, class_3222 player) {
        // Escape attempts are timed in wall-clock milliseconds, not ticks.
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
        if (escapeAttempts.complianceWindowDurationMillis(now) < 300000L) {
            return; // still calm, but the window has not survived five full minutes yet
        }
        if (escapeAttempts.countWithinWindow(now, 300000L) > 0) {
            return; // an escape inside the trailing five minutes disqualifies the praise
        }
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

    /**
     * 8 remaining ticks read 1.0, 4 read 0.5, and 0 reads 0, so progress falls as the gesture runs
     * out.
     */
    public float getPlacingProgress() {
        return class_3532.method_15363(method_5841().method_12789(PLACING_TICKS) / 8.0F, 0.0F, 1.0F);
    }

    public void markPlacedBlock() {
        // Server only; the synced countdown carries the gesture to clients.
        if (!method_73183().method_8608()) {
            method_5841().method_12778(PLACING_TICKS, PLACING_GESTURE_TICKS);
            // The block placed this tick stays hot for 4 more ticks.
            throwawayHotUntilAge = field_6012 + THROWAWAY_HOT_TICKS;
        }
    }

    /**
     * These four overrides return false or skip the inherited call while she is shoulder-carried,
     * and behave as the base class otherwise.
     */
    @Override
    public boolean method_5810() {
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
        // Always false in this class.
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
        field_5982 = yaw;
        field_6220 = yaw;
        field_6259 = yaw;
        field_6004 = 0.0F;
        method_18799(class_243.field_1353);
        // Flags the velocity change through field_64356, the same flag markVelocityDirty sets.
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

    public void setCatExpression(CompanionExpression expression) {
        // Ignored on the client and for null; only the server writes expressions.
        if (expression == null || this.method_73183().method_8608()) {
            return;
        }
        // With cat features disabled, any non-neutral request is stored as neutral.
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
        // A point 0.84 of her height straight above her position.
        return new class_243(0.0, this.method_17682() * 0.84, 0.0);
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // In companion creative mode, every damage source is refused except those matching the two
        // class_8111 keys checked here.
        if (CoreCompanionMod.config().companionCreativeModeEnabled()
                && !source.method_49708(class_8111.field_42347)
                && !source.method_49708(class_8111.field_44869)) {
            return false;
        }
        // A class_8111.field_42342 source never deals damage; it refills her air instead.
        if (source.method_49708(class_8111.field_42342)) {
            this.method_5855(this.method_5748());
            return false;
        }
        boolean damaged = super.method_64397(world, source, amount);
        // Reacts only when damage was applied, the amount is positive and she survived it.
        if (damaged && amount > 0.0F && this.method_5805()) {
            PassiveReactionService.damaged(this, source, amount);
        }
        return damaged;
    }

    public int getHandHoldingOwnerId() { return this.method_5841().method_12789(HAND_HOLDING_OWNER_ID); }
    public HoldPhase getHandholdPhase() { return HoldPhase.byId(this.method_5841().method_12789(HAND_HOLD_PHASE)); }
    public HoldBreakReason getLastHandholdBreakReason() { return HoldBreakReason.byId(this.method_5841().method_12789(HAND_HOLD_BREAK_REASON)); }
    /**
     * Bundles the synced hand-hold values, so it works on both sides.
     */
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
    private float currentHandholdYaw(class_1657 owner) { return this.smoothedHandholdYaw != null ? this.smoothedHandholdYaw.floatValue() : owner.method_73188(); }

    public class_243 getShoulderCarryTarget(class_1657 owner) {
        return this.getShoulderCarryTarget(owner, owner.method_73189(), this.shoulderCarryYaw(owner));
    }

    public class_243 getShoulderCarryTarget(class_1657 owner, class_243 ownerPos, float yaw) {
        if (this.isShoulderSwimCarryPose(owner)) {
            return this.shoulderCarryTarget(owner, SHOULDER_SWIM_CARRY_SIDE_OFFSET, SHOULDER_SWIM_CARRY_BACK_OFFSET, SHOULDER_SWIM_CARRY_HEIGHT_FACTOR, SHOULDER_SWIM_CARRY_VERTICAL_OFFSET, ownerPos, yaw);
        }
        return this.shoulderCarryTarget(owner, SHOULDER_CARRY_SIDE_OFFSET, SHOULDER_CARRY_BACK_OFFSET, SHOULDER_CARRY_HEIGHT_FACTOR, SHOULDER_CARRY_VERTICAL_OFFSET, ownerPos, yaw);
    }

    private class_243 getShoulderCarryPhysicsTarget(class_1657 owner) {
        if (this.isShoulderSwimCarryPose(owner)) {
            return this.shoulderCarryTarget(owner, SHOULDER_SWIM_CARRY_PHYSICS_SIDE_OFFSET, SHOULDER_SWIM_CARRY_PHYSICS_BACK_OFFSET, SHOULDER_SWIM_CARRY_PHYSICS_HEIGHT_FACTOR, SHOULDER_SWIM_CARRY_PHYSICS_VERTICAL_OFFSET, owner.method_73189(), this.shoulderCarryYaw(owner));
        }
        return this.shoulderCarryTarget(owner, 0.0, SHOULDER_CARRY_PHYSICS_BACK_OFFSET, SHOULDER_CARRY_PHYSICS_HEIGHT_FACTOR, SHOULDER_CARRY_PHYSICS_VERTICAL_OFFSET, owner.method_73189(), owner.method_73188());
    }

    public boolean isShoulderSwimCarryPose(class_1657 owner) {
        return this.isShoulderCarried()
                && owner != null
                && this.method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE);
    }

    private void updateShoulderSwimCarryPose(class_1657 owner) {
        if (owner == null || !this.isShoulderCarried()) {
            this.shoulderSwimCarryGraceTicks = 0;
            this.setShoulderSwimCarryPose(false);
            return;
        }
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

    private void setShoulderSwimCarryPose(boolean active) {
        if (this.method_5841().method_12789(SHOULDER_SWIM_CARRY_POSE) != active) {
            this.method_5841().method_12778(SHOULDER_SWIM_CARRY_POSE, active);
        }
    }

    private float shoulderCarryYaw(class_1657 owner) {
        return owner.method_5791();
    }

    private class_243 shoulderCarryTarget(class_1657 owner, double sideOffset, double backOffset, double heightFactor, double verticalOffset, class_243 ownerPos, float yaw) {
        double yawRadians = Math.toRadians(yaw);
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double backX = Math.sin(yawRadians);
        double backZ = -Math.cos(yawRadians);
        return ownerPos.method_1031(rightX * sideOffset + backX * backOffset, owner.method_17682() * heightFactor + verticalOffset, rightZ * sideOffset + backZ * backOffset);
    }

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

    private boolean hasChokerAttachedForPrompt() {
        return this.chokerKnownAttached || this.method_60953();
    }

    private void appendVitals(StringBuilder state) {
        float health = this.method_6032();
        float maxHealth = this.method_6063();
        int healthPct = Math.round(health / maxHealth * 100.0F);
        state.append(String.format(Locale.ROOT, "health %.1f/%.1f (%d%%)", health, maxHealth, healthPct));
        int hunger = this.getCompanionHunger();
        state.append(", hunger ").append(hunger).append('/').append(MAX_COMPANION_HUNGER);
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

            @Override
            public void method_17391(int index, int value) {
            }

            @Override
            public int method_17389() {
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
        if (this.shoulderCarryConsentPending) {
            player.method_7353(class_2561.method_43470(this.method_5476().getString() + " is still deciding if she wants to be carried."), true);
            return false;
        }
        this.shoulderCarryConsentPending = true;
        this.rememberCompanionEvent("SHOULDER_CARRY_REQUESTED", "The player asked for permission to carry the companion on their shoulders.");
        player.method_7353(class_2561.method_43470("You ask " + this.method_5476().getString() + " if you can carry her."), true);
        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.SHOULDER_CARRY, decision -> {
            this.shoulderCarryConsentPending = false;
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
        this.shoulderCarryConsentPending = false;
        if (this.isBedCuddlingWith(player)) this.stopBedCuddle();
        PairedEmoteLock.stopForPlayer(player);
        this.stopEmote();
        this.actionController.enterHandholdControl();
        this.method_5942().method_6340();
        this.clearHandHolding(player, "The player let go of the companion's hand to carry her on their shoulders.", false);
        if (this.method_60953()) {
            this.method_65894();
            this.chokerKnownAttached = false;
        }
        this.method_5875(true);
        this.field_5960 = true;
        this.method_5855(this.method_5748());
        this.method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, player.method_5628());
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
        if (this.method_5858(player) > 9.0) {
            if (notify) player.method_7353(class_2561.method_43470(this.method_5476().getString() + " is too far away to pick up."), true);
            return false;
        }
        return true;
    }

    public boolean stopShoulderCarry(class_3222 player, boolean moveBesidePlayer) {
        if (!isShoulderCarried()) {
            return false;
        }
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
        shoulderSwimCarryGraceTicks = 0;
        setShoulderSwimCarryPose(false);
        actionController.exitHandholdControl(false);
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        method_5875(false);
        field_5960 = false;
        method_5977(false);
        method_5942().method_6340();
        method_18799(class_243.field_1353);
        field_6017 = 0.0;
        method_5855(method_5748());
        field_64356 = true;
        if (moveBesidePlayer && player != null && player.method_51469() == method_73183()) {
            class_243 dropPos = findShoulderDropPos(player);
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
        if (isPlayerLeadAttachedTo(player)) {
            playerLeadOwnerUuid = player.method_5667();
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead on you."), true);
            return true;
        }
        if (getPlayerLeadOwnerId() >= 0 || playerLeadOwnerUuid != null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " already has a lead attached."), true);
            return false;
        }

        if (findLeadSlot() == null) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return false;
        }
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

        if (returnLeadToCompanion && wasActive && method_73183() instanceof class_3218 world) {
            runWithoutInventoryReactions(() -> {
                class_1799 leftover = backpackInventory.addStack(new class_1799(class_1802.field_8719));
                if (!leftover.method_7960()) {
                    method_5775(world, leftover);
                }
                return true;
            });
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
        if (handHoldingConsentPending) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " is still thinking about it."), true);
            return class_1269.field_52422;
        }

        handHoldingConsentPending = true;
        player.method_7353(class_2561.method_43470("You ask " + method_5476().getString() + " to hold hands."), true);
        AffectionConsentService.request(player, this, AffectionConsentService.AffectionKind.HAND_HOLDING,
                decision -> {
                    handHoldingConsentPending = false;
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
        if (!isHoldingHands()) {
            CoreCompanionNetworking.sendHandholdState(this);
            return false;
        }
        if (player != null && !isOwnedBy(player.method_5667())) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can let go."), true);
            return false;
        }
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
        if (isHoldingHands()) {
            return getHandHoldingOwnerId() == player.method_5628();
        }
        if (!canStartHandhold(player)) {
            player.method_7353(class_2561.method_43470(method_5476().getString() + " can't hold hands safely from here."), true);
            return false;
        }
        handHoldingConsentPending = false;
        return startHandHolding(player, preferLeftHand);
    }

    private boolean startHandHolding(class_3222 player) {
        return startHandHolding(player, getPersistentLeftHandPreference());
    }

    private boolean startHandHolding(class_3222 player, boolean preferLeftHand) {
        if (!CoreCompanionMod.config().handHoldingEnabled() || isHoldingHands() || !isOwnedBy(player.method_5667())) {
            return false;
        }
        if (!canStartHandhold(player)) {
            return false;
        }
        if (isShoulderCarried()) {
            stopShoulderCarry(player, true);
        }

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
        if (savedPlayerLeadOwner == null && getPlayerLeadOwnerId() >= 0) {
            class_3222 playerLeadTarget = playerLeadTarget(getOwner(), getPlayerLeadOwnerId());
            if (playerLeadTarget != null) {
                savedPlayerLeadOwner = playerLeadTarget.method_5667();
            }
        }
        if (savedPlayerLeadOwner != null) {
            view.method_71469("PlayerLeadOwner", savedPlayerLeadOwner.toString());
        }
        CompanionInventoryIntentService.write(this, view);
        class_1262.method_5426(view.method_71461("Backpack"), backpackInventory.getHeldStacks());
        class_1262.method_5426(view.method_71461("Equipment"), equipmentInventory.getHeldStacks());
    }

    @Override
    protected void method_5749(class_11368 view) {
        super.method_5749(view);
        Optional<String> ownerTag = view.method_71441("Owner");
        if (ownerTag.isPresent()) {
            try {
                assignOwnerUuid(UUID.fromString(ownerTag.get()));
            } catch (IllegalArgumentException ignored) {
                assignOwnerUuid(null);
            }
        } else {
            assignOwnerUuid(null);
        }
        villageSpawned = view.method_71433("VillageSpawned", false);
        villageMet = view.method_71433("VillageMet", false);
        setVillageRole(view.method_71441("VillageRole").orElse(""));
        setSkinVariant(view.method_71441("SkinVariant").orElse(""));
        setSelectedBuildBlocksData(view.method_71441("SelectedBuildBlocks")
                .orElseGet(() -> view.method_71441("SelectedBuildBlock").orElse("")));
        setGatherTargetsData(view.method_71441("GatherTargets").orElse(""));
        playerLeadOwnerUuid = null;
        view.method_71441("PlayerLeadOwner").ifPresent(playerLeadOwner -> {
            try {
                playerLeadOwnerUuid = UUID.fromString(playerLeadOwner);
            } catch (IllegalArgumentException ignored) {
                playerLeadOwnerUuid = null;
            }
        });
        method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
        method_5841().method_12778(SHOULDER_CARRY_OWNER_ID, -1);
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, -1);
        method_5841().method_12778(HAND_HOLD_PHASE, HoldPhase.NONE.ordinal());
        method_5841().method_12778(HAND_HOLD_BREAK_REASON, HoldBreakReason.USER.ordinal());
        method_5841().method_12778(HAND_HOLD_TENSION, 0.0F);
        method_5841().method_12778(HAND_HOLD_RECOVERING, false);
        method_5841().method_12778(HAND_HOLD_LEFT_HAND, getPersistentLeftHandPreference());
        setHandholdMotionState(0.0, 0.0, 0.0, false);
        villageBehavior.resetSleepState();
        setCompanionHunger(view.method_71439("CompanionHunger").orElse(20));
        staying = view.method_71433("Staying", false);
        String savedEmoteId = view.method_71441("EmoteId").orElse("");
        int savedEmoteTicks = view.method_71439("EmoteRemainingTicks").orElse(0);
        if (!savedEmoteId.isEmpty() && savedEmoteTicks < 0) {
            setEmoteId(savedEmoteId);
            emoteController.setEmoteEndTick(-1L);
        } else if (!savedEmoteId.isEmpty() && savedEmoteTicks > 0) {
            setEmoteId(savedEmoteId);
            emoteController.setEmoteEndTick(method_73183().method_75260() + savedEmoteTicks);
        } else {
            setEmoteId("");
            emoteController.setEmoteEndTick(-1L);
        }
        if (staying && !STAYING_EMOTE_ID.equals(getEmoteId())) {
            setEmoteId(STAYING_EMOTE_ID);
            emoteController.setEmoteEndTick(-1L);
        }
        chokerKnownAttached = view.method_71433("ChokerAttached", false);
        assistClimbUp = view.method_71433("AssistClimbUp", true);
        assistClimbDown = view.method_71433("AssistClimbDown", true);
        assistStepUp = view.method_71433("AssistStepUp", true);
        assistGapJump = view.method_71433("AssistGapJump", true);
        assistBridgeSneak = view.method_71433("AssistBridgeSneak", true);
        assistAim = view.method_71433("AssistAim", true);
        assistStepTypes = view.method_71433("AssistStepTypes", true);
        assistBridgeYaw = view.method_71433("AssistBridgeYaw", true);
        setBedCuddleMode(BedCuddleMode.NORMAL);
        handholdPhaseTicks = 0;
        handholdRecoveryTicks = 0;
        playerLeadAttachPending = false;
        playerLeadRepathTicks = 0;
        method_5875(false);
        field_5960 = false;
        CompanionExpression.parse(view.method_71441("CatExpression").orElse("neutral"))
                .ifPresent(this::setCatExpression);
        CompanionInventoryIntentService.read(this, view);
        class_1262.method_5429(view.method_71434("Backpack"), backpackInventory.getHeldStacks());
        class_1262.method_5429(view.method_71434("Equipment"), equipmentInventory.getHeldStacks());
        syncEquipmentStacks();
        updateInventorySnapshots();
    }

    @Override
    protected void method_16078(class_3218 world) {
        super.method_16078(world);

        // Drop everything carried in the backpack onto the ground.
        for (class_1799 stack : backpackInventory.clearToList()) {
            if (!stack.method_7960()) {
                method_5775(world, stack);
            }
        }

        dropRecoveryKeepsake(world);
    }

    /**
     * Empties the backpack and the equipment onto the ground, keeping the diary.
     */
    public void dropCarriedInventoryForRemoval(class_3218 world) {
        for (class_1799 stack : backpackInventory.clearToList()) {
            if (!stack.method_7960()) {
                method_5775(world, stack);
            }
        }
        for (class_1799 stack : equipmentInventory.clearToList()) {
            if (!stack.method_7960() && !CompanionDiaryService.isDiary(stack)) {
                method_5775(world, stack);
            }
        }
        syncEquipmentStacks();
        updateInventorySnapshots();
    }

    /**
     * Drops a keepsake spawn egg when she has an owner, and lets her speak
     * her last words to the owner if they are online.
     */
    private void dropRecoveryKeepsake(class_3218 world) {
        if (getOwnerUuid() == null) {
            return;
        }
        method_5775(world, new class_1799(ModItems.BONDED_COMPANION_SPAWN_EGG));

        class_3222 owner = getOwner();
        if (owner != null) {
            CompanionLineGenerator.generateDyingWords(owner, this,
                    "You have just been struck down and are dying. As you fall you leave behind a keepsake egg at this "
                            + "very spot. With your last breath, tell them not to grieve — they can return to where "
                            + "you fell, pick up the keepsake egg, and use it to bring you back. These are your final "
                            + "words before everything goes dark.");
        }
    }

    protected void method_6099(class_3218 world, class_1282 source, boolean causedByPlayer) {
        // Drop all equipment except the diary.
        for (class_1799 stack : equipmentInventory.clearToList()) {
            if (!stack.method_7960() && !CompanionDiaryService.isDiary(stack)) {
                method_5775(world, stack);
            }
        }
        syncEquipmentStacks();
    }

    private void tickSelfCare(class_3218 world) {
        if (selfCareCheckTicks > 0) {
            selfCareCheckTicks--;
        }
        if (foodCooldownTicks > 0) {
            foodCooldownTicks--;
        }
        if (potionCooldownTicks > 0) {
            potionCooldownTicks--;
        }
        if (armorCheckTicks > 0) {
            armorCheckTicks--;
        }
        if (foodRequestCooldownTicks > 0) {
            foodRequestCooldownTicks--;
        }

        if (retreatCooldownTicks > 0) {
            retreatCooldownTicks--;
        }
        if (autoGuardCooldownTicks > 0) {
            autoGuardCooldownTicks--;
        }
        // Every 100 ticks, re-check armor, the offhand and, when idle, the main hand.
        if (armorCheckTicks <= 0) {
            armorCheckTicks = ARMOR_CHECK_INTERVAL_TICKS;
            autoEquipBestArmor();
            autoEquipSurvivalOffhand();
            // Leave the main hand alone while eating, running a goal task or
            // busy with an action, so the current tool stays in hand.
            if (!eatingController.hasActiveProcess() && !goalTaskExecutor.isRunning()
                    && !actionController.isBusyBeyondFollowing()) {
                autoEquipBestMainHand();
            }
        }
        eatingController.tickHunger();
        if (eatingController.hasActiveProcess()) {
            return;
        }

        if (selfCareCheckTicks > 0) {
            return;
        }
        selfCareCheckTicks = SELF_CARE_CHECK_INTERVAL_TICKS;

        if (!method_5805() || isShoulderCarried() || method_6113() || hasBedCuddleOwner()) {
            return;
        }

        updateShieldStance(world);

        float maxHealth = method_6063();
        if (maxHealth <= 0.0F) {
            return;
        }

        float healthRatio = method_6032() / maxHealth;
        // 1. Self-heal with potions when badly injured.
        if (healthRatio <= POTION_HEALTH_RATIO && potionCooldownTicks <= 0 && drinkHelpfulPotion(world)) {
            potionCooldownTicks = POTION_COOLDOWN_TICKS;
            foodCooldownTicks = Math.max(foodCooldownTicks, 20);
            return;
        }

        // 2. Self-preservation: retreat when health is critical even if not player-ordered.
        if (healthRatio <= moodAdjustedRetreatRatio(CompanionCareModeService.retreatHealthRatio(this, RETREAT_HEALTH_RATIO))
                && retreatCooldownTicks <= 0 && retreatFromNearbyThreats(world)) {
            retreatCooldownTicks = RETREAT_COOLDOWN_TICKS;
            return;
        }

        // 3. Eat to heal or avoid starvation.
        if ((healthRatio <= FOOD_HEALTH_RATIO || getCompanionHunger() <= HUNGER_EAT_THRESHOLD) && foodCooldownTicks <= 0
                && eatingController.eatBestFood(world)) {
            foodCooldownTicks = FOOD_COOLDOWN_TICKS;
            return;
        }

        if (getCompanionHunger() <= 10 && foodRequestCooldownTicks <= 0
                && !eatingController.hasFoodAvailable()) {
            eatingController.requestFoodFromOwner(
                    "you are hungry and have no food in your backpack, so you are asking them for something to eat");
            foodRequestCooldownTicks = FOOD_REQUEST_COOLDOWN_TICKS;
        }

        // 4. Guard the owner against nearby hostiles, on an explicit guard
        // order, a protective mood or a close enough bond. Runs only when
        // none of the steps above acted.
        class_3222 guardOwner = getOwner();
        boolean explicitGuard = CompanionCareModeService.shouldAutoGuard(this)
                || isInProtectiveMood();
        RelationshipLevel guardBond = guardOwner == null
                ? null
                : InteractionHandler.relationshipLevelFor(this, guardOwner);
        // A bond of at least FRIEND lets her defend the owner when her combat
        // policy allows it.
        boolean bondGuard = guardBond != null
                && guardBond.isAtLeast(RelationshipLevel.FRIEND)
                && CompanionCombatPolicyService.allowsAutoDefend(this);
        if ((explicitGuard || bondGuard)
                && autoGuardCooldownTicks <= 0 && !isBusyWithAction() && !staying) {
            // An explicit guard order or protective mood guards within 14
            // blocks; the bond may widen the radius.
            int guardRadius = Math.max(explicitGuard ? 14 : 0, autoGuardBondRadius(guardBond));
            if (guardRadius > 0 && ownerHasNearbyThreats(world, guardRadius)) {
                // Explicit guarding starts a lasting defend; bond guarding a
                // temporary one.
                if (explicitGuard) {
                    actionController.startDefend(guardRadius);
                } else {
                    actionController.startTemporaryDefend(guardRadius);
                }
                autoGuardCooldownTicks = AUTO_GUARD_COOLDOWN_TICKS;
                setCatExpression(CompanionExpression.ALERT);
                rememberCompanionEvent("SELF_CARE_GUARD", "The companion moved to fight off hostiles threatening the player.");

            }
        }
    }

    /**
     * Guard radius granted by her bond with the owner. 0 means no
     * bond-based guarding.
     */
    private static int autoGuardBondRadius(RelationshipLevel bond) {
        if (bond == null) {
            return 0;
        }
        if (bond.isAtLeast(RelationshipLevel.BONDED)) {
            return 20;
        }
        if (bond.isAtLeast(RelationshipLevel.CLOSE)) {
            return 16;
        }
        if (bond.isAtLeast(RelationshipLevel.FRIEND)) {
            return 12;
        }
        return 0;
    }

    void setEatingVisual(boolean eating, int biteIndex) {
        method_5841().method_12778(IS_EATING_FOOD, eating);
        method_5841().method_12778(EATING_BITE_INDEX,
                eating ? class_3532.method_15340(biteIndex, 0, EATING_BITE_TICKS.length - 1) : 0);
    }

    private boolean drinkHelpfulPotion(class_3218 world) {
        InventorySlot potionSlot = findHelpfulPotionSlot();
        if (potionSlot == null) {
            return false;
        }

        class_1844 contents = potionSlot.stack().method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405()) {
            return false;
        }

        String itemName = potionSlot.stack().method_7964().getString();
        contents.method_62839(this, 1.0F);
        consumeOneFromSlot(potionSlot, new class_1799(class_1802.field_8469), world);
        method_6104(class_1268.field_5808);
        world.method_65096(class_2398.field_11201, method_23317(), method_23318() + method_17682() + 0.2, method_23321(), 4, 0.25, 0.2, 0.25, 0.02);
        rememberCompanionEvent("SELF_CARE_POTION", "The companion drank " + itemName + " to survive.");
        return true;
    }

    private InventorySlot findHelpfulPotionSlot() {
        InventorySlot bestSlot = null;
        double bestScore = 0.0;
        for (int slot = 0; slot < equipmentInventory.method_5439(); slot++) {
            InventorySlot candidate = potionCandidate(equipmentInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = potionScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }

        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            InventorySlot candidate = potionCandidate(backpackInventory, slot);
            if (candidate == null) {
                continue;
            }
            double score = potionScore(candidate.stack());
            if (score > bestScore) {
                bestScore = score;
                bestSlot = candidate;
            }
        }
        return bestSlot;
    }

    private InventorySlot potionCandidate(class_1263 inventory, int slot) {
        class_1799 stack = inventory.method_5438(slot);
        if (stack.method_7960() || !stack.method_31574(class_1802.field_8574)) {
            return null;
        }
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405() || potionScore(stack) <= 0.0) {
            return null;
        }
        return new InventorySlot(inventory, slot, stack.method_7972());
    }

    private static double potionScore(class_1799 stack) {
        class_1844 contents = stack.method_58694(class_9334.field_49651);
        if (contents == null || !contents.method_57405()) {
            return 0.0;
        }
        double score = 0.0;
        for (class_1293 effect : contents.method_57397()) {
            class_6880<class_1291> effectType = effect.method_5579();
            if (effectType.method_55838(class_1294.field_5915)) score += 100.0 + effect.method_5578() * 20.0;
            else if (effectType.method_55838(class_1294.field_5924))
                score += 70.0 + effect.method_5578() * 12.0 + Math.min(20.0, effect.method_5584() / 100.0);
            else if (effectType.method_55838(class_1294.field_5907)) score += 45.0 + effect.method_5578() * 8.0;
            else if (effectType.method_55838(class_1294.field_5918)) score += 25.0;
            else if (effectType.method_55838(class_1294.field_5898) || effectType.method_55838(class_1294.field_5914))
                score += 35.0 + effect.method_5578() * 8.0;
        }
        return score;
    }

    private void consumeOneFromSlot(InventorySlot inventorySlot, class_1799 remainder, class_3218 world) {
        class_1799 liveStack = inventorySlot.inventory().method_5438(inventorySlot.slot());
        if (liveStack.method_7960()) {
            return;
        }

        liveStack.method_7934(1);
        if (liveStack.method_7960()) {
            inventorySlot.inventory().method_5447(inventorySlot.slot(), class_1799.field_8037);
        } else {
            inventorySlot.inventory().method_5431();
        }

        if (!remainder.method_7960()) {
            class_1799 leftover = backpackInventory.addStack(remainder);
            if (!leftover.method_7960()) {
                method_5775(world, leftover);
            }
        }
    }

    private void autoEquipBestArmor() {
        for (class_1304 slot : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166}) {
            int equipmentIndex = equipmentIndex(slot);
            if (equipmentIndex < 0) {
                continue;
            }

            class_1799 current = equipmentInventory.method_5438(equipmentIndex);
            double currentScore = CompanionEquipmentScoring.armorScore(current, slot);
            InventorySlot bestArmor = findBetterArmor(slot, currentScore);
            if (bestArmor == null) {
                continue;
            }

            class_1799 replacement = bestArmor.stack().method_7972();
            class_1799 previous = current.method_7972();
            equipmentInventory.method_5447(equipmentIndex, replacement);
            bestArmor.inventory().method_5447(bestArmor.slot(), previous);
            rememberCompanionEvent("SELF_CARE_ARMOR", "The companion equipped " + replacement.method_7964().getString() + " for protection.");
        }
    }

    private void autoEquipSurvivalOffhand() {
        int offhandIndex = equipmentIndex(class_1304.field_6171);
        if (offhandIndex < 0) {
            return;
        }

        class_1799 offhand = equipmentInventory.method_5438(offhandIndex);
        if (offhand.method_31574(class_1802.field_8288)) {
            return;
        }

        InventorySlot totem = findBackpackItem(class_1802.field_8288);
        if (totem != null) {
            moveIntoOffhand(offhandIndex, totem);
            rememberCompanionEvent("SELF_CARE_TOTEM", "The companion readied a Totem of Undying in case she is struck down.");
            return;
        }

        if (offhand.method_31574(class_1802.field_8255)) {
            return;
        }

        InventorySlot shield = findBackpackItem(class_1802.field_8255);
        if (shield != null) {
            moveIntoOffhand(offhandIndex, shield);
            rememberCompanionEvent("SELF_CARE_SHIELD", "The companion readied a shield to block incoming blows.");
        }
    }

    private InventorySlot findBackpackItem(class_1792 item) {
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            class_1799 stack = backpackInventory.method_5438(slot);
            if (stack.method_31574(item)) {
                return new InventorySlot(backpackInventory, slot, stack.method_7972());
            }
        }
        return null;
    }

    private void moveIntoOffhand(int offhandIndex, InventorySlot source) {
        class_1799 replacement = source.stack().method_7972();
        class_1799 previous = equipmentInventory.method_5438(offhandIndex).method_7972();
        equipmentInventory.method_5447(offhandIndex, replacement);
        source.inventory().method_5447(source.slot(), previous);
    }

    /**
     * Keeps the off-hand shield raised only while a hostile threat is within five blocks,
     * and lowers it otherwise or when no shield is held.
     */
    private void updateShieldStance(class_3218 world) {
        boolean usingShield = method_6115() && method_6030().method_31574(class_1802.field_8255);
        if (!method_5998(class_1268.field_5810).method_31574(class_1802.field_8255)) {
            if (usingShield) method_6021();
            return;
        }
        boolean threatened = hostileWithinShieldRange(world);
        if (threatened && !method_6115()) method_6019(class_1268.field_5810);
        else if (!threatened && usingShield) method_6021();
    }

    private boolean hostileWithinShieldRange(class_3218 world) {
        class_238 box = method_5829().method_1014(SHIELD_RAISE_RADIUS);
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
        int elapsed = (int) method_73183().method_75260() - method_5841().method_12789(ATTACK_SWING_TICK);
        if (elapsed < 0 || elapsed >= ATTACK_SWING_DURATION_TICKS) return 0.0F;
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
        restoreBaritoneMainHandBorrows();
        class_1799 current = equipmentInventory.method_5438(EQUIPMENT_MAIN_HAND_SLOT);
        double currentScore = CompanionEquipmentScoring.mainHandScore(current);
        InventorySlot bestSlot = null;
        double bestScore = currentScore;
        for (int slot = 0; slot < backpackInventory.method_5439(); slot++) {
            class_1799 stack = backpackInventory.method_5438(slot);
            double score = CompanionEquipmentScoring.mainHandScore(stack);
            if (score > bestScore + 0.05D) { bestScore = score; bestSlot = new InventorySlot(backpackInventory, slot, stack.method_7972()); }
        }
        if (bestSlot == null) return;
        class_1799 replacement = bestSlot.stack().method_7972(); class_1799 previous = current.method_7972();
        equipmentInventory.method_5447(EQUIPMENT_MAIN_HAND_SLOT, replacement);
        bestSlot.inventory().method_5447(bestSlot.slot(), previous);
        rememberCompanionEvent("SELF_CARE_TOOL", "The companion equipped "
                + replacement.method_7964().getString() + " for work or defense.");
    }

    /**
     * When a hostile is close by, breaks off whatever she was doing and paths to the player,
     * or else to a remembered base in this dimension.
     */
    private boolean retreatFromNearbyThreats(class_3218 world) {
        class_238 box = method_5829().method_1009(RETREAT_THREAT_RADIUS, 5.0D, RETREAT_THREAT_RADIUS);
        class_3222 retreatOwner = getOwner();
        boolean threatened = !world.method_8390(class_1588.class, box, mob -> mob.method_5805()
                && !mob.method_7325() && isHostileThreat(mob, this, retreatOwner)).isEmpty();
        if (!threatened) return false;
        class_3222 owner = getOwner();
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
        return Math.max(0.10F, Math.min(0.70F, biased));
    }

    private boolean isInProtectiveMood() {
        return CompanionMoodStance.current(this) == MoodStance.PROTECTIVE;
    }

    /** Pacifies neutral mobs unless they are actively targeting the player or this companion. */
    public static boolean isHostileThreat(class_1309 mob, CompanionEntity companion, class_3222 owner) {
        if (!(mob instanceof class_1588 hostile) || !hostile.method_5805() || hostile.method_7325()) return false;
        if (hostile instanceof class_5418 || hostile instanceof class_5354) {
            class_1309 hostileTarget = hostile.method_5968();
            return hostileTarget != null && (hostileTarget == companion || hostileTarget == owner);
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
        selfCareCheckTicks = Math.max(selfCareCheckTicks, EATING_TOTAL_TICKS);
    }

    /** Starts the food cooldown once a meal has ended. */
    void markEatingFinishedCooldown() {
        foodCooldownTicks = FOOD_COOLDOWN_TICKS;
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
            if (isEmoting() && !STAYING_EMOTE_ID.equals(getEmoteId())) {
                PairedEmoteLock.stopForCompanion(this);
                if (isEmoting()) stopEmote();
            }
            if (!STAYING_EMOTE_ID.equals(getEmoteId()) || emoteController.emoteEndTick() >= 0L) {
                emoteController.startPersistentEmote(STAYING_EMOTE_ID);
            }
        } else if (STAYING_EMOTE_ID.equals(getEmoteId())) {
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
        if (!isOwnedBy(player.method_5667()) && ownerUuid != null) {
            player.method_7353(class_2561.method_43470("Only " + method_5476().getString() + "'s owner can open her inventory."), true);
            return;
        }
        restoreBaritoneMainHandBorrows();
        eatingController.abortEatingForInventoryAccess();
        ownerInventoryOpen = true;
        player.method_17355(new ExtendedScreenHandlerFactory<Integer>() {
            @Override
            public Integer getScreenOpeningData(class_3222 p) {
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
            method_5855(method_5748());
            return;
        }
        if (method_5869()) method_5855(method_5748());
        if (!method_5799()) {
            waterSwimPoseTicks = 0;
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
        if (leashed) chokerKnownAttached = true;
        if (!leashStateInitialized) {
            // Deliberately ignore entity reconstruction; a lead saved on disk is not a fresh action.
            if (!leashed && leashStateSettleTicks++ < LEASH_STATE_SETTLE_TICKS) return;
            leashStateInitialized = true;
            wasLeashedLastTick = leashed;
            return;
        }
        if (leashed == wasLeashedLastTick) return;
        wasLeashedLastTick = leashed;
        if (leashed) {
            chokerKnownAttached = true;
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
        if (getPlayerLeadOwnerId() != player.method_5628()) {
            method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628()); playerLeadWasInsideSoftRange = true;
            rememberCompanionEvent("PLAYER_LEAD_REATTACHED", "The player rejoined and the companion still has the lead/choker attached.");
            player.method_7353(class_2561.method_43470(method_5476().getString() + " still has the lead clipped onto you."), true);
        }
        playerLeadOwnerUuid = player.method_5667();
        maybeFirePraise(player);

        double distanceSquared = method_5858(player);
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
            if (playerLeadWasInsideSoftRange) recordEscapeAttempt(EscapeAttemptTracker.Kind.YANK, player);
            pullPlayerTowardCompanion(player, distance);
        }
        playerLeadWasInsideSoftRange = insideSoftRange;
        boolean hardLeadTension = distance > 6.0D;
        if (hardLeadTension) { alertPlayerLeadPull(player, distance); }
    }

    /** Follows the leading player, repathing every ten ticks and standing still when close to a resting player. */
    private void tickPlayerLeadFollow(class_3222 player, double distance) {
        CompanionPathBackend pathBackend = actionController.pathBackend();
        boolean playerMoving = horizontalSpeed(player.method_18798()) > 0.025D;
        boolean repathDue = --playerLeadRepathTicks <= 0;
        if (distance <= 2.25D && !playerMoving) {
            if (!pathBackend.isIdle(this)) pathBackend.stop(this);
            playerLeadRepathTicks = 0;
            return;
        }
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
        if (method_5858(owner) <= 2.15D * 2.15D) attachPlayerLead(owner, world);
        else {
            if (--playerLeadRepathTicks <= 0 || method_5942().method_6357()) {
                playerLeadRepathTicks = 10; method_5942().method_6335(owner, 1.15D);
            }
        }
    }

    private void attachPlayerLead(class_3222 player, class_3218 world) {
        InventorySlot leadSlot = findLeadSlot();
        if (leadSlot == null) {
            playerLeadAttachPending = false;
            player.method_7353(class_2561.method_43470(method_5476().getString() + " needs a lead in her inventory first."), true);
            return;
        }

        consumeOneFromSlot(leadSlot, class_1799.field_8037, world);
        playerLeadAttachPending = false;
        playerLeadOwnerUuid = player.method_5667();
        playerLeadRepathTicks = 0;
        playerLeadPullAlertCooldownTicks = 0;
        playerLeadWasInsideSoftRange = true;
        escapeAttempts.beginComplianceWindow(System.currentTimeMillis());
        method_5942().method_6340();
        method_5841().method_12778(PLAYER_LEAD_OWNER_ID, player.method_5628());
        rememberCompanionEvent(
                "PLAYER_LEAD_ATTACHED",
                "The companion put a lead/choker on the player and is holding the other end."
        );
        player.method_7353(class_2561.method_43470(method_5476().getString() + " clips the lead onto you."), true);
        method_6104(class_1268.field_5808);
    }

    /**
     * Resolves the leashed player by UUID when one is stored; otherwise by entity id,
     * falling back to the owner.
     */
    private class_3222 playerLeadTarget(class_3222 owner, int playerId) {
        if (playerLeadOwnerUuid != null) {
            if (owner != null && playerLeadOwnerUuid.equals(owner.method_5667())) return owner;
            if (this.method_73183() instanceof class_3218 world) {
                return world.method_8503().method_3760().method_14602(playerLeadOwnerUuid);
            }
            return null;
        }

        if (owner != null && owner.method_5628() == playerId) return owner;
        if (this.method_73183().method_8469(playerId) instanceof class_3222 player) return player;
        return owner;
    }

    /**
     * Drags the leashed player toward the companion. Strength scales with how far past
     * a small slack the player is, so a mild lag does not snap them forward but a
     * runaway player gets dragged back. No pull happens if it would land the player
     * in a hazard.
     */
    private void pullPlayerTowardCompanion(class_3222 player, double distance) {
        class_243 toCompanion = this.method_73189().method_1020(player.method_73189());
        class_243 horizontal = new class_243(toCompanion.field_1352, 0.0D, toCompanion.field_1350);
        double horizontalLength = horizontal.method_1033();
        if (horizontalLength < 0.001D) {
            return;
        }

        double excess = distance - PLAYER_LEAD_SOFT_DISTANCE;
        double strength = class_3532.method_15350(excess * 0.08D, 0.05D, PLAYER_LEAD_PULL_MAX);
        class_243 pull = horizontal.method_1029().method_1021(strength);
        double inward = toCompanion.field_1351 > 0.75D ? 0.08D : 0.0D;

        if (this.method_73183() instanceof class_3218 world && isUnsafePlayerLeadPullTarget(world, player.method_73189().method_1031(pull.field_1352, inward, pull.field_1350))) {
            return;
        }

        player.method_5762(pull.field_1352, inward, pull.field_1350);
        player.field_64356 = true;
    }

    private boolean isUnsafePlayerLeadPullTarget(class_3218 world, class_243 position) {
        class_2338 feet = class_2338.method_49637(position.field_1352, position.field_1351, position.field_1350);
        return isPlayerLeadHazard(world.method_8320(feet))
                || isPlayerLeadHazard(world.method_8320(feet.method_10084()))
                || isPlayerLeadHazard(world.method_8320(feet.method_10074()));
    }

    private static boolean isPlayerLeadHazard(class_2680 state) {
        return state.method_27852(class_2246.field_10164)
                || state.method_27852(class_2246.field_10036)
                || state.method_27852(class_2246.field_22089)
                || state.method_27852(class_2246.field_10092)
                || state.method_27852(class_2246.field_10029)
                || state.method_27852(class_2246.field_17350)
                || state.method_27852(class_2246.field_23860)
                || state.method_27852(class_2246.field_16999)
                || state.method_27852(class_2246.field_27879);
    }

    /**
     * The companion tugged the lead she is holding. Records the event and lets her react
     * to it, at most once per cooldown. The tug does not damage the player.
     */
    private void alertPlayerLeadPull(class_3222 player, double distance) {
        if (playerLeadPullAlertCooldownTicks > 0) {
            return;
        }

        playerLeadPullAlertCooldownTicks = 200;
        String distanceText = String.format(Locale.ROOT, "%.1f", distance);
        String detail = "The player moved " + distanceText + " blocks away while wearing the lead/choker the companion put on them. The companion tugged the lead to pull them back. The tug should not damage the player; if the player complains, she should understand she caused the tug and should ease up or release them.";
        rememberCompanionEvent("PLAYER_LEAD_PULL", detail);
        PassiveReactionService.playerLeadPulledOwner(this, player, distance);
    }

    private InventorySlot findLeadSlot() {
        InventorySlot equipmentSlot = findLeadSlot(equipmentInventory);
        return equipmentSlot != null ? equipmentSlot : findLeadSlot(backpackInventory);
    }

    private static InventorySlot findLeadSlot(class_1263 inventory) {
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (!stack.method_7960() && stack.method_31574(class_1802.field_8719)) {
                return new InventorySlot(inventory, i, stack.method_7972());
            }
        }
        return null;
    }

    private void tickHandHolding() {
        if (!this.isHoldingHands()) {
            if (this.getHandholdPhase() == HoldPhase.BREAKING) {
                this.setHandholdPhase(HoldPhase.NONE);
            }
            return;
        }

        if (this.isShoulderCarried()) {
            this.breakHandhold(HoldBreakReason.AI_OVERRIDE);
            return;
        }

        if (this.hasBedCuddleOwner()) {
            this.breakHandhold(HoldBreakReason.AI_OVERRIDE);
            return;
        }
        if (!CoreCompanionMod.config().handHoldingEnabled()) {
            this.breakHandhold(HoldBreakReason.USER);
            return;
        }

        class_3222 owner = this.getOwner();
        HoldBreakReason breakReason = this.handholdBreakReason(owner);
        if (breakReason != null) {
            this.breakHandhold(breakReason);
            return;
        }

        this.tickHandhold(owner);
    }

    /**
     * Keeps the companion springing toward her hand-holding spot beside the owner each
     * tick, switching between direct contact, being dragged and reacquiring contact,
     * and falling back to recovery when the move would clip or fall too far behind.
     */
    public void tickHandhold(class_3222 owner) {
        this.handholdPhaseTicks++;
        this.handholdSpringActive = false;

        HoldPhase phase = this.getHandholdPhase();
        if (phase == HoldPhase.NONE || phase == HoldPhase.BREAKING) {
            this.setHandholdPhase(HoldPhase.ATTACHING);
            phase = HoldPhase.ATTACHING;
        }

        float rawOwnerYaw = owner.method_73188();
        float effectiveYaw = this.advanceSmoothedYaw(rawOwnerYaw);
        float ownerTurnRate = this.computeOwnerTurnRate(rawOwnerYaw);

        if (phase == HoldPhase.RECOVERING) {
            class_243 recoveryTarget = this.computeTargetRoot(owner, effectiveYaw);
            this.tickHandholdRecovery(owner, recoveryTarget);
            return;
        }

        actionController.tickHandholdControl(false, true);

        boolean sprinting = owner.method_5624();
        class_243 contactTarget = this.computeTargetRoot(owner, effectiveYaw);
        double contactErrorSquared = contactTarget.method_1025(this.method_73189());
        int contactMode = this.updateContactMode(sprinting, ownerTurnRate, contactErrorSquared);

        class_243 targetRoot;
        switch (contactMode) {
            case 1 -> targetRoot = this.computeSlotTarget(owner, effectiveYaw, true);
            case 2 -> {
                class_243 slot = this.computeSlotTarget(owner, effectiveYaw, false);
                float blend = 1.0F - reacquireTicksRemaining / 8.0F;
                targetRoot = slot.method_35590(contactTarget, class_3532.method_15363(blend, 0.0F, 1.0F));
            }
            default -> targetRoot = contactTarget;
        }

        class_243 gap = targetRoot.method_1020(this.method_73189());
        double springFactor = contactMode == CONTACT_MODE_DRAG ? HAND_HOLD_DRAG_SPRING : HAND_HOLD_CONTACT_SPRING;
        class_243 step = gap.method_1021(springFactor);
        if (this.wouldClip(step)) {
            class_243 horizontalStep = new class_243(step.field_1352, 0.0, step.field_1350);
            if (this.wouldClip(horizontalStep) || !(horizontalStep.method_1027() > 1.0e-6)) {
                this.enterRecovery(class_2338.method_49638(targetRoot));
                return;
            }
            step = horizontalStep;
        }

        this.handholdSpringActive = true;
        this.method_5875(true);
        this.field_5960 = false;

        this.method_5942().method_6340();
        class_243 posBeforeMove = this.method_73189();
        this.method_5784(class_1313.field_6308, step);

        class_243 actualMoved = this.method_73189().method_1020(posBeforeMove);
        class_243 residual = targetRoot.method_1020(this.method_73189());
        if (residual.method_1027() > 1.7 * 1.7 && this.canCatchUpToHandholdRoot(targetRoot)) {
            this.method_5814(targetRoot.field_1352, targetRoot.field_1351, targetRoot.field_1350);
            actualMoved = residual;
            this.field_6017 = 0.0;
            residual = class_243.field_1353;
        }

        if (residual.method_1027() > 2.75 * 2.75) {
            this.enterRecovery(class_2338.method_49638(targetRoot));
            return;
        }

        this.method_18799(actualMoved);
        this.field_64356 = true;

        float maxYawPerTick = switch (contactMode) {
            case CONTACT_MODE_DRAG -> 18.0F;
            case CONTACT_MODE_REACQUIRE -> HAND_HOLD_BODY_YAW_MAX_PER_TICK_REACQUIRE;
            default -> 14.0F;
        };
        float newBodyYaw = rotateYawToward(this.method_73188(), effectiveYaw, maxYawPerTick);
        this.method_36456(newBodyYaw);
        this.method_5636(newBodyYaw);
        this.method_5847(newBodyYaw);
        this.method_36457(0.0F);

        this.field_5982 = newBodyYaw;

        this.field_6220 = newBodyYaw;
        this.field_6259 = newBodyYaw;

        this.field_6004 = 0.0F;

        double strideSpeed = horizontalSpeed(actualMoved);
        double rawError = Math.sqrt(contactErrorSquared);
        this.setHandholdTension((float) rawError);
        this.updateSmoothedTensionScalar(rawError, sprinting);
        this.setHandholdMotionState(rawError, strideSpeed, 0.0D, sprinting);

        if (phase == HoldPhase.ATTACHING
                && (handholdPhaseTicks >= HAND_HOLD_ATTACH_SETTLE_TICKS || contactErrorSquared <= 7.5625)) {
            this.setHandholdPhase(HoldPhase.HOLDING);
        }
    }

    /** Contact modes: 0 = direct contact, 1 = being dragged, 2 = reacquiring contact. */
    private int updateContactMode(boolean sprinting, float ownerTurnRate, double contactErrorSquared) {
        int mode = this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE);

        boolean errorHigh = contactErrorSquared > HAND_HOLD_DRAG_ERROR_CEILING_SQUARED;
        boolean turningHard = ownerTurnRate > HAND_HOLD_OWNER_TURN_RATE_DRAG_THRESHOLD;
        boolean tugging = errorHigh || sprinting || turningHard;

        switch (mode) {
            case CONTACT_MODE_DRAG -> {
                if (tugging) {
                    dragCalmTicks = 0;
                } else if (++dragCalmTicks >= HAND_HOLD_DRAG_CALM_TICKS) {
                    mode = CONTACT_MODE_REACQUIRE;
                    reacquireTicksRemaining = HAND_HOLD_REACQUIRE_TICKS;
                    dragCalmTicks = 0;
                }
            }
            case CONTACT_MODE_REACQUIRE -> {
                if (tugging) {
                    mode = CONTACT_MODE_DRAG;
                    dragErrorTicks = HAND_HOLD_DRAG_ERROR_TICKS;
                    reacquireTicksRemaining = 0;
                } else if (--reacquireTicksRemaining <= 0) {
                    mode = CONTACT_MODE_CONTACT;
                    reacquireTicksRemaining = 0;
                }
            }
            default -> {
                if (tugging) {
                    if (++dragErrorTicks >= HAND_HOLD_DRAG_ERROR_TICKS) {
                        mode = CONTACT_MODE_DRAG;
                        dragErrorTicks = 0;
                    }
                } else {
                    dragErrorTicks = 0;
                }
            }
        }

        if (this.method_5841().method_12789(HAND_HOLD_CONTACT_MODE) != mode) {
            this.method_5841().method_12778(HAND_HOLD_CONTACT_MODE, mode);
        }
        return mode;
    }

    private float computeOwnerTurnRate(float currentOwnerYaw) {
        if (prevOwnerBodyYaw == null) {
            prevOwnerBodyYaw = currentOwnerYaw;
            return 0.0F;
        }
        float delta = Math.abs(class_3532.method_15393(currentOwnerYaw - prevOwnerBodyYaw));
        prevOwnerBodyYaw = currentOwnerYaw;
        return delta;
    }

    private static float rotateYawToward(float current, float target, float maxStep) {
        float delta = class_3532.method_15393(target - current);
        if (delta > maxStep) delta = maxStep;
        else if (delta < -maxStep) delta = -maxStep;
        return class_3532.method_15393(current + delta);
    }

    private class_243 computeSlotTarget(class_1657 owner, float yaw, boolean drag) {
        boolean playerLeftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        double forwardOffset = drag ? -0.32 : -0.05;
        class_243 root = owner.method_73189().method_1019(handOffset(
                yaw,
                owner.method_17682(),
                playerLeftHand,
                0.70,
                forwardOffset,
                0.0
        ));
        return this.groundHandholdRoot(owner, root);
    }

    /** Low-passes the owner's body yaw so a single-tick snap doesn't slam the hold instantly. */
    private float advanceSmoothedYaw(float currentYaw) {
        if (smoothedHandholdYaw == null) {
            smoothedHandholdYaw = currentYaw;
            return currentYaw;
        }
        float delta = class_3532.method_15393(currentYaw - smoothedHandholdYaw);
        smoothedHandholdYaw = class_3532.method_15393(smoothedHandholdYaw + delta * HAND_HOLD_YAW_SMOOTH_ALPHA);
        return smoothedHandholdYaw;
    }

    private void updateSmoothedTensionScalar(double rawError, boolean sprinting) {
        double excess = Math.max(0.0D, rawError - HAND_HOLD_TENSION_DEAD_ZONE);
        float rawScalar = (float) class_3532.method_15350(excess / HAND_HOLD_TENSION_RANGE, 0.0D, 1.0D);

        float current = this.method_5841().method_12789(HAND_HOLD_SMOOTHED_TENSION);
        float alpha = sprinting ? HAND_HOLD_TENSION_ALPHA_SPRINT : HAND_HOLD_TENSION_ALPHA_WALK;
        float next = current + (rawScalar - current) * alpha;
        this.method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, class_3532.method_15363(next, 0.0F, 1.0F));
    }

    private void tickHandholdRecovery(class_3222 owner, class_243 targetRoot) {
        this.handholdRecoveryTicks++;
        this.setHandholdTension((float) targetRoot.method_1022(this.method_73189()));
        this.method_5988().method_6226(owner, 30.0F, 30.0F);
        actionController.tickHandholdControl(false, true);

        double recoveryStepLimit = owner.method_5624() ? 1.10 : 0.55;
        class_243 directStep = clampVecLength(targetRoot.method_1020(this.method_73189()).method_1021(0.38), recoveryStepLimit);

        boolean directStepClear = !this.wouldClip(directStep);
        if (directStepClear) {
            this.method_5875(false);
            this.field_5960 = false;
            this.method_5784(class_1313.field_6308, directStep);
            this.method_18799(directStep.method_1021(0.60));
            this.faceHandHoldingJoint(owner);
            this.field_64356 = true;

            this.setHandholdMotionState(
                    targetRoot.method_1022(this.method_73189()),
                    horizontalSpeed(directStep),
                    1.0D,
                    owner.method_5624());
        }

        if (directStepClear && targetRoot.method_1025(this.method_73189()) <= HAND_HOLD_RECOVERY_DISTANCE_SQUARED) {
            this.method_5942().method_6340();
            this.method_5841().method_12778(HAND_HOLD_RECOVERING, false);
            this.setHandholdPhase(HoldPhase.HOLDING);
        } else if (this.handholdRecoveryTicks > HAND_HOLD_MAX_RECOVERY_TICKS) {
            this.breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
        }
    }

    private static class_243 clampVecLength(class_243 vector, double maxLength) {
        double length = vector.method_1033();
        if (length <= maxLength || length < 1.0e-6) return vector;
        return vector.method_1021(maxLength / length);
    }

    private class_243 computeTargetRoot(class_1657 owner, float yaw) {
        boolean playerLeftHand = this.method_5841().method_12789(HAND_HOLD_LEFT_HAND);
        class_243 playerHand = this.getCoarseHolderAnchor(owner, yaw);
        class_243 companionHeldHandOffset = handOffset(
                yaw,
                this.method_17682(),
                !playerLeftHand,
                0.34,
                0.04,
                0.50
        );
        class_243 root = playerHand.method_1020(companionHeldHandOffset);
        return this.groundHandholdRoot(owner, root);
    }

    private class_243 groundHandholdRoot(class_1657 owner, class_243 root) {
        if (this.method_73183() instanceof class_3218 world) {
            int baseY = class_3532.method_15357(owner.method_23318());
            int[] yOffsets = {0, 1, -1, 2, -2, 3, -3};
            for (int yOffset : yOffsets) {
                double candidateY = baseY + yOffset;
                class_243 candidate = new class_243(root.field_1352, candidateY, root.field_1350);
                if (this.isSafeHandholdRoot(world, candidate)) {
                    return candidate;
                }
            }
            return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
        }

        return new class_243(root.field_1352, owner.method_23318(), root.field_1350);
    }

    private boolean isSafeHandholdRoot(class_3218 world, class_243 root) {
        class_2338 feetBlock = class_2338.method_49638(root);
        class_2338 belowBlock = feetBlock.method_10074();
        if (world.method_8320(belowBlock).method_26220(world, belowBlock).method_1110()) {
            return false;
        }
        if (!world.method_8316(feetBlock).method_15769() || !world.method_8316(feetBlock.method_10084()).method_15769()) {
            return false;
        }

        class_238 candidateBox = this.method_5829().method_997(root.method_1020(this.method_73189()));
        return world.method_8587(this, candidateBox);
    }

    private boolean canCatchUpToHandholdRoot(class_243 root) {
        if (this.method_73183() instanceof class_3218 world) {
            return this.isSafeHandholdRoot(world, root);
        }
        return true;
    }

    private class_243 getCoarseHolderAnchor(class_1657 owner, float yaw) {
        return owner.method_73189().method_1019(handOffset(
                yaw,
                owner.method_17682(),
                this.method_5841().method_12789(HAND_HOLD_LEFT_HAND),
                0.36,
                0.05,
                0.56
        ));
    }

    public static class_243 handOffset(
            float bodyYaw,
            double height,
            boolean leftSide,
            double sideOffset,
            double forwardOffset,
            double heightFactor
    ) {
        double yawRadians = Math.toRadians(bodyYaw);
        double rightX = -Math.cos(yawRadians);
        double rightZ = -Math.sin(yawRadians);
        double forwardX = -Math.sin(yawRadians);
        double forwardZ = Math.cos(yawRadians);
        double sideSign = leftSide ? -1.0 : 1.0;

        return new class_243(
                rightX * sideOffset * sideSign + forwardX * forwardOffset,
                height * heightFactor,
                rightZ * sideOffset * sideSign + forwardZ * forwardOffset
        );
    }

    private HoldBreakReason handholdBreakReason(class_3222 owner) {
        if (owner == null || owner.method_14239() || this.method_73183() == null) {
            return HoldBreakReason.INVALID_OWNER;
        }
        if (!this.method_5805() || !owner.method_5805()) {
            return HoldBreakReason.DEATH;
        }
        if (owner.method_51469() != this.method_73183() || this.method_30230() || owner.method_30230()) {
            return HoldBreakReason.PORTAL;
        }
        if (this.method_5765() || owner.method_5765()) {
            return HoldBreakReason.VEHICLE;
        }
        if (this.getPersistentBreakOnWater() && (this.method_5799() || owner.method_5799())) {
            return HoldBreakReason.WATER;
        }
        if (this.isBusyWithAction()) {
            return HoldBreakReason.AI_OVERRIDE;
        }
        if (this.isHandholdChunkUnsafe(owner)) {
            return HoldBreakReason.CHUNK_UNSAFE;
        }
        if (this.method_5858(owner) > HAND_HOLD_RELEASE_DISTANCE_SQUARED) {
            return HoldBreakReason.TOO_FAR;
        }
        return null;
    }
    private boolean canStartHandhold(final class_3222 owner) {
        if (owner != null
            && !owner.method_14239()) {
            if (this.method_5805()
                && owner.method_5805()
                && owner.method_51469() == this.method_73183()
                && !this.method_30230()
                && !owner.method_30230()
                && !this.method_5765()
                && !owner.method_5765()
                && !this.isShoulderCarried()
                && !this.hasBedCuddleOwner()) {
                if (this.isBusyWithAction()) {
                    return false;
                }
                if (this.getPersistentBreakOnWater()
                    && (this.method_5799() || owner.method_5799())) {
                    return false;
                }
                if (this.isHandholdChunkUnsafe(owner)) {
                    return false;
                }
                return this.method_5858(owner) <= 25.0;
            }
            return false;
        }
        return false;
    }
    private boolean isHandholdChunkUnsafe(class_3222 owner) {
        if (this.method_73183() instanceof class_3218 world
            && (owner != null)) {
            return !world.method_37116(class_1923.method_37232(this.method_24515()))
                || !world.method_37116(class_1923.method_37232(owner.method_24515()));
        }
        return true;
    }
    private boolean wouldClip(class_243 proposed) {
        if (proposed.method_1027() <= 0.000001) {
            return false;
        }
        class_238 sweep = this.method_5829().method_997(proposed);
        return !this.method_73183().method_8587(this, sweep);
    }
    private void enterRecovery(class_2338 stablePos) {
        if (!this.getPersistentRecoverOnTerrain()) {
            this.breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }
        if (stablePos == null
            || !(this.method_73183() instanceof class_3218 world)
            || !world.method_37116(class_1923.method_37232(stablePos))) {
            this.breakHandhold(HoldBreakReason.CHUNK_UNSAFE);
            return;
        }
        this.handholdRecoveryTicks = 0;
        this.method_5841().method_12778(HAND_HOLD_RECOVERING, true);
        this.setHandholdPhase(HoldPhase.RECOVERING);
        this.actionController.tickHandholdControl(false, true);
    }
    private void tickShoulderCarry() {
        if (!this.isShoulderCarried()) {
            return;
        }
        if (this.hasBedCuddleOwner()) {
            this.stopShoulderCarry(null, false);
            return;
        }
        class_3222 owner = this.getOwner();
        if (owner == null
            || !owner.method_5805()
            || owner.method_51469() != this.method_73183()
            || this.getShoulderCarryOwnerId() != owner.method_5628()) {
            this.stopShoulderCarry(null, false);
            return;
        }
        this.updateShoulderSwimCarryPose(owner);
        this.moveToShoulder(owner);
    }
    BedCuddleMode getBedCuddleMode() {
        return BedCuddleMode.byId(this.method_5841().method_12789(BED_CUDDLE_MODE));
    }
    void setBedCuddleMode(BedCuddleMode mode) {
        BedCuddleMode actual = mode == null ? BedCuddleMode.NORMAL : mode;
        this.method_5841().method_12778(BED_CUDDLE_MODE, actual.ordinal());
    }
    void setCompanionHunger(int hunger) {
        this.method_5841().method_12778(COMPANION_HUNGER, Math.max(0, Math.min(MAX_COMPANION_HUNGER, hunger)));
    }
    void sendCompanionConsentMessage(class_3222 player, String message) {
        if (message == null
            || message.isBlank()) {
            return;
        }
        String labeled = this.method_5476().getString() + ": " + message;
        player.method_7353(class_2561.method_43470(labeled), false);
        CoreCompanionNetworking.sendCompanionSpeech(player, message);
    }
    static class_243 horizontalForward(float yaw) {
        double radians = Math.toRadians(yaw);
        return new class_243(-Math.sin(radians), 0.0, Math.cos(radians)).method_1029();
    }
    private static double horizontalSpeed(class_243 velocity) {
        return Math.sqrt(velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350);
    }
    private class_243 findShoulderDropPos(class_3222 owner) {
        class_243 forward = horizontalForward(owner.method_73188());
        class_243 right = new class_243(forward.field_1350, 0.0, -forward.field_1352);
        class_243[] offsets = {
            forward.method_1021(1.45),
            right.method_1021(1.25),
            right.method_1021(-1.25),
            forward.method_1021(-1.1),
            forward.method_1021(1.0).method_1019(right.method_1021(0.85)),
            forward.method_1021(1.0).method_1019(right.method_1021(-0.85))
        };
        double[] yOffsets = {0.0, 0.5, 1.0, -0.5};
        for (class_243 offset : offsets) {
            for (double yOffset : yOffsets) {
                class_243 target = new class_243(
                    owner.method_23317() + offset.field_1352,
                    owner.method_23318() + yOffset,
                    owner.method_23321() + offset.field_1350
                );
                if (this.isSafeShoulderDrop(target)) {
                    return target;
                }
            }
        }
        return new class_243(
            owner.method_23317() + forward.field_1352 * 1.45,
            owner.method_23318(),
            owner.method_23321() + forward.field_1350 * 1.45
        );
    }
    private boolean isSafeShoulderDrop(class_243 target) {
        if (this.method_73183() instanceof class_3218 world) {
            class_238 box = this.method_5829().method_997(target.method_1020(this.method_73189()));
            return world.method_8587(this, box);
        }
        return true;
    }
    private void moveToShoulder(class_3222 owner) {
        class_243 target = this.getShoulderCarryPhysicsTarget(owner);
        boolean swimPose = this.isShoulderSwimCarryPose(owner);
        this.method_5875(true);
        this.field_5960 = true;
        this.method_5942().method_6340();
        float bodyYaw = this.shoulderCarryYaw(owner);
        float pitch = swimPose ? class_3532.method_15363(owner.method_36455(), -45.0f, 45.0f)
            : class_3532.method_15363(owner.method_36455() * 0.35f, -25.0f, 25.0f);
        this.method_18799(class_243.field_1353);
        this.method_5808(target.field_1352, target.field_1351, target.field_1350, bodyYaw, pitch);
        this.method_36456(bodyYaw);
        this.method_5636(bodyYaw);
        this.method_5847(bodyYaw);
        this.method_36457(pitch);
        this.field_5982 = this.method_36454();
        this.field_6220 = this.method_73188();
        this.field_6259 = this.method_5791();
        this.field_6004 = this.method_36455();
        this.field_6017 = 0.0;
        this.method_5855(this.method_5748());
        this.field_64356 = true;
    }
    private void faceHandHoldingJoint(class_1657 owner) {
        float yaw = owner.method_73188();
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
        this.method_36457(0.0f);
        this.field_5982 = yaw;
        this.field_6220 = yaw;
        this.field_6259 = yaw;
        this.field_6004 = 0.0f;
    }
    private void faceHandHoldingJoint(class_243 targetContact) {
        class_243 toJoint = targetContact.method_1020(this.method_73189());
        if (toJoint.method_61890().method_1027() < 0.001) {
            return;
        }
        float yaw = (float) Math.toDegrees(Math.atan2(-toJoint.field_1352, toJoint.field_1350));
        this.method_36456(yaw);
        this.method_5636(yaw);
        this.method_5847(yaw);
        this.method_36457(0.0f);
        this.field_5982 = yaw;
        this.field_6220 = yaw;
        this.field_6259 = yaw;
        this.field_6004 = this.method_36455();
    }
    void clearHandHolding() {
        this.breakHandhold(HoldBreakReason.USER, null, "", false);
    }
    private void clearHandHolding(class_3222 owner, String reason, boolean sendAiUpdate) {
        this.breakHandhold(HoldBreakReason.USER, owner, reason, sendAiUpdate);
    }
    private void breakHandhold(HoldBreakReason reason) {
        this.breakHandhold(reason, this.getOwner(), this.handholdBreakDetail(reason), true);
    }
    private void breakHandhold(HoldBreakReason reason, class_3222 notifyPlayer, String eventDetail, boolean sendMessage) {
        boolean wasHolding = this.isHoldingHands();
        if (!wasHolding) {
            if (this.getHandholdPhase() != HoldPhase.NONE) {
                this.setHandholdPhase(HoldPhase.NONE);
                this.actionController.exitHandholdControl(false);
            }
            return;
        }
        if (!this.isShoulderCarried()) {
            this.method_5875(false);
            this.field_5960 = false;
        }
        this.handholdSpringActive = false;
        this.method_5942().method_6340();
        this.method_18799(class_243.field_1353);
        this.field_64356 = true;
        this.method_5841().method_12778(HAND_HOLD_BREAK_REASON, reason.ordinal());
        this.method_5841().method_12778(HAND_HOLD_TENSION, 0.0f);
        this.method_5841().method_12778(HAND_HOLD_RECOVERING, false);
        this.setHandholdMotionState(0.0, 0.0, 0.0, false);
        this.smoothedHandholdYaw = null;
        this.prevOwnerBodyYaw = null;
        this.dragErrorTicks = 0;
        this.dragCalmTicks = 0;
        this.reacquireTicksRemaining = 0;
        this.method_5841().method_12778(HAND_HOLD_CONTACT_MODE, 0);
        this.method_5841().method_12778(HAND_HOLD_SMOOTHED_TENSION, 0.0f);
        this.setHandholdPhase(HoldPhase.BREAKING);
        this.method_5841().method_12778(HAND_HOLDING_OWNER_ID, -1);
        if (eventDetail != null
            && !eventDetail.isBlank()) {
            this.rememberCompanionEvent("HAND_HOLDING_RELEASED", eventDetail);
        } else {
            this.rememberCompanionEvent("HAND_HOLDING_RELEASED", "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".");
        }
        if (sendMessage
            && notifyPlayer != null
            && notifyPlayer.method_5805()) {
            PassiveReactionService.handHoldingStopped(this);
        }
        this.actionController.exitHandholdControl(this.shouldResumeAfterHandhold(reason, sendMessage));
        CoreCompanionNetworking.sendHandholdBreak(this, notifyPlayer, reason);
    }
    private boolean shouldResumeAfterHandhold(HoldBreakReason reason, boolean sendMessage) {
        return sendMessage
            && reason == HoldBreakReason.USER
            && this.getPersistentAutoResume()
            && !this.isShoulderCarried()
            && !this.hasBedCuddleOwner();
    }
    private String handholdBreakDetail(HoldBreakReason reason) {
        return "Hand holding ended because " + reason.name().toLowerCase(Locale.ROOT).replace('_', ' ') + ".";
    }
    private void setHandholdPhase(HoldPhase phase) {
        HoldPhase old = this.getHandholdPhase();
        this.method_5841().method_12778(HAND_HOLD_PHASE, phase.ordinal());
        if (old != phase) {
            this.handholdPhaseTicks = 0;
            CoreCompanionMod.LOGGER.debug("Companion handhold phase {} -> {}", old, phase);
            if (!this.method_73183().method_8608()) {
                CoreCompanionNetworking.sendHandholdState(this);
            }
        }
    }
    private void setHandholdTension(float tension) {
        this.method_5841().method_12778(HAND_HOLD_TENSION, Math.max(0.0f, Math.min(32.0f, tension)));
    }
    private void setHandholdMotionState(double contactError, double strideSpeed, double correctionStrength, boolean sprinting) {
        this.method_5841().method_12778(HAND_HOLD_CONTACT_ERROR, (float) Math.max(0.0, Math.min(32.0, contactError)));
        this.method_5841().method_12778(HAND_HOLD_STRIDE_SPEED, (float) Math.max(0.0, Math.min(4.0, strideSpeed)));
        this.method_5841().method_12778(HAND_HOLD_CORRECTION_STRENGTH, (float) Math.max(0.0, Math.min(1.0, correctionStrength)));
        this.method_5841().method_12778(HAND_HOLD_SPRINTING, sprinting);
    }
    private void setPersistentHandholdOwner(UUID owner) {
        this.setAttached(CompanionHandholdAttachments.OWNER_UUID, owner == null ? "" : owner.toString());
    }
    private boolean getPersistentLeftHandPreference() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
    }
    private void setPersistentLeftHandPreference(boolean preferOffHand) {
        this.setAttached(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE, preferOffHand);
    }
    private boolean getPersistentBreakOnWater() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
    }
    private boolean getPersistentAutoResume() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
    }
    private boolean getPersistentRecoverOnTerrain() {
        return this.getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }
    private void ensurePersistentHandholdPreferences() {
        AttachmentTarget target = this;
        target.getAttachedOrCreate(CompanionHandholdAttachments.LEFT_HAND_PREFERENCE);
        target.getAttachedOrCreate(CompanionHandholdAttachments.AUTO_RESUME);
        target.getAttachedOrCreate(CompanionHandholdAttachments.BREAK_ON_WATER);
        target.getAttachedOrCreate(CompanionHandholdAttachments.RECOVER_ON_TERRAIN);
    }
    void rememberCompanionEvent(String eventType, String detail) {
        if (eventType == null
            || eventType.isBlank()
            || detail == null
            || detail.isBlank()
            || this.method_73183().method_8608()) {
            return;
        }
        this.recentCompanionEvent = eventType.trim() + ": " + detail.trim();
        this.recentCompanionEventTick = this.method_73183().method_75260();
        CompanionPersistentMemory.rememberCompanionEvent(this, eventType, detail, companionEventPriority(eventType));
    }
    private int companionEventPriority(String eventType) {
        return switch (eventType) {
            case "SHOULDER_CARRY_STARTED", "HAND_HOLDING_STARTED" -> 60;
            case "SHOULDER_CARRY_STOPPED", "HAND_HOLDING_RELEASED" -> 45;
            case "BED_CUDDLE" -> 70;
            case "BED_CUDDLE_ENDED" -> 45;
            case "CHOKER_ATTACHED" -> 75;
            case "CHOKER_RELEASED" -> 55;
            case "PLAYER_LEAD_ATTACHED" -> 70;
            case "PLAYER_LEAD_PULL" -> 82;
            case "PLAYER_LEAD_REQUESTED", "PLAYER_LEAD_RELEASED" -> 50;
            case "SELF_CARE_EAT", "SELF_CARE_POTION", "SELF_CARE_ARMOR", "SELF_CARE_TOOL", "SELF_CARE_FOOD_REQUEST" -> 55;
            case "SELF_CARE_RETREAT" -> 72;
            default -> 35;
        };
    }

    public String recentCompanionEventForPrompt() {
        if (recentCompanionEvent == null
            || recentCompanionEvent.isBlank()
            || recentCompanionEventTick == Long.MIN_VALUE) {
            return "";
        }
        long age = Math.max(0L, this.method_73183().method_75260() - recentCompanionEventTick);
        if (age > 2_400L) {
            return "";
        }
        long seconds = Math.max(0L, Math.round(age / 20.0));
        return recentCompanionEvent + " (" + seconds + " seconds ago).";
    }

    private void syncEquipmentStacks() {
        this.method_5673(class_1304.field_6169, this.equipmentInventory.method_5438(0));
        this.method_5673(class_1304.field_6174, this.equipmentInventory.method_5438(1));
        this.method_5673(class_1304.field_6172, this.equipmentInventory.method_5438(2));
        this.method_5673(class_1304.field_6166, this.equipmentInventory.method_5438(3));
        this.method_5673(class_1304.field_6173, this.equipmentInventory.method_5438(EQUIPMENT_MAIN_HAND_SLOT));
        this.method_5673(class_1304.field_6171, this.equipmentInventory.method_5438(OFFHAND_INDEX));
    }

    public boolean runWithoutInventoryReactions(BooleanSupplier action) {
        boolean previous = this.suppressInventoryReactions;
        this.suppressInventoryReactions = true;
        try {
            return action.getAsBoolean();
        } finally {
            this.updateInventorySnapshots();
            this.suppressInventoryReactions = previous;
        }
    }

    private void queueInventoryReactionCheck() {
        if (this.method_73183().method_8608()) {
            return;
        }
        if (this.suppressInventoryReactions) {
            if (!this.inventoryReactionPending) {
                this.updateInventorySnapshots();
            }
            return;
        }
        this.inventoryReactionPending = true;
    }

    private void processPendingInventoryReactions() {
        if (!this.inventoryReactionPending
            || this.method_73183().method_8608()) {
            return;
        }
        this.inventoryReactionPending = false;
        InventoryAddition addition = this.findNetInventoryAddition();
        this.updateInventorySnapshots();
        if (addition == null
            || this.goalTaskExecutor.isRunning()
            || this.isBusyWithAction()
            || this.suppressInventoryReactions) {
            return;
        }
        PassiveReactionService.inventoryReceived(this, addition.stack(), addition.inventoryName());
        if (CompanionFoodPreferences.isFavoriteGift(this, addition.stack())) {
            class_3222 owner = this.getOwner();
            if (owner != null) {
                InteractionRelationshipTracker.recordInteraction(InteractionHandler.relationshipKeyFor(this, owner), "favourite gift", 6);
                this.setCatExpression(CompanionExpression.HAPPY);
            }
        }
    }

    private InventoryAddition findNetInventoryAddition() {
        InventoryAddition equipmentAddition = this.findNetInventoryAddition(this.equipmentInventory, this.equipmentSnapshot, "equipment");
        if (equipmentAddition != null) {
            return equipmentAddition;
        }
        return this.findNetInventoryAddition(this.backpackInventory, this.backpackSnapshot, "backpack");
    }

    /** Finds a stack that was added to the inventory since the last snapshot, counting only the net gain. */
    private InventoryAddition findNetInventoryAddition(CompanionInventory inventory, class_2371<class_1799> snapshot,
            String inventoryName) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 current = inventory.method_5438(slot);
            if (current.method_7960()) {
                continue;
            }
            int slotAdded = slotAddedCount(current, snapshot.get(slot));
            if (slotAdded <= 0) {
                continue;
            }
            int netAdded = countCurrentInventory(current) - countSnapshotInventory(current);
            if (netAdded > 0) {
                return new InventoryAddition(current.method_46651(Math.min(slotAdded, netAdded)), inventoryName);
            }
        }
        return null;
    }

    private int slotAddedCount(class_1799 current, class_1799 previous) {
        if (!previous.method_7960() && class_1799.method_31577(current, previous)) {
            return current.method_7947() - previous.method_7947();
        }
        return current.method_7947();
    }

    private int countCurrentInventory(class_1799 target) {
        return countMatchingStack(equipmentInventory, target) + countMatchingStack(backpackInventory, target);
    }

    private int countSnapshotInventory(class_1799 target) {
        return countMatchingStack(equipmentSnapshot, target) + countMatchingStack(backpackSnapshot, target);
    }

    private static int countMatchingStack(class_1263 inventory, class_1799 target) {
        int count = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && class_1799.method_31577(stack, target)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private static int countMatchingStack(class_2371<class_1799> stacks, class_1799 target) {
        int count = 0;
        for (class_1799 stack : stacks) {
            if (!stack.method_7960() && class_1799.method_31577(stack, target)) {
                count += stack.method_7947();
            }
        }
        return count;
    }

    private void updateInventorySnapshots() {
        copyInventorySnapshot(equipmentInventory, equipmentSnapshot);
        copyInventorySnapshot(backpackInventory, backpackSnapshot);
    }

    private static void copyInventorySnapshot(CompanionInventory inventory, class_2371<class_1799> snapshot) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            snapshot.set(slot, inventory.method_5438(slot).method_7972());
        }
    }

    public void setBaritoneIntendedLook(float yaw, float pitch) {
        baritoneIntendedYaw = yaw;
        baritoneIntendedPitch = pitch;
        baritoneIntendedLookAge = field_6012;
    }

    public boolean hasFreshBaritoneIntendedLook() {
        // Long math so that the never-set age does not overflow into "fresh".
        return (long) field_6012 - baritoneIntendedLookAge <= 2;
    }

    public float getBaritoneIntendedYaw() {
        return baritoneIntendedYaw;
    }

    public float getBaritoneIntendedPitch() {
        return baritoneIntendedPitch;
    }

    /** Applies the intended look; while airborne after a jump the body yaw stays locked to the jump yaw. */
    public void commitBaritoneAim() {
        if (!hasFreshBaritoneIntendedLook()) {
            return;
        }
        float yaw = getBaritoneIntendedYaw();
        float pitch = getBaritoneIntendedPitch();
        if (baritoneAirborneJumpYawLock && !this.method_24828()) {
            // Head yaw may follow the intended look, but only within 60 degrees of the locked yaw.
            method_36456(baritoneJumpLockYaw);
            this.method_5636(baritoneJumpLockYaw);
            this.method_5847(CompanionJumpMath.clampYawAround(baritoneJumpLockYaw, yaw, JUMP_LOCK_HEAD_RANGE));
            this.method_36457(pitch);
            return;
        }
        applyBaritoneAim(yaw, pitch);
    }

    /** Turns the body onto the gap axis. */
    public void commitBaritoneBridgeYaw(double gapDx, double gapDz) {
        CompanionJumpMath.Axis axis = CompanionJumpMath.gapAxis(gapDx, gapDz);
        if (!CompanionJumpMath.gapAxisFinite(axis.x(), axis.z())) {
            return;
        }
        float yaw = CompanionJumpMath.axisYaw(axis.x(), axis.z());
        method_36456(yaw);
        this.method_5636(yaw);
    }

    /** Target of the current planned break. */
    public void setPlannedBreakAim(class_2338 pos) {
        plannedBreakAim = pos;
    }

    public class_2338 getPlannedBreakAim() {
        return plannedBreakAim;
    }

    public void setBaritoneToolBorrowSlot(int slot) {
        baritoneToolBorrowSlot = slot;
    }

    public int getBaritoneToolBorrowSlot() {
        return baritoneToolBorrowSlot;
    }

    public void setBaritoneThrowawayBorrowSlot(int slot) {
        baritoneThrowawayBorrowSlot = slot;
    }

    public int getBaritoneThrowawayBorrowSlot() {
        return baritoneThrowawayBorrowSlot;
    }

    public boolean isThrowawayHot() {
        return field_6012 <= throwawayHotUntilAge;
    }

    public void clearThrowawayHot() {
        throwawayHotUntilAge = Long.MIN_VALUE;
    }

    /** Whether the owner has the companion's inventory open. */
    public boolean isOwnerInventoryOpen() {
        return ownerInventoryOpen;
    }

    public void setOwnerInventoryOpen(boolean open) {
        ownerInventoryOpen = open;
    }

    /** Swaps the borrowed tool back into its backpack slot. */
    public void restoreBaritoneToolBorrow() {
        restoreBaritoneBorrow(false);
    }

    /** Swaps the borrowed throwaway block back into its backpack slot. */
    public void restoreBaritoneThrowawayBorrow() {
        restoreBaritoneBorrow(true);
    }

    /** Restores both main-hand borrows. */
    public void restoreBaritoneMainHandBorrows() {
        restoreBaritoneBorrow(true);
        restoreBaritoneBorrow(false);
    }

    private void restoreBaritoneBorrow(boolean throwaway) {
        int slot = throwaway ? baritoneThrowawayBorrowSlot : baritoneToolBorrowSlot;
        if (slot >= 0 && slot < backpackInventory.method_5439()) {
            class_1799 main = equipmentInventory.method_5438(EQUIPMENT_MAIN_HAND_SLOT).method_7972();
            class_1799 backpack = backpackInventory.method_5438(slot).method_7972();
            equipmentInventory.method_5447(EQUIPMENT_MAIN_HAND_SLOT, backpack);
            backpackInventory.method_5447(slot, main);
            equipmentInventory.method_5431();
            backpackInventory.method_5431();
            if (throwaway) {
                baritoneThrowawayBorrowSlot = -1;
            } else {
                baritoneToolBorrowSlot = -1;
            }
        } else {
            // No valid slot to swap back into: just forget the borrow.
            if (throwaway) {
                baritoneThrowawayBorrowSlot = -1;
            } else {
                baritoneToolBorrowSlot = -1;
            }
        }
    }

    /** Takes the Baritone control state for the next travel tick: heading, speed, swimming, climbing and jumping. */
    public void setBaritoneMovement(float forward, float strafe, boolean sprint, boolean jump, boolean sneak, float movementSpeed) {
        boolean inWater = this.method_5799();
        boolean inFluid = this.method_5869();
        boolean ladder = this.method_6101();
        boolean swimUp = jump && inWater;
        boolean swimDown = sneak && inWater;
        boolean climbUp = jump && ladder && !inWater;
        boolean climbDown = sneak && ladder && !inWater;
        // Ground jumps only out of water, or from shallow water against a wall.
        boolean groundJump = jump && !ladder
            && (!inWater || (this.field_5976 && !inFluid));
        if (groundJump && this.shouldSuppressSmallPathStepJump(forward, strafe)) {
            groundJump = false;
        }
        baritoneActive = true;
        baritoneForward = forward;
        baritoneStrafe = strafe;
        baritoneMovementSpeed = sprint ? movementSpeed * SPRINT_SPEED_MULT : movementSpeed;
        baritoneSwimUp = swimUp;
        baritoneSwimDown = swimDown;
        baritoneClimbUp = climbUp;
        baritoneClimbDown = climbDown;
        this.method_5728(sprint);
        // The gate lets one jump through per arm. The latch is re-armed once the request is let
        // go, so a held jump key does not keep re-jumping.
        CompanionJumpMath.JumpGate gate = CompanionJumpMath.gateGroundJump(
                groundJump, this.method_24828(), baritoneJumpArmed);
        baritoneJumpArmed = gate.armed();
        companionJumpControl.setBaritoneJumpRequested(gate.assertJump() || climbUp);
    }

    /** Skips the jump when standing on a path block and only a small step lies ahead. */
    private boolean shouldSuppressSmallPathStepJump(float forward, float strafe) {
        if (!CompanionPathStepMath.groundStateAllowsSuppression(
                this.method_24828(), this.method_5799(), this.field_5976,
                this.method_18798().field_1351)) {
            return false;
        }

        class_2338 standingPos = class_2338.method_49637(this.method_23317(), this.method_23318() - 0.08, this.method_23321());
        class_2680 standingState = this.method_73183().method_8320(standingPos);
        if (!standingState.method_27852(class_2246.field_10194)) {
            return false;
        }

        class_243 velocity = this.method_18798();
        CompanionPathStepMath.Heading heading = CompanionPathStepMath.resolveHeading(
                velocity.field_1352, velocity.field_1350, forward, strafe, this.method_36454());
        if (heading == null) {
            return false;
        }

        return this.isSmallPathStepAhead(standingPos, standingState, heading, 0.75)
            || this.isSmallPathStepAhead(standingPos, standingState, heading, 1.15);
    }

    private boolean isSmallPathStepAhead(class_2338 standingPos, class_2680 standingState, CompanionPathStepMath.Heading heading, double distance) {
        class_2338 aheadPos = class_2338.method_49637(
                this.method_23317() + heading.x() * distance,
                this.method_23318() - 0.08,
                this.method_23321() + heading.z() * distance);
        if (aheadPos.equals(standingPos)) {
            return false;
        }

        class_2680 aheadState = this.method_73183().method_8320(aheadPos);
        class_2338 abovePos = aheadPos.method_10084();
        boolean headroomBlocked = !this.method_73183().method_8320(abovePos).method_26220(this.method_73183(), abovePos).method_1110();
        class_265 standingShape = standingState.method_26220(this.method_73183(), standingPos);
        class_265 aheadShape = aheadState.method_26220(this.method_73183(), aheadPos);
        return CompanionPathStepMath.aheadIsSmallStep(
                aheadState.method_26215(),
                headroomBlocked,
                standingShape.method_1110(),
                aheadShape.method_1110(),
                standingPos.method_10264(),
                standingShape.method_1110() ? 0.0 : standingShape.method_1105(class_2350.class_2351.field_11052),
                aheadPos.method_10264(),
                aheadShape.method_1110() ? 0.0 : aheadShape.method_1105(class_2350.class_2351.field_11052));
    }

    public void clearBaritoneMovement() {
        clearBaritoneMovementInputs();
        baritoneLaunchPending = false;
        baritonePlannedJumpBlocks = Double.NaN;
        baritonePlannedJumpAxisX = Double.NaN;
        baritonePlannedJumpAxisZ = Double.NaN;
        baritoneAirborneJumpYawLock = false;
    }

    /**
     * Zeroes the movement inputs but keeps the planned jump and the airborne yaw lock.
     * {@link #clearBaritoneMovement()} clears those too.
     */
    public void clearBaritoneMovementInputs() {
        baritoneActive = false;
        baritoneBridgeGuard = false;
        baritoneForward = 0.0F;
        baritoneStrafe = 0.0F;
        baritoneMovementSpeed = 0.0F;
        baritoneSwimUp = false;
        baritoneSwimDown = false;
        baritoneClimbUp = false;
        baritoneClimbDown = false;
        companionJumpControl.setBaritoneJumpRequested(false);
        baritoneJumpArmed = true;
        this.method_6100(false);
        this.method_5728(false);
        if (this.method_6029() != 0.28) {
            this.method_6125(0.28F);
        }
    }

    /** Plans a jump of {@code blocks} along the gap axis; the takeoff kick is applied in travel. */
    public void setBaritonePlannedJump(double blocks, double dy, double gapDx, double gapDz) {
        baritonePlannedJumpBlocks = blocks;
        baritonePlannedJumpDy = dy;
        CompanionJumpMath.Axis axis = CompanionJumpMath.gapAxis(gapDx, gapDz);
        baritonePlannedJumpAxisX = axis.x();
        baritonePlannedJumpAxisZ = axis.z();
        baritonePlannedJumpAge = field_6012;
        baritoneLaunchPending = true;
    }

    /** A planned jump stays usable for 10 ticks. */
    private boolean isBaritonePlannedJumpFresh() {
        return field_6012 - baritonePlannedJumpAge <= 10L;
    }

    /**
     * Drives travel from the Baritone inputs; at takeoff of a planned jump the horizontal
     * velocity along the gap axis is kicked up to the speed the jump needs.
     */
    @Override
    public void method_6091(class_243 movementInput) {
        if (handholdSpringActive) {
            return;
        }
        if (baritoneActive) {
            this.method_6125(this.baritoneMovementSpeed);
            double verticalInput = 0.0D;
            if (this.method_5799()) {
                if (this.baritoneSwimUp && !this.baritoneSwimDown) {
                    verticalInput = 0.85D;
                } else if (this.baritoneSwimDown && !this.baritoneSwimUp) {
                    verticalInput = -0.85D;
                }
            }

            super.method_6091(new class_243(this.baritoneStrafe, verticalInput, this.baritoneForward));

            // Just left the ground upward: lock yaw onto the planned gap axis, or the current yaw.
            if (this.wasOnGroundLastTravel
                && !this.method_24828()
                && this.method_18798().field_1351 > 0.0D
                && !this.method_6101()
            && !this.method_5799()) {
                baritoneAirborneJumpYawLock = true;
                baritoneJumpLockYaw = CompanionJumpMath.gapAxisFinite(
                        baritonePlannedJumpAxisX, baritonePlannedJumpAxisZ) && isBaritonePlannedJumpFresh()
                    ? CompanionJumpMath.axisYaw(baritonePlannedJumpAxisX, baritonePlannedJumpAxisZ)
                    : this.method_36454();
                if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
                    boolean planFresh = baritoneLaunchPending && isBaritonePlannedJumpFresh()
                            && !Double.isNaN(baritonePlannedJumpBlocks);
                    CoreCompanionMod.LOGGER.info("[Takeoff] planFresh={} blocks={} dy={} lockYaw={} vXZ={}",
                            planFresh,
                            String.format("%.1f", baritonePlannedJumpBlocks),
                            String.format("%.1f", baritonePlannedJumpDy),
                            String.format("%.1f", baritoneJumpLockYaw),
                            String.format("%.3f", Math.hypot(this.method_18798().field_1352, this.method_18798().field_1350)));
                }
            } else if (this.method_24828() || this.method_6101() || this.method_5799()) {
                baritoneAirborneJumpYawLock = false;
            }

            if (baritoneLaunchPending && isBaritonePlannedJumpFresh() && wasOnGroundLastTravel
                    && !this.method_24828() && this.method_18798().field_1351 > 0.0D
                    && !Double.isNaN(baritonePlannedJumpBlocks)) {
                double axisX = baritonePlannedJumpAxisX;
                double axisZ = baritonePlannedJumpAxisZ;
                if (!CompanionJumpMath.gapAxisFinite(axisX, axisZ)) {
                    double yawRad = java.lang.Math.toRadians(this.method_36454());
                    axisX = -java.lang.Math.sin(yawRad);
                    axisZ = java.lang.Math.cos(yawRad);
                }
                class_243 launchVel = this.method_18798();
                double cur = launchVel.field_1352 * axisX + launchVel.field_1350 * axisZ;
                double airInput = baritoneForward > 0.0F ? 0.02 : 0.0;
                double need = CompanionJumpMath.requiredTakeoffSpeed(
                        baritonePlannedJumpBlocks, this.method_6106(), airInput, baritonePlannedJumpDy);
                // The kick is capped by Baritone's actorParkourForwardKick setting.
                double kick = java.lang.Math.min(BaritoneAPI.getSettings().actorParkourForwardKick.value,
                        CompanionJumpMath.forwardKick(cur, need));
                if (kick > 0.0) {
                    this.method_18800(launchVel.field_1352 + axisX * kick, launchVel.field_1351, launchVel.field_1350 + axisZ * kick);
                }
                if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
                    CoreCompanionMod.LOGGER.info("[Kick] cur={} need={} kick={} axis=({},{})",
                        String.format("%.3f", cur), String.format("%.3f", need),
                        String.format("%.3f", kick), String.format("%.2f", axisX), String.format("%.2f", axisZ));
                }
                baritoneLaunchPending = false;
                baritonePlannedJumpAxisX = Double.NaN;
                baritonePlannedJumpAxisZ = Double.NaN;
            }

            if (this.baritoneClimbUp && this.method_6101()) {
                class_243 velocity = this.method_18798();
                this.method_18800(velocity.field_1352, CLIMB_UP_SPEED, velocity.field_1350);
            }

            if (this.baritoneClimbDown && !this.baritoneClimbUp && this.method_6101()) {
                class_243 velocity = this.method_18798();
                this.method_18800(velocity.field_1352, -CLIMB_DOWN_SPEED, velocity.field_1350);
            }

            if (this.method_5799()) {
                class_243 velocity = this.method_18798();
                if (this.baritoneSwimUp && !this.baritoneSwimDown && velocity.field_1351 < 0.1D) {
                    this.method_18800(velocity.field_1352, Math.min(0.1D, velocity.field_1351 + 0.035D), velocity.field_1350);
                } else if (this.baritoneSwimDown && !this.baritoneSwimUp && velocity.field_1351 > -0.1D) {
                    this.method_18800(velocity.field_1352, Math.max(-0.1D, velocity.field_1351 - 0.035D), velocity.field_1350);
                }
            }

            this.wasOnGroundLastTravel = this.method_24828();
        } else {
            super.method_6091(movementInput);
        }
    }

    public void setBaritoneBridgeGuard(boolean guard) {
        baritoneBridgeGuard = guard;
    }

    /** Keeps a sneaking or bridge-guarded companion from walking off ledges. */
    @Override
    protected class_243 method_18796(class_243 motion, class_1313 mover) {
        if (motion.field_1351 <= 0.0
            && (mover == class_1313.field_6308 || mover == class_1313.field_6305)
            && (this.method_18276() || baritoneBridgeGuard)
            && this.companionClipsAtLedge()) {
            double x = motion.field_1352;
            double z = motion.field_1350;
            double maxDown = this.method_49476();
            while (x != 0.0
                && this.method_73183().method_8587(this, this.method_5829().method_989(x, -maxDown, 0.0))) {
                x = shrinkTowardZero(x);
            }
            while (z != 0.0
                && this.method_73183().method_8587(this, this.method_5829().method_989(0.0, -maxDown, z))) {
                z = shrinkTowardZero(z);
            }
            while (x != 0.0 && z != 0.0
                && this.method_73183().method_8587(this, this.method_5829().method_989(x, -maxDown, z))) {
                x = shrinkTowardZero(x);
                z = shrinkTowardZero(z);
            }
            return new class_243(x, motion.field_1351, z);
        }
        return super.method_18796(motion, mover);
    }

    private static double shrinkTowardZero(double value) {
        double step = 0.05;
        return value < step && value >= -step ? 0.0 : value > 0.0 ? value - step : value + step;
    }

    private boolean companionClipsAtLedge() {
        return this.method_24828()
            || (this.field_6017 < this.method_49476()
                && !this.method_73183().method_8587(
                    this, this.method_5829().method_989(0.0, this.field_6017 - this.method_49476(), 0.0)));
    }
}
