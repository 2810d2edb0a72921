/*
 * Drives the companion's GeckoLib model by hand instead of through keyframed animations.
 * addAdditionalStateData reads the entity once per render-state pass and copies everything the
 * pose needs into GeoRenderState data tickets. applyProceduralPose later reads only those tickets
 * and writes bone snapshots, in this order: reset the humanoid bones, apply one base pose, add the
 * head lift, add the look rotation and the held arm, then smooth, then pose ears, tail and body
 * shape, and finally apply any scene pose. Static maps keyed by entity id keep per-entity memory
 * between frames: smoothed shoulder-carry targets, action start ages, swim blends and smoothed
 * bone values. removeEntity and clearAll empty these maps.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.client.emote.ClientEmoteState;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.CompanionExpression;
import com.rentaren.corecompanion.entity.HandholdRuntimeState;
import com.rentaren.corecompanion.entity.HoldPhase;
import com.rentaren.corecompanion.entity.ModEntities;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.base.BoneSnapshots;
import software.bernie.geckolib.renderer.base.GeoRenderState;
import software.bernie.geckolib.renderer.base.RenderPassInfo;

/**
 * The instance keeps a single currentBones reference, set at the start of applyProceduralPose and
 * cleared at its end. Everything that must survive between frames is kept in the static maps keyed
 * by entity id, not in instance fields.
 */
public final class CompanionGeoModel extends DefaultedEntityGeoModel<CompanionEntity> {
    /**
     * Tickets declared without a modifier can be read by other classes in this package. The
     * private tickets are written and read only inside this class.
     */
    static final DataTicket<Boolean> SHOULDER_CARRIED =
            DataTicket.create("core_companion_shoulder_carried", Boolean.class);
    /**
     * Holds the smoothed target from shoulderCarryVisual. It is null when the companion is not
     * carried or when the carry owner cannot be resolved to a class_1657.
     */
    static final DataTicket<class_243> SHOULDER_CARRY_TARGET =
            DataTicket.create("core_companion_shoulder_carry_target", class_243.class);
    private static final DataTicket<Float> SHOULDER_HEAD_TURN =
            DataTicket.create("core_companion_shoulder_head_turn", Float.class);
    private static final DataTicket<Boolean> SHOULDER_SWIM_CARRY =
            DataTicket.create("core_companion_shoulder_swim_carry", Boolean.class);
    /**
     * Written by updateHandholdClientState. It is null whenever the hand-holding pose is not
     * active.
     */
    static final DataTicket<class_243> HANDHOLD_OWNER_RENDER_TARGET =
            DataTicket.create("core_companion_handhold_owner_render_target", class_243.class);
    static final DataTicket<Integer> PLAYER_LEAD_TARGET_ID =
            DataTicket.create("core_companion_player_lead_target_id", Integer.class);
    /**
     * This id is the key for every static map here and the seed for AnimationVariation. On read it
     * defaults to 0, so a missing ticket shares entry 0 and the fixed fallback seed.
     */
    static final DataTicket<Integer> ENTITY_ID =
            DataTicket.create("core_companion_entity_id", Integer.class);
    private static final DataTicket<Boolean> SWIMMING =
            DataTicket.create("core_companion_swimming", Boolean.class);
    private static final DataTicket<Boolean> JUMPING =
            DataTicket.create("core_companion_jumping", Boolean.class);
    private static final DataTicket<Boolean> MINING =
            DataTicket.create("core_companion_mining", Boolean.class);
    private static final DataTicket<Boolean> PLACING =
            DataTicket.create("core_companion_placing", Boolean.class);
    /**
     * Passed straight to posePlacing, which bounds it to 0..1 before easing.
     */
    private static final DataTicket<Float> PLACING_PROGRESS =
            DataTicket.create("core_companion_placing_progress", Float.class);
    private static final DataTicket<Boolean> EATING =
            DataTicket.create("core_companion_eating", Boolean.class);
    /**
     * eatingItemScale maps this index to a shrinking scale for the held item.
     */
    private static final DataTicket<Integer> EATING_BITE_INDEX =
            DataTicket.create("core_companion_eating_bite_index", Integer.class);
    private static final DataTicket<Float> HAND_SWING_PROGRESS =
            DataTicket.create("core_companion_hand_swing_progress", Float.class);
    /**
     * A null or blank value makes getTextureResource fall back to
     * CompanionSkinTextures.currentTexture().
     */
    private static final DataTicket<String> SKIN_VARIANT =
            DataTicket.create("core_companion_skin_variant", String.class);
    private static final DataTicket<String> VILLAGE_ROLE =
            DataTicket.create("core_companion_village_role", String.class);
    /**
     * Stride speeds below this value are forced to zero in applyProceduralPose, so slight drift
     * does not start a gait. The same value gates the sprint branch and decides whether
     * poseSwimming strokes at all.
     */
    private static final float WALK_ANIMATION_IDLE_DEADZONE = 0.018F;
    /**
     * In poseLocomotion, a normalized speed that passes 0.025 is raised to at least this value.
     * Example: a stride of 0.05 normalizes to 0.05 × 4.4 = 0.22 and is lifted to 0.24.
     */
    private static final float WALK_START_SPEED = 0.24F;
    /**
     * Has two uses. It is the lower bound for normalized sprint speed in poseLocomotion, and
     * applyProceduralPose also compares the raw stride speed against it to treat fast movement as
     * sprinting.
     */
    private static final float SPRINT_START_SPEED = 0.48F;
    /**
     * Bound in radians on the head-look yaw in poseLookDirection. 1.134464 rad is 65 degrees.
     */
    private static final float HEAD_LOOK_YAW_LIMIT = 1.134464F;
    /**
     * Upward offset added to the head translation when CHOKER_VISIBLE is true. It is added on top
     * of whatever head translation the base pose already set.
     */
    private static final float CHOKER_HEAD_LIFT = 0.65F;
    /**
     * The smoothing constants below share one form: step = 1 − exp(−dt / tau). With dt = 1 tick,
     * the target step is about 0.84 (tau 0.55) and the yaw step about 0.92 (tau 0.4).
     */
    private static final double SHOULDER_CARRY_TARGET_TAU_TICKS = 0.55D;
    private static final float SHOULDER_CARRY_YAW_TAU_TICKS = 0.4F;
    /**
     * Squared distance of 9, which is 3 units. A new target farther than this from the previous
     * smoothed target restarts the visual at the new target instead of gliding there.
     */
    private static final double SHOULDER_CARRY_SNAP_DISTANCE_SQUARED = 9.0D;
    /**
     * Entries are removed as soon as the companion is not carried or the owner is missing.
     * removeEntity and clearAll also remove them.
     */
    private static final Map<Integer, ShoulderCarryVisual> SHOULDER_CARRY_VISUALS =
            new ConcurrentHashMap<>();
    /**
     * Both maps store the age at the first frame of an action. The entry is removed when the
     * action stops, so the next action starts again from visual age zero.
     */
    private static final Map<Integer, Float> MINING_START_AGES = new ConcurrentHashMap<>();
    private static final Map<Integer, Float> EATING_START_AGES = new ConcurrentHashMap<>();
    /**
     * Each array holds three values: [0] the current blend, [1] the age of the last update, [2]
     * the last age at which swimming was seen.
     */
    private static final Map<Integer, float[]> SWIM_BLENDS = new ConcurrentHashMap<>();
    /**
     * The swim target stays at 1 for these ticks after swimming stops. The blend then decays with
     * SWIM_BLEND_TAU_TICKS.
     */
    private static final float SWIM_HOLD_TICKS = 4.0F;
    private static final float SWIM_BLEND_TAU_TICKS = 2.5F;

    /**
     * Per entity, each bone name maps to six floats: rotation x, y, z, then translation x, y, z.
     */
    private static final Map<Integer, Map<String, float[]>> POSE_SMOOTHING =
            new ConcurrentHashMap<>();
    /**
     * The age at the previous smoothing call for each entity, used to compute the time step.
     */
    private static final Map<Integer, Float> POSE_SMOOTH_LAST_AGE =
            new ConcurrentHashMap<>();
    /**
     * Only these bones are smoothed. Hand items, chest shapes, ears and tail are either left raw
     * or posed after smoothing runs.
     */
    private static final String[] SMOOTHED_BONES = {
            "root", "head", "body", "right_arm", "left_arm", "right_leg", "left_leg"
    };
    /**
     * With dt = 1 tick, alpha = 1 − exp(−0.5) ≈ 0.39, so each bone covers about 39% of the
     * remaining gap per tick.
     */
    private static final float POSE_BLEND_TAU_TICKS = 2.0F;

    private static final DataTicket<CompanionExpression> EXPRESSION =
            DataTicket.create("core_companion_expression", CompanionExpression.class);
    private static final DataTicket<HandholdRuntimeState> HANDHOLD =
            DataTicket.create("core_companion_handhold", HandholdRuntimeState.class);
    private static final DataTicket<Boolean> CAT_FEATURES =
            DataTicket.create("core_companion_cat_features", Boolean.class);
    private static final DataTicket<Boolean> BODY_SHAPE =
            DataTicket.create("core_companion_body_shape", Boolean.class);
    private static final DataTicket<Float> BODY_SHAPE_SIZE =
            DataTicket.create("core_companion_body_shape_size", Float.class);
    private static final DataTicket<Float> BODY_SHAPE_SEPARATION =
            DataTicket.create("core_companion_body_shape_separation", Float.class);
    private static final DataTicket<Float> BODY_SHAPE_HEIGHT =
            DataTicket.create("core_companion_body_shape_height", Float.class);
    private static final DataTicket<Float> BODY_SHAPE_MOTION =
            DataTicket.create("core_companion_body_shape_motion", Float.class);
    static final DataTicket<Boolean> CHOKER_VISIBLE =
            DataTicket.create("core_companion_choker_visible", Boolean.class);
    private static final DataTicket<Boolean> CROUCHING =
            DataTicket.create("core_companion_crouching", Boolean.class);
    private static final DataTicket<Boolean> HOLDING_HANDS =
            DataTicket.create("core_companion_holding_hands", Boolean.class);
    static final DataTicket<Float> AGE =
            DataTicket.create("core_companion_age", Float.class);
    private static final DataTicket<Float> STRIDE_SPEED =
            DataTicket.create("core_companion_stride_speed", Float.class);
    private static final DataTicket<Float> CONTACT_ERROR =
            DataTicket.create("core_companion_contact_error", Float.class);
    private static final DataTicket<Float> CORRECTION_STRENGTH =
            DataTicket.create("core_companion_correction_strength", Float.class);
    private static final DataTicket<Boolean> SPRINTING =
            DataTicket.create("core_companion_sprinting", Boolean.class);
    /**
     * Written as AlignmentPose.EMPTY on every state pass by updateHandholdClientState.
     */
    private static final DataTicket<HandHoldingAlignment.AlignmentPose> HANDHOLD_ALIGNMENT =
            DataTicket.create("core_companion_handhold_alignment",
                    HandHoldingAlignment.AlignmentPose.class);
    /**
     * A non-empty id switches off the procedural chain. Only "lean" and "sit" get poses here; any
     * other id leaves the bone values untouched.
     */
    private static final DataTicket<String> ACTIVE_EMOTE =
            DataTicket.create("core_companion_active_emote", String.class);
    /**
     * Non-null only while applyProceduralPose runs. Outside that window bone() returns null, so
     * every set, add and hide helper does nothing.
     */
    private BoneSnapshots currentBones;

    public CompanionGeoModel() {
        super(ModEntities.COMPANION_ASSET_ID);
    }

