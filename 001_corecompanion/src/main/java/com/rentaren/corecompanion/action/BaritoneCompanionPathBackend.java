/*
 * Moves companion entities for the path backend, either by running one Baritone instance per move
 * over adapter objects for the companion, or by handing the target to the entity's own vanilla
 * navigation for the startMoving…SafelyTo variants. A repeated request for the same target and
 * overrides ticks the existing run instead of restarting it, and isIdle also ticks it, but a
 * Baritone run advances at most once per game tick. Each tick records a PathStatus that lastStatus
 * reports; runs ending REACHED, UNREACHABLE or STUCK are stopped and removed. Path runs and
 * schematic builds share Baritone's global settings through a reference-counted lease that
 * snapshots them on first use and restores them when the last run stops. Inside a run the actor
 * controller turns Baritone's key states, breaks and placements into companion movement, tool and
 * block borrows, and world edits, and a window of the path is synced to clients.
 */
package com.rentaren.corecompanion.action;

import baritone.Baritone;
import baritone.api.actor.IActorCapabilities;
import baritone.api.actor.IActorContext;
import baritone.api.actor.IActorController;
import baritone.api.actor.IActorInventory;
import baritone.api.cache.IWorldData;
import baritone.api.event.events.TickEvent;
import baritone.api.event.events.type.EventState;
import baritone.api.pathing.calc.IPath;
import baritone.api.pathing.goals.Goal;
import baritone.api.pathing.goals.GoalBlock;
import baritone.api.pathing.goals.GoalNear;
import baritone.api.schematic.ISchematic;
import baritone.api.utils.BetterBlockPos;
import baritone.api.utils.RayTraceUtils;
import baritone.api.utils.Rotation;
import baritone.pathing.path.PathExecutor;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.CompanionPathSyncPayload;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2282;
import net.minecraft.class_2302;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2382;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2482;
import net.minecraft.class_2533;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

public final class BaritoneCompanionPathBackend implements CompanionPathBackend {
	/**
	 * Radius of the GoalNear used for non-exact goals; exact goals use GoalBlock instead.
	 */
	private static final int GOAL_RANGE = 1;
	/**
	 * Squared distance 1.44, that is 1.2 blocks, that counts as arrival for non-exact goals in
	 * both run kinds.
	 */
	private static final double WAYPOINT_REACHED_DISTANCE_SQUARED = 1.44;
	/**
	 * A Baritone run counts as stalled after 60 consecutive ticks without moving 0.2 blocks (0.04
	 * squared) away from its last sampled position.
	 */
	private static final int STUCK_THRESHOLD_TICKS = 60;
	private static final double STUCK_PROGRESS_EPSILON_SQUARED = 0.04;
	/**
	 * Stuck recovery only picks planned breaks closer than 4.5 blocks (20.25 squared).
	 */
	private static final double STUCK_RECOVERY_REACH_SQUARED = 20.25;
	/**
	 * Each replan trigger (stall, off path, invalidation, hazard) has its own budget of this many
	 * replans; the next request after that makes the run report STUCK.
	 */
	private static final int MAX_REPLAN_ATTEMPTS = 3;
	/**
	 * Number of nodes from the cursor whose feet and head blocks are snapshotted as clear for the
	 * invalidation check.
	 */
	private static final int PATH_VALIDATION_LOOKAHEAD = 12;
	/**
	 * Number of nodes after the current one that are checked for hazards.
	 */
	private static final int HAZARD_VALIDATION_LOOKAHEAD = 10;
	/**
	 * Off-path detection takes the nearest of this many upcoming nodes and fires only after 8
	 * ticks farther than 2.75 blocks (7.5625 squared) from all of them.
	 */
	private static final int OFF_PATH_LOOKAHEAD = 8;
	private static final int OFF_PATH_REPLAN_TICKS = 8;
	private static final double OFF_PATH_REPLAN_DISTANCE_SQUARED = 7.5625;
	// Only a bounded window of the path and block actions around the current cursor is synced to clients.
	private static final int PATH_SYNC_MAX_PATH_POSITIONS = 160;
	/**
	 * Caps the break queue and the place queue in each sync payload.
	 */
	private static final int PATH_SYNC_MAX_BLOCK_ACTIONS = 64;
	/**
	 * Added to Baritone's avoid list on every per-tick settings pass; isHazardAt checks the same
	 * five blocks plus one fluid tag.
	 */
	private static final List<class_2248> BARITONE_HARD_HAZARD_BLOCKS = List.of(
			class_2246.field_10164, class_2246.field_27098, class_2246.field_10092, class_2246.field_17350,
			class_2246.field_23860);
	// Fire blocks are taken out of Baritone's avoid list instead of being added to it.
	private static final List<class_2248> BARITONE_CLEARABLE_FIRE_BLOCKS = List.of(class_2246.field_10036,
			class_2246.field_22089);

	/**
	 * A companion has an entry in at most one of pathRuns and safeVanillaRuns: starting either
	 * kind removes the other. Weak keys let an entry go once the companion object is otherwise
	 * unreachable.
	 */
	private final Map<CompanionEntity, BaritoneRun> pathRuns = Collections.synchronizedMap(new WeakHashMap<>());
	private final Map<CompanionEntity, SafeVanillaRun> safeVanillaRuns =
			Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Kept after a run is removed, so lastStatus can still report how the last run ended.
	 */
	private final Map<CompanionEntity, PathStatus> lastStatuses = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Builds are tracked apart from path runs; startSchematicBuild stops the companion's path runs
	 * of both kinds before storing one.
	 */
	private final Map<CompanionEntity, BuilderRun> buildRuns = Collections.synchronizedMap(new WeakHashMap<>());

	@Override
	public String name() {
		return "baritone-companion-planner";
	}

	@Override
	public String status() {
		return "Using the Baritone companion fork for actor-backed path planning and movement execution.";
	}

	@Override
	public void startMovingTo(CompanionEntity companion, class_2338 target, double speed) {
		// Breaking and placement follow the config.
		startMovingTo(companion, target, speed, false, null, null);
	}

	@Override
	public void startMovingExactlyTo(CompanionEntity companion, class_2338 target, double speed) {
		// The goal is the target block itself instead of a radius-1 area around it.
		startMovingTo(companion, target, speed, true, null, null);
	}

	@Override
	public void startMovingToWithoutBreaking(CompanionEntity companion, class_2338 target, double speed) {
		// Breaking is off for this run; placement follows the config.
		startMovingTo(companion, target, speed, false, false, null);
	}

	@Override
	public void startMovingToBuilding(CompanionEntity companion, class_2338 target, double speed) {
		// Build navigation may place blocks but never breaks them.
		startMovingTo(companion, target, speed, false, false, true);
	}

	@Override
	public void startMovingSafelyTo(CompanionEntity companion, class_2338 target, double speed) {
		// These variants never construct Baritone, so no block is broken or placed, which is what
		// the debug line for such runs reports.
		startSafeVanillaRun(companion, target, speed, false);
	}

	@Override
	public void startMovingExactlySafelyTo(CompanionEntity companion, class_2338 target, double speed) {
		startSafeVanillaRun(companion, target, speed, true);
	}

	/**
	 * @param allowBreakingOverride when non-null, forces block-breaking on/off for this run regardless of config
	 * @param allowPlacingOverride  when non-null, forces block-placement on/off for this run regardless of config
	 */
	private void startMovingTo(CompanionEntity companion, class_2338 target, double speed, boolean exactGoal,
			Boolean allowBreakingOverride, Boolean allowPlacingOverride) {
		// Targets more than one block above the companion always use an exact goal.
		safeVanillaRuns.remove(companion);
		// Example: a companion on block row 64 and a target at row 66 gives 66 > 65, so the goal
		// is exact even when exactGoal is false; a target at row 65 keeps the radius goal.
		boolean useExactGoal = exactGoal || target.method_10264() > companion.method_31478() + 1;
		BaritoneRun current = pathRuns.get(companion);
		// targets compares the target, the exactness and both nullable overrides; a difference in
		// any of them retargets the existing Baritone instance below rather than building a new
		// one.
		if (current != null && current.targets(target, useExactGoal, allowBreakingOverride, allowPlacingOverride)) {
			// Same request as the running one: keep the run and just tick it instead of restarting.
			current.speed = speed;
			// Returns the cached status when this run was already ticked during this game tick,
			// for example by isIdle.
			PathStatus status = current.tick();
			lastStatuses.put(companion, status);
			if (status == PathStatus.REACHED) {
				current.stop();
				pathRuns.remove(companion);
			} else if (status == PathStatus.UNREACHABLE || status == PathStatus.STUCK) {
				current.stop();
				pathRuns.remove(companion);
			}
			return;
		}
		if (current != null) {
			// A changed request keeps the same Baritone instance and settings lease; retarget
			// resets every counter and replan budget before planning toward the new goal.
			current.retarget(target, useExactGoal, speed, allowBreakingOverride, allowPlacingOverride);
			PathStatus status = current.tick();
			lastStatuses.put(companion, status);
			if (status == PathStatus.REACHED || status == PathStatus.UNREACHABLE || status == PathStatus.STUCK) {
				current.stop();
				pathRuns.remove(companion);
			}
			return;
		}

		// Declared outside the try so a failure in start can still stop the run and release its
		// lease; a failure inside the constructor releases the lease there.
		BaritoneRun run = null;
		try {
			run = new BaritoneRun(companion, target, speed, useExactGoal, allowBreakingOverride, allowPlacingOverride);
			pathRuns.put(companion, run);
			run.start();
			lastStatuses.put(companion, PathStatus.PATHING);
		} catch (RuntimeException | LinkageError error) {
			pathRuns.remove(companion);
			if (run != null) run.stop();
			// On failure both vanilla navigation and Baritone-driven movement input are cleared so
			// the companion stops moving, and the status becomes UNREACHABLE.
			companion.method_5942().method_6340();
			companion.clearBaritoneMovement();
			lastStatuses.put(companion, PathStatus.UNREACHABLE);
		}
	}

	/** Moves with the entity's own vanilla navigation instead of Baritone. */
	private void startSafeVanillaRun(CompanionEntity companion, class_2338 target, double speed, boolean exactGoal) {
		// Stopping the Baritone run releases its settings lease and clears its inputs before
		// vanilla navigation takes over.
		BaritoneRun currentBaritoneRun = pathRuns.remove(companion);
		if (currentBaritoneRun != null) currentBaritoneRun.stop();
		SafeVanillaRun currentSafeRun = safeVanillaRuns.get(companion);
		// A repeated request for the same target keeps the current vanilla path while the
		// navigation's method_6357 check is false; that same check turning true before arrival is
		// what marks the run STUCK in tickSafeVanillaRun.
		if (currentSafeRun != null && currentSafeRun.targets(target, exactGoal)
				&& !companion.method_5942().method_6357()) {
			lastStatuses.put(companion, PathStatus.PATHING);
			return;
		}
		companion.clearBaritoneMovement();
		// Aims at the middle of the target block horizontally and at the block's base Y.
		companion.method_5942().method_6337(target.method_10263() + 0.5, target.method_10264(),
				target.method_10260() + 0.5, speed);
		// Only recorded for isIdle, debugLines and the same-target test; the vanilla navigation
		// does the moving.
		safeVanillaRuns.put(companion, new SafeVanillaRun(target, exactGoal));
		lastStatuses.put(companion, PathStatus.PATHING);
	}

	@Override
	public boolean isIdle(CompanionEntity companion) {
		// Vanilla runs are checked first. A Baritone run is ticked here, so polling isIdle each
		// tick also drives the movement, and a run that ends is stopped and removed before true is
		// returned.
		SafeVanillaRun safeRun = safeVanillaRuns.get(companion);
		if (safeRun != null) return tickSafeVanillaRun(companion, safeRun);
		BaritoneRun run = pathRuns.get(companion);
		if (run == null) {
			return true;
		}
		PathStatus status = run.tick();
		lastStatuses.put(companion, status);
		if (status == PathStatus.REACHED || status == PathStatus.UNREACHABLE || status == PathStatus.STUCK) {
			run.stop();
			pathRuns.remove(companion);
			return true;
		}
		return false;
	}

	private boolean tickSafeVanillaRun(CompanionEntity companion, SafeVanillaRun run) {
		// Arrival is tested before the navigation check, so a run that arrives on the tick its
		// navigation ends reports REACHED rather than STUCK.
		if (run.reached(companion)) {
			safeVanillaRuns.remove(companion);
			companion.method_5942().method_6340();
			lastStatuses.put(companion, PathStatus.REACHED);
			return true;
		}
		if (companion.method_5942().method_6357()) {
			safeVanillaRuns.remove(companion);
			lastStatuses.put(companion, PathStatus.STUCK);
			return true;
		}
		lastStatuses.put(companion, PathStatus.PATHING);
		return false;
	}

	@Override
	public void stop(CompanionEntity companion) {
		// Ends vanilla runs, schematic builds and Baritone runs alike, then records IDLE; stopping
		// a Baritone run releases its settings lease.
		safeVanillaRuns.remove(companion);
		stopSchematicBuild(companion);
		BaritoneRun run = pathRuns.remove(companion);
		if (run != null) {
			run.stop();
		}
		lastStatuses.put(companion, PathStatus.IDLE);
		companion.method_5942().method_6340();
	}

