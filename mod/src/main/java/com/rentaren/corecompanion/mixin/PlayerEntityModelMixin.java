/*
 * Reshapes the player model's part rotations after method_62110 has set them, for the entity whose
 * id is state.field_53528. Three cases are tried in a fixed order, and the first that applies
 * wins: a sleeping player next to a sleeping companion in shared-bed cuddle mode, then a paired
 * emote from ClientEmoteState, then a hand-holding arm from HandHoldingClientState. Each pose
 * passes a weight, the part's current angle and a target angle to method_16439. The high-five pose
 * builds its targets from looping keyframe and pulse curves that are eased with smoothstep.
 */
package com.rentaren.corecompanion.mixin;

import com.rentaren.corecompanion.client.emote.ClientEmoteState;
import com.rentaren.corecompanion.client.render.HandHoldingClientState;
import com.rentaren.corecompanion.entity.CompanionEntity;

import net.minecraft.class_10055;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_591;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A priority of 1001 is one above Mixin's default of 1000, which orders this mixin against
 * default-priority mixins on class_591.
 */
@Mixin(value = class_591.class, priority = 1001)
public abstract class PlayerEntityModelMixin {

	/**
	 * Injecting at TAIL means the angles that method_62110 set are already in place, and every
	 * pose below reads them back as its starting values.
	 */
	@Inject(method = "method_62110", at = @At("TAIL"))
	private void aiCompanion$poseHandHoldingArm(class_10055 state, CallbackInfo info) {
		class_591 model = (class_591) (Object) this;
		// Each branch returns early, so a shared-bed sleeper never gets an emote or a held-arm
		// pose, and an active emote suppresses hand-holding.
		if (isSharedBedSleepingPlayer(state.field_53528)) {
			poseSharedBedSleep(model);
			return;
		}

		// A null id means no paired emote; any non-null id ends the method, even an id that
		// posePairedEmote does not know.
		String pairedEmote = ClientEmoteState.getPlayerPairedEmoteId(state.field_53528);
		if (pairedEmote != null) {
			posePairedEmote(model, state, pairedEmote);
			return;
		}

		if (!HandHoldingClientState.shouldPosePlayerArm(state.field_53528)) {
			return;
		}

		boolean leftArm = HandHoldingClientState.isPlayerUsingLeftArm(state.field_53528);
		// Only one arm is posed, picked by isPlayerUsingLeftArm; the other arm keeps the angles it
		// already has.
		class_630 arm = leftArm ? model.field_27433 : model.field_3401;
		float armLean = HandHoldingClientState.playerArmLean(state.field_53528);
		float tension = HandHoldingClientState.playerTension(state.field_53528);
		float strength = HandHoldingClientState.playerPoseStrength(state.field_53528);
		poseHeldArm(arm, leftArm, armLean, tension, strength);
	}

	private static void poseHeldArm(class_630 arm, boolean leftArm, float armLean, float tension, float strength) {
		// The side factor mirrors yaw and roll, so the left arm's base yaw is 0.28 and the right
		// arm's is -0.28; pitch is not mirrored.
		float side = leftArm ? -1.0F : 1.0F;
		// Tension passes through method_15363 with bounds 0 and 1 before it is scaled, so the
		// nudges stay within small fixed offsets.
		float softTension = class_3532.method_15363(tension, 0.0F, 1.0F);
		float basePitch = -0.92F;
		float baseYaw = side * -0.28F;
		float baseRoll = side * -0.18F;

		float pitchNudge = class_3532.method_15363(softTension * -0.16F, -0.16F, 0.06F);
		float yawNudge = side * class_3532.method_15363(softTension * -0.08F, -0.08F, 0.08F);
		// The pitch target is bounded between -1.4 and -0.14 after the nudge is added.
		float targetPitch = class_3532.method_15363(basePitch + pitchNudge, -1.4F, -0.14F);
		float targetYaw = baseYaw + yawNudge;
		float targetRoll = baseRoll;

		arm.field_3654 = class_3532.method_16439(strength, arm.field_3654, targetPitch);
		arm.field_3675 = class_3532.method_16439(strength, arm.field_3675, targetYaw);
		arm.field_3674 = class_3532.method_16439(strength, arm.field_3674, targetRoll);
	}