    /**
     * A missing ticket reads as the empty string and so takes the same fallback as a blank
     * variant.
     */
    public class_2960 getTextureResource(GeoRenderState renderState) {
        String skinVariant = renderState.getOrDefaultGeckolibData(SKIN_VARIANT, "");
        return skinVariant == null || skinVariant.isBlank()
                ? CompanionSkinTextures.currentTexture()
                : CompanionSkinTextures.textureFor(skinVariant);
    }

    /**
     * The only method that reads the entity. It fills every ticket that applyProceduralPose reads.
     * As side effects it updates SHOULDER_CARRY_VISUALS and pushes hand-holding data to
     * HandHoldingClientState. Tickets that hold entity-derived values are set on every call.
     */
    @Override
    public void addAdditionalStateData(CompanionEntity companion, Object relatedObject, GeoRenderState renderState) {
        HandholdRuntimeState handhold = companion.getHandholdRuntimeState();
        renderState.addGeckolibData(EXPRESSION, companion.getCatExpression());
        renderState.addGeckolibData(SKIN_VARIANT, companion.getSkinVariant());
        renderState.addGeckolibData(VILLAGE_ROLE, companion.getVillageRole());
        renderState.addGeckolibData(HANDHOLD, handhold);
        renderState.addGeckolibData(CAT_FEATURES, CoreCompanionMod.config().catFeaturesEnabled());
        // Needs both the config and role checks in canRenderBodyShape and method_7960 being true
        // for the item returned by method_6118 for slot field_6174.
        renderState.addGeckolibData(BODY_SHAPE, canRenderBodyShape(companion)
                && companion.method_6118(class_1304.field_6174).method_7960());
        // Config values are divided by 100, so a setting of 100 gives the neutral 1.0.
        // poseBodyShape bounds size, separation and height to 0.5..1.5 and motion to 0..1.5.
        // Example: a setting of 150 becomes 1.5.
        renderState.addGeckolibData(BODY_SHAPE_SIZE, CoreCompanionMod.config().bodyShapeSizeValue() / 100.0F);
        renderState.addGeckolibData(BODY_SHAPE_SEPARATION, CoreCompanionMod.config().bodyShapeSeparationValue() / 100.0F);
        renderState.addGeckolibData(BODY_SHAPE_HEIGHT, CoreCompanionMod.config().bodyShapeHeightValue() / 100.0F);
        renderState.addGeckolibData(BODY_SHAPE_MOTION, CoreCompanionMod.config().bodyShapeMotionValue() / 100.0F);
        renderState.addGeckolibData(CHOKER_VISIBLE, companion.method_60953());
        renderState.addGeckolibData(PLAYER_LEAD_TARGET_ID, companion.getPlayerLeadOwnerId());
        renderState.addGeckolibData(CROUCHING, companion.method_5715());
        renderState.addGeckolibData(ENTITY_ID, companion.method_5628());
        // Defaults to 0 when the renderer supplied no partial tick. The same value feeds the swing
        // progress and the shoulder-carry interpolation.
        float partialTick = renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
        // Takes the larger of the two swing progresses, so either kind of swing drives poseAttack.
        renderState.addGeckolibData(HAND_SWING_PROGRESS, Math.max(
                companion.method_6055(partialTick), companion.attackSwingProgress(partialTick)));
        // Must run before applyShoulderCarryRenderYaw, which needs the smoothed yaw it returns.
        // Each call also stores or removes this companion's map entry.
        ShoulderCarryVisual shoulderCarry = shoulderCarryVisual(companion, renderState);
        renderState.addGeckolibData(SHOULDER_CARRIED, companion.isShoulderCarried());
        renderState.addGeckolibData(SHOULDER_CARRY_TARGET, shoulderCarry == null ? null : shoulderCarry.target());
        renderState.addGeckolibData(SHOULDER_SWIM_CARRY, shoulderCarry != null && shoulderCarry.swimCarry());
        renderState.addGeckolibData(SHOULDER_HEAD_TURN, shoulderHeadTurn(companion));
        // Overwrites the body-yaw and head-yaw tickets with the smoothed carry yaw.
        // poseLookDirection is skipped while carried, so the overwritten head yaw does not turn
        // the head.
        applyShoulderCarryRenderYaw(renderState, shoulderCarry);
        // Only while this is true does the code look up the owner's speed and sprint state.
        // Otherwise both stay at their neutral values.
        boolean activeHandholdPose = companion.isHoldingHands() && isHandholdPoseActive(handhold.phase());
        float ownerHandholdSpeed = activeHandholdPose ? ownerHandholdSpeed(companion) : 0.0F;
        boolean ownerHandholdSprinting = activeHandholdPose && ownerHandholdSprinting(companion);
        renderState.addGeckolibData(HOLDING_HANDS, activeHandholdPose);
        // A continuous clock in ticks that all pose math uses. The static maps take differences of
        // successive AGE values as their time step.
        renderState.addGeckolibData(AGE, companion.field_6012 + renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F));
        // The larger of the companion's own horizontal speed and, while the hand pose is active,
        // the larger of the handhold stride and the owner's speed. Example: own 0.05, handhold
        // 0.10, owner 0.20 gives 0.20, so a companion being led takes the owner's pace.
        renderState.addGeckolibData(STRIDE_SPEED, Math.max(horizontalSpeed(companion.method_18798()),
                activeHandholdPose ? Math.max(handhold.strideSpeed(), ownerHandholdSpeed) : 0.0F));
        renderState.addGeckolibData(CONTACT_ERROR, handhold.contactError());
        renderState.addGeckolibData(CORRECTION_STRENGTH, handhold.correctionStrength());
        // Determine movement context for jumping / swimming override in the procedural pose layer.
        class_243 vel = companion.method_18798();
        // Same formula as horizontalSpeed, kept in double. Only the JUMPING threshold uses it.
        double hSpeed = Math.sqrt(vel.field_1352 * vel.field_1352 + vel.field_1350 * vel.field_1350);
        // Requires both method_5799 and the pose being field_18079, so being in water without that
        // pose does not count as swimming.
        boolean visuallySwimming = companion.method_5799() && companion.method_18376() == class_4050.field_18079;
        renderState.addGeckolibData(SPRINTING, handhold.sprinting() || companion.method_5624() || ownerHandholdSprinting);
        renderState.addGeckolibData(SWIMMING, visuallySwimming);
        // Horizontal speed must also exceed 0.15, so dropping straight down or hopping in place
        // does not select the jump pose.
        renderState.addGeckolibData(JUMPING, !companion.method_24828() && !companion.method_5799() && hSpeed > 0.15D);
        renderState.addGeckolibData(MINING, companion.isMiningBlock());
        renderState.addGeckolibData(PLACING, companion.isPlacingBlock());
        renderState.addGeckolibData(PLACING_PROGRESS, companion.getPlacingProgress());
        renderState.addGeckolibData(EATING, companion.isEatingFood());
        renderState.addGeckolibData(EATING_BITE_INDEX, companion.getEatingBiteIndex());
        renderState.addGeckolibData(ACTIVE_EMOTE, companion.getEmoteId());