	@Override
	public boolean startSchematicBuild(CompanionEntity companion, String name,
			List<CompanionStructureTemplates.ResolvedPlacement> placements) {
		// A null schematic means there is nothing to build, and in that case no existing run is
		// touched.
		CompanionTemplateSchematic schematic = CompanionTemplateSchematic.fromPlacements(placements);
		if (schematic == null) return false;
		// One schematic per companion: tear down any prior builder and movement first.
		stopSchematicBuild(companion);
		BaritoneRun movement = pathRuns.remove(companion);
		if (movement != null) movement.stop();
		safeVanillaRuns.remove(companion);
		BuilderRun build;
		try {
			// The BuilderRun constructor takes the settings lease; the build is stored in
			// buildRuns only after start returns normally.
			build = new BuilderRun(companion, name, schematic, schematic.origin());
			build.start();
		} catch (RuntimeException | LinkageError error) {
			companion.method_5942().method_6340();
			companion.clearBaritoneMovement();
			return false;
		}
		// The build reports PATHING until tickSchematicBuild sees it end, then IDLE.
		buildRuns.put(companion, build);
		lastStatuses.put(companion, PathStatus.PATHING);
		return true;
	}

	@Override
	public boolean tickSchematicBuild(CompanionEntity companion) {
		// Returns true when there is no build, so a missing build and a finished one look the same
		// to the caller.
		BuilderRun build = buildRuns.get(companion);
		if (build == null) return true;
		boolean ended = build.tick();
		if (ended) {
			build.stop();
			buildRuns.remove(companion);
			lastStatuses.put(companion, PathStatus.IDLE);
		}
		return ended;
	}

	@Override
	public void stopSchematicBuild(CompanionEntity companion) {
		BuilderRun build = buildRuns.remove(companion);
		if (build != null) build.stop();
	}

	@Override
	public PathStatus lastStatus(CompanionEntity companion) {
		// Companions that never had a run report IDLE.
		PathStatus status = lastStatuses.get(companion);
		return status != null ? status : PathStatus.IDLE;
	}

	@Override
	public List<String> debugLines(CompanionEntity companion) {
		// Prefers the vanilla run, then the Baritone run, then the last live lines kept by the
		// debug log for a companion with no run.
		SafeVanillaRun safeRun = safeVanillaRuns.get(companion);
		if (safeRun != null) {
			return List.of(
					"safe vanilla pathing " + lastStatus(companion).name().toLowerCase(Locale.ROOT),
					"goal=" + CompanionBaritoneDebugLog.format(safeRun.target()) + " exact="
							+ safeRun.exactGoal() + " break=false place=false");
		}
		BaritoneRun run = pathRuns.get(companion);
		if (run != null) return run.debugLines(lastStatus(companion), "");
		return CompanionBaritoneDebugLog.live(companion);
	}

	@Override
	public List<String> recentFailures(CompanionEntity companion) {
		return CompanionBaritoneDebugLog.recentFailures(companion);
	}

	/** Target of a run that uses the entity's vanilla navigation. */
	private record SafeVanillaRun(class_2338 target, boolean exactGoal) {
		private boolean targets(class_2338 other, boolean exact) {
			return target.equals(other) && exactGoal == exact;
		}

		/**
		 * Same arrival rule as BaritoneRun.reachedTarget: exact goals need the feet block to equal
		 * the target, others need the squared distance to be at most 1.44.
		 */
		private boolean reached(CompanionEntity companion) {
			if (exactGoal) {
				return companion.method_24515().equals(target);
			}
			return companion.method_5707(target.method_46558()) <= WAYPOINT_REACHED_DISTANCE_SQUARED;
		}
	}

	/** Captures the global Baritone settings a companion run overrides, so they can be restored afterwards. */
	private record BaritoneSettingsSnapshot(
			boolean allowSprint,
			boolean allowParkour,
			boolean allowParkourAscend,
			boolean allowDiagonalAscend,
			boolean allowDiagonalDescend,
			boolean allowVines,
			boolean allowWaterBucketFall,
			boolean allowBreak,
			boolean allowPlace,
			boolean allowParkourPlace,
			boolean assumeWalkOnLava,
			boolean assumeSafeWalk,
			double jumpPenalty,
			double blockPlacementPenalty,
			double blockBreakAdditionalPenalty,
			double costHeuristic,
			double heuristicWeight,
			long primaryTimeoutMS,
			long failureTimeoutMS,
			long planAheadPrimaryTimeoutMS,
			long planAheadFailureTimeoutMS,
			List<class_2248> blocksToAvoid
	) {
		/**
		 * The avoid list is copied into a new list so later edits to Baritone's list do not change
		 * the snapshot.
		 */
		private static BaritoneSettingsSnapshot capture() {
			return new BaritoneSettingsSnapshot(
					Baritone.settings().allowSprint.value,
					Baritone.settings().allowParkour.value,
					Baritone.settings().allowParkourAscend.value,
					Baritone.settings().allowDiagonalAscend.value,
					Baritone.settings().allowDiagonalDescend.value,
					Baritone.settings().allowVines.value,
					Baritone.settings().allowWaterBucketFall.value,
					Baritone.settings().allowBreak.value,
					Baritone.settings().allowPlace.value,
					Baritone.settings().allowParkourPlace.value,
					Baritone.settings().assumeWalkOnLava.value,
					Baritone.settings().assumeSafeWalk.value,
					Baritone.settings().jumpPenalty.value,
					Baritone.settings().blockPlacementPenalty.value,
					Baritone.settings().blockBreakAdditionalPenalty.value,
					Baritone.settings().costHeuristic.value,
					Baritone.settings().heuristicWeight.value,
					Baritone.settings().primaryTimeoutMS.value,
					Baritone.settings().failureTimeoutMS.value,
					Baritone.settings().planAheadPrimaryTimeoutMS.value,
					Baritone.settings().planAheadFailureTimeoutMS.value,
					new ArrayList<>(Baritone.settings().blocksToAvoid.value)
			);
		}

		/**
		 * Writes back every captured value, including the break, place and avoid-list values that
		 * applyPerTick keeps overwriting, and stores an unmodifiable copy of the avoid list.
		 */
		private void restore() {
			Baritone.settings().allowSprint.value = this.allowSprint;
			Baritone.settings().allowParkour.value = this.allowParkour;
			Baritone.settings().allowParkourAscend.value = this.allowParkourAscend;
			Baritone.settings().allowDiagonalAscend.value = this.allowDiagonalAscend;
			Baritone.settings().allowDiagonalDescend.value = this.allowDiagonalDescend;
			Baritone.settings().allowVines.value = this.allowVines;
			Baritone.settings().allowWaterBucketFall.value = this.allowWaterBucketFall;
			Baritone.settings().allowBreak.value = this.allowBreak;
			Baritone.settings().allowPlace.value = this.allowPlace;
			Baritone.settings().allowParkourPlace.value = this.allowParkourPlace;
			Baritone.settings().assumeWalkOnLava.value = this.assumeWalkOnLava;
			Baritone.settings().assumeSafeWalk.value = this.assumeSafeWalk;
			Baritone.settings().jumpPenalty.value = this.jumpPenalty;
			Baritone.settings().blockPlacementPenalty.value = this.blockPlacementPenalty;
			Baritone.settings().blockBreakAdditionalPenalty.value = this.blockBreakAdditionalPenalty;
			Baritone.settings().costHeuristic.value = this.costHeuristic;
			Baritone.settings().heuristicWeight.value = this.heuristicWeight;
			Baritone.settings().primaryTimeoutMS.value = this.primaryTimeoutMS;
			Baritone.settings().failureTimeoutMS.value = this.failureTimeoutMS;
			Baritone.settings().planAheadPrimaryTimeoutMS.value = this.planAheadPrimaryTimeoutMS;
			Baritone.settings().planAheadFailureTimeoutMS.value = this.planAheadFailureTimeoutMS;
			Baritone.settings().blocksToAvoid.value = List.copyOf(this.blocksToAvoid);
		}
	}

	/**
	 * Shared lease on the global Baritone settings. The first run to acquire it captures the original settings;
	 * the last run to release it restores them.
	 */
	private static final class CompanionBaritoneSettings {
		/**
		 * Non-null only while at least one lease is held; holds the settings from before the first
		 * of the overlapping runs.
		 */
		private static BaritoneSettingsSnapshot pristineBaseline;
		private static int activeRuns;

		/**
		 * Only the first acquire snapshots; every acquire re-applies the fixed values. Example:
		 * run A acquires (count 0 to 1, snapshot taken), run B acquires (1 to 2), A releases (2 to
		 * 1, nothing restored), B releases (1 to 0, snapshot restored and cleared).
		 */
		static synchronized void acquire() {
			if (activeRuns++ == 0) pristineBaseline = BaritoneSettingsSnapshot.capture();
			applyFixedMovementSettings();
		}

		static synchronized void release() {
			// Releases beyond zero are ignored, so the count never goes negative.
			if (activeRuns <= 0) return;
			if (--activeRuns == 0 && pristineBaseline != null) {
				pristineBaseline.restore();
				pristineBaseline = null;
			}
		}

		private static void applyFixedMovementSettings() {
			// Fixed values set on each acquire: sprinting, diagonal moves and vines allowed,
			// parkour and water-bucket falls off, large placement and break penalties, and short
			// planning timeouts in milliseconds. Break and place permission are left to
			// applyPerTick.
			Baritone.settings().allowSprint.value = true;
			Baritone.settings().allowParkour.value = false;
			Baritone.settings().allowParkourAscend.value = false;
			Baritone.settings().allowDiagonalAscend.value = true;
			Baritone.settings().allowDiagonalDescend.value = true;
			Baritone.settings().allowVines.value = true;
			Baritone.settings().allowWaterBucketFall.value = false;
			Baritone.settings().jumpPenalty.value = 2.0;
			Baritone.settings().blockPlacementPenalty.value = 30.0;
			Baritone.settings().blockBreakAdditionalPenalty.value = 15.0;
			Baritone.settings().costHeuristic.value = 3.563;
			Baritone.settings().heuristicWeight.value = 10.0;
			Baritone.settings().primaryTimeoutMS.value = 300L;
			Baritone.settings().failureTimeoutMS.value = 200L;
			Baritone.settings().planAheadPrimaryTimeoutMS.value = 500L;
			Baritone.settings().planAheadFailureTimeoutMS.value = 1000L;
			Baritone.settings().assumeSafeWalk.value = true;
		}

		static synchronized void applyPerTick(boolean allowBreaking, boolean allowPlacing) {
			// Called before each Baritone tick of every run and build, so the flags of whichever
			// run ticks last are the ones Baritone sees, even when several runs share the global
			// settings.
			Baritone.settings().allowBreak.value = allowBreaking;
			Baritone.settings().allowPlace.value = allowPlacing;
			Baritone.settings().allowParkourPlace.value = false;
			Baritone.settings().assumeWalkOnLava.value = false;
			Baritone.settings().jumpPenalty.value = 2.0;
			ensureHazardBlocksAvoided();
		}

		private static void ensureHazardBlocksAvoided() {
			// Removes the clearable fire blocks and appends any missing hard hazards; the setting
			// is replaced only when the list changed. Example: an avoid list holding only one of
			// the fire blocks becomes exactly the five hard hazards.
			List<class_2248> current = Baritone.settings().blocksToAvoid.value;
			List<class_2248> updated = new ArrayList<>(current);
			updated.removeAll(BARITONE_CLEARABLE_FIRE_BLOCKS);
			for (class_2248 hazard : BARITONE_HARD_HAZARD_BLOCKS) {
				if (!updated.contains(hazard)) {
					updated.add(hazard);
				}
			}
			if (!updated.equals(current)) {
				Baritone.settings().blocksToAvoid.value = List.copyOf(updated);
			}
		}
	}

	/**
	 * Drives Baritone's builder process for one schematic. The run ends once the builder goes inactive after
	 * having been active, when it never becomes active within a grace window, or after a timeout.
	 */
	private static final class BuilderRun {
		/**
		 * A build ends after at most 3600 ticks, and ends early if the builder process is still
		 * inactive after 60 ticks.
		 */
		private static final int BUILD_RUN_TIMEOUT_TICKS = 3600;
		private static final int BUILD_START_GRACE_TICKS = 60;

		private final CompanionEntity companion;
		private final Baritone baritone;
		private final CompanionActorController controller;
		private final String name;
		private final ISchematic schematic;
		private final class_2382 origin;
		private boolean settingsHeld;
		private boolean wasActive;
		private int ticks;
		private int graceTicks;

		private BuilderRun(CompanionEntity companion, String name, ISchematic schematic, class_2382 origin) {
			this.companion = companion;
			this.name = name;
			this.schematic = schematic;
			this.origin = origin;
			// A build has its own context, inventory, capabilities and controller, separate from
			// any path run of the same companion.
			CompanionActorContext context = new CompanionActorContext(companion);
			CompanionActorInventory inventory = new CompanionActorInventory(companion);
			CompanionActorCapabilities capabilities = new CompanionActorCapabilities(companion, inventory);
			this.controller = new CompanionActorController(companion);
			// Take the settings lease before constructing Baritone.
			CompanionBaritoneSettings.acquire();
			// settingsHeld lets stop release the lease exactly once and skip the release when the
			// constructor already gave it back.
			this.settingsHeld = true;
			try {
				this.baritone = new Baritone(context, controller, capabilities, null);
			} catch (RuntimeException | LinkageError error) {
				CompanionBaritoneSettings.release();
				this.settingsHeld = false;
				throw error;
			}
		}

		private void start() {
			companion.method_5942().method_6340();
			companion.clearBaritoneMovement();
			// Builds always allow both breaking and placing, whatever the config says.
			CompanionBaritoneSettings.applyPerTick(true, true);
			baritone.getBuilderProcess().build(name, schematic, origin);
		}

