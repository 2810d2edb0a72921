/*
 * Computes small arm rotation offsets for each companion that pull its hand toward the player's
 * hand, and smooths them over successive calls. update samples a hand point on each body from its
 * position, body yaw and height, and takes their difference. From that difference it solves a
 * target pose, or uses the empty pose inside a 0.16 deadzone. It then eases the stored pose for
 * that companion id a tenth of the way toward the target. poseFor reads the stored pose and
 * returns the empty pose for ids never updated or since cleared. geckoBone separately looks up a
 * named bone on a model object by reflection.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3532;

public final class HandHoldingAlignment {
   private static final Map<Integer, AlignmentPose> POSES = new ConcurrentHashMap<>();
   private static final float SMOOTHING = 0.1F;
   private static final double VISUAL_DEADZONE = 0.16;
   private static final double PLAYER_HAND_SIDE_OFFSET = 0.36;
   private static final double PLAYER_HAND_FORWARD_OFFSET = 0.05;
   private static final double PLAYER_HAND_HEIGHT = 0.56;
   private static final double COMPANION_HAND_SIDE_OFFSET = 0.34;
   private static final double COMPANION_HAND_FORWARD_OFFSET = 0.04;
   private static final double COMPANION_HAND_HEIGHT = 0.5;

   private HandHoldingAlignment() {
   }

   public static void update(CompanionEntity companion, class_1657 player, boolean playerLeftHanded, float tickDelta) {
      // The companion uses the arm opposite to the player's hand flag, so a right-handed player's
      // hand is matched with the companion's left arm.
      boolean companionLeftArm = !playerLeftHanded;
      class_243 playerHand = samplePlayerHand(player, playerLeftHanded, tickDelta);
      class_243 companionHand = sampleCompanionHand(companion, companionLeftArm, tickDelta);
      class_243 handError = playerHand.method_1020(companionHand);
      // Squared deadzone: hands closer than VISUAL_DEADZONE need no correction
      AlignmentPose targetPose = handError.method_1027() <= VISUAL_DEADZONE * VISUAL_DEADZONE ? AlignmentPose.EMPTY : solveCompanionPose(companion, companionLeftArm, handError);
      // Each call moves every component 10% of the remaining distance; a stored pitch of 0 heading
      // for 0.12 becomes 0.012, then 0.0228, so the pose settles over many calls instead of
      // snapping.
      AlignmentPose previous = POSES.getOrDefault(companion.method_5628(), AlignmentPose.EMPTY);
      POSES.put(companion.method_5628(), previous.lerpTo(targetPose, 0.1F));
   }

   public static void clear(int companionId) {
      POSES.remove(companionId);
   }

   public static void clearAll() {
      POSES.clear();
   }

   public static AlignmentPose poseFor(int companionId) {
      return POSES.getOrDefault(companionId, AlignmentPose.EMPTY);
   }

   public static class_243 samplePlayerHand(class_1657 player, boolean leftHand, float tickDelta) {
      return sampleHand(player.method_19538(), player.method_43078(), player.method_17682(), leftHand, 0.36, 0.05, 0.56);
   }

   public static class_243 sampleCompanionHand(CompanionEntity companion, boolean leftArm, float tickDelta) {
      return sampleHand(companion.method_19538(), companion.method_43078(), companion.method_17682(), leftArm, 0.34, 0.04, 0.5);
   }

   public static Optional<Object> geckoBone(Object geckoModel, String boneName) {
      if (geckoModel != null && boneName != null && !boneName.isBlank()) {
         try {
            // Looked up reflectively so the model library stays an optional dependency
            Method getBone = geckoModel.getClass().getMethod("getBone", String.class);
            Object bone = getBone.invoke(geckoModel, boneName);
            // When getBone returns an Optional, it is unwrapped into Optional<Object>; any other
            // result, including null, is wrapped with Optional.ofNullable.
            if (bone instanceof Optional) {
               Optional<?> optional = (Optional<?>)bone;
               return optional.map((value) -> {
                  return value;
               });
            } else {
               return Optional.ofNullable(bone);
            }
         } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
         }
      } else {
         return Optional.empty();
      }
   }

   /**
    * The yaw in degrees gives a right axis (-cos, -sin) and a forward axis (-sin, cos) on x and z,
    * and leftSide flips the side offset. At yaw 0, with offsets 0.36 side and 0.05 forward and a
    * height factor of 0.56, a right hand on a body of height 1.8 sits at root + (-0.36, 1.008,
    * 0.05); the left hand is at x +0.36.
    */
   private static class_243 sampleHand(class_243 root, float bodyYaw, float height, boolean leftSide, double sideOffset, double forwardOffset, double heightFactor) {
      double yawRadians = Math.toRadians(bodyYaw);
      double rightX = -Math.cos(yawRadians);
      double rightZ = -Math.sin(yawRadians);
      double forwardX = -Math.sin(yawRadians);
      double forwardZ = Math.cos(yawRadians);
      double sideSign = leftSide ? -1.0 : 1.0;
      return root.method_1031(rightX * sideOffset * sideSign + forwardX * forwardOffset, height * heightFactor, rightZ * sideOffset * sideSign + forwardZ * forwardOffset);
   }

   private static AlignmentPose solveCompanionPose(CompanionEntity companion, boolean companionLeftArm, class_243 handError) {
      float side = companionLeftArm ? 1.0F : -1.0F;
      double yawRadians = Math.toRadians(companion.method_43078());
      double rightX = -Math.cos(yawRadians);
      double rightZ = -Math.sin(yawRadians);
      double forwardX = -Math.sin(yawRadians);
      double forwardZ = Math.cos(yawRadians);
      // Horizontal error is projected onto the companion's own right and forward axes; vertical
      // error comes from field_1351 on its own.
      double sideError = handError.field_1352 * rightX + handError.field_1350 * rightZ;
      double forwardError = handError.field_1352 * forwardX + handError.field_1350 * forwardZ;
      // Pitch follows vertical and forward error, yaw and roll follow side error, roll's sign
      // depends on the arm, and reach grows with distance beyond 0.16. method_15350 bounds each
      // value: pitch to ±0.26, yaw and roll to ±0.18, reach to 0 through 0.18. For an error of (0,
      // -0.5, 0), pitch is 0.12, yaw and roll are 0, and reach is (0.5 - 0.16) × 0.14 = 0.0476.
      float pitch = (float)class_3532.method_15350(-handError.field_1351 * 0.24 - forwardError * 0.07, -0.26, 0.26);
      float yaw = (float)class_3532.method_15350(sideError * 0.16, -0.18, 0.18);
      float roll = (float)class_3532.method_15350(side * sideError * 0.2, -0.18, 0.18);
      float reach = (float)class_3532.method_15350((handError.method_1033() - 0.16) * 0.14, 0.0, 0.18);
      return new AlignmentPose(pitch, yaw, roll, reach);
   }

   public static record AlignmentPose(float pitchOffset, float yawOffset, float rollOffset, float reach) {
      public static final AlignmentPose EMPTY = new AlignmentPose(0.0F, 0.0F, 0.0F, 0.0F);

      /**
       * Each component is blended separately by delta with method_16439.
       */
      private AlignmentPose lerpTo(AlignmentPose target, float delta) {
         return new AlignmentPose(class_3532.method_16439(delta, this.pitchOffset, target.pitchOffset), class_3532.method_16439(delta, this.yawOffset, target.yawOffset), class_3532.method_16439(delta, this.rollOffset, target.rollOffset), class_3532.method_16439(delta, this.reach, target.reach));
      }
   }
}
