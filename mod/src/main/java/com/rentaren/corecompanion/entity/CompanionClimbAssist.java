/*
 * Static helper that keeps State entries keyed by companion UUID in STATES. tick only removes that
 * companion's entry through clear. freeToAssist lists the states that count as blocking, and
 * teleportToOwner moves a companion to the owner's position with its motion cleared.
 */
package com.rentaren.corecompanion.entity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class CompanionClimbAssist {
	private static final double VERTICAL_TRIGGER = 2.0;
	private static final double TOWER_HORIZONTAL_SQ = 9.0;
	private static final double BRIDGE_MAX_RISE = 2.5;
	private static final double BRIDGE_MAX_DROP = 3.0;
	private static final double BRIDGE_MIN_HORIZONTAL_SQ = 2.5 * 2.5;
	private static final double BRIDGE_MAX_HORIZONTAL_SQ = 24.0 * 24.0;
	private static final double PROGRESS_EPSILON_SQ = 0.5;
	private static final int TELEPORT_AFTER_STUCK_TICKS = 120;
	private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
	private static final boolean TELEPORT_SAFETY_NET_ENABLED = false;

	private CompanionClimbAssist() {
	}

	/**
	 * A null companion is ignored, and removing an absent UUID changes nothing.
	 */
	public static void clear(CompanionEntity companion) {
		if (companion != null) {
			STATES.remove(companion.method_5667());
		}
	}

	// Assistance is currently inactive; ticking only drops any stored state
	public static void tick(CompanionEntity companion) {
		clear(companion);
	}

	/**
	 * True only when none of the listed states holds: carried, holding hands, leading, staying,
	 * cuddling, a running goal task, an action beyond following, or any of the three method
	 * checks.
	 */
	private static boolean freeToAssist(CompanionEntity companion) {
		return !companion.isShoulderCarried()
				&& !companion.isHoldingHands()
				&& !companion.isLeadingPlayer()
				&& !companion.isStaying()
				&& !companion.method_6113()
				&& !companion.hasBedCuddleOwner()
				&& !companion.method_5799()
				&& !companion.method_6101()
				&& !companion.getGoalTaskExecutor().isRunning()
				&& !companion.getActionController().isBusyBeyondFollowing();
	}

	/**
	 * Navigation and Baritone movement are cleared before the move. Afterwards velocity is zeroed
	 * and field_6017 is reset to 0, and the companion keeps its own two angles.
	 */
	private static void teleportToOwner(CompanionEntity companion, class_3222 owner) {
		companion.method_5942().method_6340();
		companion.clearBaritoneMovement();
		companion.method_48105(owner.method_51469(), owner.method_23317(), owner.method_23318(), owner.method_23321(), Set.of(), companion.method_36454(), companion.method_36455(), true);
		companion.method_18799(class_243.field_1353);
		companion.field_6017 = 0.0;
	}

	private static final class State {
		private double bestDistSq;
		private int bestAge;

		private State(double bestDistSq, int bestAge) {
			this.bestDistSq = bestDistSq;
			this.bestAge = bestAge;
		}
	}
}