		/** Returns true once the build is done or cannot continue; the caller then calls {@link #stop()}. */
		private boolean tick() {
			// Leaving the server world or no longer being alive ends the build at once.
			if (!(companion.method_37908() instanceof class_3218) || !companion.method_5805()) {
				return true;
			}
			ticks++;
			CompanionBaritoneSettings.applyPerTick(true, true);
			// One Baritone pre-tick advances the builder and its path, then the controller turns
			// the resulting key states into companion movement.
			baritone.getGameEventHandler().onTick(TickEvent.createNextProvider().apply(EventState.PRE, TickEvent.Type.IN));
			controller.tick(1.0D);
			boolean active = baritone.getBuilderProcess().isActive();
			if (active) {
				wasActive = true;
			} else if (wasActive) {
				// The builder was active and has finished.
				return true;
			} else if (++graceTicks > BUILD_START_GRACE_TICKS) {
				// The builder never became active.
				return true;
			}
			// graceTicks only counts ticks before the builder first became active. Example: a
			// builder active from tick 5 onward that never finishes ends on tick 3601 by the
			// timeout.
			return ticks > BUILD_RUN_TIMEOUT_TICKS;
		}

		private void stop() {
			try {
				baritone.getBuilderProcess().onLostControl();
				baritone.getPathingBehavior().forceCancel();
			} catch (RuntimeException | LinkageError ignored) {
				// Teardown below must run even if Baritone fails to cancel.
			}
			// Borrowed throwaway blocks and tools go back to the backpack and movement is cleared
			// even when the Baritone cancel above failed.
			companion.clearThrowawayHot();
			companion.restoreBaritoneMainHandBorrows();
			if (settingsHeld) {
				CompanionBaritoneSettings.release();
				settingsHeld = false;
			}
			companion.method_5942().method_6340();
			companion.clearBaritoneMovement();
		}
	}

	/**
	 * One Baritone-driven move toward a block. It owns a Baritone instance built over companion
	 * adapters and holds a settings lease from construction until stop. Each tick it feeds
	 * Baritone, derives climb, step-up, gap-jump, bridge and swim hints from the upcoming path
	 * nodes, and then checks off-path, invalidated, hazardous, reached, failed and stalled states
	 * in that order.
	 */
	private static final class BaritoneRun {
		private final CompanionEntity companion;
		/**
		 * Target, exactness and the nullable overrides change through retarget; a null override
		 * defers to the config on every tick.
		 */
		private class_2338 target;
		private boolean exactGoal;
		private Boolean allowBreakOverride;
		private Boolean allowPlaceOverride;
		private final CompanionActorController controller;
		private final Baritone baritone;
		private double speed;
		/**
		 * Progress and replan bookkeeping; retarget zeroes all of it, and isStalled refunds the
		 * stall, invalidation and hazard budgets once the companion really moves.
		 */
		private class_243 lastSampledPos;
		private int ticksWithoutProgress;
		private int offPathTicks;
		private int stallReplanAttempts;
		private int offPathReplanAttempts;
		private int invalidationReplanAttempts;
		private int hazardReplanAttempts;
		/**
		 * Identity of the path object and cursor last snapshotted into expectedClearPathBlocks; a
		 * different path object or cursor triggers a new snapshot.
		 */
		private Object validatedPath;
		private int validatedPathPosition = -1;
		private final Set<class_2338> expectedClearPathBlocks = new HashSet<>();
		/**
		 * Planned break being mined by stuck recovery; while non-null, recovery keeps running on
		 * later ticks even after the stall count was reset.
		 */
		private class_2338 recoveryBreakTarget;
		/**
		 * Permissions applied by the last applyNavigationSettings call; null until the first call,
		 * which keeps that first call from reporting a change.
		 */
		private Boolean lastAllowBreak;
		private Boolean lastAllowPlace;
		/**
		 * Sync throttle state: the path identity and cursor last sent, a countdown to a forced
		 * resend, and whether the last payload was empty.
		 */
		private Object lastSyncedPath;
		private int lastSyncedPosition = -1;
		private int syncTicker;
		private boolean syncedEmpty;
		/**
		 * Lets stop run more than once while releasing the lease only once.
		 */
		private boolean settingsRestored;
		// Entity age of the last tick, so repeated calls within one game tick reuse the cached status.
		private int lastTickAge = Integer.MIN_VALUE;
		// Cooldown between forced gap jumps.
		private static final int GAP_JUMP_COOLDOWN_TICKS = 8;
		private int gapJumpCooldownTicks;
		private PathStatus lastTickStatus = PathStatus.PATHING;
		// Path node found by shouldBridgeSneak and read by bridgeTravelYaw in the same tick; null when not bridging.
		private BetterBlockPos bridgeTargetNode;

		/**
		 * applyNavigationSettings runs inside the try, so a failure at any point after the lease
		 * is taken gives the lease back before the exception leaves.
		 */
		private BaritoneRun(CompanionEntity companion, class_2338 target, double speed, boolean exactGoal,
				Boolean allowBreakOverride, Boolean allowPlaceOverride) {
			this.companion = companion;
			this.target = target;
			this.speed = speed;
			this.exactGoal = exactGoal;
			this.allowBreakOverride = allowBreakOverride;
			this.allowPlaceOverride = allowPlaceOverride;
			CompanionActorContext context = new CompanionActorContext(companion);
			CompanionActorInventory inventory = new CompanionActorInventory(companion);
			CompanionActorCapabilities capabilities = new CompanionActorCapabilities(companion, inventory);
			this.controller = new CompanionActorController(companion);
			// Take the settings lease before constructing Baritone.
			CompanionBaritoneSettings.acquire();
			try {
				this.baritone = new Baritone(context, controller, capabilities, null);
				applyNavigationSettings();
			} catch (RuntimeException | LinkageError error) {
				CompanionBaritoneSettings.release();
				throw error;
			}
		}

		private boolean targets(class_2338 other, boolean exactGoal, Boolean allowBreakOverride,
				Boolean allowPlaceOverride) {
			return target.equals(other)
					&& this.exactGoal == exactGoal
					&& Objects.equals(this.allowBreakOverride, allowBreakOverride)
					&& Objects.equals(this.allowPlaceOverride, allowPlaceOverride);
		}

		/**
		 * Vanilla navigation is stopped before Baritone is given the goal.
		 */
		private void start() {
			companion.method_5942().method_6340();
			applyNavigationSettings();
			baritone.getCustomGoalProcess().setGoalAndPath(goal());
		}

		/**
		 * Every counter and budget restarts for the new goal and the invalidation snapshot is
		 * dropped; the Baritone instance and lease stay the same.
		 */
		private void retarget(class_2338 newTarget, boolean newExactGoal, double newSpeed,
				Boolean allowBreakOverride, Boolean allowPlaceOverride) {
			this.target = newTarget;
			this.exactGoal = newExactGoal;
			this.speed = newSpeed;
			this.allowBreakOverride = allowBreakOverride;
			this.allowPlaceOverride = allowPlaceOverride;
			this.ticksWithoutProgress = 0;
			this.offPathTicks = 0;
			this.stallReplanAttempts = 0;
			this.offPathReplanAttempts = 0;
			this.invalidationReplanAttempts = 0;
			this.hazardReplanAttempts = 0;
			this.lastSampledPos = null;
			this.validatedPath = null;
			this.validatedPathPosition = -1;
			gapJumpCooldownTicks = 0;
			expectedClearPathBlocks.clear();
			applyNavigationSettings();
			baritone.getCustomGoalProcess().setGoalAndPath(goal());
		}

		private PathStatus tick() {
			// Drive Baritone at most once per game tick.
			if (companion.field_6012 == lastTickAge) return lastTickStatus;
			// Example: startMovingTo and isIdle both called in one game tick drive Baritone once;
			// the second call gets the first call's status.
			lastTickAge = companion.field_6012;
			return lastTickStatus = tickOnce();
		}

		private PathStatus tickOnce() {
			if (!(companion.method_37908() instanceof class_3218)) {
				// Reasons given to finish appear in the live debug lines and, for failures, in the
				// recent failure log.
				return finish(PathStatus.UNREACHABLE, "not in a server world");
			}
			// A change in break or place permission makes the current plan outdated, so a replan
			// with the new flags happens before anything else.
			if (applyNavigationSettings()) {
				doReplan();
			}
			// Checked before Baritone is ticked, so a companion already at the goal takes no
			// further step.
			if (reachedTarget()) {
				return finish(PathStatus.REACHED, "");
			}

			// Baritone ticks first; the hints below read the path it has just produced or
			// advanced.
			baritone.getGameEventHandler().onTick(TickEvent.createNextProvider().apply(EventState.PRE, TickEvent.Type.IN));
			controller.setSwimControlTarget(swimControlTarget());
			controller.setClimbUpIntent(shouldClimbUp());
			controller.setClimbDownIntent(shouldClimbDown());
			// Both hints are computed every tick; shouldGapJump also counts down its cooldown as
			// part of this call.
			boolean stepUp = shouldStepUpAssist();
			boolean gapJump = shouldGapJump();
			controller.setStepUpIntent(stepUp);
			controller.setGapJumpIntent(gapJump);

			// Sneak-bridge over a missing floor ahead, facing the bridge node, unless a step-up or gap jump applies.
			boolean bridging = !stepUp && !hasJumpableGapAhead() && shouldBridgeSneak();
			controller.setBridgeSneakIntent(bridging);
			// bridgeTravelYaw reads the node that shouldBridgeSneak stored on this same tick, so
			// the order of these two calls matters.
			float bridgeYaw = bridging ? bridgeTravelYaw() : Float.NaN;
			controller.setBridgeBodyYaw(bridgeYaw, bridging && !Float.isNaN(bridgeYaw));
			controller.tick(speed);
			// Sends nothing unless the path overlay is enabled in the config.
			broadcastPathSync();
			logVerticalBreakDiag();

			// The checks below run in priority order and the first one that fires decides this
			// tick's status; a spent replan budget turns that trigger into STUCK.
			if (isOffCurrentPath()) {
				if (!requestOffPathReplan()) {
					return finish(PathStatus.STUCK, "off path after replans");
				}
				return finish(PathStatus.PATHING, "off path; requested replan");
			}
			if (isCurrentPathInvalidated()) {
				if (!requestInvalidationReplan()) {
					return finish(PathStatus.STUCK, "path invalidated after replans");
				}
				return finish(PathStatus.PATHING, "path invalidated; requested replan");
			}
			if (isCurrentPathTooCloseToHazards()) {
				if (!requestHazardReplan()) {
					return finish(PathStatus.STUCK, "path stayed on lava/magma/campfire hazard after replans");
				}
				return finish(PathStatus.PATHING, "hard hazard ahead; requested replan");
			}
			// Checked again because the controller tick above may have moved the companion onto
			// the goal.
			if (reachedTarget()) {
				return finish(PathStatus.REACHED, "");
			}
			// Fires only when Baritone has no active goal process, no path and no calculation in
			// progress.
			if (isTerminalPlannerFailure()) {
				return finish(PathStatus.UNREACHABLE, "planner has no active path or in-progress calculation");
			}
			// Recovery runs when stalled or while a recovery break from an earlier tick is still
			// underway; a tick with breaking progress resets the stall so the 60-tick count starts
			// over.
			if (recoveryBreakTarget != null || isStalled()) {
				if (driveStuckRecovery()) {
					resetStall();
					return finish(PathStatus.PATHING, "stuck-break recovery");
				}
				// No recovery progress while still stalled tries a stall replan; if budget remains
				// the tick ends as PATHING below.
				if (isStalled() && !requestStallReplan()) {
					return finish(PathStatus.STUCK, "stalled after replans");
				}
			}
			return finish(PathStatus.PATHING, "");
		}

		/**
		 * Failures are always recorded, with full debug lines only when path debugging is on;
		 * other statuses only update the live lines, and only when debugging is on.
		 */
		private PathStatus finish(PathStatus status, String reason) {
			if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
				List<String> lines = debugLines(status, reason);
				CompanionBaritoneDebugLog.updateLive(companion, lines);
				if (status.isFailure()) CompanionBaritoneDebugLog.recordFailure(companion, reason, lines);
			} else if (status.isFailure()) CompanionBaritoneDebugLog.recordFailure(companion, reason, List.of());
			return status;
		}

		private boolean reachedTarget() {
			if (exactGoal) {
				return companion.method_24515().equals(target);
			}
			// Non-exact arrival compares the squared distance to the target's method_46558 point
			// with 1.44, i.e. within 1.2 blocks.
			return companion.method_5707(target.method_46558()) <= WAYPOINT_REACHED_DISTANCE_SQUARED;
		}

		private Goal goal() {
			return exactGoal
					? new GoalBlock(target)
					: new GoalNear(target, GOAL_RANGE);
		}

