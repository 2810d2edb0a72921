package com.rentaren.corecompanion.entity;

/**
 * Pure geometry helpers for the companion's step-up handling, kept free of Minecraft {@code VoxelShape} types.
 */
final class CompanionPathStepMath {
	/** Largest vertical speed at which the companion still counts as resting on the ground. */
	static final double VELOCITY_Y_EPS = 0.08;
	/** Minimum squared horizontal motion that still yields a usable heading. */
	static final double MIN_MOVEMENT_SQ = 4.0E-4;
	/** Near probe distance (blocks). */
	static final double PROBE_NEAR = 0.75;
	/** Far probe distance (blocks). */
	static final double PROBE_FAR = 1.15;
	/** Largest height difference between the standing and the ahead surface that counts as a small step. */
	static final double MAX_STEP_UP = 0.125;

	private CompanionPathStepMath() {
	}

	static boolean groundStateAllowsSuppression(boolean onGround, boolean touchingWater, boolean horizontalCollision, double velocityY) {
		return onGround && !touchingWater && !horizontalCollision && Math.abs(velocityY) <= VELOCITY_Y_EPS;
	}

	record Heading(double x, double z) {
	}

	/** Uses current motion, else the direction derived from the movement input and yaw. */
	static Heading resolveHeading(double velocityX, double velocityZ, double forward, double strafe, double yawDegrees) {
		double mx = velocityX;
		double mz = velocityZ;
		// With almost no motion the heading comes from the movement input rotated by yaw. At yaw
		// 0, forward 1 gives (0, 1).
		if (mx * mx + mz * mz < MIN_MOVEMENT_SQ) {
			double yaw = Math.toRadians(yawDegrees);
			double fx = -Math.sin(yaw);
			double fz = Math.cos(yaw);
			double rx = Math.cos(yaw);
			double rz = Math.sin(yaw);
			mx = fx * forward + rx * strafe;
			mz = fz * forward + rz * strafe;
		}
		double lenSq = mx * mx + mz * mz;
		// Returns null when neither motion nor input is at least 0.02 blocks long, because that is
		// too short to normalize into a reliable direction.
		if (lenSq < MIN_MOVEMENT_SQ) {
			return null;
		}
		double len = Math.sqrt(lenSq);
		return new Heading(mx / len, mz / len);
	}

	static boolean aheadIsSmallStep(
			boolean aheadIsAir,
			boolean headroomBlocked,
			boolean standingShapeEmpty,
			boolean aheadShapeEmpty,
			int standingBlockY,
			double standingShapeMaxY,
			int aheadBlockY,
			double aheadShapeMaxY
	) {
		// Without a solid block ahead, or with the headroom above it blocked, there is no step to
		// take.
		if (aheadIsAir || headroomBlocked) {
			return false;
		}
		if (standingShapeEmpty || aheadShapeEmpty) {
			return false;
		}
		// Heights are compared in world space. For example, a slab top at y=64.5 against a full
		// block top at y=65.0 gives -0.5, which counts as small.
		double standingTop = standingBlockY + standingShapeMaxY;
		double aheadTop = aheadBlockY + aheadShapeMaxY;
		// Going down any distance, or up by at most 0.125, counts as a small step.
		return aheadTop - standingTop <= MAX_STEP_UP;
	}
}