        // Runs last and writes HANDHOLD_ALIGNMENT and HANDHOLD_OWNER_RENDER_TARGET.
        this.updateHandholdClientState(companion, handhold, renderState);
    }

    /**
     * Three gates, checked in order: the config switch, a role equal to "male" ignoring case, and
     * a skin variant whose lowercase form starts with "skin_m". Example: "Skin_M2" returns false.
     * A null variant passes.
     */
    private static boolean canRenderBodyShape(CompanionEntity companion) {
        if (!CoreCompanionMod.config().companionBodyShapeEnabled()) {
            return false;
        }
        String role = companion.getVillageRole();
        if ("male".equalsIgnoreCase(role)) {
            return false;
        }
        String skinVariant = companion.getSkinVariant();
        return skinVariant == null || !skinVariant.toLowerCase(Locale.ROOT).startsWith("skin_m");
    }

    /**
     * Reads every ticket with a neutral default, so a missing ticket yields a standing, idle
     * companion. Any stored pose state is reached through entityId.
     */
    public void applyProceduralPose(RenderPassInfo<?> info, BoneSnapshots bones) {
        currentBones = bones;
        boolean catFeatures = info.getOrDefaultGeckolibData(CAT_FEATURES, false);
        boolean bodyShape = info.getOrDefaultGeckolibData(BODY_SHAPE, false);
        float bodyShapeSize = info.getOrDefaultGeckolibData(BODY_SHAPE_SIZE, 1.0F);
        float bodyShapeSeparation = info.getOrDefaultGeckolibData(BODY_SHAPE_SEPARATION, 1.0F);
        float bodyShapeHeight = info.getOrDefaultGeckolibData(BODY_SHAPE_HEIGHT, 1.0F);
        float bodyShapeMotion = info.getOrDefaultGeckolibData(BODY_SHAPE_MOTION, 1.0F);
        boolean chokerVisible = info.getOrDefaultGeckolibData(CHOKER_VISIBLE, false);
        boolean shoulderCarried = info.getOrDefaultGeckolibData(SHOULDER_CARRIED, false);
        boolean shoulderSwimCarry = info.getOrDefaultGeckolibData(SHOULDER_SWIM_CARRY, false);
        float shoulderHeadTurn = info.getOrDefaultGeckolibData(SHOULDER_HEAD_TURN, 0.0F);
        boolean holdingHands = info.getOrDefaultGeckolibData(HOLDING_HANDS, false);
        CompanionExpression expression = info.getOrDefaultGeckolibData(EXPRESSION, CompanionExpression.NEUTRAL);
        HandholdRuntimeState handhold = info.getGeckolibData(HANDHOLD);
        float age = info.getOrDefaultGeckolibData(AGE, 0.0F);
        float strideSpeed = info.getOrDefaultGeckolibData(STRIDE_SPEED, 0.0F);
        boolean sprinting = info.getOrDefaultGeckolibData(SPRINTING, false);
        boolean swimming = info.getOrDefaultGeckolibData(SWIMMING, false);
        boolean jumping = info.getOrDefaultGeckolibData(JUMPING, false);
        boolean mining = info.getOrDefaultGeckolibData(MINING, false);
        boolean placing = info.getOrDefaultGeckolibData(PLACING, false);
        float placingProgress = info.getOrDefaultGeckolibData(PLACING_PROGRESS, 0.0F);
        boolean eating = info.getOrDefaultGeckolibData(EATING, false);
        int eatingBiteIndex = info.getOrDefaultGeckolibData(EATING_BITE_INDEX, 0);
        float handSwingProgress = info.getOrDefaultGeckolibData(HAND_SWING_PROGRESS, 0.0F);
        boolean crouching = info.getOrDefaultGeckolibData(CROUCHING, false);
        float contactError = info.getOrDefaultGeckolibData(CONTACT_ERROR, 0.0F);
        float correctionStrength = info.getOrDefaultGeckolibData(CORRECTION_STRENGTH, 0.0F);
        // A missing ticket gives 0. The static maps skip only negative ids, so id 0 still gets
        // entries.
        int entityId = info.getOrDefaultGeckolibData(ENTITY_ID, 0);
        AnimationVariation variation = AnimationVariation.from(entityId);
        // Called every frame whether or not the action is active, so the stored start age is
        // removed on the first frame after the action stops.
        float miningAge = miningVisualAge(entityId, age, mining);
        float eatingAge = eatingVisualAge(entityId, age, eating);
        // Applied before the sprint check and before every pose that reads strideSpeed, including
        // the tail and body-shape layers.
        if (strideSpeed < WALK_ANIMATION_IDLE_DEADZONE) {
            strideSpeed = 0.0F;
        }
        // Sprinting is true from the ticket alone or from a raw stride speed of at least 0.48.
        boolean isEffectivelySprinting = sprinting || strideSpeed >= SPRINT_START_SPEED;
        // A swing counts as an attack only when no mining, placing or eating pose competes and the
        // companion is not carried.
        boolean attacking = handSwingProgress > 0.01F && !mining && !placing && !eating && !shoulderCarried;
        // Computed every frame so the stored blend keeps fading after the companion leaves the
        // water.
        float swimBlend = swimVisualBlend(entityId, age, swimming);
        String activeEmote = info.getOrDefaultGeckolibData(ACTIVE_EMOTE, "");

        // Visibility is set before any posing. The choker and both armor arm bones are hidden on
        // every frame regardless of other state.
        setBoneHidden("left_ear", !catFeatures);
        setBoneHidden("right_ear", !catFeatures);
        setTailHidden(!catFeatures);
        setBoneHidden("body_shape", !bodyShape);
        setBoneHidden("choker", true);
        setBoneHidden("armor_right_arm", true);
        setBoneHidden("armor_left_arm", true);

        boolean emoteActive = activeEmote != null && !activeEmote.isEmpty();

        // Only the first matching branch poses the body. Priority runs: carry, swim or fading swim
        // blend, jump, mining, placing, eating, attack, crouch, sprint, walk or idle. Every branch
        // starts from resetHumanoidPose, so no values carry over from the previous frame.
        if (!emoteActive) {
            resetHumanoidPose();
            if (shoulderCarried) {
                if (shoulderSwimCarry) {
                    poseShoulderSwimCarry(age, shoulderHeadTurn);
                } else {
                    poseShoulderCarry(shoulderHeadTurn);
                }
            } else if (swimming || swimBlend > 0.02F) {
                poseSwimming(age, strideSpeed, isEffectivelySprinting, swimBlend);
            } else if (jumping) {
                poseJumping(age, variation);
            } else if (mining) {
                poseMining(miningAge, variation);
            } else if (placing) {
                posePlacing(placingProgress, variation);
            } else if (eating) {
                poseEating(eatingAge, eatingBiteIndex, variation);
            } else if (attacking) {
                poseAttack(handSwingProgress, variation);
            } else if (crouching) {
                poseCrouching();
            } else if (isEffectivelySprinting && strideSpeed >= WALK_ANIMATION_IDLE_DEADZONE) {
                poseSprint(age, strideSpeed, variation);
            } else {
                // Passes false for sprinting, so poseLocomotion always uses its walk numbers here.
                poseLocomotion(age, strideSpeed, false, holdingHands, handhold, contactError, correctionStrength, variation);
            }
        } else {
            if ("lean".equals(activeEmote)) {
                resetHumanoidPose();
                poseEmoteLean(age, variation, companionLeanSide(entityId));
            } else if ("sit".equals(activeEmote)) {
                resetHumanoidPose();
                poseEmoteSit(age, variation);
            }
        }

        // Added after the base pose, so it stacks with any head translation the pose set, such as
        // the neck offsets in poseSprint.
        addBonePosition("head", 0.0F, chokerVisible ? CHOKER_HEAD_LIFT : 0.0F, 0.0F);

        // The look direction is added on top of the pose, damped while swimming, jumping or busy.
        if (!emoteActive && !shoulderCarried) {
            // Busy states use a 0.35 look scale instead of 0.95, so the head only partly follows
            // the look direction.
            poseLookDirection(info, swimBlend > 0.5F || jumping || mining || placing || eating || attacking);
        }

        // Stamped after the look rotation and before smoothing, so the held arm is smoothed with
        // the other bones.
        if (holdingHands && handhold != null) {
            poseHeldArm(handhold);
        }

        // Procedural poses blend toward the new pose over ~POSE_BLEND_TAU_TICKS ticks;
        // other emotes only reseed the stored pose without changing the bones.
        boolean proceduralPose = !emoteActive || "lean".equals(activeEmote) || "sit".equals(activeEmote);
        // Runs after every humanoid layer and before ears, tail, body shape and scene pose, which
        // therefore reach the bones without smoothing lag.
        applyPoseSmoothing(entityId, age, proceduralPose);

        if (catFeatures) {
            poseEars(expression, age, variation);
            // During an emote the tail gets zero stride and no sprint flag, so it uses its idle
            // motion.
            poseTail(expression, age, emoteActive ? 0.0F : strideSpeed,
                    !emoteActive && isEffectivelySprinting, variation);
        }

        if (bodyShape) {
            poseBodyShape(age, strideSpeed, variation, bodyShapeSize, bodyShapeSeparation, bodyShapeHeight, bodyShapeMotion);
        }

        // Runs last. Its resetHumanoidPose also resets chest-shape positions and scales,
        // overriding poseBodyShape, and it is applied after smoothing.
        ScenePose scenePose = CompanionScenePoses.poseFor(entityId);
        if (scenePose != null) {
            applyScenePose(scenePose);
        }

        // Cleared so that helper calls outside this method act on nothing.
        currentBones = null;
    }

    /** Applies a fully-resolved scene actor pose directly to the GeckoLib bones. */
    private void applyScenePose(ScenePose pose) {
        resetHumanoidPose();
        setBonePosition("body", 0.0F, pose.bodyPosY(), 0.0F);
        setBoneRotation("body", pose.bodyPitch(), 0.0F, 0.0F);
        setBoneRotation("head", pose.headPitch(), 0.0F, 0.0F);
        setBoneRotation("left_arm", pose.leftArmPitch(), 0.0F, 0.0F);
        setBoneRotation("right_arm", pose.rightArmPitch(), 0.0F, 0.0F);
        setBoneRotation("left_leg", pose.leftLegPitch(), 0.0F, 0.0F);
        setBoneRotation("right_leg", pose.rightLegPitch(), 0.0F, 0.0F);
    }

    /**
     * Converts degrees to radians, scales, and bounds the result: pitch to ±0.55 and yaw to
     * ±HEAD_LOOK_YAW_LIMIT after wrapping with method_15393. Example: a look pitch of 30 degrees
     * at scale 0.95 gives 30 × 0.01745 × 0.95 ≈ 0.50, inside the bound. A yaw of 90 degrees gives
     * about 1.49 and is held at 1.134. The result is added to the current head rotation, not
     * written over it.
     */
    private void poseLookDirection(RenderPassInfo<?> info, boolean reduced) {
        float entityPitch = info.getOrDefaultGeckolibData(DataTickets.ENTITY_PITCH, 0.0F);
        float relativeHeadYaw = info.getOrDefaultGeckolibData(DataTickets.ENTITY_YAW, 0.0F);
        float scale = reduced ? 0.35F : 0.95F;
        float pitch = class_3532.method_15363(entityPitch * 0.017453292F * scale, -0.55F, 0.55F);
        float yaw = class_3532.method_15363(class_3532.method_15393(relativeHeadYaw) * 0.017453292F * scale,
                -HEAD_LOOK_YAW_LIMIT, HEAD_LOOK_YAW_LIMIT);
        addBoneRotation("head", pitch, yaw, 0.0F);
    }

    /**
     * Empties all six static maps. On its next frame each entity reseeds its smoothing, so that
     * frame is drawn without smoothing.
     */
    public static void clearAll() {
        SHOULDER_CARRY_VISUALS.clear();
        MINING_START_AGES.clear();
        EATING_START_AGES.clear();
        SWIM_BLENDS.clear();
        POSE_SMOOTHING.clear();
        POSE_SMOOTH_LAST_AGE.clear();
    }

    /**
     * Removes one id from all six maps. Shoulder-carry, swim-blend and action-age entries also
     * remove themselves during rendering; the pose-smoothing entries are removed only here or in
     * clearAll.
     */
    public static void removeEntity(int entityId) {
        SHOULDER_CARRY_VISUALS.remove(entityId);
        MINING_START_AGES.remove(entityId);
        EATING_START_AGES.remove(entityId);
        SWIM_BLENDS.remove(entityId);
        POSE_SMOOTHING.remove(entityId);
        POSE_SMOOTH_LAST_AGE.remove(entityId);
    }

    /**
     * Gives other render code the village role captured in the last state pass, or the empty
     * string if none was set.
     */
    public static String villageRoleOf(GeoRenderState renderState) {
        return renderState.getOrDefaultGeckolibData(VILLAGE_ROLE, "");
    }

    /**
     * Recomputes the same active test used for HOLDING_HANDS and pushes it to
     * HandHoldingClientState with the phase ordinal, tension and computed arm lean.
     */
    private void updateHandholdClientState(
            CompanionEntity companion,
            HandholdRuntimeState handhold,
            GeoRenderState renderState
    ) {
        boolean active = companion.isHoldingHands() && isHandholdPoseActive(handhold.phase());
        float armLean = handHoldingArmLean(handhold);
        HandHoldingClientState.update(
                companion.method_5628(),
                companion.getHandHoldingOwnerId(),
                active,
                handhold.leftHanded(),
                handhold.phase().ordinal(),
                handhold.recovering(),
                handhold.tension(),
                armLean
        );
        renderState.addGeckolibData(HANDHOLD_ALIGNMENT, HandHoldingAlignment.AlignmentPose.EMPTY);
        float partialTick = renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
        // The owner render target is looked up only while active. It uses this companion's id, its
        // method_17682 value and the partial tick.
        class_243 ownerRenderTarget = active
                ? HandHoldingClientState.ownerLocalRenderTarget(companion.method_5628(), companion.method_17682(), partialTick)
                : null;
        renderState.addGeckolibData(HANDHOLD_OWNER_RENDER_TARGET, ownerRenderTarget);
    }

    /**
     * IDLE-like or releasing phases outside these three keep the companion in normal locomotion
     * even when isHoldingHands is true.
     */
    private static boolean isHandholdPoseActive(HoldPhase phase) {
        return phase == HoldPhase.ATTACHING || phase == HoldPhase.HOLDING || phase == HoldPhase.RECOVERING;
    }

    /**
     * The lean sign follows handedness and grows with tension, bounded unevenly to −0.42..0.55.
     * Example: tension 1 gives ±0.26. Tension 5 gives ±0.58, which becomes 0.55 on the
     * right-handed side and −0.42 on the left.
     */
    private static float handHoldingArmLean(HandholdRuntimeState handhold) {
        float side = handhold.leftHanded() ? -1.0F : 1.0F;
        return class_3532.method_15363(side * (0.18F + handhold.tension() * 0.08F), -0.42F, 0.55F);
    }

    /**
     * Uses only field_1352 and field_1350, so vertical velocity never adds to stride speed.
     */
    private static float horizontalSpeed(class_243 velocity) {
        return (float) Math.sqrt((velocity.field_1352 * velocity.field_1352) + (velocity.field_1350 * velocity.field_1350));
    }

    /**
     * Returns 0 when the owner id does not resolve to a class_1657 in the companion's level.
     */
    private static float ownerHandholdSpeed(CompanionEntity companion) {
        class_1297 owner = companion.method_73183().method_8469(companion.getHandHoldingOwnerId());
        return owner instanceof class_1657 player ? horizontalSpeed(player.method_18798()) : 0.0F;
    }

    private static boolean ownerHandholdSprinting(CompanionEntity companion) {
        class_1297 owner = companion.method_73183().method_8469(companion.getHandHoldingOwnerId());
        return owner instanceof class_1657 player && player.method_5624();
    }

    /**
     * A negative id returns the raw age and stores nothing. Otherwise computeIfAbsent records the
     * first mining age. Example: first seen at 100.0, so at age 112.5 the result is 12.5. The max
     * with 0 covers an age earlier than the stored start.
     */
    private static float miningVisualAge(int entityId, float age, boolean mining) {
        if (!mining) {
            if (entityId >= 0) {
                MINING_START_AGES.remove(entityId);
            }
            return 0.0F;
        }
        if (entityId < 0) {
            return age;
        }
        Float startAge = MINING_START_AGES.computeIfAbsent(entityId, ignored -> age);
        return Math.max(0.0F, age - startAge);
    }

    /**
     * A negative id gets an instant 0 or 1. For other ids, a new entry starts fully blended if
     * swimming. If not swimming, its last-swim age is set 1000 ticks back so the hold is already
     * over.
     */
    private static float swimVisualBlend(int entityId, float age, boolean swimming) {
        if (entityId < 0) {
            return swimming ? 1.0F : 0.0F;
        }

        float[] state = SWIM_BLENDS.computeIfAbsent(entityId, ignored -> {
            float initialBlend = swimming ? 1.0F : 0.0F;
            return new float[] { initialBlend, age, swimming ? age : age - 1000.0F };
        });

        if (swimming) {
            state[2] = age;
        }

        // Example: swimming stops at age 200. At 203 the target is still 1; from 204 it is 0, and
        // the blend then shrinks by about exp(−0.4) ≈ 0.67 of itself per tick.
        boolean held = swimming || age - state[2] < SWIM_HOLD_TICKS;
        float target = held ? 1.0F : 0.0F;
        // Bounding dt below at 0 keeps the step from turning negative when age goes backwards. The
        // 20-tick cap limits the step to just under 1.
        float dt = class_3532.method_15363(age - state[1], 0.0F, 20.0F);
        state[1] = age;
        float step = 1.0F - (float) Math.exp(-dt / SWIM_BLEND_TAU_TICKS);
        state[0] += (target - state[0]) * step;

        // The entry is dropped once the blend is negligible, so the next time swimming starts it
        // is seeded fresh.
        if (!held && state[0] < 0.002F) {
            SWIM_BLENDS.remove(entityId);
            return 0.0F;
        }
        return class_3532.method_15363(state[0], 0.0F, 1.0F);
    }

    /**
     * Smooths pose discontinuities by blending each major bone's pose toward the
     * current pose output with a short time constant.
     */
    private void applyPoseSmoothing(int entityId, float age, boolean proceduralActive) {
        if (entityId < 0) {
            return;
        }
        Map<String, float[]> stored = POSE_SMOOTHING.computeIfAbsent(entityId, ignored -> new ConcurrentHashMap<>());
        // put returns the previous age, which gives the time step since the last call. The new age
        // is stored in the same call.
        Float lastAge = POSE_SMOOTH_LAST_AGE.put(entityId, age);
        // Bounded to 0..20 ticks, so a long gap lets the bones jump almost fully to the new pose.
        float dt = lastAge == null ? 0.0F : class_3532.method_15363(age - lastAge, 0.0F, 20.0F);
        float alpha = dt <= 0.0F ? 1.0F : 1.0F - (float) Math.exp(-dt / POSE_BLEND_TAU_TICKS);

        for (String name : SMOOTHED_BONES) {
            // A bone missing from the model is skipped and keeps no stored entry.
            BoneSnapshot bone = bone(name);
            if (bone == null) {
                continue;
            }
            float curRotX = bone.getRotX();
            float curRotY = bone.getRotY();
            float curRotZ = bone.getRotZ();
            float curPosX = bone.getTranslateX();
            float curPosY = bone.getTranslateY();
            float curPosZ = bone.getTranslateZ();

            float[] prev = stored.get(name);
            // On the first sight of a bone the current values are stored unsmoothed, so that frame
            // shows the raw pose.
            if (prev == null) {
                stored.put(name, new float[] { curRotX, curRotY, curRotZ, curPosX, curPosY, curPosZ });
            } else if (proceduralActive) {
                prev[0] = class_3532.method_16439(alpha, prev[0], curRotX);
                prev[1] = class_3532.method_16439(alpha, prev[1], curRotY);
                prev[2] = class_3532.method_16439(alpha, prev[2], curRotZ);
                prev[3] = class_3532.method_16439(alpha, prev[3], curPosX);
                prev[4] = class_3532.method_16439(alpha, prev[4], curPosY);
                prev[5] = class_3532.method_16439(alpha, prev[5], curPosZ);
                bone.setRotation(prev[0], prev[1], prev[2]);
                bone.setTranslation(prev[3], prev[4], prev[5]);
            } else {
                // Emote is active — keep the seed up-to-date but do not modify the pose.
                stored.put(name, new float[] { curRotX, curRotY, curRotZ, curPosX, curPosY, curPosZ });
            }
        }
    }

    /**
     * Works like miningVisualAge with its own map. poseEating bounds this age to 48 ticks.
     */
    private static float eatingVisualAge(int entityId, float age, boolean eating) {
        if (!eating) {
            if (entityId >= 0) {
                EATING_START_AGES.remove(entityId);
            }
            return 0.0F;
        }
        if (entityId < 0) {
            return age;
        }
        Float startAge = EATING_START_AGES.computeIfAbsent(entityId, ignored -> age);
        return Math.max(0.0F, age - startAge);
    }

    /**
     * Returns null and removes the entry when the companion is not carried or the carry owner does
     * not resolve to a class_1657. Otherwise it interpolates the owner's position and yaw by the
     * partial tick, asks the companion for the carry target, and smooths it against the previous
     * visual.
     */
    private static ShoulderCarryVisual shoulderCarryVisual(CompanionEntity companion, GeoRenderState renderState) {
        int companionId = companion.method_5628();
        if (!companion.isShoulderCarried()) {
            SHOULDER_CARRY_VISUALS.remove(companionId);
            return null;
        }

        class_1297 owner = companion.method_73183().method_8469(companion.getShoulderCarryOwnerId());
        if (owner instanceof class_1657 player) {
            float partialTick = renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F);
            class_243 ownerPos = new class_243(
                    class_3532.method_16436(partialTick, player.field_6038, player.method_23317()),
                    class_3532.method_16436(partialTick, player.field_5971, player.method_23318()),
                    class_3532.method_16436(partialTick, player.field_5989, player.method_23321())
            );
            boolean swimCarry = companion.isShoulderSwimCarryPose(player);
            float yaw = lerpYaw(partialTick, player.field_6259, player.method_5791());
            class_243 target = companion.getShoulderCarryTarget(player, ownerPos, yaw);
            float renderAge = companion.field_6012 + partialTick;
            ShoulderCarryVisual previous = SHOULDER_CARRY_VISUALS.get(companionId);
            ShoulderCarryVisual visual;
            // Restarts the visual when there is no previous state, when the swim-carry mode flips,
            // or when the target moved more than 3 units. A mode change or a teleport therefore
            // shows at once instead of sliding.
            if (previous == null
                    || previous.swimCarry() != swimCarry
                    || previous.target().method_1025(target) > SHOULDER_CARRY_SNAP_DISTANCE_SQUARED) {
                visual = new ShoulderCarryVisual(target, yaw, swimCarry, renderAge);
            } else {
                // dt is bounded to 0..20 ticks, so a backwards age leaves the previous target and
                // yaw in place.
                float dt = class_3532.method_15363(renderAge - previous.renderAge(), 0.0F, 20.0F);
                double targetStep = 1.0D - Math.exp(-dt / SHOULDER_CARRY_TARGET_TAU_TICKS);
                float yawStep = 1.0F - (float) Math.exp(-dt / SHOULDER_CARRY_YAW_TAU_TICKS);
                class_243 smoothedTarget = previous.target().method_35590(target, targetStep);
                // The wrapped difference makes the yaw smooth along the shorter way round.
                // Example: from 170 to −170 degrees the delta is 20, not −340.
                float yawDelta = class_3532.method_15393(yaw - previous.yaw());
                float smoothedYaw = class_3532.method_15393(previous.yaw() + yawDelta * yawStep);
                visual = new ShoulderCarryVisual(smoothedTarget, smoothedYaw, swimCarry, renderAge);
            }
            SHOULDER_CARRY_VISUALS.put(companionId, visual);
            return visual;
        }

        SHOULDER_CARRY_VISUALS.remove(companionId);
        return null;
    }

    /**
     * Does nothing when there is no carry visual, so the renderer's own yaw tickets are left
     * alone.
     */
    private static void applyShoulderCarryRenderYaw(GeoRenderState renderState, ShoulderCarryVisual shoulderCarry) {
        if (shoulderCarry == null) {
            return;
        }
        renderState.addGeckolibData(DataTickets.ENTITY_BODY_YAW, shoulderCarry.yaw());
        renderState.addGeckolibData(DataTickets.ENTITY_YAW, shoulderCarry.yaw());
    }

    /** Interpolates between two Minecraft entity yaw values, handling the 360° wrap-around. */
    private static float lerpYaw(float tickDelta, float previousYaw, float yaw) {
        return previousYaw + class_3532.method_15393(yaw - previousYaw) * tickDelta;
    }

    /**
     * Every path returns 0.0F, so SHOULDER_HEAD_TURN is always 0 and both carry poses get a zero
     * head turn.
     */
    private static float shoulderHeadTurn(CompanionEntity companion) {
        if (!companion.isShoulderCarried()) {
            return 0.0F;
        }

        class_1297 owner = companion.method_73183().method_8469(companion.getShoulderCarryOwnerId());
        if (!(owner instanceof class_1657)) {
            return 0.0F;
        }
        return 0.0F;
    }

    /**
     * One smoothed frame of the carry: the target, the yaw, whether it is the swim variant, and
     * the render age used to find the next time step.
     */
    private record ShoulderCarryVisual(class_243 target, float yaw, boolean swimCarry, float renderAge) {
    }

    /**
     * Zeros translation and rotation on the humanoid bones, hand items and chest shapes, and
     * resets the scales of the hand items and chest shapes to 1. Ears, tail and choker are not
     * touched. Rotations go through stampRotation, so "zero" here is measured after taking away
     * each bone's base rotation.
     */
    private void resetHumanoidPose() {
        setBonePosition("root", 0.0F, 0.0F, 0.0F);
        setBonePosition("head", 0.0F, 0.0F, 0.0F);
        setBonePosition("body", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_arm", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_arm", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_hand_item", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_hand_item", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_chest_shape", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_chest_shape", 0.0F, 0.0F, 0.0F);
        setBonePosition("right_leg", 0.0F, 0.0F, 0.0F);
        setBonePosition("left_leg", 0.0F, 0.0F, 0.0F);
        setBoneRotation("root", 0.0F, 0.0F, 0.0F);
        setBoneRotation("head", 0.0F, 0.0F, 0.0F);
        setBoneRotation("body", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_arm", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_arm", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_hand_item", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_hand_item", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_chest_shape", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_chest_shape", 0.0F, 0.0F, 0.0F);
        setBoneRotation("right_leg", 0.0F, 0.0F, 0.0F);
        setBoneRotation("left_leg", 0.0F, 0.0F, 0.0F);
        setBoneScale("right_hand_item", 1.0F, 1.0F, 1.0F);
        setBoneScale("left_hand_item", 1.0F, 1.0F, 1.0F);
        setBoneScale("left_chest_shape", 1.0F, 1.0F, 1.0F);
        setBoneScale("right_chest_shape", 1.0F, 1.0F, 1.0F);
    }

    /**
     * Maps stride speed to a 0..1 walk intensity, or 0..1.65 for a sprint. Below 0.025 the
     * companion idles unless it is holding hands. Example: stride 0.10 while walking gives 0.44.
     */
    private void poseLocomotion(
            float age,
            float strideSpeed,
            boolean sprinting,
            boolean holdingHands,
            HandholdRuntimeState handhold,
            float contactError,
            float correctionStrength,
            AnimationVariation variation
    ) {
        float normalizedSpeed = class_3532.method_15363(strideSpeed * (sprinting ? 5.8F : 4.4F), 0.0F, sprinting ? 1.65F : 1.0F);
        float contactPull = class_3532.method_15363(contactError * 0.55F, 0.0F, 0.65F);
        // Holding hands skips the idle pose even when nearly still, so the companion keeps
        // shuffling while being pulled.
        if (normalizedSpeed < 0.025F && !holdingHands) {
            poseOrganicIdle(age, variation);
            return;
        }
        if (normalizedSpeed >= 0.025F) {
            normalizedSpeed = Math.max(normalizedSpeed, sprinting ? SPRINT_START_SPEED : WALK_START_SPEED);
        } else {
            // The shuffle speed grows with pull and correction. Example: contactPull 0.2 plus
            // correction 0.1 gives 0.16 + 0.3 × 0.22 = 0.226.
            normalizedSpeed = 0.16F + class_3532.method_15363(contactPull + correctionStrength, 0.0F, 0.45F) * 0.22F;
        }
        // Walking advances 0.58 radians per tick, sprinting 1.18, both scaled by a per-entity
        // tempo and shifted by a per-entity phase so companions do not step in sync.
        float cycle = age * (sprinting ? 1.18F : 0.58F) * variation.gaitTempo + variation.gaitPhase;
        float primary = class_3532.method_15374(cycle);
        float secondary = class_3532.method_15374(cycle * 2.0F + 0.42F);
        float drift = class_3532.method_15374(cycle * 0.37F + 1.2F + variation.idlePhase);
        float jitter = class_3532.method_15374(cycle * (4.1F + variation.jitterRate) + variation.jitterPhase);
        float settle = class_3532.method_15362(cycle);
        // rightStep and leftStep each keep one sign of method_15362(cycle), so each leg lifts
        // during its own half of the cycle.
        float rightStep = Math.max(0.0F, settle);
        float leftStep = Math.max(0.0F, -settle);
        float heelImpact = -settle * class_3532.method_15379(settle);
        float footPlant = class_3532.method_15379(settle) * normalizedSpeed;
        float legAmplitude = (sprinting ? 1.12F : 0.64F) * variation.stepScale;
        float armAmplitude = (sprinting ? 0.92F : 0.46F) * variation.armScale;
        float liftAmplitude = sprinting ? 0.085F : 0.045F;
        float pullLean = correctionStrength * 0.10F + contactPull * 0.06F;
        // Bounded from −0.020 up to 0.072 walking or 0.135 sprinting, so heel impact cannot push
        // the body far down.
        float bodyBob = class_3532.method_15363((0.36F + footPlant) * (sprinting ? 0.048F : 0.030F)
                + heelImpact * normalizedSpeed * 0.014F, -0.020F, sprinting ? 0.135F : 0.072F);
        float hipSway = primary * normalizedSpeed * (sprinting ? 0.038F : 0.026F);
        float sideShift = hipSway + jitter * normalizedSpeed * 0.005F;
        float bodyRoll = primary * normalizedSpeed * (sprinting ? 0.082F : 0.050F)
                + secondary * normalizedSpeed * 0.020F
                + drift * normalizedSpeed * 0.012F;
        float pelvisYaw = secondary * normalizedSpeed * (sprinting ? 0.058F : 0.038F)
                - primary * normalizedSpeed * 0.018F;
        float bodyPitch = -normalizedSpeed * (sprinting ? 0.24F : 0.075F)
                - pullLean * 0.45F
                + secondary * 0.022F
                + jitter * normalizedSpeed * 0.010F;

        // The root moves by 45% of the body's side shift, so the whole model sways a little and
        // the torso sways more.
        setBonePosition("root", sideShift * 0.45F, 0.0F, 0.0F);
        setBonePosition("body", sideShift, -bodyBob, sprinting ? -0.045F * normalizedSpeed : 0.0F);
        setBoneRotation("body", bodyPitch, pelvisYaw, bodyRoll);
        setBoneRotation("head", -bodyPitch * 0.32F + pullLean * 0.12F + drift * normalizedSpeed * 0.014F,
                -pelvisYaw * 0.30F + jitter * normalizedSpeed * 0.012F,
                -bodyRoll * 0.22F + drift * normalizedSpeed * 0.008F);
        poseLeg("right_leg", primary * legAmplitude, rightStep, -1.0F, liftAmplitude, normalizedSpeed, bodyRoll, sprinting);
        poseLeg("left_leg", -primary * legAmplitude, leftStep, 1.0F, liftAmplitude, normalizedSpeed, bodyRoll, sprinting);
        float armPhaseLag = 0.14F + variation.armLag;
        float rightArmSwing = -class_3532.method_15374(cycle - armPhaseLag);
        float leftArmSwing = class_3532.method_15374(cycle - armPhaseLag);
        // The held arm is left for poseHeldArm to stamp later. Only the free arm swings, at 72%
        // amplitude when walking. The held arm is the left one unless the handhold is left-handed.
        if (holdingHands && handhold != null) {
            boolean heldLeftArm = !handhold.leftHanded();
            float freeArmScale = sprinting ? 1.0F : 0.72F;
            if (heldLeftArm) {
                poseArmSwing("right_arm", false, rightArmSwing, rightStep, armAmplitude * freeArmScale,
                        normalizedSpeed, sprinting, cycle);
            } else {
                poseArmSwing("left_arm", true, leftArmSwing, leftStep, armAmplitude * freeArmScale,
                        normalizedSpeed, sprinting, cycle);
            }
            return;
        }
        poseArmSwing("right_arm", false, rightArmSwing, rightStep, armAmplitude, normalizedSpeed, sprinting, cycle);
        poseArmSwing("left_arm", true, leftArmSwing, leftStep, armAmplitude, normalizedSpeed, sprinting, cycle);
    }

    /**
     * Slow layered oscillations at different rates and per-entity phases keep the idle pose from
     * repeating visibly. All angles stay within a few hundredths of a radian.
     */
    private void poseOrganicIdle(float age, AnimationVariation variation) {
        float breathAge = age * variation.breathTempo + variation.breathPhase;
        float idleAge = age * variation.idleTempo + variation.idlePhase;
        float breath = class_3532.method_15374(breathAge * 0.072F);
        float breathOvertone = class_3532.method_15374(breathAge * 0.144F + 0.6F + variation.jitterPhase * 0.12F) * 0.4F;
        float weightShift = class_3532.method_15374(idleAge * 0.039F + 0.8F);
        float weightShiftSlow = class_3532.method_15374(idleAge * 0.018F + 2.4F + variation.gaitPhase * 0.15F);
        float shoulderDrift = class_3532.method_15374(idleAge * 0.053F + 1.7F + variation.armLag);
        float headDrift = class_3532.method_15374(idleAge * 0.034F + 0.3F + variation.gazePhase);
        float headSubtle = class_3532.method_15374(idleAge * 0.087F + 1.1F + variation.jitterPhase * 0.2F);
        float settling = class_3532.method_15374(idleAge * 0.17F + variation.gaitPhase) * 0.008F;
        float fingerTwitch = class_3532.method_15374(idleAge * 0.21F + 3.0F + variation.jitterPhase) * 0.006F;
        float armDrift = class_3532.method_15374(idleAge * 0.046F + 1.4F + variation.armLag) * variation.armScale;
        float breathBlend = (breath + breathOvertone) * variation.breathScale;
        setBonePosition("body", weightShift * 0.014F + weightShiftSlow * 0.008F,
                -breathBlend * 0.020F, weightShiftSlow * 0.006F);
        setBoneRotation("body", breathBlend * 0.020F + weightShiftSlow * 0.008F,
                shoulderDrift * 0.028F + weightShiftSlow * 0.012F,
                weightShift * 0.024F + weightShiftSlow * 0.008F);
        setBoneRotation("head", -breathBlend * 0.014F + settling + headDrift * 0.012F,
                shoulderDrift * 0.020F + headDrift * 0.030F + headSubtle * 0.012F,
                -weightShift * 0.018F + headSubtle * 0.008F);
        setBoneRotation("right_arm", 0.045F + breathBlend * 0.026F + armDrift * 0.012F,
                -0.018F - shoulderDrift * 0.008F,
                -0.050F - shoulderDrift * 0.018F + fingerTwitch);
        setBoneRotation("left_arm", 0.032F - breathBlend * 0.020F - armDrift * 0.010F,
                0.018F + shoulderDrift * 0.008F,
                0.050F - shoulderDrift * 0.014F - fingerTwitch * 0.7F);
        setBoneRotation("right_leg", -0.018F + weightShiftSlow * 0.006F, -0.012F, -weightShift * 0.014F);
        setBoneRotation("left_leg", 0.012F - weightShiftSlow * 0.006F, 0.012F, -weightShift * 0.011F);
    }

    /**
     * side is −1 for the right leg and +1 for the left. It mirrors yaw and roll, and the leg rolls
     * against the body roll by 34%.
     */
    private void poseLeg(String boneName, float swing, float stepLift, float side, float liftAmplitude,
                         float normalizedSpeed, float bodyRoll, boolean sprinting) {
        float lift = stepLift * liftAmplitude * normalizedSpeed;
        float pitch = swing - stepLift * (sprinting ? 0.16F : 0.07F);
        float yaw = side * stepLift * normalizedSpeed * (sprinting ? 0.055F : 0.030F);
        float roll = -bodyRoll * 0.34F + side * stepLift * normalizedSpeed * 0.022F;
        setBonePosition(boneName, 0.0F, -lift, stepLift * normalizedSpeed * (sprinting ? -0.035F : -0.018F));
        setBoneRotation(boneName, pitch, yaw, roll);
    }

    /**
     * armBias makes the left arm swing slightly more than the right (1.08 vs 0.94). The drift
     * terms use fixed per-side phase offsets, so the two arms never move as exact mirrors.
     */
    private void poseArmSwing(String boneName, boolean leftArm, float swing, float stepLift, float amplitude,
                              float normalizedSpeed, boolean sprinting, float cycle) {
        float side = leftArm ? 1.0F : -1.0F;
        float armBias = leftArm ? 1.08F : 0.94F;
        float looseDrift = class_3532.method_15374(cycle * 1.73F + (leftArm ? 2.47F : -1.19F)) * (sprinting ? 0.050F : 0.034F);
        float shoulderLag = class_3532.method_15374(cycle * 0.47F + (leftArm ? 0.65F : 2.10F)) * 0.026F;
        float plantDrag = stepLift * (sprinting ? 0.13F : 0.052F);
        float pitch = swing * amplitude * armBias - plantDrag + looseDrift + shoulderLag;
        float yawNoise = class_3532.method_15374(cycle * 1.31F + (leftArm ? 1.9F : -0.55F)) * 0.010F;
        float rollNoise = class_3532.method_15362(cycle * 0.61F + (leftArm ? 2.6F : 0.35F)) * 0.008F;
        float yaw = -side * normalizedSpeed * (sprinting ? 0.035F : 0.014F) + yawNoise;
        float roll = -side * normalizedSpeed * (sprinting ? 0.040F : 0.018F) + rollNoise;
        setBoneRotation(boneName, pitch, yaw, roll);
    }

    /**
     * Needs both ear bones. If either is missing, neither ear is posed.
     */
    private void poseEars(CompanionExpression expression, float age, AnimationVariation variation) {
        BoneSnapshot leftEar = bone("left_ear");
        BoneSnapshot rightEar = bone("right_ear");
        if (leftEar == null || rightEar == null) {
            return;
        }

        float twitch = class_3532.method_15374(age * 0.18F * variation.earTempo + variation.earPhase) * 0.026F * variation.earScale;
        float leftFlick = class_3532.method_15374(age * 0.31F * variation.earTempo + 0.8F + variation.earPhase) * 0.018F * variation.earScale;
        float rightFlick = class_3532.method_15374(age * 0.29F * variation.earTempo + 2.1F + variation.earPhase * 0.73F) * 0.018F * variation.earScale;
        // Adds a short flick about once per 77-to-119-tick window. It is added to the left ear and
        // subtracted at 65% from the right.
        float irregularFlick = naturalPulse(age, 77.0F + variation.earPulseWindow, variation.earPulsePhase) * 0.055F * variation.earScale;
        leftFlick += irregularFlick;
        rightFlick -= irregularFlick * 0.65F;

        switch (expression) {
            case HAPPY -> {
                stampRotation(leftEar, -0.26F + twitch, -0.08F + leftFlick, 0.05F + leftFlick);
                stampRotation(rightEar, -0.26F - twitch, 0.08F + rightFlick, -0.05F + rightFlick);
            }
            case SAD -> {
                // SAD uses fixed angles, so drooped ears neither twitch nor flick.
                stampRotation(leftEar, 0.52F, -0.24F, 0.58F);
                stampRotation(rightEar, 0.52F, 0.24F, -0.58F);
            }
            case ALERT -> {
                stampRotation(leftEar, -0.38F + twitch, -0.02F + leftFlick * 0.60F, 0.0F);
                stampRotation(rightEar, -0.38F - twitch, 0.02F + rightFlick * 0.60F, 0.0F);
            }
            case NEUTRAL -> {
                stampRotation(leftEar, -0.12F + twitch, -0.10F + leftFlick * 0.70F, 0.14F + leftFlick * 0.70F);
                stampRotation(rightEar, -0.12F - twitch, 0.10F + rightFlick * 0.70F, -0.14F + rightFlick * 0.70F);
            }
        }
    }

    /**
     * Movement intensity is bounded to 1, or 1.35 when sprinting. The raised tail lift grows with
     * it through motionLift.
     */
    private void poseTail(CompanionExpression expression, float age, float strideSpeed, boolean sprinting,
                          AnimationVariation variation) {
        float movement = class_3532.method_15363(strideSpeed * (sprinting ? 5.6F : 4.0F), 0.0F, sprinting ? 1.35F : 1.0F);
        float tailAge = age * variation.tailTempo + variation.tailPhase;
        float idleSway = class_3532.method_15374(tailAge * 0.08F) * 0.075F * variation.tailScale;
        float walkSway = class_3532.method_15374(tailAge * (sprinting ? 0.42F : 0.22F) + 0.6F) * movement
                * (sprinting ? 0.18F : 0.10F) * variation.tailScale;
        float motionLift = movement * (sprinting ? 0.18F : 0.08F);
        switch (expression) {
            case HAPPY -> {
                float wag = class_3532.method_15374(tailAge * 0.45F) * 0.34F * variation.tailScale + walkSway;
                float ripple = class_3532.method_15374(tailAge * 0.45F - 0.85F) * 0.14F * variation.tailScale + walkSway * 0.45F;
                poseTailCurve(-0.72F - motionLift, -0.26F, -0.08F, 0.02F, 0.08F, wag, ripple);
            }
            case SAD ->
                poseTailCurve(0.48F - motionLift * 0.25F, 0.22F, 0.12F, 0.04F, -0.02F,
                        class_3532.method_15374(tailAge * 0.09F) * 0.035F * variation.tailScale + walkSway * 0.25F,
                        0.0F);
            case ALERT -> {
                float tightSway = class_3532.method_15374(tailAge * 0.24F) * 0.075F * variation.tailScale + walkSway * 0.55F;
                poseTailCurve(-0.58F - motionLift, -0.18F, -0.02F, 0.08F, 0.14F, tightSway, -tightSway * 0.35F);
            }
            case NEUTRAL ->
                poseTailCurve(-0.34F - motionLift + class_3532.method_15374(tailAge * 0.07F) * 0.035F * variation.tailScale,
                        -0.16F, -0.05F, 0.02F, 0.06F,
                        idleSway + walkSway, walkSway * 0.35F);
        }
    }

    /**
     * Sway increases from base to middle segments, and tipSway weighs more toward the tip. Each
     * segment also rolls slightly against the sway.
     */
    private void poseTailCurve(float basePitch, float lowerPitch, float midPitch, float upperPitch,
                               float tipPitch, float sway, float tipSway) {
        setBoneRotation("tail_base", basePitch, sway * 0.40F, -sway * 0.04F);
        setBoneRotation("tail_lower", lowerPitch, sway * 0.55F, -sway * 0.06F);
        setBoneRotation("tail_mid", midPitch, sway * 0.70F, -sway * 0.08F);
        setBoneRotation("tail_upper", upperPitch, sway * 0.62F + tipSway * 0.40F, -sway * 0.09F);
        setBoneRotation("tail_tip", tipPitch, sway * 0.48F + tipSway * 0.70F, -sway * 0.10F);
    }

    /**
     * Blends breathing, stride and settle motion scaled by the motion setting. Separation and
     * height become offsets from the neutral 1.0. Example: separation 1.2 gives a side offset of
     * 0.2 × 0.52 = 0.104. Size 1.0 is halfway along the 0.5..1.5 range, so the depth scale lies
     * between 0.74 and 1.22 and the vertical scale between 0.82 and 1.16.
     */
    private void poseBodyShape(float age, float strideSpeed, AnimationVariation variation,
                               float size, float separation, float height, float motionStrength) {
        float shapeAge = age * variation.breathTempo + variation.breathPhase;
        float clampedSize = class_3532.method_15363(size, 0.5F, 1.5F);
        float clampedSeparation = class_3532.method_15363(separation, 0.5F, 1.5F);
        float clampedHeight = class_3532.method_15363(height, 0.5F, 1.5F);
        float clampedMotion = class_3532.method_15363(motionStrength, 0.0F, 1.5F);
        float movement = class_3532.method_15363(strideSpeed * 4.0F, 0.0F, 1.0F);
        float breathMotion = class_3532.method_15374(shapeAge * 0.09F) * 0.035F * variation.breathScale;
        float strideMotion = class_3532.method_15374(age * 0.68F * variation.gaitTempo + variation.gaitPhase)
                * movement * 0.085F * variation.stepScale;
        float settleMotion = class_3532.method_15374(age * 1.05F * variation.gaitTempo + variation.gaitPhase + 0.9F)
                * movement * 0.030F;
        float motion = (breathMotion + strideMotion + settleMotion) * clampedMotion;
        float sideOffset = (clampedSeparation - 1.0F) * 0.52F;
        float heightOffset = (clampedHeight - 1.0F) * 0.68F;
        float depthScale = class_3532.method_16439((clampedSize - 0.5F) / 1.0F, 0.74F, 1.22F);
        float verticalScale = class_3532.method_16439((clampedSize - 0.5F) / 1.0F, 0.82F, 1.16F);
        float bob = motion * 1.5F;

        setBonePosition("left_chest_shape", -sideOffset, heightOffset + bob, 0.0F);
        setBonePosition("right_chest_shape", sideOffset, heightOffset + bob, 0.0F);
        setBoneScale("left_chest_shape", clampedSize, verticalScale, depthScale);
        setBoneScale("right_chest_shape", clampedSize, verticalScale, depthScale);
        setBoneRotation("left_chest_shape", 0.54F + motion, 0.0F, -motion * 0.10F);
        setBoneRotation("right_chest_shape", 0.54F + motion, 0.0F, motion * 0.10F);
    }

    /**
     * The companion holds with the arm opposite the handhold's handedness. Reach is 1.0 in drag
     * mode, 0.72 in reacquire mode, and 0.5 otherwise. Example: default mode with tension 0.5
     * gives pitch 0.55 + 0.225 + 0.11 = 0.885 and yaw magnitude 0.22 + 0.03 + 0.025 = 0.275.
     */
    private void poseHeldArm(HandholdRuntimeState handhold) {
        boolean companionLeftArm = !handhold.leftHanded();
        BoneSnapshot arm = this.bone(companionLeftArm ? "left_arm" : "right_arm");
        if (arm == null) {
            return;
        }

        float side = companionLeftArm ? 1.0F : -1.0F;
        float reach = switch (handhold.contactMode()) {
            case CompanionEntity.CONTACT_MODE_DRAG -> 1.0F;
            case CompanionEntity.CONTACT_MODE_REACQUIRE -> 0.72F;
            default -> 0.5F;
        };
        float tension = class_3532.method_15363(handhold.smoothedTension(), 0.0F, 1.0F);
        float pitch = class_3532.method_15363(0.55F + reach * 0.45F + tension * 0.22F, 0.42F, 1.35F);
        float yaw = side * class_3532.method_15363(-0.22F - reach * 0.06F - tension * 0.05F, -0.40F, -0.10F);
        float roll = side * -0.16F;
        stampRotation(arm, pitch, yaw, roll);
    }

    /**
     * Measures the distance to the nearest window boundary and fades it over 4.5 ticks with a
     * smoothstep, giving a brief pulse near each boundary. Example: window 80 with age plus phase
     * 162 wraps to 2. The pulse is then 1 − 2/4.5 ≈ 0.556, which eases to about 0.584.
     */
    private static float naturalPulse(float age, float window, float phase) {
        float wrapped = (age + phase) % window;
        if (wrapped < 0.0F) {
            wrapped += window;
        }
        float distance = Math.min(wrapped, window - wrapped);
        float pulse = 1.0F - class_3532.method_15363(distance / 4.5F, 0.0F, 1.0F);
        return pulse * pulse * (3.0F - 2.0F * pulse);
    }

    /**
     * Per-entity constants that vary phase, tempo and scale, so each companion moves a little
     * differently. They come from the entity id alone, so each id always gets the same values.
     */
    private record AnimationVariation(
            float breathPhase,
            float breathTempo,
            float breathScale,
            float idlePhase,
            float idleTempo,
            float gaitPhase,
            float gaitTempo,
            float stepScale,
            float armScale,
            float armLag,
            float jitterPhase,
            float jitterRate,
            float gazePhase,
            float earPhase,
            float earTempo,
            float earScale,
            float earPulseWindow,
            float earPulsePhase,
            float tailPhase,
            float tailTempo,
            float tailScale
    ) {
        private static AnimationVariation from(int entityId) {
            // Id 0 is replaced by a fixed nonzero seed.
            int seed = entityId == 0 ? 0x4F1BBCDC : entityId;
            return new AnimationVariation(
                    range(seed, 1, 0.0F, 6.28318F),
                    range(seed, 2, 0.92F, 1.10F),
                    range(seed, 3, 0.82F, 1.16F),
                    range(seed, 4, 0.0F, 6.28318F),
                    range(seed, 5, 0.88F, 1.13F),
                    range(seed, 6, 0.0F, 6.28318F),
                    range(seed, 7, 0.94F, 1.08F),
                    range(seed, 8, 0.92F, 1.10F),
                    range(seed, 9, 0.88F, 1.14F),
                    range(seed, 10, 0.0F, 0.11F),
                    range(seed, 11, 0.0F, 6.28318F),
                    range(seed, 12, -0.38F, 0.42F),
                    range(seed, 13, 0.0F, 6.28318F),
                    range(seed, 14, 0.0F, 6.28318F),
                    range(seed, 15, 0.86F, 1.18F),
                    range(seed, 16, 0.82F, 1.24F),
                    range(seed, 17, 0.0F, 42.0F),
                    range(seed, 18, 0.0F, 120.0F),
                    range(seed, 19, 0.0F, 6.28318F),
                    range(seed, 20, 0.84F, 1.20F),
                    range(seed, 21, 0.78F, 1.22F)
            );
        }

        private static float range(int seed, int salt, float min, float max) {
            return min + unit(seed, salt) * (max - min);
        }

        /**
         * Keeps the low 24 bits and divides by 2^24, giving a value in [0, 1).
         */
        private static float unit(int seed, int salt) {
            return (mix(seed, salt) & 0xFFFFFF) / 16777216.0F;
        }

        /**
         * Alternating xor-shifts and multiplications spread small changes in seed or salt across
         * all bits, so neighbouring ids give unrelated values.
         */
        private static int mix(int seed, int salt) {
            int value = seed ^ (salt * -1640531527);
            value ^= value >>> 16;
            value *= 0x7FEB352D;
            value ^= value >>> 15;
            value *= -2073254261;
            value ^= value >>> 16;
            return value;
        }
    }

    /**
     * Fixed seated pose with the legs spread and bent forward. headTurn only feeds the head yaw at
     * 55%.
     */
    private void poseShoulderCarry(float headTurn) {
        float headFollowTurn = headTurn * 0.55F;
        setBoneRotation("root", 0.0F, 0.0F, 0.0F);
        setBoneRotation("body", 0.10F, 0.0F, 0.0F);
        setBoneRotation("head", -0.04F, headFollowTurn, 0.0F);
        setBoneRotation("right_arm", 0.95F, -0.34F, -0.14F);
        setBoneRotation("left_arm", 0.95F, 0.34F, 0.14F);
        setBonePosition("right_leg", -0.85F, 0.0F, -0.20F);
        setBonePosition("left_leg", 0.85F, 0.0F, -0.20F);
        setBoneRotation("right_leg", 1.18F, 0.0F, 0.30F);
        setBoneRotation("left_leg", 1.18F, 0.0F, -0.30F);
    }

    /**
     * The root is pitched −π/2 and shifted, so the companion lies flat along the owner's back.
     */
    private void poseShoulderSwimCarry(float age, float headTurn) {
        // Small breathing sway while clinging on in water.
        float clingBreath = class_3532.method_15374(age * 0.12F) * 0.018F;
        float headFollowTurn = headTurn * 0.28F;
        setBonePosition("root", 0.0F, -1.55F + clingBreath, 0.62F);
        setBoneRotation("root", -1.5707964F, 0.0F, 0.0F);
        setBoneRotation("body", 0.05F, 0.0F, 0.0F);
        setBoneRotation("head", -0.12F, headFollowTurn, 0.0F);

        setBonePosition("right_arm", -0.18F, 0.0F, -0.24F);
        setBonePosition("left_arm", 0.18F, 0.0F, -0.24F);
        setBoneRotation("right_arm", 1.08F, -0.44F, -0.24F);
        setBoneRotation("left_arm", 1.08F, 0.44F, 0.24F);

        setBonePosition("right_leg", -0.42F, 0.0F, 0.18F);
        setBonePosition("left_leg", 0.42F, 0.0F, 0.18F);
        setBoneRotation("right_leg", 0.48F, -0.06F, 0.18F);
        setBoneRotation("left_leg", 0.48F, 0.06F, -0.18F);
    }

    /**
     * Sets rotations only. The body pitches forward and the legs pitch back to balance it, with no
     * vertical offset.
     */
    private void poseCrouching() {
        setBoneRotation("body", 0.38F, 0.0F, 0.0F);
        setBoneRotation("head", -0.12F, 0.0F, 0.0F);

        setBoneRotation("right_leg", -0.52F, 0.0F, 0.06F);
        setBoneRotation("left_leg", -0.52F, 0.0F, -0.06F);

        setBoneRotation("right_arm", -0.28F, -0.08F,  0.08F);
        setBoneRotation("left_arm", -0.28F,  0.08F, -0.08F);
    }

    /**
     * The body, head and both legs drop 8 units and the legs pitch 1.48 forward, so the model
     * appears seated. Only arm and body pitch breathe.
     */
    private void poseEmoteSit(float age, AnimationVariation variation) {
        float breathe = class_3532.method_15374(age * 0.065F * variation.breathTempo + variation.breathPhase) * 0.012F * variation.breathScale;

        setBonePosition("root", 0, 0, 0);

        setBonePosition("body", 0.0F,  -8, 0.45F);
        setBoneRotation("body", 0.08F + breathe, 0.0F, 0.0F);
        setBonePosition("head", 0.0F, -8, 0.0F);
        setBoneRotation("head", -0.06F, 0.0F, 0.0F);

        setBoneRotation("right_arm", 0.10F + breathe, -0.08F,  -0.12F);
        setBoneRotation("left_arm",  0.10F + breathe,  0.08F,  0.12F);

        setBoneRotation("right_leg", 1.48F, 0.0F, 0.10F);
        setBoneRotation("left_leg", 1.48F, 0.0F, -0.10F);
        setBonePosition("right_leg", 0.0F, -8, 2.2F);
        setBonePosition("left_leg", 0.0F, -8, 2.2F);
    }

    /**
     * side is +1 or −1 from companionLeanSide. It mirrors the root, body, head and legs and
     * chooses which arm gets the raised 0.855 pitch.
     */
    private void poseEmoteLean(float age, AnimationVariation variation, float side) {
        float drift = class_3532.method_15374(age * 0.045F * variation.idleTempo + variation.idlePhase) * 0.018F;
        boolean leanRight = side >= 0.0F;
        setBoneRotation("root", 0.0F, 0.0F, side * -0.226F);
        setBoneRotation("body", -0.07F - drift, 0.0F, side * 0.105F);
        setBoneRotation("head", 0.035F, 0.0F, side * 0.07F);

        if (leanRight) {
            setBoneRotation("right_arm",  0.855F + drift, -0.157F, -0.559F);
            setBoneRotation("left_arm", -0.087F, 0.105F, 0.140F);
        } else {
            setBoneRotation("right_arm", -0.087F, -0.105F, -0.140F);
            setBoneRotation("left_arm",  0.855F + drift,  0.157F, 0.559F);
        }

        setBoneRotation("right_leg", -0.052F, side * -0.052F, side * -0.035F);
        setBoneRotation("left_leg",   0.052F, side *  0.052F, side *  0.035F);
    }

    /**
     * Defaults to +1 when the client level, the companion or its paired player cannot be resolved.
     * Otherwise it uses the sign of the dot product between the companion-to-player vector and a
     * direction built from the companion's yaw.
     */
    private static float companionLeanSide(int companionId) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return 1.0F;
        }
        int playerId = ClientEmoteState.getCompanionPairedPlayerId(companionId);
        class_1297 companion = mc.field_1687.method_8469(companionId);
        class_1297 player    = mc.field_1687.method_8469(playerId);
        if (companion == null || player == null) {
            return 1.0F;
        }
        double compYaw = Math.toRadians(companion.method_73188());
        class_243 rightDir  = new class_243(-Math.cos(compYaw), 0, -Math.sin(compYaw));
        class_243 toPlayer  = player.method_73189().method_1020(companion.method_73189());
        return toPlayer.method_1026(rightDir) >= 0 ? 1.0F : -1.0F;
    }

    /**
     * Fixed tucked pose. Only a small bob on the arm pitch changes over time.
     */
    private void poseJumping(float age, AnimationVariation variation) {
        float bob = class_3532.method_15374(age * 0.08F * variation.breathTempo + variation.breathPhase) * 0.010F;

        setBoneRotation("body", 0.30F, 0.0F, 0.0F);
        setBoneRotation("head", -0.15F, 0.0F, 0.0F);

        setBoneRotation("right_arm",  0.55F + bob, -0.18F, -0.22F);
        setBoneRotation("left_arm",  0.55F - bob,  0.18F,  0.22F);

        setBoneRotation("right_leg", -0.40F, 0.04F,  0.05F);
        setBoneRotation("left_leg", -0.40F, -0.04F, -0.05F);
    }

    /**
     * One swing per 1/0.078 ≈ 12.8 ticks at tempo 1. The swing has a wind-up for the first 52% of
     * the cycle, a strike from 52% to 68%, and a recovery for the rest. Example: phase 0.60 gives
     * t = smoothStep(0.5) = 0.5, so impact is 0.5 and the arm is halfway from −1.08 to 0.42.
     */
    private void poseMining(float age, AnimationVariation variation) {
        float cycle = age * 0.078F * variation.gaitTempo;
        float phase = cycle - (float) Math.floor(cycle);
        float armPitch;
        float impact;
        float lift;
        if (phase < 0.52F) {
            float t = smoothStep(phase / 0.52F);
            armPitch = class_3532.method_16439(t, -0.18F, -1.08F);
            impact = 0.0F;
            lift = t;
        } else if (phase < 0.68F) {
            float t = smoothStep((phase - 0.52F) / 0.16F);
            armPitch = class_3532.method_16439(t, -1.08F, 0.42F);
            impact = t;
            lift = 1.0F - t * 0.35F;
        } else {
            float t = smoothStep((phase - 0.68F) / 0.32F);
            armPitch = class_3532.method_16439(t, 0.42F, -0.18F);
            impact = 1.0F - t;
            lift = 0.15F * (1.0F - t);
        }

        // Squaring the impact sharpens the body jolt around the moment of the strike.
        float impactSnap = impact * impact;
        float bodyPitch = 0.20F + lift * 0.055F + impactSnap * 0.075F;
        float bodyYaw = -impactSnap * 0.045F;
        float bodyRoll = -impactSnap * 0.026F;
        float settle = class_3532.method_15374(age * 0.11F * variation.breathTempo + variation.breathPhase) * 0.010F;
        setBonePosition("body", 0.0F, -impactSnap * 0.035F, -0.035F);
        setBoneRotation("body", bodyPitch + settle, bodyYaw, bodyRoll);
        setBonePosition("head", 0.0F, 0.0F, class_3532.method_15374(bodyPitch) * 0.30F);
        setBoneRotation("head", -0.09F - impactSnap * 0.035F, -bodyYaw * 0.35F, -bodyRoll * 0.25F);
        setBoneRotation("right_arm", armPitch, -0.17F - impactSnap * 0.10F, -0.12F - impactSnap * 0.06F);
        setBoneRotation("left_arm", 0.20F + impactSnap * 0.12F, 0.13F, 0.09F);
        setBoneRotation("right_leg", -0.08F - impactSnap * 0.035F, 0.0F, 0.045F);
        setBoneRotation("left_leg", -0.07F + impactSnap * 0.015F, 0.0F, -0.045F);
    }

    /**
     * All rotations scale with the eased progress, so progress 0 gives the neutral pose and 1 the
     * full reach.
     */
    private void posePlacing(float progress, AnimationVariation variation) {
        float weight = smoothStep(class_3532.method_15363(progress, 0.0F, 1.0F));
        float tap = class_3532.method_15374(progress * 3.1415927F) * 0.18F;
        setBoneRotation("body", 0.14F * weight, 0.0F, 0.0F);
        setBoneRotation("head", 0.20F * weight, 0.0F, 0.0F);
        setBoneRotation("right_arm", (0.96F + tap) * weight, -0.12F * weight, -0.10F * weight);
        setBoneRotation("left_arm", 0.22F * weight, 0.12F * weight, 0.12F * weight);
        setBoneRotation("right_leg", 0.05F * weight, 0.0F, 0.04F * weight);
        setBoneRotation("left_leg", -0.05F * weight, 0.0F, -0.04F * weight);
    }

    /**
     * The age is bounded to 48 ticks, which is three 16-tick bite cycles. At 48 the cycle position
     * wraps to 0, so the mouth value is 0 and the arm rests lowered. Example: cycle position 8
     * gives raise 1 and lower 0, so mouth is 1.
     */
    private void poseEating(float age, int biteIndex, AnimationVariation variation) {
        float clampedAge = class_3532.method_15363(age, 0.0F, 48.0F);
        float biteCycle = clampedAge % 16.0F;
        float raise = smoothStep(biteCycle / 5.0F);
        float lower = smoothStep((biteCycle - 10.0F) / 5.0F);
        float mouth = class_3532.method_15363(raise * (1.0F - lower), 0.0F, 1.0F);
        float biteWindow = class_3532.method_15363((biteCycle - 7.0F) / 4.0F, 0.0F, 1.0F);
        float bitePulse = class_3532.method_15374(biteWindow * 3.1415927F);
        float breathe = class_3532.method_15374(age * 0.12F * variation.breathTempo + variation.breathPhase) * 0.012F;
        float armPitch = class_3532.method_16439(mouth, 0.12F, 1.18F) + bitePulse * 0.10F;
        float armYaw = class_3532.method_16439(mouth, -0.06F, 0.28F);
        float armRoll = class_3532.method_16439(mouth, -0.04F, -0.22F) - bitePulse * 0.025F;
        // The item shrinks with each bite index, independently of where the arm is in its cycle.
        float itemScale = eatingItemScale(biteIndex);

        setBonePosition("body", 0.0F, -bitePulse * 0.018F, -0.025F * mouth);
        setBoneRotation("body", 0.045F + mouth * 0.070F + breathe, -0.030F * mouth, 0.018F * mouth);
        setBoneRotation("head", -0.065F * mouth - bitePulse * 0.035F, -0.035F * mouth, 0.0F);
        setBoneRotation("right_arm", armPitch, armYaw, armRoll);
        setBoneRotation("left_arm", 0.13F + breathe, 0.12F, 0.08F);
        setBoneRotation("right_leg", -0.040F, 0.0F, 0.035F);
        setBoneRotation("left_leg", -0.035F, 0.0F, -0.035F);

        setBonePosition("right_hand_item", 0.28F * mouth, -0.06F * mouth, 0.16F * mouth);
        setBoneRotation("right_hand_item", 0.30F * mouth + bitePulse * 0.08F, 0.08F * mouth, -0.06F * mouth);
        setBoneScale("right_hand_item", itemScale, itemScale, itemScale);
    }

    /**
     * The index is bounded to 0..3. Values above 3 keep the smallest scale, 0.18, and values below
     * 0 get full size.
     */
    private static float eatingItemScale(int biteIndex) {
        return switch (class_3532.method_15340(biteIndex, 0, 3)) {
            case 1 -> 0.72F;
            case 2 -> 0.46F;
            case 3 -> 0.18F;
            default -> 1.0F;
        };
    }

    /**
     * Bounds the input to 0..1, then applies 3t² − 2t³. Example: 0.5 stays 0.5, and 0.25 becomes
     * 0.15625.
     */
    private static float smoothStep(float value) {
        float t = class_3532.method_15363(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Swing progress is bounded to 0..1. The arm travels from −0.72 toward a forward strike, and
     * recoil is largest at the start of the swing.
     */
    private void poseAttack(float swingProgress, AnimationVariation variation) {
        float progress = class_3532.method_15363(swingProgress, 0.0F, 1.0F);
        float arc = class_3532.method_15374(progress * 3.1415927F);
        float strike = class_3532.method_15374(class_3532.method_15355(progress) * 3.1415927F);
        float recoil = class_3532.method_15374((1.0F - progress) * 3.1415927F) * 0.15F;
        setBoneRotation("body", 0.12F * arc, -0.10F * strike, 0.0F);
        setBoneRotation("head", -0.04F * arc, 0.08F * strike, 0.0F);
        setBoneRotation("right_arm", -0.72F + strike * 1.30F - recoil, -0.24F + strike * 0.16F, -0.18F);
        setBoneRotation("left_arm", 0.12F - arc * 0.20F, 0.14F, 0.10F);
        setBoneRotation("right_leg", -0.06F, 0.0F, 0.05F);
        setBoneRotation("left_leg", 0.04F, 0.0F, -0.05F);
    }

    /**
     * Normalized speed is bounded to 0.72..1.32, so a sprint keeps a full stride even at low
     * measured speed. The head is offset from the body's pitch and bob through neckFollow, so it
     * stays attached to the leaning torso.
     */
    private void poseSprint(float age, float strideSpeed, AnimationVariation variation) {
        float normalizedSpeed = class_3532.method_15363(strideSpeed * 5.2F, 0.72F, 1.32F);
        float cycle = age * 0.70F * variation.gaitTempo;
        float primary = class_3532.method_15374(cycle);
        float settle = class_3532.method_15362(cycle);
        float rightStep = Math.max(0.0F, settle);
        float leftStep = Math.max(0.0F, -settle);
        float footPlant = class_3532.method_15379(settle) * normalizedSpeed;
        float bodyPitch = -0.24F * normalizedSpeed;
        float bodyRoll = primary * normalizedSpeed * 0.020F;
        float pelvisYaw = class_3532.method_15374(cycle * 2.0F + 0.42F) * normalizedSpeed * 0.016F;
        float bodyBob = class_3532.method_15363((0.32F + footPlant) * 0.070F, 0.0F, 0.150F);
        float neckFollow = 8.60F;
        float neckY = (class_3532.method_15362(bodyPitch) - 1.0F) * neckFollow - bodyBob * 0.72F;
        float neckZ = class_3532.method_15374(bodyPitch) * neckFollow;

        setBonePosition("root", primary * normalizedSpeed * 0.010F, 0.0F, 0.0F);
        setBonePosition("body", primary * normalizedSpeed * 0.012F, -bodyBob, -0.045F * normalizedSpeed);
        setBonePosition("head", primary * normalizedSpeed * 0.006F, neckY, -0.045F * normalizedSpeed + neckZ);
        setBoneRotation("body", bodyPitch, pelvisYaw, bodyRoll);
        setBoneRotation("head", bodyPitch * 0.38F, -pelvisYaw * 0.10F, -bodyRoll * 0.08F);
        float armSwing = 0.86F * variation.armScale;
        float armBaseBend = bodyPitch * 0.55F;
        float armPhase = 0.10F;
        float armPump = class_3532.method_15374(cycle - armPhase);
        float rightArmPitch = armBaseBend - armPump * armSwing;
        float leftArmPitch = armBaseBend + armPump * armSwing;
        setBoneRotation("right_arm", rightArmPitch, 0.04F, 0.05F);
        setBoneRotation("left_arm", leftArmPitch, -0.04F, -0.05F);
        float legSwing = 1.36F * variation.stepScale;
        float liftBias = 0.30F;
        // Each leg pitches back and lifts during the other leg's step half, giving a high
        // back-kick.
        float rightLegPitch = primary * legSwing - leftStep * liftBias;
        float leftLegPitch = -primary * legSwing - rightStep * liftBias;
        float rightLegLift = leftStep * 0.24F * normalizedSpeed;
        float leftLegLift = rightStep * 0.24F * normalizedSpeed;
        setBonePosition("right_leg", 0.0F, -rightLegLift, leftStep * normalizedSpeed * -0.105F
                + rightStep * normalizedSpeed * 0.020F);
        setBonePosition("left_leg", 0.0F, -leftLegLift, rightStep * normalizedSpeed * -0.105F
                + leftStep * normalizedSpeed * 0.020F);
        setBoneRotation("right_leg", rightLegPitch, leftStep * normalizedSpeed * 0.03F, -bodyRoll * 0.24F);
        setBoneRotation("left_leg", leftLegPitch, -rightStep * normalizedSpeed * 0.03F, -bodyRoll * 0.24F);
    }

    /**
     * Every angle is multiplied by the blend, so as the swim blend fades after leaving the water
     * the root tilts back upright smoothly. A stride below the deadzone gives zero stroke
     * intensity but keeps the horizontal body pose.
     */
    private void poseSwimming(float age, float strideSpeed, boolean sprinting, float blend) {
        float clampedBlend = class_3532.method_15363(blend, 0.0F, 1.0F);
        setBoneRotation("root", -1.5707964F * clampedBlend, 0.0F, 0.0F);
        boolean moving = strideSpeed >= WALK_ANIMATION_IDLE_DEADZONE;
        float intensity = (moving ? class_3532.method_15363(strideSpeed * (sprinting ? 4.4F : 3.50F), 0.22F, sprinting ? 1.15F : 0.90F) : 0.0F)
                * clampedBlend;
        float cycle = age * (sprinting ? 0.72F : 0.52F);
        float crawl = class_3532.method_15374(cycle) * intensity;
        float plant = class_3532.method_15362(cycle) * intensity;
        float bodyBob = class_3532.method_15379(crawl) * 0.035F;
        setBonePosition("body", 0.0F, -bodyBob, 0.0F);
        setBoneRotation("body", 0.04F * clampedBlend, 0.0F, plant * 0.045F);
        setBoneRotation("head", -0.22F * clampedBlend, 0.0F, -plant * 0.035F);

        float armReach = 0.72F;
        float armBase = 0.34F * clampedBlend;
        float rightArmPitch = armBase + crawl * armReach;
        float leftArmPitch = armBase - crawl * armReach;
        float rightArmYaw = (-0.16F + plant * 0.07F) * clampedBlend;
        float leftArmYaw = (0.16F + plant * 0.07F) * clampedBlend;
        setBoneRotation("right_arm", rightArmPitch, rightArmYaw, -0.12F * clampedBlend);
        setBoneRotation("left_arm", leftArmPitch, leftArmYaw, 0.12F * clampedBlend);

        float legReach = 0.46F;
        float legBase = 0.02F * clampedBlend;
        setBoneRotation("right_leg", legBase - crawl * legReach, 0.0F, 0.04F * clampedBlend);
        setBoneRotation("left_leg", legBase + crawl * legReach, 0.0F, -0.04F * clampedBlend);
    }

    private void setBoneRotation(String boneName, float pitch, float yaw, float roll) {
        stampRotation(bone(boneName), pitch, yaw, roll);
    }

    /**
     * Stores each requested angle minus the base rotation from getBone(). Callers pass the angle
     * they want to see and do not need to know the model's rest rotation. A null bone is ignored.
     */
    private static void stampRotation(BoneSnapshot bone, float pitch, float yaw, float roll) {
        if (bone != null) {
            bone.setRotation(
                    pitch - bone.getBone().baseRotX(),
                    yaw - bone.getBone().baseRotY(),
                    roll - bone.getBone().baseRotZ()
            );
        }
    }

    /**
     * Unlike setBoneRotation, this adds to the snapshot's current values without taking away the
     * base rotation, so it layers on top of the pose already set.
     */
    private void addBoneRotation(String boneName, float pitch, float yaw, float roll) {
        BoneSnapshot bone = bone(boneName);
        if (bone != null) {
            bone.setRotation(bone.getRotX() + pitch, bone.getRotY() + yaw, bone.getRotZ() + roll);
        }
    }

    private void setBonePosition(String boneName, float x, float y, float z) {
        BoneSnapshot bone = bone(boneName);
        if (bone != null) {
            bone.setTranslation(x, y, z);
        }
    }

    /**
     * Adds onto the current translation, so it stacks with the offsets the active pose set.
     */
    private void addBonePosition(String boneName, float x, float y, float z) {
        BoneSnapshot bone = bone(boneName);
        if (bone != null) {
            bone.setTranslation(bone.getTranslateX() + x, bone.getTranslateY() + y, bone.getTranslateZ() + z);
        }
    }

    private void setBoneScale(String boneName, float x, float y, float z) {
        BoneSnapshot bone = bone(boneName);
        if (bone != null) {
            bone.setScale(x, y, z);
        }
    }

    /**
     * Hides or shows the bone and all its children together.
     */
    private void setBoneHidden(String boneName, boolean hidden) {
        BoneSnapshot bone = bone(boneName);
        if (bone != null) {
            bone.skipRender(hidden).skipChildrenRender(hidden);
        }
    }

    /**
     * The socket bone is also toggled, so the whole tail hierarchy appears or disappears as a
     * unit.
     */
    private void setTailHidden(boolean hidden) {
        setBoneHidden("tail_socket", hidden);
        setBoneHidden("tail_base", hidden);
        setBoneHidden("tail_lower", hidden);
        setBoneHidden("tail_mid", hidden);
        setBoneHidden("tail_upper", hidden);
        setBoneHidden("tail_tip", hidden);
    }

    /**
     * Returns null when called outside applyProceduralPose or when the model has no bone of that
     * name.
     */
    private BoneSnapshot bone(String boneName) {
        return currentBones == null ? null : currentBones.get(boneName).orElse(null);
    }
}