		/** True when on a climbable block, out of water, and an upcoming path node lies above the feet. */
		private boolean shouldClimbUp() {
			if (companion.method_5799() || !companion.method_6101()) return false;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return false;
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) return false;
			// The cursor is clamped into the list and the next three nodes from it are scanned;
			// one node above the feet row is enough.
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			int end = Math.min(positions.size(), start + 3);
			int feetBlockY = companion.method_31478();
			for (int index = start; index < end; index++) {
				if (positions.get(index).y > feetBlockY) return true;
			}
			return false;
		}

		/**
		 * Mirror of shouldClimbUp: true when on a climbable block, out of water, and one of the
		 * next three nodes lies below the feet row.
		 */
		private boolean shouldClimbDown() {
			if (companion.method_5799() || !companion.method_6101()) return false;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return false;
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) return false;
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			int end = Math.min(positions.size(), start + 3);
			int feetBlockY = companion.method_31478();
			for (int index = start; index < end; index++) {
				if (positions.get(index).y < feetBlockY) return true;
			}
			return false;
		}

		/**
		 * True when one of the next two path nodes is one block above the feet, close by and not diagonal,
		 * and the companion is moving toward it or standing nearly still.
		 */
		private boolean shouldStepUpAssist() {
			if (companion.method_5799() || !companion.method_24828() || companion.method_6101()) return false;

			class_243 velocity = companion.method_18798();
			double horizSpeedSq = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return false;
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) return false;
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			int end = Math.min(positions.size(), start + 2);
			int feetBlockY = companion.method_31478();
			for (int index = start; index < end; index++) {
				BetterBlockPos node = positions.get(index);
				if (node.y != feetBlockY + 1) continue;
				double dx = node.x + 0.5 - companion.method_23317();
				double dz = node.z + 0.5 - companion.method_23321();
				double distSq = dx * dx + dz * dz;
				// Nodes farther than about 1.58 blocks (2.5 squared) are skipped, as are diagonal
				// ones where both offsets exceed 0.35 blocks.
				if (distSq > 2.5D || Math.abs(dx) > 0.35D && Math.abs(dz) > 0.35D) continue;
				double dist = Math.sqrt(distSq);
				// towardSpeed projects the horizontal velocity onto the direction to the node.
				// Example: offset dx 1.0, dz 0.1 and velocity (0.1, 0) give about 0.0995, above
				// 0.03, so it fires; a companion whose squared horizontal speed is at most 0.01
				// fires regardless of direction.
				double towardSpeed = dist < 1.0e-4D ? 0.0D
						: (velocity.field_1352 * dx + velocity.field_1350 * dz) / dist;
				if (towardSpeed > 0.03D || horizSpeedSq <= 0.01D) return true;
			}
			return false;
		}

		/**
		 * True when an upcoming node at most one block up or down lies just beyond a gap: the block below
		 * the step ahead is air while the node's own floor is solid.
		 */
		private boolean shouldGapJump() {
			if (companion.method_5799() || !companion.method_24828() || companion.method_6101()) return false;
			// The cooldown only counts down on calls that pass the checks above, so after a jump
			// at least 8 such calls pass before the next one.
			if (gapJumpCooldownTicks > 0) {
				gapJumpCooldownTicks--;
				return false;
			}
			class_243 velocity = companion.method_18798();
			double horizSpeedSq = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return false;
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) return false;
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			int end = Math.min(positions.size(), start + 3);
			int feetBlockY = companion.method_31478();
			for (int index = start; index < end; index++) {
				BetterBlockPos node = positions.get(index);
				int dy = node.y - feetBlockY;
				// Nodes one block down pass this filter but never fire, because both triggers
				// below require dy of 0 or 1.
				if (dy < -1 || dy > 1) continue;
				double dx = node.x + 0.5 - companion.method_23317();
				double dz = node.z + 0.5 - companion.method_23321();
				double dxz = Math.sqrt(dx * dx + dz * dz);
				// The node must be more than 1.9 blocks away horizontally and at most 2.6, or 2.2
				// when it is one block up.
				double maxReach = dy >= 1 ? 2.2D : 2.6D;
				if (dxz <= 1.9D || dxz > maxReach) continue;
				double towardSpeed = dxz < 1.0e-4D ? 0.0D
						: (velocity.field_1352 * dx + velocity.field_1350 * dz) / dxz;
				boolean runningAtGap = towardSpeed > 0.05D && dy >= 0;
				boolean stalledAtEdge = horizSpeedSq <= 0.01D && dy >= 0;
				if (runningAtGap || stalledAtEdge) {
					double len = Math.max(1.0e-4D, dxz);
					// ahead is one block along the direction to the node, sampled 0.2 below the
					// feet. Example: companion at x 0.5 on row 64, node at x 2.5 on row 64: dxz
					// 2.0 is in range, ahead is the block at x 1.5 on row 63; if that is air and
					// the block under the node is not, the jump fires.
					class_2338 ahead = class_2338.method_49637(companion.method_23317() + dx / len,
							companion.method_23318() - 0.2D, companion.method_23321() + dz / len);
					if (!companion.method_37908().method_8320(ahead).method_26215()) continue;
					class_2338 landingFloor = new class_2338(node.x, node.y - 1, node.z);
					if (companion.method_37908().method_8320(landingFloor).method_26215()) continue;
					gapJumpCooldownTicks = GAP_JUMP_COOLDOWN_TICKS;
					return true;
				}
			}
			return false;
		}

		/**
		 * True when an upcoming node level with or one above the feet lies across an air gap with a solid
		 * floor under the node, regardless of the companion's speed.
		 */
		private boolean hasJumpableGapAhead() {
			if (companion.method_5799() || !companion.method_24828() || companion.method_6101()) return false;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return false;
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) return false;
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			int end = Math.min(positions.size(), start + 3);
			int feetBlockY = companion.method_31478();
			for (int index = start; index < end; index++) {
				BetterBlockPos node = positions.get(index);
				int dy = node.y - feetBlockY;
				// Same distance and floor tests as shouldGapJump but without the speed condition,
				// cooldown or side effects; tickOnce uses it to skip bridging when a jump could
				// clear the gap.
				if (dy < 0 || dy > 1) continue;
				double dx = node.x + 0.5 - companion.method_23317();
				double dz = node.z + 0.5 - companion.method_23321();
				double dxz = Math.sqrt(dx * dx + dz * dz);
				double maxReach = dy >= 1 ? 2.2D : 2.6D;
				if (dxz <= 1.9D || dxz > maxReach) continue;
				double len = Math.max(1.0e-4D, dxz);
				class_2338 ahead = class_2338.method_49637(companion.method_23317() + dx / len,
						companion.method_23318() - 0.2D, companion.method_23321() + dz / len);
				if (!companion.method_37908().method_8320(ahead).method_26215()) continue;
				class_2338 landingFloor = new class_2338(node.x, node.y - 1, node.z);
				if (companion.method_37908().method_8320(landingFloor).method_26215()) continue;
				return true;
			}
			return false;
		}

		/**
		 * True when one of the next two path nodes is level with the feet, 0.5 to 1.8 blocks away, and has
		 * air as its floor, so the companion has to sneak at the edge while a block is placed. Remembers that
		 * node for {@link #bridgeTravelYaw()}.
		 */
		private boolean shouldBridgeSneak() {
			// Cleared first so bridgeTravelYaw never reads a node left from an earlier tick.
			bridgeTargetNode = null;
			if (companion.method_5799() || !companion.method_24828() || companion.method_6101()) return false;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return false;
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) return false;
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			int end = Math.min(positions.size(), start + 2);
			int feetBlockY = companion.method_31478();
			for (int index = start; index < end; index++) {
				BetterBlockPos node = positions.get(index);
				if (node.y != feetBlockY) continue;
				double dx = node.x + 0.5 - companion.method_23317();
				double dz = node.z + 0.5 - companion.method_23321();
				double dxz = Math.sqrt(dx * dx + dz * dz);
				// Example: a node 1.0 block ahead on the feet row with air under it becomes the
				// bridge node; a node 0.3 blocks away is skipped.
				if (dxz < 0.5D || dxz > 1.8D) continue;
				class_2338 landing = new class_2338(node.x, node.y - 1, node.z);
				if (!companion.method_37908().method_8320(landing).method_26215()) continue;
				bridgeTargetNode = node;
				return true;
			}
			return false;
		}

		/** Yaw toward the bridge node, or NaN when there is none or it is right under the companion. */
		private float bridgeTravelYaw() {
			BetterBlockPos node = bridgeTargetNode;
			if (node == null) return Float.NaN;
			double dx = node.x + 0.5 - companion.method_23317();
			double dz = node.z + 0.5 - companion.method_23321();
			if (dx * dx + dz * dz < 1.0e-4D) return Float.NaN;
			// Example: a node straight toward +z (dx 0, dz 1) gives 0 degrees; one toward +x (dx
			// 1, dz 0) gives -90.
			return (float) Math.toDegrees(Math.atan2(-dx, dz));
		}

		/**
		 * Returns the first upcoming node at a different Y than the feet (or the next node if there is
		 * none), or null when not in water.
		 */
		private class_2338 swimControlTarget() {
			if (!companion.method_5799()) return null;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return null;
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) return null;
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			// Up to five nodes are scanned for the first change of block row; the controller then
			// steers up or down toward that node's Y.
			int end = Math.min(positions.size(), start + 5);
			int currentY = companion.method_31478();
			for (int index = start; index < end; index++) {
				BetterBlockPos candidate = positions.get(index);
				if (candidate.y != currentY) {
					return new class_2338(candidate.x, candidate.y, candidate.z);
				}
			}
			// With no row change in range, the node after the cursor (or the last node) is
			// returned, which holds the current row.
			BetterBlockPos next = positions.get(Math.min(start + 1, positions.size() - 1));
			return new class_2338(next.x, next.y, next.z);
		}

		/** True once the companion has been too far from every upcoming path node for several ticks. */
		private boolean isOffCurrentPath() {
			// Ticks spent breaking or in water never count as off path and reset the counter.
			if (controller.isBreaking() || companion.method_5799()) {
				offPathTicks = 0;
				return false;
			}
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) {
				offPathTicks = 0;
				return false;
			}
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) {
				offPathTicks = 0;
				return false;
			}
			int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
			int end = Math.min(positions.size(), start + OFF_PATH_LOOKAHEAD);
			double bestDistance = Double.MAX_VALUE;
			for (int index = start; index < end; index++) {
				double distance = distanceFromCompanionToPathNodeSquared(positions.get(index));
				bestDistance = Math.min(bestDistance, distance);
			}
			// Coming back within range also refunds the off-path replan budget.
			if (bestDistance <= OFF_PATH_REPLAN_DISTANCE_SQUARED) {
				offPathTicks = 0;
				offPathReplanAttempts = 0;
				return false;
			}
			offPathTicks++;
			// Example: 8 consecutive ticks farther than 2.75 blocks from all eight upcoming nodes
			// request a replan; one tick back in range restarts the count.
			return offPathTicks >= OFF_PATH_REPLAN_TICKS;
		}

		private double distanceFromCompanionToPathNodeSquared(BetterBlockPos pathPos) {
			// Horizontal distance to the node's block center; vertical error only counts beyond 1.25 blocks.
			double dx = companion.method_23317() - (pathPos.x + 0.5);
			double dz = companion.method_23321() - (pathPos.z + 0.5);
			double yError = Math.abs(companion.method_23318() - pathPos.y);
			double verticalPenalty = Math.max(0.0D, yError - 1.25D);
			// Example: 1 block off horizontally and 2 blocks below the node: yError 2 gives a
			// penalty of 0.75, adding 0.5625 * 1.5 = 0.84 to 1.0 for 1.84, well inside the 7.5625
			// limit.
			return dx * dx + dz * dz + verticalPenalty * verticalPenalty * 1.5D;
		}

		/** True when there is no active goal process, no path and no calculation in progress. */
		private boolean isTerminalPlannerFailure() {
			return !baritone.getCustomGoalProcess().isActive()
					&& !baritone.getPathingBehavior().hasPath()
					&& baritone.getPathingBehavior().getInProgress().isEmpty();
		}

		/**
		 * Distance is measured from the last sampled position, which only moves once the companion
		 * is 0.2 blocks from it, so slow creeping still adds up and resets the count when it
		 * covers 0.2 blocks. Breaking pauses the count without resetting it.
		 */
		private boolean isStalled() {
			if (controller.isBreaking()) {
				return false;
			}
			class_243 here = companion.method_19538();
			if (lastSampledPos == null) {
				lastSampledPos = here;
				ticksWithoutProgress = 0;
				return false;
			}
			if (here.method_1025(lastSampledPos) < STUCK_PROGRESS_EPSILON_SQUARED) {
				ticksWithoutProgress++;
			} else {
				ticksWithoutProgress = 0;
				// Real movement refunds the stall, invalidation and hazard budgets; the off-path
				// budget is refunded in isOffCurrentPath.
				stallReplanAttempts = 0;
				invalidationReplanAttempts = 0;
				hazardReplanAttempts = 0;
				lastSampledPos = here;
			}
			return ticksWithoutProgress >= STUCK_THRESHOLD_TICKS;
		}

		/** True when a block the upcoming path expected to be clear has become solid. */
		private boolean isCurrentPathInvalidated() {
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) {
				clearPathValidation();
				return false;
			}
			IPath path = executor.getPath();
			// The snapshot is retaken whenever Baritone switches path or moves its cursor, so only
			// blocks clear at that moment are watched; blocks already solid then, such as planned
			// breaks, never invalidate the path.
			int position = Math.max(0, executor.getPosition());
			if (path != validatedPath || position != validatedPathPosition) {
				snapshotUpcomingClearBlocks(path.positions(), position);
				validatedPath = path;
				validatedPathPosition = position;
			}
			if (!(companion.method_37908() instanceof class_3218 world)) {
				return false;
			}
			// A single watched position turning solid is enough; blocks removed from the path do
			// not matter here.
			for (class_2338 pos : expectedClearPathBlocks) {
				if (isBlocked(world, pos)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * True when an upcoming node is in or under a hazard, or stands on one that Baritone does not plan
		 * to place a block over.
		 */
		private boolean isCurrentPathTooCloseToHazards() {
			if (!(companion.method_37908() instanceof class_3218 world)) {
				return false;
			}
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) {
				return false;
			}
			List<BetterBlockPos> positions = executor.getPath().positions();
			if (positions.isEmpty()) {
				return false;
			}
			// Starts one node past the cursor, so the node the companion is on is not checked.
			int start = Math.max(0, Math.min(executor.getPosition() + 1, positions.size() - 1));
			int end = Math.min(positions.size(), start + HAZARD_VALIDATION_LOOKAHEAD);
			// Support positions in the executor's placement set are not counted as hazards.
			Set<class_2338> plannedPlacements = executor.toPlace();
			for (int index = start; index < end; index++) {
				BetterBlockPos pathPos = positions.get(index);
				class_2338 feet = new class_2338(pathPos.x, pathPos.y, pathPos.z);
				if (isHazardBufferedPathNode(world, feet, plannedPlacements)) {
					return true;
				}
			}
			return false;
		}

		private void snapshotUpcomingClearBlocks(List<BetterBlockPos> positions, int pathPosition) {
			expectedClearPathBlocks.clear();
			if (!(companion.method_37908() instanceof class_3218 world) || positions.isEmpty()) {
				return;
			}
			// pathPosition is already non-negative, so it is only clamped from above here.
			int start = Math.min(pathPosition, positions.size() - 1);
			int end = Math.min(positions.size(), start + PATH_VALIDATION_LOOKAHEAD);
			for (int index = start; index < end; index++) {
				BetterBlockPos pathPos = positions.get(index);
				class_2338 feet = new class_2338(pathPos.x, pathPos.y, pathPos.z);
				// Both the feet and head block of each node are watched, stored as copies.
				class_2338 head = feet.method_10084();
				if (!isBlocked(world, feet)) {
					expectedClearPathBlocks.add(feet.method_10062());
				}
				if (!isBlocked(world, head)) {
					expectedClearPathBlocks.add(head.method_10062());
				}
			}
		}

		/**
		 * Shared by invalidation, snapshots and stuck recovery, so all three agree on what counts
		 * as blocked.
		 */
		private boolean isBlocked(class_3218 world, class_2338 pos) {
			class_2680 state = world.method_8320(pos);
			return !state.method_26220(world, pos).method_1110();
		}

		/**
		 * A node is rejected when its feet or head block is a hazard, or when its support block is
		 * a hazard not in the planned placements; a null placement set counts as none planned.
		 */
		private boolean isHazardBufferedPathNode(
				class_3218 world,
				class_2338 feet,
				Set<class_2338> plannedPlacements
		) {
			if (isHazardAt(world, feet) || isHazardAt(world, feet.method_10084())) {
				return true;
			}
			class_2338 support = feet.method_10074();
			return isHazardAt(world, support) && (plannedPlacements == null || !plannedPlacements.contains(support));
		}

		/**
		 * Detects the same five blocks as the hard hazard list plus any fluid in one fluid tag.
		 */
		private boolean isHazardAt(class_3218 world, class_2338 pos) {
			class_2680 state = world.method_8320(pos);
			return state.method_26227().method_15767(class_3486.field_15518)
					|| state.method_27852(class_2246.field_10164)
					|| state.method_27852(class_2246.field_17350)
					|| state.method_27852(class_2246.field_23860)
					|| state.method_27852(class_2246.field_27098)
					|| state.method_27852(class_2246.field_10092);
		}

		private void broadcastPathSync() {
			if (!CoreCompanionMod.config().baritonePathOverlayEnabled()) return;
			List<String> debugLines = debugLines(PathStatus.PATHING, "");
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) {
				// With no path, an empty payload is sent once and then repeated every ten calls
				// while the path stays empty.
				if (syncedEmpty && --syncTicker > 0) return;
				syncTicker = 10;
				CoreCompanionNetworking.sendCompanionPathSync(companion, new CompanionPathSyncPayload(
						companion.method_5628(), List.of(), List.of(), List.of(), debugLines));
				syncedEmpty = true;
				lastSyncedPath = null;
				lastSyncedPosition = -1;
				return;
			}

			IPath path = executor.getPath();
			int position = Math.max(0, executor.getPosition());
			// An unchanged path and cursor are resent every ten calls; any change is sent at once
			// and restarts the countdown.
			boolean changed = path != lastSyncedPath || position != lastSyncedPosition;
			if (!changed && --syncTicker > 0) return;
			syncTicker = 10;
			lastSyncedPath = path;
			lastSyncedPosition = position;
			syncedEmpty = false;

			List<BetterBlockPos> rawPositions = path.positions();
			// The window starts one node behind the cursor so the node just left still shows.
			// Example: cursor 50 on a 300-node path sends nodes 49 to 208; cursor 0 starts at node
			// 0.
			int start = rawPositions.isEmpty() ? 0 : Math.max(0, Math.min(position - 1, rawPositions.size() - 1));
			int end = Math.min(rawPositions.size(), start + PATH_SYNC_MAX_PATH_POSITIONS);
			List<class_2338> positions = new ArrayList<>(Math.max(0, end - start));
			for (int index = start; index < end; index++) {
				BetterBlockPos bp = rawPositions.get(index);
				positions.add(new class_2338(bp.x, bp.y, bp.z));
			}

			// At most 64 entries from each queue, in the queue's iteration order.
			List<class_2338> toBreak = limitedBlockList(executor.toBreak(), PATH_SYNC_MAX_BLOCK_ACTIONS);
			List<class_2338> toPlace = limitedBlockList(executor.toPlace(), PATH_SYNC_MAX_BLOCK_ACTIONS);
			CoreCompanionNetworking.sendCompanionPathSync(companion, new CompanionPathSyncPayload(
					companion.method_5628(), positions, toBreak, toPlace, debugLines));
		}

		/**
		 * Lines in order: status with process and reason, goal and permissions, path cursor and
		 * queue sizes or the calculating state, controller input and break progress, stall and
		 * replan counters, then the inventory summary.
		 */
		private List<String> debugLines(PathStatus status, String reason) {
			List<String> lines = new ArrayList<>();
			lines.add("baritone " + status.name().toLowerCase(Locale.ROOT) + " process=" + processLabel()
					+ (reason != null && !reason.isBlank() ? " reason=" + reason : ""));
			lines.add("goal=" + CompanionBaritoneDebugLog.format(target)
					+ " exact=" + exactGoal
					+ " break=" + Boolean.TRUE.equals(lastAllowBreak)
					+ " place=" + Boolean.TRUE.equals(lastAllowPlace));
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor != null && executor.getPath() != null) {
				List<BetterBlockPos> positions = executor.getPath().positions();
				int position = Math.max(0, executor.getPosition());
				class_2338 next = positions.isEmpty() ? null
						: toBlockPos(positions.get(Math.min(position, positions.size() - 1)));
				lines.add("path=" + position + "/" + positions.size()
						+ " next=" + CompanionBaritoneDebugLog.format(next)
						+ " breakQ=" + sizeOf(executor.toBreak())
						+ " placeQ=" + sizeOf(executor.toPlace()));
			} else {
				lines.add("path=none calculating=" + !baritone.getPathingBehavior().getInProgress().isEmpty());
			}
			lines.add("input=" + controller.debugInput() + " " + controller.debugBreak());
			lines.add("stall=" + ticksWithoutProgress + "/" + STUCK_THRESHOLD_TICKS
					+ " offPath=" + offPathTicks + "/" + OFF_PATH_REPLAN_TICKS
					+ " replans=" + stallReplanAttempts + "/" + offPathReplanAttempts
					+ "/" + invalidationReplanAttempts + "/" + hazardReplanAttempts);
			lines.add(CompanionInventoryIntentService.describe(companion));
			return lines;
		}

		/**
		 * An existing path wins over a running calculation, which wins over a bare active goal
		 * process.
		 */
		private String processLabel() {
			if (baritone.getPathingBehavior().hasPath()) return "path_executor";
			if (!baritone.getPathingBehavior().getInProgress().isEmpty()) return "calculating";
			if (baritone.getCustomGoalProcess().isActive()) return "custom_goal";
			return "idle";
		}

		private static class_2338 toBlockPos(BetterBlockPos pos) {
			return pos == null ? null : new class_2338(pos.x, pos.y, pos.z);
		}

		private static int sizeOf(Collection<?> values) {
			return values == null ? 0 : values.size();
		}

		/**
		 * Returns an empty list for a null or empty collection or a non-positive limit; otherwise
		 * copies up to limit positions.
		 */
		private static List<class_2338> limitedBlockList(Collection<class_2338> blocks, int limit) {
			if (blocks == null || blocks.isEmpty() || limit <= 0) return List.of();
			List<class_2338> out = new ArrayList<>(Math.min(blocks.size(), limit));
			int copied = 0;
			for (class_2338 pos : blocks) {
				out.add(pos.method_10062());
				if (++copied >= limit) break;
			}
			return out;
		}

		/** @return false once the replan budget is spent. */
		private boolean requestStallReplan() {
			// The counter grows even on refusal. Example with MAX_REPLAN_ATTEMPTS 3: counts 0, 1
			// and 2 allow a replan, the request at count 3 returns false and the run reports
			// STUCK.
			if (stallReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
				return false;
			}
			return doReplan();
		}

		/** @return false once the replan budget is spent. */
		private boolean requestOffPathReplan() {
			if (offPathReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
				return false;
			}
			// offPathTicks restarts, so another off-path replan needs 8 more ticks away from the
			// new path.
			offPathTicks = 0;
			return doReplan();
		}

		/** @return false once the replan budget is spent. */
		private boolean requestInvalidationReplan() {
			if (invalidationReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
				return false;
			}
			return doReplan();
		}

		/** @return false once the replan budget is spent. */
		private boolean requestHazardReplan() {
			if (hazardReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
				return false;
			}
			return doReplan();
		}

		/**
		 * Always returns true. Drops stall, recovery and validation state, reapplies the
		 * permissions, cancels the current path and sets the same goal again.
		 */
		private boolean doReplan() {
			resetStall();
			clearRecoveryBreak();
			clearPathValidation();
			applyNavigationSettings();
			baritone.getPathingBehavior().forceCancel();
			baritone.getCustomGoalProcess().setGoalAndPath(goal());
			return true;
		}

		/**
		 * Runs only when breaking is allowed and the companion is not climbing; it keeps mining
		 * one planned break until that spot is clear or mining fails, then picks the nearest
		 * remaining one.
		 */
		private boolean driveStuckRecovery() {
			if (companion.method_6101() || !Boolean.TRUE.equals(lastAllowBreak)
					|| !(companion.method_37908() instanceof class_3218 world)) {
				clearRecoveryBreak();
				return false;
			}
			// A target that is no longer blocked is finished, and a new one is chosen in this same
			// call.
			if (recoveryBreakTarget != null && !isBlocked(world, recoveryBreakTarget)) {
				clearRecoveryBreak();
			}
			if (recoveryBreakTarget == null) {
				recoveryBreakTarget = nearestPlannedBreak(world);
			}
			if (recoveryBreakTarget == null) {
				return false;
			}
			// The up side is passed for every recovery break; continueBreaking starts a new break
			// when the position differs from the controller's current one.
			boolean progressed = controller.continueBreaking(recoveryBreakTarget, class_2350.field_11036);
			if (!progressed) {
				clearRecoveryBreak();
			}
			return progressed;
		}

		private class_2338 nearestPlannedBreak(class_3218 world) {
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) {
				return null;
			}
			class_2338 best = null;
			// Starting at the reach limit means only breaks strictly closer than 4.5 blocks are
			// chosen; ties keep the first in iteration order.
			double bestDistance = STUCK_RECOVERY_REACH_SQUARED;
			for (class_2338 pos : executor.toBreak()) {
				if (!isBlocked(world, pos)) {
					continue;
				}
				double distance = companion.method_5707(class_243.method_24953(pos));
				if (distance < bestDistance) {
					bestDistance = distance;
					best = pos.method_10062();
				}
			}
			return best;
		}

		private void clearRecoveryBreak() {
			if (recoveryBreakTarget != null) {
				controller.stopBreaking();
				recoveryBreakTarget = null;
			}
		}

		// Debug log for planned breaks directly above or below the companion and what it is looking at.
		private void logVerticalBreakDiag() {
			if (!CoreCompanionMod.config().baritonePathDebugEnabled()) return;
			// Logs at most every fifth entity tick, and only for a planned break in the
			// companion's own column within three blocks above or below.
			if ((companion.field_6012 % 5) != 0) return;
			PathExecutor executor = baritone.getPathingBehavior().getCurrent();
			if (executor == null || executor.getPath() == null) return;
			class_2338 vertical = null;
			for (class_2338 pos : executor.toBreak()) {
				int dx = pos.method_10263() - companion.method_31477();
				int dy = pos.method_10264() - companion.method_31478();
				int dz = pos.method_10260() - companion.method_31479();
				if (dx == 0 && dz == 0 && dy != 0 && Math.abs(dy) <= 3) {
					vertical = pos.method_10062();
					break;
				}
			}
			if (vertical == null) return;
			class_2338 want = vertical;
			int vdy = want.method_10264() - companion.method_31478();
			String selStr = new CompanionActorContext(companion).getSelectedBlock().map(s ->
					"(" + (s.method_10263() - companion.method_31477()) + "," + (s.method_10264() - companion.method_31478()) + "," + (s.method_10260() - companion.method_31479()) + ")"
							+ (s.equals(want) ? "=WANT" : "")).orElse("none");
			CoreCompanionMod.LOGGER.info("[VBreak] want={} {} selOff={} fresh={} intended=(y{},p{}) committed=(y{},p{})",
					vdy < 0 ? "BELOW" : "ABOVE", want, selStr, companion.hasFreshBaritoneIntendedLook(),
					Math.round(companion.getBaritoneIntendedYaw()), Math.round(companion.getBaritoneIntendedPitch()),
					Math.round(companion.method_36454()), Math.round(companion.method_36455()));
		}

		/** @return true if the break/place permissions changed since the last call. */
		private boolean applyNavigationSettings() {
			boolean allowBreak = allowBreakOverride != null
					? allowBreakOverride
					: CoreCompanionMod.config().baritoneBlockBreakingEnabled();
			boolean allowPlace = allowPlaceOverride != null
					? allowPlaceOverride
					: CoreCompanionMod.config().baritoneBlockPlacementEnabled();
			CompanionBaritoneSettings.applyPerTick(allowBreak, allowPlace);
			// Example: breaking on at the first call is stored without reporting a change; if the
			// config turns breaking off later, the next call returns true and tickOnce replans.
			boolean changed = lastAllowBreak != null
					&& (lastAllowBreak != allowBreak || lastAllowPlace != allowPlace);
			lastAllowBreak = allowBreak;
			lastAllowPlace = allowPlace;
			return changed;
		}

		private void clearPathValidation() {
			validatedPath = null;
			validatedPathPosition = -1;
			expectedClearPathBlocks.clear();
		}

		private void resetStall() {
			ticksWithoutProgress = 0;
			offPathTicks = 0;
			lastSampledPos = null;
		}

		private void stop() {
			// Besides zeroing horizontal motion, an empty payload clears the client overlay and
			// the live debug lines; the finally block releases the settings lease even if any step
			// here throws.
			try {
				baritone.getPathingBehavior().forceCancel();
				controller.stopBreaking();
				companion.clearThrowawayHot();
				controller.clearInput();
				companion.method_5942().method_6340();
				// Cancel remaining horizontal motion but keep vertical motion.
				class_243 stopMotion = companion.method_18798();
				if (stopMotion.field_1352 * stopMotion.field_1352 + stopMotion.field_1350 * stopMotion.field_1350 > 1.0e-5D) {
					companion.method_18800(0.0D, stopMotion.field_1351, 0.0D);
					companion.field_6037 = true;
				}
				CoreCompanionNetworking.sendCompanionPathSync(companion, new CompanionPathSyncPayload(
						companion.method_5628(), List.of(), List.of(), List.of(), List.of()));
				CompanionBaritoneDebugLog.clearLive(companion);
			} finally {
				restoreNavigationSettings();
			}
		}

		private void restoreNavigationSettings() {
			if (settingsRestored) return;
			settingsRestored = true;
			CompanionBaritoneSettings.release();
		}
	}

	/** Baritone controller that turns Baritone's inputs, breaks and placements into companion actions. */
	private static final class CompanionActorController implements IActorController {
		/**
		 * Reach reported to Baritone; the debug look ray uses the same distance.
		 */
		private static final double REACH_DISTANCE = 4.5D;
		/**
		 * Blocks harder than this, or with negative hardness, are never broken.
		 */
		private static final float MAX_MINABLE_HARDNESS = 15.0F;
		private static final double BASE_WALK_SPEED = 0.1D;
		/**
		 * Main-hand index in the equipment inventory, written by setMainHandStack.
		 */
		private static final int EQUIPMENT_MAIN_HAND_SLOT = 4;

		private final CompanionEntity companion;
		/**
		 * Key states exactly as Baritone set them; tickMovementInput combines them with the
		 * intents below on each tick.
		 */
		private boolean moveForward;
		private boolean moveBack;
		private boolean moveLeft;
		private boolean moveRight;
		private boolean jump;
		private boolean sneak;
		private boolean sprint;
		private class_2338 swimControlTarget;
		/**
		 * Intents that BaritoneRun computes from the path before each controller tick.
		 */
		private boolean climbUpIntent;
		private boolean climbDownIntent;
		private boolean stepUpIntent;
		private boolean gapJumpIntent;
		/** Set by shouldBridgeSneak; read in tickMovementInput. */
		private boolean bridgeSneakIntent;
		/** Body yaw applied while bridging; only used when bridgeBodyYawValid is set. */
		private float bridgeBodyYaw;
		private boolean bridgeBodyYawValid;
		/**
		 * Current break and its progress; a null breakPos means not breaking, which is what
		 * unpauses the stall and off-path counters.
		 */
		private class_2338 breakPos;
		private int breakTicks;
		private int requiredBreakTicks;
		private float toolSpeed = 1.0F;

		private CompanionActorController(CompanionEntity companion) {
			this.companion = companion;
		}

		@Override
		public void lookAt(Rotation rotation) {
			// Apply yaw to body and head at once and record the intended look for ray traces.
			companion.method_36456(rotation.getYaw());
			companion.method_5636(rotation.getYaw());
			companion.method_5847(rotation.getYaw());
			companion.method_36457(rotation.getPitch());
			companion.setBaritoneIntendedLook(rotation.getYaw(), rotation.getPitch());
		}

		@Override
		public void setMoveForward(boolean forced) {
			this.moveForward = forced;
		}

		@Override
		public void setMoveBack(boolean forced) {
			this.moveBack = forced;
		}

		@Override
		public void setMoveLeft(boolean forced) {
			this.moveLeft = forced;
		}

		@Override
		public void setMoveRight(boolean forced) {
			this.moveRight = forced;
		}

		@Override
		public void setJump(boolean forced) {
			this.jump = forced;
		}

		@Override
		public void setSneak(boolean forced) {
			// The sneak pose is shown only out of water, but the stored flag still drives downward
			// swimming in water.
			this.sneak = forced;
			companion.method_5660(forced && !companion.method_5799());
		}

		@Override
		public void setSprint(boolean forced) {
			this.sprint = forced;
			companion.method_5728(forced);
		}

		private void setSwimControlTarget(class_2338 target) {
			this.swimControlTarget = target;
		}

		private void setClimbUpIntent(boolean intent) {
			this.climbUpIntent = intent;
		}

		private void setClimbDownIntent(boolean intent) {
			this.climbDownIntent = intent;
		}

		private void setStepUpIntent(boolean intent) {
			this.stepUpIntent = intent;
		}

		private void setGapJumpIntent(boolean intent) {
			this.gapJumpIntent = intent;
		}

		private void setBridgeSneakIntent(boolean intent) {
			this.bridgeSneakIntent = intent;
		}

		private void setBridgeBodyYaw(float yaw, boolean valid) {
			this.bridgeBodyYaw = yaw;
			this.bridgeBodyYawValid = valid;
		}

		/**
		 * Starts breaking a block: equips the best tool and computes how many ticks the break takes.
		 * Returns false if the companion is climbing, the block may not be broken, or no tool can harvest it.
		 */
		@Override
		public boolean startBreaking(class_2338 pos, class_2350 side) {
			if (companion.method_6101() || !(companion.method_37908() instanceof class_3218 world)) {
				return false;
			}
			// A call for the position already being broken returns true without restarting
			// progress.
			if (!pos.equals(breakPos)) {
				if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
					int bdx = pos.method_10263() - companion.method_31477();
					int bdy = pos.method_10264() - companion.method_31478();
					int bdz = pos.method_10260() - companion.method_31479();
					String bdir = bdy < 0 ? "DOWN" : bdx == 0 && bdz == 0 ? "ABOVE" : "FRONT";
					CoreCompanionMod.LOGGER.info("[BreakAim] target {} off=({},{},{}) {} side={} freshLook={} intended=(y{},p{}) committed=(y{},p{})",
							pos, bdx, bdy, bdz, bdir, side, companion.hasFreshBaritoneIntendedLook(),
							Math.round(companion.getBaritoneIntendedYaw()), Math.round(companion.getBaritoneIntendedPitch()),
							Math.round(companion.method_36454()), Math.round(companion.method_36455()));
				}
				// Any earlier break ends first, clearing its progress stage and returning its
				// borrowed tool.
				stopBreaking();
				class_2680 state = world.method_8320(pos);
				float hardness = state.method_26214(world, pos);
				// The modify check, negative hardness and the hardness cap all refuse before any
				// tool is swapped.
				if (!world.method_8505(companion, pos) || hardness < 0.0F
						|| hardness > MAX_MINABLE_HARDNESS) {
					return false;
				}
				equipBestToolFor(state);
				class_1799 tool = companion.method_6047();
				// Refuses when the block needs a correct tool and the main-hand stack after the
				// swap is not one.
				if (!canHarvest(state, tool)) return false;
				// Zero-hardness blocks take a single tick.
				if (hardness == 0.0F) {
					breakPos = pos;
					breakTicks = 0;
					requiredBreakTicks = 1;
					companion.setMiningBlock(true);
					return true;
				}

				double miningSpeed = miningSpeedFor(tool, state, hardness);
				if (miningSpeed <= 0.0D) {
					return false;
				}
				breakPos = pos;
				breakTicks = 0;
				// Example: hardness 1.5 with a stack speed of 1 gives 1 / 1.5 / 30 = 0.0222 per
				// tick, so 45 ticks; a speed of 6 gives 0.133 per tick, 7.5 rounded up to 8 ticks.
				requiredBreakTicks = Math.max(1, (int) Math.ceil(1.0D / miningSpeed));
				companion.setMiningBlock(true);
			}
			return true;
		}

		/** @return true while the break is in progress or done, false if it could not start or failed. */
		@Override
		public boolean continueBreaking(class_2338 pos, class_2350 side) {
			if (!(companion.method_37908() instanceof class_3218 world)) return false;
			// A different position restarts through startBreaking, which ends the old break first.
			if (!pos.equals(breakPos) && !startBreaking(pos, side)) return false;

			class_2680 state = world.method_8320(pos);
			// A position that is already air counts as done.
			if (state.method_26215()) {
				stopBreaking();
				return true;
			}
			companion.method_5988().method_20248(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D);
			breakTicks++;
			// Swing the arm every ten ticks while mining.
			if (breakTicks % 10 == 1) companion.method_23667(class_1268.field_5808, true);
			// The progress stage climbs from 0 to 9 as ticks approach the requirement. Example: 45
			// required ticks at tick 9 gives 90 / 45 = stage 2.
			int stage = Math.min(9, breakTicks * 10 / requiredBreakTicks);
			world.method_8517(companion.method_5628(), pos, stage);

			if (breakTicks < requiredBreakTicks) return true;

			// The held stack is read again at completion; a failed break drops the progress and
			// returns false.
			class_1799 tool = companion.method_6047();
			if (!breakBlockWithTool(world, pos, state, tool)) {
				stopBreaking();
				return false;
			}
			// Marks the equipment inventory changed when a non-empty stack did the breaking.
			if (!tool.method_7960()) companion.getEquipmentInventory().method_5431();
			stopBreaking();
			return true;
		}

		/**
		 * The modify and harvest checks are repeated because the world or held stack may have
		 * changed over the mining ticks. State, block entity, companion and tool go to the block
		 * class's static handler before removal, and the tool's post-break hook runs only after a
		 * successful removal.
		 */
		private boolean breakBlockWithTool(class_3218 world, class_2338 pos, class_2680 state, class_1799 tool) {
			if (!world.method_8505(companion, pos)) return false;
			if (!canHarvest(state, tool)) return false;

			class_2586 blockEntity = world.method_8321(pos);
			class_2248.method_9511(state, world, pos, blockEntity, companion, tool);
			boolean broken = world.method_8651(pos, false, companion);
			if (!broken) return false;
			if (!tool.method_7960()) tool.method_7909().method_7879(tool, world, state, pos, companion);
			return true;
		}

		@Override
		public void stopBreaking() {
			// Sends stage -1 for the old position to clear its progress display, then returns any
			// borrowed tool; toolSpeed falls back to 1.
			if (breakPos != null && companion.method_37908() instanceof class_3218 world) {
				world.method_8517(companion.method_5628(), breakPos, -1);
			}
			restoreTool();
			breakPos = null;
			breakTicks = 0;
			requiredBreakTicks = 0;
			toolSpeed = 1.0F;
			companion.setMiningBlock(false);
		}

		/**
		 * Uses the hit block: toggles a door, trapdoor or gate there or nearby, uses a farm item, or places
		 * a block from the main hand, borrowing a throwaway block from the backpack if needed.
		 */
		@Override
		public boolean useBlock(class_1268 hand, class_3965 hit) {
			if (!(companion.method_37908() instanceof class_3218 world)) return false;
			class_2338 hitPos = hit.method_17777();
			if (toggleOpenableAt(world, hitPos) || toggleOpenableNear(world, hitPos)) return true;
			if (tryUseFarmItem(world, hit, companion.method_6047())) return true;
			// Reading the borrow slot before equipping tells whether this call made the throwaway
			// borrow; only such a borrow is undone when placement fails.
			int previousThrowawaySlot = companion.getBaritoneThrowawayBorrowSlot();
			if (!(companion.method_6047().method_7909() instanceof class_1747)) {
				equipThrowaway();
			}
			class_1799 stack = companion.method_6047();
			if (!(stack.method_7909() instanceof class_1747 blockItem)) return false;
			// The block goes into the neighbor on the hit side.
			class_2338 placePos = hit.method_17777().method_10093(hit.method_17780());
			boolean equippedThrowaway = previousThrowawaySlot < 0
					&& companion.getBaritoneThrowawayBorrowSlot() >= 0;
			if (!world.method_8505(companion, placePos)) {
				if (equippedThrowaway) restoreThrowaway();
				return false;
			}
			class_1269 result = blockItem.method_7712(new CompanionPlacementContext(companion, hand, stack, hit));
			if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
				CoreCompanionMod.LOGGER.info("[NativePlace] useBlock against {} side {} -> place {} : {}",
						hitPos, hit.method_17780(), placePos, result.method_23665() ? "OK" : "REJECTED");
			}
			if (!result.method_23665()) {
				if (equippedThrowaway) restoreThrowaway();
				return false;
			}
			companion.method_23667(hand, true);
			companion.markPlacedBlock();
			// An emptied borrowed stack is handed back at once; otherwise only the inventory is
			// marked changed.
			if (stack.method_7960() && companion.getBaritoneThrowawayBorrowSlot() >= 0) {
				// The borrowed throwaway stack is used up; give the original main-hand item back.
				restoreThrowaway();
			} else {
				companion.getEquipmentInventory().method_5431();
			}
			return true;
		}

		/**
		 * Four cases by hit face, hit block and held item: one of several seed items on top of one
		 * soil block, one item on top of another block, a facing block attached to the horizontal
		 * side of a third block, and aging a crop block. Each success sets the block with flag 3,
		 * uses one item and marks the equipment inventory changed.
		 */
		private boolean tryUseFarmItem(class_3218 world, class_3965 hit, class_1799 stack) {
			if (stack.method_7960()) return false;
			class_2338 hitPos = hit.method_17777();
			class_2680 hitState = world.method_8320(hitPos);
			class_2338 placePos = hitPos.method_10084();
			class_2680 cropState = null;
			// Plant the held item on its matching soil or block side, or grow a crop to full age.
			if (hit.method_17780() == class_2350.field_11036 && hitState.method_27852(class_2246.field_10362)
					&& world.method_8320(placePos).method_45474()) {
				if (stack.method_31574(class_1802.field_8317)) cropState = class_2246.field_10293.method_9564();
				else if (stack.method_31574(class_1802.field_8309)) cropState = class_2246.field_10341.method_9564();
				else if (stack.method_31574(class_1802.field_8179)) cropState = class_2246.field_10609.method_9564();
				else if (stack.method_31574(class_1802.field_8567)) cropState = class_2246.field_10247.method_9564();
				else if (stack.method_31574(class_1802.field_46250)) cropState = class_2246.field_46287.method_9564();
				else if (stack.method_31574(class_1802.field_46249)) cropState = class_2246.field_46286.method_9564();
			} else if (hit.method_17780() == class_2350.field_11036 && hitState.method_27852(class_2246.field_10114)
					&& world.method_8320(placePos).method_45474()) {
				if (stack.method_31574(class_1802.field_8790)) cropState = class_2246.field_9974.method_9564();
			} else if (stack.method_31574(class_1802.field_8116) && hit.method_17780().method_10166().method_10179()
					&& hitState.method_27852(class_2246.field_10306)
					&& world.method_8320(hitPos.method_10093(hit.method_17780())).method_45474()) {
				// The new block's facing is taken from the hit side, and it goes into the neighbor
				// on that side rather than on top.
				cropState = class_2246.field_10302.method_9564()
						.method_11657(class_2282.field_11177, hit.method_17780());
				placePos = hitPos.method_10093(hit.method_17780());
			} else if (stack.method_31574(class_1802.field_8324)
					&& hitState.method_26204() instanceof class_2302 cropBlock) {
				if (!world.method_8505(companion, hitPos)) return false;
				world.method_8652(hitPos, cropBlock.method_9828(cropBlock.method_9827()), 3);
				stack.method_7934(1);
				companion.getEquipmentInventory().method_5431();
				return true;
			}
			if (cropState == null) return false;
			// Both the modify check and the state's own position test must pass before anything is
			// set or consumed.
			if (!world.method_8505(companion, placePos) || !cropState.method_26184(world, placePos)) return false;
			world.method_8652(placePos, cropState, 3);
			CompanionBlockFeedback.emitPlace(world, placePos, cropState, companion);
			stack.method_7934(1);
			companion.getEquipmentInventory().method_5431();
			return true;
		}

		@Override
		public boolean useItem(class_1268 hand) {
			// Tries doors, trapdoors and gates around the companion first, then the water clutch
			// placement at the look target.
			if (!(companion.method_37908() instanceof class_3218 world)) return false;
			if (toggleOpenableNear(world, null)) return true;
			return companion.getActionController().waterClutch().placeAtLookTarget(world, companion);
		}

		private void tick(double requestedSpeed) {
			tickMovementInput(requestedSpeed);
		}

		/**
		 * Candidates are tried in a fixed order and only the first one within 5 blocks that
		 * actually toggles is changed; a preferred position and the blocks above and below it come
		 * first.
		 */
		private boolean toggleOpenableNear(class_3218 world, class_2338 preferred) {
			class_2350 facing = companion.method_5735();
			class_2338 feet = companion.method_24515();
			class_2338 ahead = feet.method_10093(facing);
			class_2338 eyeBlock = class_2338.method_49638(companion.method_33571());
			class_2338[] candidates = preferred == null
					? new class_2338[]{ahead, ahead.method_10084(), feet, feet.method_10084(), eyeBlock,
							eyeBlock.method_10093(facing)}
					: new class_2338[]{preferred, preferred.method_10084(), preferred.method_10074(), ahead,
							ahead.method_10084(), eyeBlock, eyeBlock.method_10093(facing)};
			for (class_2338 candidate : candidates) {
				if (candidate != null && candidate.method_19769(companion.method_19538(), 5.0D)
						&& toggleOpenableAt(world, candidate)) {
					return true;
				}
			}
			return false;
		}

		private boolean toggleOpenableAt(class_3218 world, class_2338 pos) {
			class_2680 state = world.method_8320(pos);
			// Only blocks with the open property that are loaded, modifiable and of the door,
			// trapdoor or gate classes are toggled; field_9973 is excluded even though it passes
			// the class test.
			if (!state.method_28498(class_2741.field_12537)) return false;
			if (!world.method_24794(pos) || !world.method_8505(companion, pos)) return false;

			class_2248 block = state.method_26204();
			if (block == class_2246.field_9973 || !(block instanceof class_2323
					|| block instanceof class_2533 || block instanceof class_2349)) {
				return false;
			}
			// The other half of a door is set to the same open value; if it cannot be modified,
			// neither half changes.
			class_2338 doorPartner = doorPartnerPos(state, pos);
			if (doorPartner != null && !world.method_8505(companion, doorPartner)) return false;

			boolean nowOpen = !state.method_11654(class_2741.field_12537);
			world.method_8652(pos, state.method_11657(class_2741.field_12537, nowOpen), 3);
			if (doorPartner != null) toggleDoorPartner(world, doorPartner, nowOpen);
			return true;
		}

		private class_2338 doorPartnerPos(class_2680 state, class_2338 pos) {
			// Returns the block above when the half property equals field_12607, otherwise the
			// block below; non-doors have no partner.
			if (!(state.method_26204() instanceof class_2323) || !state.method_28498(class_2741.field_12533)) return null;
			return state.method_11654(class_2741.field_12533) == class_2756.field_12607
					? pos.method_10084() : pos.method_10074();
		}

		private void toggleDoorPartner(class_3218 world, class_2338 pos, boolean open) {
			class_2680 state = world.method_8320(pos);
			if (!(state.method_26204() instanceof class_2323) || !state.method_28498(class_2741.field_12537)
					|| !world.method_8505(companion, pos)) return;
			world.method_8652(pos, state.method_11657(class_2741.field_12537, open), 3);
		}

		@Override
		public double reachDistance() {
			return REACH_DISTANCE;
		}

		@Override
		public void clearInput() {
			// Resets every key, the swim target and the sneak pose, and returns a borrowed
			// throwaway unless the companion marks it hot; the intents are set again by
			// BaritoneRun before the next tick.
			moveForward = false;
			moveBack = false;
			moveLeft = false;
			moveRight = false;
			jump = false;
			sneak = false;
			sprint = false;
			swimControlTarget = null;
			companion.method_5660(false);
			companion.clearBaritoneMovement();
			if (!companion.isThrowawayHot()) restoreThrowaway();
		}

		@Override
		public void equipBestToolFor(class_2680 state) {
			// While the owner has the inventory open nothing is swapped and only the current main
			// hand's speed is used.
			if (companion.isOwnerInventoryOpen()) {
				toolSpeed = Math.max(1.0F, companion.method_6047().method_7924(state));
				return;
			}
			// An existing tool borrow is kept as is; a throwaway borrow is returned first, so at
			// most one borrow is active.
			if (companion.getBaritoneToolBorrowSlot() >= 0) return;
			companion.restoreBaritoneThrowawayBorrow();
			class_1799 mainHand = companion.method_6047();
			class_1799 bestStack = mainHand;
			int bestSlot = -1;
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				class_1799 stack = companion.getBackpackInventory().method_5438(i);
				if (stack.method_7960()) continue;
				// The main-hand stack is the baseline, so a backpack stack is borrowed only when
				// it beats the main hand.
				if (isBetterMiningTool(stack, bestStack, state)) {
					bestStack = stack;
					bestSlot = i;
				}
			}
			if (bestSlot >= 0) {
				// Copies of the backpack tool and the old main hand trade places, and the slot is
				// recorded so restoreBaritoneToolBorrow can undo the swap.
				class_1799 toolFromBackpack = companion.getBackpackInventory().method_5438(bestSlot).method_7972();
				class_1799 previousMainHand = mainHand.method_7972();
				setMainHandStack(toolFromBackpack);
				companion.getBackpackInventory().method_5447(bestSlot, previousMainHand);
				companion.setBaritoneToolBorrowSlot(bestSlot);
			}
			// toolSpeed is never below 1.
			toolSpeed = Math.max(1.0F, bestStack.method_7924(state));
		}

		/**
		 * A stack that can harvest the block beats one that cannot regardless of speed; otherwise
		 * the higher speed wins, and a tie keeps the current stack.
		 */
		private static boolean isBetterMiningTool(class_1799 candidate, class_1799 current, class_2680 state) {
			boolean candidateHarvests = canHarvest(state, candidate);
			boolean currentHarvests = canHarvest(state, current);
			if (candidateHarvests != currentHarvests) return candidateHarvests;
			return candidate.method_7924(state) > current.method_7924(state);
		}

		/**
		 * Blocks that do not need a correct tool can be harvested with anything, including an
		 * empty hand.
		 */
		private static boolean canHarvest(class_2680 state, class_1799 stack) {
			return !state.method_29291()
					|| (!stack.method_7960() && stack.method_7951(state));
		}

		/**
		 * Fraction of the block broken per tick; -1 marks zero hardness or no harvest, which
		 * startBreaking treats as a refusal.
		 */
		private static double miningSpeedFor(class_1799 stack, class_2680 state, float hardness) {
			if (hardness <= 0.0F) return -1.0D;
			if (!canHarvest(state, stack)) return -1.0D;
			float speed = stack.method_7924(state) / hardness;
			return speed / 30.0D;
		}

		private boolean isBreaking() {
			return breakPos != null;
		}

		/**
		 * Letters in the fixed order F B L R J N S, or '-' when no key is set.
		 */
		private String debugInput() {
			StringBuilder input = new StringBuilder();
			if (moveForward) input.append('F');
			if (moveBack) input.append('B');
			if (moveLeft) input.append('L');
			if (moveRight) input.append('R');
			if (jump) input.append('J');
			if (sneak) input.append('N');
			if (sprint) input.append('S');
			if (input.isEmpty()) input.append('-');
			return input.toString();
		}

		private String debugBreak() {
			if (breakPos == null) return "break=none";
			return "break=" + CompanionBaritoneDebugLog.format(breakPos)
					+ " " + breakTicks + "/" + Math.max(1, requiredBreakTicks);
		}

		/**
		 * The lowest throwaway score wins and ties keep the earliest slot; a slot is chosen only
		 * with a score below Integer.MAX_VALUE, so -1 means none scored lower.
		 */
		private int findThrowawayBackpackSlot() {
			int bestSlot = -1;
			int bestScore = Integer.MAX_VALUE;
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				class_1799 stack = companion.getBackpackInventory().method_5438(i);
				int score = CompanionInventoryIntentService.throwawayScore(companion, stack);
				if (score < bestScore) {
					bestScore = score;
					bestSlot = i;
				}
			}
			return bestSlot;
		}

		private void equipThrowaway() {
			// Leave the main hand alone while the owner has the inventory open.
			if (companion.isOwnerInventoryOpen()) return;
			// One throwaway borrow at a time, and a tool borrow is returned before taking one.
			if (companion.getBaritoneThrowawayBorrowSlot() >= 0) return;
			companion.restoreBaritoneToolBorrow();
			int slot = findThrowawayBackpackSlot();
			if (slot < 0) return;
			// The backpack slot receives the old main hand, and the slot is recorded for
			// restoreBaritoneThrowawayBorrow.
			class_1799 mainHand = companion.method_6047().method_7972();
			class_1799 throwaway = companion.getBackpackInventory().method_5438(slot).method_7972();
			setMainHandStack(throwaway);
			companion.getBackpackInventory().method_5447(slot, mainHand);
			companion.setBaritoneThrowawayBorrowSlot(slot);
		}

		private void restoreThrowaway() {
			companion.restoreBaritoneThrowawayBorrow();
		}

		private void tickMovementInput(double requestedSpeed) {
			float forward = (float) ((moveForward ? 1.0D : 0.0D) - (moveBack ? 1.0D : 0.0D));
			// While bridging, keep moving forward unless Baritone asked to move back.
			if (bridgeSneakIntent && forward <= 0.0F && !moveBack) forward = 1.0F;
			float left = (float) ((moveLeft ? 1.0D : 0.0D) - (moveRight ? 1.0D : 0.0D));
			// Jump means swim up, except while bridging.
			boolean swimUp = jump && !bridgeSneakIntent;
			boolean swimDown = sneak;
			// In water with a target, the Y error to the target block's middle picks the direction
			// with a 0.28 dead band. Example: row 62 gives 62.5; at Y 62.1 the error is 0.4, so
			// swim up; at Y 62.3 the error is 0.2 and the key-based choice stays.
			if (companion.method_5799() && swimControlTarget != null) {
				double targetY = swimControlTarget.method_10264() + 0.5D;
				double yError = targetY - companion.method_23318();
				if (yError > 0.28D) {
					swimUp = true;
					swimDown = false;
				} else if (yError < -0.28D) {
					swimDown = true;
					swimUp = false;
				}
			}
			// The bridge guard is only set out of water.
			companion.setBaritoneBridgeGuard(bridgeSneakIntent && !companion.method_5799());
			// Sneaking on land scales both axes to 30 percent.
			if (sneak && !companion.method_5799()) {
				forward *= 0.3F;
				left *= 0.3F;
				companion.method_5660(true);
			}
			// Climb, step-up and gap-jump intents all count as upward input.
			boolean upInput = climbUpIntent || stepUpIntent || gapJumpIntent
					|| swimUp && !climbDownIntent;
			// Gap jumps are made sprinting.
			boolean sprintInput = sprint || gapJumpIntent;
			// Climbing down cancels swim-up but not the climb, step-up or gap-jump intents; the
			// combined input is handed to the companion with the fixed base walk speed of 0.1.
			companion.setBaritoneMovement(
					forward,
					left,
					sprintInput,
					upInput,
					swimDown || climbDownIntent,
					(float) BASE_WALK_SPEED
			);
			// While bridging, turn the body toward the bridge node.
			if (bridgeBodyYawValid) {
				companion.method_36456(bridgeBodyYaw);
				companion.method_5636(bridgeBodyYaw);
			}
			// Debug log of the movement input and look target while any movement input is active.
			if (CoreCompanionMod.config().baritonePathDebugEnabled()
					&& (jump || sneak || bridgeSneakIntent || moveBack || moveForward)) {
				class_239 look = companion.hasFreshBaritoneIntendedLook()
						? RayTraceUtils.rayTraceTowards(companion,
								new Rotation(companion.getBaritoneIntendedYaw(), companion.getBaritoneIntendedPitch()), REACH_DISTANCE)
						: companion.method_5745(REACH_DISTANCE, 1.0F, false);
				String lookStr = look instanceof class_3965 bh
						? String.valueOf(bh.method_17777()) + " " + String.valueOf(bh.method_17780())
						: look.method_17783().toString();
				CoreCompanionMod.LOGGER.info("[NativeGate] pos=({},{},{}) ground={} fwd={} left={} moveB={} moveF={} bridgeIntent={} bridgeYaw={} bodyYaw={} crouchPose={} jump={} sneak={} look={}",
						String.format("%.2f", companion.method_23317()), String.format("%.2f", companion.method_23318()), String.format("%.2f", companion.method_23321()),
						companion.method_24828(), String.format("%.2f", forward), String.format("%.2f", left),
						moveBack, moveForward, bridgeSneakIntent, bridgeBodyYawValid, String.format("%.1f", companion.method_43078()),
						companion.method_18276(), jump, sneak, lookStr);
			}
		}

		private void restoreTool() {
			companion.restoreBaritoneToolBorrow();
		}

		/**
		 * A null stack becomes the empty stack; the equipment inventory is marked changed after
		 * the write.
		 */
		private void setMainHandStack(class_1799 stack) {
			companion.getEquipmentInventory().method_5447(EQUIPMENT_MAIN_HAND_SLOT,
					stack == null ? class_1799.field_8037 : stack);
			companion.getEquipmentInventory().method_5431();
		}
	}

	/** Placement context that takes facing and rotation from the companion instead of a player. */
	private static final class CompanionPlacementContext extends class_1750 {
		private final CompanionEntity companion;

		private CompanionPlacementContext(CompanionEntity companion, class_1268 hand,
				class_1799 stack, class_3965 hit) {
			// No player is given; the overrides below answer the facing questions from the
			// companion's own rotation.
			super(companion.method_37908(), null, hand, stack, hit);
			this.companion = companion;
		}

		@Override
		public class_2350 method_8042() {
			return companion.method_5735();
		}

		@Override
		public float method_8044() {
			return companion.method_36454();
		}

		@Override
		public class_2350 method_7715() {
			return class_2350.method_58251(companion.method_5828(1.0F));
		}

		@Override
		public class_2350 method_32760() {
			// Negative pitch gives field_11036, any other pitch field_11033.
			return companion.method_36455() < 0.0F ? class_2350.field_11036 : class_2350.field_11033;
		}

		@Override
		public class_2350[] method_7718() {
			return class_2350.method_10159(companion);
		}
	}

	/**
	 * Sprinting is always reported as possible, a water bucket counts in the main hand or anywhere
	 * in the backpack, and two enchantment levels are read from one equipment slot.
	 */
	private record CompanionActorCapabilities(CompanionEntity companion, IActorInventory inventory)
			implements IActorCapabilities {
		@Override
		public boolean canSprint() {
			return true;
		}

		@Override
		public boolean hasWaterBucket() {
			if (companion.method_6047().method_31574(class_1802.field_8705)) return true;
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				if (companion.getBackpackInventory().method_5438(i).method_31574(class_1802.field_8705)) return true;
			}
			return false;
		}

		@Override
		public int frostWalkerLevel() {
			return enchantLevel(companion, class_1304.field_6166, class_1893.field_9122);
		}

		@Override
		public double waterMovementEfficiency() {
			int level = enchantLevel(companion, class_1304.field_6166, class_1893.field_9128);
			// Example: level 2 gives 0.667; level 3 or higher gives 1.0.
			return level == 0 ? 0.0D : Math.min(1.0D, level / 3.0D);
		}

		private static int enchantLevel(
				CompanionEntity entity,
				class_1304 slot,
				class_5321<class_1887> key
		) {
			// Reads the stack's enchantment component with a default and returns the level of the
			// first entry matching the key, or 0.
			class_1799 stack = entity.method_6118(slot);
			if (stack.method_7960()) {
				return 0;
			}
			class_9304 enchants = stack.method_58695(
					class_9334.field_49633,
					class_9304.field_49385
			);
			for (Object2IntMap.Entry<class_6880<class_1887>> entry : enchants.method_57539()) {
				if (entry.getKey().method_40225(key)) {
					return entry.getIntValue();
				}
			}
			return 0;
		}
	}

	private record CompanionActorContext(CompanionEntity companion) implements IActorContext {
		/**
		 * Same 4.5 reach as the controller.
		 */
		private static final double ACTOR_REACH_DISTANCE = 4.5D;

		@Override
		public class_1937 world() {
			return companion.method_37908();
		}

		@Override
		public IWorldData worldData() {
			// No world data is given to Baritone.
			return null;
		}

		@Override
		public class_1309 actor() {
			return companion;
		}

		@Override
		public BetterBlockPos actorFeet() {
			// When the block at the feet is a slab, report the block above it.
			BetterBlockPos feet = new BetterBlockPos(
					companion.method_23317(),
					companion.method_23318() + 0.1251D,
					companion.method_23321()
			);
			// Feet are sampled 0.1251 above the position's Y; a NullPointerException during the
			// lookup falls back to the unadjusted feet.
			try {
				class_2680 state = companion.method_37908().method_8320(feet);
				if (state.method_26204() instanceof class_2482) {
					return feet.above();
				}
				return feet;
			} catch (NullPointerException ignored) {
				return feet;
			}
		}

		@Override
		public class_243 actorFeetAsVec() {
			return companion.method_19538();
		}

		@Override
		public class_243 actorHead() {
			return companion.method_33571();
		}

		@Override
		public class_243 actorMotion() {
			return companion.method_18798();
		}

		@Override
		public BetterBlockPos viewerPos() {
			return actorFeet();
		}

		@Override
		public Rotation actorRotations() {
			return new Rotation(companion.method_36454(), companion.method_36455());
		}

		@Override
		public class_239 objectMouseOver() {
			// A fresh intended look set by lookAt is ray traced instead of the committed rotation,
			// so Baritone's own aim decides the hit while it is fresh.
			if (companion.hasFreshBaritoneIntendedLook()) {
				return RayTraceUtils.rayTraceTowards(
						companion,
						new Rotation(companion.getBaritoneIntendedYaw(), companion.getBaritoneIntendedPitch()),
						ACTOR_REACH_DISTANCE
				);
			}
			return companion.method_5745(ACTOR_REACH_DISTANCE, 1.0F, false);
		}

		@Override
		public Optional<class_2338> getSelectedBlock() {
			class_239 hit = objectMouseOver();
			// Only block hits count as a selected block.
			if (hit.method_17783() == class_239.class_240.field_1332 && hit instanceof class_3965 blockHit) {
				return Optional.of(blockHit.method_17777());
			}
			return Optional.empty();
		}

		@Override
		public boolean isLookingAt(class_2338 pos) {
			return getSelectedBlock().filter(pos::equals).isPresent();
		}
	}

	private record CompanionActorInventory(CompanionEntity companion) implements IActorInventory {
		/**
		 * Baritone slot numbering: 0 is the main hand and slot n is backpack slot n-1.
		 */
		private static final int MAIN_HAND_SLOT = 0;
		private static final int EQUIPMENT_MAIN_HAND_SLOT = 4;

		@Override
		public class_1799 selectedStack() {
			return companion.method_6047();
		}

		@Override
		public boolean selectSlot(int slot) {
			if (slot == MAIN_HAND_SLOT) {
				// Selecting slot 0 just returns any borrowed items to the backpack.
				companion.restoreBaritoneMainHandBorrows();
				return true;
			}

			int backpackSlot = slot - 1;
			if (backpackSlot < 0 || backpackSlot >= companion.getBackpackInventory().method_5439()) {
				return false;
			}

			// The wanted stack is copied before borrows are returned, because returning them can
			// change backpack contents; it is then searched for again by match.
			class_1799 wanted = companion.getBackpackInventory().method_5438(backpackSlot).method_7972();
			companion.restoreBaritoneMainHandBorrows();
			if (wanted.method_7960()) {
				return false;
			}
			if (class_1799.method_31577(companion.method_6047(), wanted)) {
				return true;
			}

			int targetSlot = backpackSlot;
			if (!class_1799.method_31577(companion.getBackpackInventory().method_5438(targetSlot), wanted)) {
				targetSlot = -1;
				for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
					if (class_1799.method_31577(companion.getBackpackInventory().method_5438(i), wanted)) {
						targetSlot = i;
						break;
					}
				}
				if (targetSlot < 0) {
					return false;
				}
			}

			// The matching backpack stack and the old main hand trade places, and both inventories
			// are marked changed.
			class_1799 previousMainHand = companion.method_6047().method_7972();
			companion.getEquipmentInventory().method_5447(
					EQUIPMENT_MAIN_HAND_SLOT,
					companion.getBackpackInventory().method_5438(targetSlot).method_7972()
			);
			companion.getBackpackInventory().method_5447(targetSlot, previousMainHand);
			companion.getEquipmentInventory().method_5431();
			companion.getBackpackInventory().method_5431();
			return true;
		}

		@Override
		public OptionalInt bestToolSlot(class_2680 state) {
			float bestSpeed = companion.method_6047().method_7924(state);
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				class_1799 stack = companion.getBackpackInventory().method_5438(i);
				if (!stack.method_7960()) {
					bestSpeed = Math.max(bestSpeed, stack.method_7924(state));
				}
			}
			// Reports slot 0 whenever any stack beats speed 1, since tools reach the main hand
			// through equipBestToolFor during breaking rather than through a slot switch.
			return bestSpeed > 1.0F ? OptionalInt.of(MAIN_HAND_SLOT) : OptionalInt.empty();
		}

		@Override
		public double miningSpeed(class_2680 state) {
			float hardness = state.method_26214(companion.method_37908(), companion.method_24515());
			double bestSpeed = CompanionActorController.miningSpeedFor(
					companion.method_6047(),
					state,
					hardness
			);
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				class_1799 stack = companion.getBackpackInventory().method_5438(i);
				if (!stack.method_7960()) {
					bestSpeed = Math.max(
							bestSpeed,
							CompanionActorController.miningSpeedFor(stack, state, hardness)
					);
				}
			}
			// Best per-tick fraction over the main hand and every non-empty backpack stack; -1
			// when none of them can mine it.
			return bestSpeed;
		}

		@Override
		public OptionalInt throwawayBlockSlot() {
			// Also reports slot 0 when any backpack stack qualifies; useBlock's equipThrowaway
			// moves the best one into the hand.
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				class_1799 stack = companion.getBackpackInventory().method_5438(i);
				if (CompanionInventoryIntentService.isThrowawayCandidate(companion, stack)) {
					return OptionalInt.of(MAIN_HAND_SLOT);
				}
			}
			return OptionalInt.empty();
		}

		@Override
		public boolean hasItem(Predicate<? super class_1799> desired) {
			if (desired.test(companion.method_6047())) return true;
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				if (desired.test(companion.getBackpackInventory().method_5438(i))) return true;
			}
			return false;
		}

		/** Swaps the first backpack stack matching the predicate into the main hand. */
		@Override
		public boolean selectItem(Predicate<? super class_1799> desired) {
			// Borrows are returned first so the main hand holds the companion's own item before it
			// is tested.
			companion.restoreBaritoneMainHandBorrows();
			if (desired.test(companion.method_6047())) return true;
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				class_1799 stack = companion.getBackpackInventory().method_5438(i);
				if (desired.test(stack)) {
					class_1799 previousMainHand = companion.method_6047().method_7972();
					companion.getEquipmentInventory().method_5447(EQUIPMENT_MAIN_HAND_SLOT, stack.method_7972());
					companion.getBackpackInventory().method_5447(i, previousMainHand);
					companion.getEquipmentInventory().method_5431();
					companion.getBackpackInventory().method_5431();
					return true;
				}
			}
			return false;
		}

		@Override
		public int countItems(Predicate<? super class_1799> desired) {
			int count = 0;
			class_1799 mainHand = companion.method_6047();
			// Counts whole stack sizes of the main hand and every matching backpack stack.
			if (desired.test(mainHand)) count += mainHand.method_7947();
			for (int i = 0; i < companion.getBackpackInventory().method_5439(); i++) {
				class_1799 stack = companion.getBackpackInventory().method_5438(i);
				if (desired.test(stack)) count += stack.method_7947();
			}
			return count;
		}

		@Override
		public boolean hasSpaceFor(class_1799 stack) {
			// Room exists in any empty slot or in a matching stack below both its own maximum and
			// the inventory's limit for it.
			for (int index = 0; index < companion.getBackpackInventory().method_5439(); index++) {
				class_1799 existing = companion.getBackpackInventory().method_5438(index);
				if (existing.method_7960()) return true;
				if (class_1799.method_31577(existing, stack) && existing.method_7947()
						< Math.min(existing.method_7914(),
						companion.getBackpackInventory().method_58350(existing))) return true;
			}
			return false;
		}

		@Override
		public List<class_1799> itemStacks() {
			// Main hand first, then backpack slots in order, matching selectSlot's numbering.
			List<class_1799> stacks = new ArrayList<>();
			stacks.add(companion.method_6047());
			for (int index = 0; index < companion.getBackpackInventory().method_5439(); index++) {
				stacks.add(companion.getBackpackInventory().method_5438(index));
			}
			return stacks;
		}
	}
}