	/**
	 * Returns false when there is no client world, when the id does not resolve to a class_1657,
	 * or when method_6113 is false on that player.
	 */
	private static boolean isSharedBedSleepingPlayer(int playerId) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return false;
		}

		class_1297 entity = client.field_1687.method_8469(playerId);
		if (!(entity instanceof class_1657 player) || !player.method_6113()) {
			return false;
		}

		// True if at least one CompanionEntity in the player's box, grown by 2.5D through
		// method_1014, is in shared-bed cuddle mode and also passes method_6113.
		return !client.field_1687.method_8390(CompanionEntity.class,
				player.method_5829().method_1014(2.5D),
				companion -> companion.isSharedBedCuddleMode() && companion.method_6113()).isEmpty();
	}

	private static void poseSharedBedSleep(class_591 model) {
		// Fixed weights of 0.65, 0.55 and 0.45 take the place of a progress-based strength, so
		// this pose has no fade-in.
		model.field_3391.field_3674 = class_3532.method_16439(0.65F, model.field_3391.field_3674, 0.42F);

		model.field_3398.field_3674 = class_3532.method_16439(0.65F, model.field_3398.field_3674, 0.34F);

		model.field_3401.field_3654 = class_3532.method_16439(0.55F, model.field_3401.field_3654, -0.42F);
		model.field_3401.field_3674 = class_3532.method_16439(0.55F, model.field_3401.field_3674, -0.28F);
		model.field_27433.field_3654 = class_3532.method_16439(0.55F, model.field_27433.field_3654, -0.16F);
		model.field_27433.field_3674 = class_3532.method_16439(0.55F, model.field_27433.field_3674, 0.24F);

		model.field_3392.field_3674 = class_3532.method_16439(0.45F, model.field_3392.field_3674, -0.08F);
		model.field_3397.field_3674 = class_3532.method_16439(0.45F, model.field_3397.field_3674, 0.08F);
	}

	private static void posePairedEmote(class_591 model, class_10055 state, String emoteId) {
		float strength = pairedPoseStrength(state.field_53528);
		// Ids other than these four reach the empty default and leave the model untouched.
		switch (emoteId) {
			case "hug" -> poseHug(model, strength);
			case "kiss" -> poseKiss(model, strength);
			case "lean" -> poseLean(model, state, strength);
			case "high_five" -> poseHighFive(model, state, strength);
			default -> {
			}
		}
	}

	/*
	 * High Five — the arm rises to a peak around the middle of the loop, then
	 * settles back. Every curve ends where it starts and is eased with
	 * smoothstep, so the loop has no seam.
	 */
	private static void poseHighFive(class_591 model, class_10055 state, float strength) {
		// Loop progress runs from 0 to 1 and serves as the time axis for every curve below.
		float cycle = ClientEmoteState.getPlayerPairedEmoteLoopProgress(state.field_53528, 1_000L);
		// hit is 1 at cycle 0.55 and drops to 0 once the cycle is 0.18 away, that is before 0.37
		// and after 0.73.
		float hit = pulse(cycle, 0.55F, 0.18F);

		// Right-arm values — a gentle arc: raise and settle, sweep across, come back.
		float pitch = keyframed(cycle,
			0.00F, -0.70F,
			0.40F, -1.48F,
			0.55F, -1.88F,
			0.70F, -1.54F,
			1.00F, -0.70F);
		float yaw = keyframed(cycle,
			0.00F, -0.34F,
			0.40F, -0.22F,
			0.55F, -0.12F,
			0.70F, -0.20F,
			1.00F, -0.34F);
		float roll = keyframed(cycle,
			0.00F, -0.16F,
			0.40F, -0.08F,
			0.55F,  0.00F,
			0.70F, -0.08F,
			1.00F, -0.16F);

		// The body lean target goes from 0.02 at rest to 0.08 at the peak of hit.
		float bodyLean = 0.02F + 0.06F * hit;
		model.field_3391.field_3654 = class_3532.method_16439(strength, model.field_3391.field_3654, bodyLean);

		model.field_3401.field_3654 = class_3532.method_16439(strength, model.field_3401.field_3654, pitch);
		model.field_3401.field_3675 = class_3532.method_16439(strength, model.field_3401.field_3675, yaw);
		model.field_3401.field_3674 = class_3532.method_16439(strength, model.field_3401.field_3674, roll);

		// Off arm rests at the side through the whole move, subtly countering.
		model.field_27433.field_3654 = class_3532.method_16439(strength, model.field_27433.field_3654, 0.02F - bodyLean * 0.3F);
		model.field_27433.field_3675 = class_3532.method_16439(strength, model.field_27433.field_3675, 0.06F);
		model.field_27433.field_3674 = class_3532.method_16439(strength, model.field_27433.field_3674, 0.04F);
	}

	/**
	 * Piecewise keyframe curve with a smoothstep on every segment, so the value
	 * eases into and out of each key and glides through the peak and trough
	 * rather than snapping between held poses. Time values must span 0..1 and the
	 * value at t=1 should equal the value at t=0 to avoid a seam.
	 */
	private static float keyframed(float cycle,
		float t0, float v0,
		float t1, float v1,
		float t2, float v2,
		float t3, float v3,
		float t4, float v4) {
		// Keys must be ascending, because the first segment whose end key is at least cycle is
		// chosen; t0 is used only in the first segment. For example, cycle 0.475 skips the first
		// branch, lands in the v1 to v2 segment and gives inverseLerp a ratio of 0.5, which
		// smoothstep keeps at 0.5.
		if (cycle <= t1) {
			return smoothLerp(v0, v1, inverseLerp(t0, t1, cycle));
		}
		if (cycle <= t2) {
			return smoothLerp(v1, v2, inverseLerp(t1, t2, cycle));
		}
		if (cycle <= t3) {
			return smoothLerp(v2, v3, inverseLerp(t2, t3, cycle));
		}
		return smoothLerp(v3, v4, inverseLerp(t3, t4, cycle));
	}

	private static float pulse(float cycle, float center, float width) {
		float distance = Math.abs(cycle - center);
		// Distance is measured around a loop of length 1: cycle 0.0 against center 0.55 gives 0.45
		// rather than 0.55, so the pulse wraps across the seam.
		distance = Math.min(distance, 1.0F - distance);
		// Math.max keeps the divisor at 0.001 or above when width is zero.
		float value = 1.0F - class_3532.method_15363(distance / Math.max(0.001F, width), 0.0F, 1.0F);
		// Smoothstep, 3v² - 2v³, so the pulse eases in and out instead of forming a sharp
		// triangle.
		return value * value * (3.0F - 2.0F * value);
	}

	private static float inverseLerp(float min, float max, float value) {
		// The ratio is taken before the 0 and 1 bounds apply: keys 0.40 and 0.55 with value 0.475
		// give 0.5.
		return class_3532.method_15363((value - min) / (max - min), 0.0F, 1.0F);
	}

	private static float smoothLerp(float start, float end, float delta) {
		// Smoothstep flattens both ends: a delta of 0.25 becomes 0.15625, and 0.5 stays 0.5.
		float smoothed = delta * delta * (3.0F - 2.0F * delta);
		return class_3532.method_16439(smoothed, start, end);
	}

	/**
	 * The two arms get equal pitch targets, with yaw and roll of opposite sign, so the pose is
	 * mirrored.
	 */
	private static void poseHug(class_591 model, float strength) {
		model.field_3391.field_3654 = class_3532.method_16439(strength, model.field_3391.field_3654, 0.10F);
		model.field_3401.field_3654 = class_3532.method_16439(strength, model.field_3401.field_3654, -0.98F);
		model.field_3401.field_3675 = class_3532.method_16439(strength, model.field_3401.field_3675, -0.58F);
		model.field_3401.field_3674 = class_3532.method_16439(strength, model.field_3401.field_3674, -0.12F);
		model.field_27433.field_3654 = class_3532.method_16439(strength, model.field_27433.field_3654, -0.98F);
		model.field_27433.field_3675 = class_3532.method_16439(strength, model.field_27433.field_3675, 0.58F);
		model.field_27433.field_3674 = class_3532.method_16439(strength, model.field_27433.field_3674, 0.12F);
	}

	private static void poseKiss(class_591 model, float strength) {
		model.field_3391.field_3654 = class_3532.method_16439(strength, model.field_3391.field_3654, 0.18F);
		model.field_3401.field_3654 = class_3532.method_16439(strength, model.field_3401.field_3654, -0.18F);
		model.field_3401.field_3675 = class_3532.method_16439(strength, model.field_3401.field_3675, -0.12F);
		model.field_3401.field_3674 = class_3532.method_16439(strength, model.field_3401.field_3674, -0.08F);
		model.field_27433.field_3654 = class_3532.method_16439(strength, model.field_27433.field_3654, -0.18F);
		model.field_27433.field_3675 = class_3532.method_16439(strength, model.field_27433.field_3675, 0.12F);
		model.field_27433.field_3674 = class_3532.method_16439(strength, model.field_27433.field_3674, 0.08F);
	}

	/**
	 * A positive side means the companion is on the player's right. The arm on that side becomes
	 * the near arm, and armSide flips the signs so the near arm's yaw and roll point back toward
	 * the body.
	 */
	private static void poseLean(class_591 model, class_10055 state, float strength) {
		float side = companionSide(state.field_53528);
		boolean companionOnRight = side > 0.0F;
		class_630 nearArm = companionOnRight ? model.field_3401 : model.field_27433;
		class_630 farArm = companionOnRight ? model.field_27433 : model.field_3401;
		float armSide = companionOnRight ? -1.0F : 1.0F;
		model.field_3391.field_3674 = class_3532.method_16439(strength, model.field_3391.field_3674, side * 0.08F);
		nearArm.field_3654 = class_3532.method_16439(strength, nearArm.field_3654, -0.58F);
		nearArm.field_3675 = class_3532.method_16439(strength, nearArm.field_3675, armSide * 0.38F);
		nearArm.field_3674 = class_3532.method_16439(strength, nearArm.field_3674, armSide * 0.24F);
		farArm.field_3654 = class_3532.method_16439(strength, farArm.field_3654, 0.08F);
		farArm.field_3675 = class_3532.method_16439(strength, farArm.field_3675, -armSide * 0.08F);
		farArm.field_3674 = class_3532.method_16439(strength, farArm.field_3674, -armSide * 0.08F);
	}

	/**
	 * The pose fades over the first and last 0.18 of progress. At progress 0.09, fadeIn is 0.5
	 * while fadeOut's ratio of about 5.06 lies above its 1.0 bound, so the minimum is 0.5. In the
	 * middle of the emote both fades reach 1.
	 */
	private static float pairedPoseStrength(int playerId) {
		float progress = ClientEmoteState.getPlayerPairedEmoteProgress(playerId);
		float fadeIn = class_3532.method_15363(progress / 0.18F, 0.0F, 1.0F);
		float fadeOut = class_3532.method_15363((1.0F - progress) / 0.18F, 0.0F, 1.0F);
		float strength = Math.min(fadeIn, fadeOut);
		// Smoothstep eases the fade at both ends of the emote.
		return strength * strength * (3.0F - 2.0F * strength);
	}

	private static float companionSide(int playerId) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			// With no world, or with either entity missing, the result falls back to 1.0, which is
			// the right side.
			return 1.0F;
		}

		int companionId = ClientEmoteState.getPlayerPairedCompanionId(playerId);
		class_1297 player = client.field_1687.method_8469(playerId);
		class_1297 companion = client.field_1687.method_8469(companionId);
		if (player == null || companion == null) {
			return 1.0F;
		}

		double radians = Math.toRadians(player.method_73188());
		// The angle from method_73188 is taken in degrees and turned into radians, and the right
		// vector is built from it as (-cos, 0, -sin).
		class_243 right = new class_243(-Math.cos(radians), 0.0D, -Math.sin(radians));
		class_243 toCompanion = companion.method_73189().method_1020(player.method_73189());
		// The sign of method_1026 between the offset to the companion and the right vector picks
		// the side; a result of exactly zero counts as right.
		return toCompanion.method_1026(right) >= 0.0D ? 1.0F : -1.0F;
	}
}
