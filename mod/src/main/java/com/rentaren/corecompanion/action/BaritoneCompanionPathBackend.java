/*
 * Moves a companion entity with the Baritone planner. Each companion gets its own planner instance
 * for ordinary goals and another for schematic builds, and "safely" requested moves go through the
 * vanilla navigator instead. Callers issue a start request and then poll isIdle or
 * tickSchematicBuild each tick. Each poll advances the run once, stores a PathStatus in
 * lastStatuses, and drops the run once it is reached, unreachable or stuck. All runs share the
 * process-wide Baritone settings: a reference count captures them before the first run and
 * restores them after the last, while every tick rewrites break/place policy, hazard avoidance and
 * the actor toggles. Nested classes adapt the companion's world, look, inventory and inputs to
 * Baritone's actor interfaces, and per-tick heuristics add climb, step-up, gap-jump, bridge-sneak
 * and swim intents on top of the planned path.
 */
package com.rentaren.corecompanion.action;

import baritone.Baritone;
import baritone.api.actor.IActorCapabilities;
import baritone.api.actor.IActorContext;
import baritone.api.actor.IActorController;
import baritone.api.actor.IActorInventory;
import baritone.api.actor.PlannedStep;
import baritone.api.cache.IWorldData;
import baritone.api.event.events.TickEvent;
import baritone.api.event.events.type.EventState;
import baritone.api.pathing.calc.IPath;
import baritone.api.pathing.goals.Goal;
import baritone.api.pathing.goals.GoalBlock;
import baritone.api.pathing.goals.GoalNear;
import baritone.api.pathing.movement.IMovement;
import baritone.api.schematic.ISchematic;
import baritone.api.utils.BetterBlockPos;
import baritone.api.utils.RayTraceUtils;
import baritone.api.utils.Rotation;
import baritone.pathing.movement.movements.MovementParkour;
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
import java.util.function.BiFunction;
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

/**
 * Keeps per-companion run state in four maps and turns the interface's movement requests into
 * Baritone runs, vanilla navigator walks or builder runs. Every public method works only on the
 * entries for the companion it is given.
 */
public final class BaritoneCompanionPathBackend implements CompanionPathBackend {

    /**
     * Radius for the near goal used by non-exact moves, so the planner may finish on any block
     * within one of the target.
     */
    private static final int GOAL_RANGE = 1;

    /**
     * A non-exact run counts as reached when the companion is within 1.2 blocks of the target
     * block's centre, because 1.2² = 1.44. The distance is measured in three dimensions, so height
     * counts too.
     */
    private static final double WAYPOINT_REACHED_DISTANCE_SQUARED = 1.44D;

    /**
     * A run is stalled after 60 ticks (three seconds at 20 ticks per second) in which the
     * companion stays closer than 0.2 blocks to its last sample point, since 0.2² = 0.04.
     */
    private static final int STUCK_THRESHOLD_TICKS = 60;
    private static final double STUCK_PROGRESS_EPSILON_SQUARED = 0.04D;
    /**
     * Recovery and vertical-aim breaks only consider blocks whose centre is closer than 4.5
     * blocks, since 4.5² = 20.25. This matches the controller's reach distance.
     */
    private static final double STUCK_RECOVERY_REACH_SQUARED = 20.25D;
    /**
     * Each of the four replan counters (stall, off-path, invalidation, hazard) allows three
     * replans. Counters 0, 1 and 2 pass, and the request that sees 3 fails and leads to STUCK.
     */
    private static final int MAX_REPLAN_ATTEMPTS = 3;
    /**
     * Number of path nodes, counted from the executor's index, whose feet and head blocks are
     * watched for turning solid.
     */
    private static final int PATH_VALIDATION_LOOKAHEAD = 12;
    /**
     * Number of nodes, starting one past the current index, checked for hazard blocks at feet,
     * head or support.
     */
    private static final int HAZARD_VALIDATION_LOOKAHEAD = 10;
    /**
     * Off-path detection checks the next 8 nodes. It asks for a replan once the nearest of them
     * has been farther than 2.75 blocks (2.75² = 7.5625) for 8 ticks in a row.
     */
    private static final int OFF_PATH_LOOKAHEAD = 8;
    private static final int OFF_PATH_REPLAN_TICKS = 8;
    private static final double OFF_PATH_REPLAN_DISTANCE_SQUARED = 7.5625D;
    /**
     * Caps on one overlay packet: at most 160 path nodes, and at most 64 entries each for queued
     * breaks and queued placements.
     */
    private static final int PATH_SYNC_MAX_PATH_POSITIONS = 160;
    private static final int PATH_SYNC_MAX_BLOCK_ACTIONS = 64;

    /**
     * Block types forced into Baritone's avoid list on every tick of any run. isHazardAt checks
     * the same five types, plus a fluid tag, on the upcoming path.
     */
    private static final List<class_2248> BARITONE_HARD_HAZARD_BLOCKS = List.of(
            class_2246.field_10164,
            class_2246.field_27098,
            class_2246.field_10092,
            class_2246.field_17350,
            class_2246.field_23860
    );

    /**
     * Block types removed from the avoid list on every tick, so the planner never treats them as
     * forbidden while a run holds the settings.
     */
    private static final List<class_2248> BARITONE_CLEARABLE_FIRE_BLOCKS = List.of(
            class_2246.field_10036,
            class_2246.field_22089
    );

    /**
     * The maps are synchronized and weakly keyed, so holding a run here does not keep a discarded
     * entity reachable. startMovingTo drops any safe walk and startSafeVanillaRun drops any
     * Baritone run, so those two never coexist for one companion.
     */
    private final Map<CompanionEntity, BaritoneRun> pathRuns = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<CompanionEntity, SafeVanillaRun> safeVanillaRuns = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<CompanionEntity, PathStatus> lastStatuses = Collections.synchronizedMap(new WeakHashMap<>());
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
        // Null overrides mean breaking and placing follow the config toggles, which are re-read on
        // every tick of the run.
        this.startMovingTo(companion, target, speed, false, null, null);
    }

    @Override
    public void startMovingExactlyTo(CompanionEntity companion, class_2338 target, double speed) {
        // Same as the plain move, but with an exact block goal instead of the one-block near goal.
        this.startMovingTo(companion, target, speed, true, null, null);
    }

    @Override
    public void startMovingToWithoutBreaking(CompanionEntity companion, class_2338 target, double speed) {
        // Breaking is forced off. Placing still follows the config.
        this.startMovingTo(companion, target, speed, false, false, null);
    }

    @Override
    public void startMovingToBuilding(CompanionEntity companion, class_2338 target, double speed) {
        // Breaking is forced off and placing forced on for the whole run, whatever the config
        // says.
        this.startMovingTo(companion, target, speed, false, false, true);
    }

    @Override
    public void startMovingSafelyTo(CompanionEntity companion, class_2338 target, double speed) {
        // Safe moves bypass Baritone entirely and hand the target to the vanilla navigator.
        this.startSafeVanillaRun(companion, target, speed, false);
    }

    @Override
    public void startMovingExactlySafelyTo(CompanionEntity companion, class_2338 target, double speed) {
        this.startSafeVanillaRun(companion, target, speed, true);
    }

    private void startMovingTo(CompanionEntity companion, class_2338 target, double speed, boolean exactGoal,
                               Boolean allowBreakOverride, Boolean allowPlaceOverride) {
        // Shared entry for every Baritone move. A repeat of the same request only advances the
        // existing run, a changed request retargets it, and only the first call builds a new run.
        // Example: feet at y=64 and target at y=66 gives 66 > 65, so the goal becomes exact even
        // when the caller asked for a near goal.
        this.safeVanillaRuns.remove(companion);
        // Goals more than one block above the feet are pinned to the exact block.
        boolean useExactGoal = exactGoal || target.method_10264() > companion.method_31478() + 1;

        // Same target, goal kind and overrides means the current plan is kept. Overrides are
        // compared with Objects.equals, so null (follow config) differs from an explicit false and
        // causes a retarget.
        BaritoneRun current = this.pathRuns.get(companion);
        if (current != null && current.targets(target, useExactGoal, allowBreakOverride, allowPlaceOverride)) {
            // A new speed is taken without replanning, because speed only scales the controller's
            // movement input.
            current.speed = speed;
            PathStatus status = current.tick();
            this.lastStatuses.put(companion, status);
            // Terminal statuses stop the run here, which releases its settings hold. The next call
            // for this companion then builds a fresh run.
            if (status == PathStatus.REACHED || status == PathStatus.UNREACHABLE || status == PathStatus.STUCK) {
                current.stop();
                this.pathRuns.remove(companion);
            }
            return;
        }

        if (current != null) {
            // A changed request reuses the existing Baritone instance. retarget resets the
            // counters and sets the new goal, so no second settings hold is taken.
            current.retarget(target, useExactGoal, speed, allowBreakOverride, allowPlaceOverride);
            PathStatus status = current.tick();
            this.lastStatuses.put(companion, status);
            if (status == PathStatus.REACHED || status == PathStatus.UNREACHABLE || status == PathStatus.STUCK) {
                current.stop();
                this.pathRuns.remove(companion);
            }
            return;
        }

        // The run is stored before start() so the catch block can remove it. RuntimeException and
        // LinkageError, such as a Baritone class failing to link, leave the companion halted and
        // reported UNREACHABLE.
        BaritoneRun run = null;
        try {
            run = new BaritoneRun(companion, target, speed, useExactGoal, allowBreakOverride, allowPlaceOverride);
            this.pathRuns.put(companion, run);
            run.start();
            this.lastStatuses.put(companion, PathStatus.PATHING);
        } catch (RuntimeException | LinkageError e) {
            this.pathRuns.remove(companion);
            // run is still null when the constructor threw, and the constructor then releases its
            // own settings hold. Only a fully built run needs stop().
            if (run != null) run.stop();
            companion.method_5942().method_6340();
            companion.clearBaritoneMovement();
            this.lastStatuses.put(companion, PathStatus.UNREACHABLE);
        }
    }

    /**
     * Stops any Baritone run first so its settings hold is released, then walks with the vanilla
     * navigator. Progress is judged later by tickSafeVanillaRun, reached through isIdle.
     */
    private void startSafeVanillaRun(CompanionEntity companion, class_2338 target, double speed, boolean exactGoal) {
        BaritoneRun currentBaritoneRun = this.pathRuns.remove(companion);
        if (currentBaritoneRun != null) {
            currentBaritoneRun.stop();
        }
        SafeVanillaRun currentSafeRun = this.safeVanillaRuns.get(companion);
        // The navigator is re-issued unless the same target and goal kind are active and the
        // navigator is still busy. A finished or changed walk restarts from scratch.
        if (currentSafeRun != null && currentSafeRun.targets(target, exactGoal)
                && !companion.method_5942().method_6357()) {
            // The same walk is still in progress.
            this.lastStatuses.put(companion, PathStatus.PATHING);
            return;
        }
        companion.clearBaritoneMovement();
        // Aims at the horizontal centre of the block (x + 0.5, z + 0.5) at the block's base
        // height.
        companion.method_5942().method_6337(target.method_10263() + 0.5D, target.method_10264(), target.method_10260() + 0.5D, speed);
        this.safeVanillaRuns.put(companion, new SafeVanillaRun(target, exactGoal));
        this.lastStatuses.put(companion, PathStatus.PATHING);
    }

    @Override
    public boolean isIdle(CompanionEntity companion) {
        // Polling this method is what advances a run. A safe walk is checked, a Baritone run is
        // ticked once, and a companion with neither counts as idle.
        SafeVanillaRun safeRun = this.safeVanillaRuns.get(companion);
        if (safeRun != null) {
            return this.tickSafeVanillaRun(companion, safeRun);
        }
        BaritoneRun run = this.pathRuns.get(companion);
        if (run == null) {
            return true;
        }

        // tick() is guarded by entity age, so a second poll in the same game tick returns the
        // cached status without stepping the planner again.
        PathStatus status = run.tick();
        this.lastStatuses.put(companion, status);
        // A finished run is stopped and removed before returning true, so the next poll finds no
        // run and reports idle straight away.
        if (status == PathStatus.REACHED || status == PathStatus.UNREACHABLE || status == PathStatus.STUCK) {
            run.stop();
            this.pathRuns.remove(companion);
            return true;
        }
        return false;
    }

    // Drain check for a safe-mode walk issued through the vanilla navigator.
    private boolean tickSafeVanillaRun(CompanionEntity companion, SafeVanillaRun run) {
        // Arrival is checked before navigator idleness, so a walk that arrives on the tick the
        // navigator finishes reports REACHED rather than STUCK.
        if (run.reached(companion)) {
            this.safeVanillaRuns.remove(companion);
            companion.method_5942().method_6340();
            this.lastStatuses.put(companion, PathStatus.REACHED);
            return true;
        }
        if (companion.method_5942().method_6357()) {
            // Navigator stopped without reaching the goal.
            this.safeVanillaRuns.remove(companion);
            this.lastStatuses.put(companion, PathStatus.STUCK);
            return true;
        }
        this.lastStatuses.put(companion, PathStatus.PATHING);
        return false;
    }

    @Override
    public void stop(CompanionEntity companion) {
        // Cancels every kind of run for the companion, including a schematic build. With nothing
        // running it only resets the status to IDLE and stops the navigator.
        this.safeVanillaRuns.remove(companion);
        this.stopSchematicBuild(companion);
        BaritoneRun run = this.pathRuns.remove(companion);
        if (run != null) {
            run.stop();
        }
        this.lastStatuses.put(companion, PathStatus.IDLE);
        companion.method_5942().method_6340();
    }

    @Override
    public boolean startSchematicBuild(CompanionEntity companion, String name, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
        // A null schematic from fromPlacements refuses the build before any running move is
        // touched.
        CompanionTemplateSchematic schematic = CompanionTemplateSchematic.fromPlacements(placements);
        if (schematic == null) return false;

        // Earlier builds, Baritone moves and safe walks are all ended first, so the new build is
        // not combined with another run for this companion.
        this.stopSchematicBuild(companion);
        BaritoneRun movement = this.pathRuns.remove(companion);
        if (movement != null) {
            movement.stop();
        }
        this.safeVanillaRuns.remove(companion);
        try {
            // The build is stored only after start() returns. A thrown error clears navigator and
            // Baritone movement and reports false without storing anything.
            BuilderRun build = new BuilderRun(companion, name, schematic, schematic.origin());
            build.start();
            this.buildRuns.put(companion, build);
            this.lastStatuses.put(companion, PathStatus.PATHING);
            return true;
        } catch (RuntimeException | LinkageError e) {
            companion.method_5942().method_6340();
            companion.clearBaritoneMovement();
            return false;
        }
    }

    @Override
    public boolean tickSchematicBuild(CompanionEntity companion) {
        // Returns true when there is no build or the build has just ended. An ended build is
        // stopped, removed and reported as IDLE rather than REACHED.
        BuilderRun build = this.buildRuns.get(companion);
        if (build == null) return true;
        boolean ended = build.tick();
        if (ended) {
            build.stop();
            this.buildRuns.remove(companion);
            this.lastStatuses.put(companion, PathStatus.IDLE);
        }
        return ended;
    }

    @Override
    public void stopSchematicBuild(CompanionEntity companion) {
        BuilderRun build = this.buildRuns.remove(companion);
        if (build != null) build.stop();
    }

    @Override
    public PathStatus lastStatus(CompanionEntity companion) {
        // Companions that never had a run report IDLE.
        PathStatus status = this.lastStatuses.get(companion);
        return status != null ? status : PathStatus.IDLE;
    }

    @Override
    public List<String> debugLines(CompanionEntity companion) {
        // Safe walks report two fixed lines, Baritone runs report lines built from the planner
        // state, and otherwise the last live lines recorded for the companion are returned.
        SafeVanillaRun safeRun = this.safeVanillaRuns.get(companion);
        if (safeRun != null) {
            return List.of(
                    "safe vanilla pathing " + this.lastStatus(companion).name().toLowerCase(Locale.ROOT),
                    "goal=" + CompanionBaritoneDebugLog.format(safeRun.target())
                            + " exact=" + safeRun.exactGoal() + " break=false place=false"
            );
        }
        BaritoneRun run = this.pathRuns.get(companion);
        if (run != null) {
            return run.debugLines(this.lastStatus(companion), "");
        }
        return CompanionBaritoneDebugLog.live(companion);
    }

    @Override
    public List<String> recentFailures(CompanionEntity companion) {
        return CompanionBaritoneDebugLog.recentFailures(companion);
    }

    /**
     * Remembers where a vanilla navigator walk was sent, so repeated requests can be recognised
     * and arrival judged with the same rules as a Baritone run.
     */
    private record SafeVanillaRun(class_2338 target, boolean exactGoal) {
        private boolean targets(class_2338 other, boolean exact) {
            return this.target.equals(other) && this.exactGoal == exact;
        }

        private boolean reached(CompanionEntity companion) {
            // Exact goals require the feet block to equal the target. Otherwise the 1.2-block
            // radius around the target's centre applies.
            if (this.exactGoal) {
                return companion.method_24515().equals(this.target);
            }
            return companion.method_5707(this.target.method_46558()) <= WAYPOINT_REACHED_DISTANCE_SQUARED;
        }
    }

    /**
     * Values of the global Baritone settings this backend overwrites, captured before the first
     * active run and written back after the last. Settings changed for companion runs therefore
     * return to what they were before.
     */
    private record BaritoneSettingsSnapshot(
            boolean allowSprint,
            boolean allowParkour,
            boolean allowParkourAscend,
            boolean allowDiagonalAscend,
            boolean allowDiagonalDescend,
            boolean allowVines,
            boolean allowWaterBucketFall,
            int maxFallHeightBucket,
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
            // Copy of the avoid list; restore puts it back exactly.
            List<class_2248> blocksToAvoid
    ) {
        /**
         * Captures only the settings restored later; the actor* toggles set per tick are not part
         * of the snapshot and keep their last written values after release.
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
                    Baritone.settings().maxFallHeightBucket.value,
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
         * Writes every captured field back. The avoid list is restored as an unmodifiable
         * List.copyOf, so later code cannot change it in place.
         */
        private void restore() {
            Baritone.settings().allowSprint.value = this.allowSprint;
            Baritone.settings().allowParkour.value = this.allowParkour;
            Baritone.settings().allowParkourAscend.value = this.allowParkourAscend;
            Baritone.settings().allowDiagonalAscend.value = this.allowDiagonalAscend;
            Baritone.settings().allowDiagonalDescend.value = this.allowDiagonalDescend;
            Baritone.settings().allowVines.value = this.allowVines;
            Baritone.settings().allowWaterBucketFall.value = this.allowWaterBucketFall;
            Baritone.settings().maxFallHeightBucket.value = this.maxFallHeightBucket;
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
     * Reference-counts active path and build runs against the process-wide Baritone settings. Its
     * entry points are static synchronized, so acquire, release and the per-tick writes made
     * through them do not interleave between runs.
     */
    private static final class CompanionBaritoneSettings {
        /**
         * pristineBaseline holds the pre-run settings and is non-null only while activeRuns is
         * above zero.
         */
        private static BaritoneSettingsSnapshot pristineBaseline;
        private static int activeRuns;

        static synchronized void acquire() {
            // Example: the first acquire sees 0, captures the baseline and leaves the count at 1.
            // A second acquire keeps that baseline and raises the count to 2. The fixed movement
            // settings are applied again on every acquire.
            if (activeRuns++ == 0) {
                pristineBaseline = BaritoneSettingsSnapshot.capture();
            }
            applyFixedMovementSettings();
        }

        static synchronized void release() {
            // Extra releases are ignored, so the count never goes negative. Each run also guards
            // its own release with a flag (settingsHeld or settingsRestored).
            if (activeRuns <= 0) {
                return;
            }
            if (--activeRuns == 0 && pristineBaseline != null) {
                // Last active run restores the settings captured before the first one.
                pristineBaseline.restore();
                pristineBaseline = null;
            }
        }

        /**
         * Movement tuning shared by every run: sprint, diagonals, vines and water-bucket falls on,
         * planner parkour off, higher jump, placement and break penalties, and short planning
         * timeouts. BaritoneRun.applyNavigationSettings may turn parkour back on afterwards,
         * depending on the latched gap-jump assist.
         */
        private static void applyFixedMovementSettings() {
            Baritone.settings().allowSprint.value = true;
            Baritone.settings().allowParkour.value = false;
            Baritone.settings().allowParkourAscend.value = false;
            Baritone.settings().allowDiagonalAscend.value = true;
            Baritone.settings().allowDiagonalDescend.value = true;
            Baritone.settings().allowVines.value = true;
            Baritone.settings().allowWaterBucketFall.value = true;
            Baritone.settings().maxFallHeightBucket.value = 12;
            Baritone.settings().jumpPenalty.value = 2.0;
            Baritone.settings().blockPlacementPenalty.value = 30.0;
            Baritone.settings().blockBreakAdditionalPenalty.value = 40.0;
            Baritone.settings().costHeuristic.value = 3.563D;
            Baritone.settings().heuristicWeight.value = 10.0;
            Baritone.settings().primaryTimeoutMS.value = 300L;
            Baritone.settings().failureTimeoutMS.value = 200L;
            Baritone.settings().planAheadPrimaryTimeoutMS.value = 500L;
            Baritone.settings().planAheadFailureTimeoutMS.value = 1000L;
            Baritone.settings().assumeSafeWalk.value = true;
        }

        // Per-tick break/place policy plus the safety settings held fixed while a run is active.
        static synchronized void applyPerTick(boolean allowBreak, boolean allowPlace) {
            Baritone.settings().allowBreak.value = allowBreak;
            Baritone.settings().allowPlace.value = allowPlace;

            // These values are rewritten on every tick, so a change made elsewhere while a run is
            // active lasts at most one tick.
            Baritone.settings().allowParkourPlace.value = false;
            Baritone.settings().assumeWalkOnLava.value = false;
            Baritone.settings().jumpPenalty.value = 2.0;
            ensureHazardBlocksAvoided();
        }

        // Fire is left clearable; the hard hazards are always in the avoid list.
        private static void ensureHazardBlocksAvoided() {
            // Builds a new list and writes it only when it differs. The live setting is replaced
            // rather than mutated, and a tick whose list is already correct writes nothing.
            List<class_2248> current = Baritone.settings().blocksToAvoid.value;
            List<class_2248> updated = new ArrayList<>(current);
            updated.removeAll(BARITONE_CLEARABLE_FIRE_BLOCKS);
            for (class_2248 block : BARITONE_HARD_HAZARD_BLOCKS) {
                if (!updated.contains(block)) updated.add(block);
            }
            if (!updated.equals(current)) {
                Baritone.settings().blocksToAvoid.value = List.copyOf(updated);
            }
        }
    }

    /**
     * Wraps one Baritone instance running the builder process on a schematic. The build ends when
     * the builder goes idle after having been active, when it never becomes active within the
     * grace window, or when the timeout passes.
     */
    private static final class BuilderRun {
        /**
         * 60 * 60 = 3600 ticks, which is three minutes at 20 ticks per second.
         */
        private static final int BUILD_RUN_TIMEOUT_TICKS = 60 * 60;
        // Ticks to wait for the builder process to report active before treating it as finished.
        private static final int BUILD_START_GRACE_TICKS = 60;
        private final CompanionEntity companion;
        private final Baritone baritone;
        private final CompanionActorController controller;
        private final String name;
        private final ISchematic schematic;
        private final class_2382 origin;
        /**
         * True while this run holds a settings reference, so stop() releases it exactly once.
         */
        private boolean settingsHeld;
        private boolean wasActive;
        private int ticks;
        private int graceTicks;

        private BuilderRun(CompanionEntity companion, String name, ISchematic schematic, class_2382 origin) {
            this.companion = companion;
            this.name = name;
            this.schematic = schematic;
            this.origin = origin;
            CompanionActorContext context = new CompanionActorContext(companion);
            CompanionActorInventory inventory = new CompanionActorInventory(companion);
            CompanionActorCapabilities capabilities = new CompanionActorCapabilities(companion, inventory);
            this.controller = new CompanionActorController(companion);
            // The settings hold is taken before Baritone is constructed and released again if
            // construction fails, so the count stays balanced while the exception propagates.
            CompanionBaritoneSettings.acquire();
            this.settingsHeld = true;
            try {
                this.baritone = new Baritone(context, this.controller, capabilities, null);
            } catch (RuntimeException | LinkageError e) {
                CompanionBaritoneSettings.release();
                this.settingsHeld = false;
                throw e;
            }
        }

        private void start() {
            // The vanilla navigator and any leftover Baritone movement are cleared before the
            // builder takes over the companion.
            this.companion.method_5942().method_6340();
            this.companion.clearBaritoneMovement();
            // Builds always allow both breaking and placing, regardless of the navigation policy.
            CompanionBaritoneSettings.applyPerTick(true, true);
            this.baritone.getBuilderProcess().build(this.name, this.schematic, this.origin);
        }

        private boolean tick() {
            // Leaving the server world or dying ends the build at once, and tickSchematicBuild
            // then stops and removes it.
            if (!(this.companion.method_73183() instanceof class_3218) || !this.companion.method_5805()) {
                return true;
            }

            this.ticks++;
            CompanionBaritoneSettings.applyPerTick(true, true);
            // Each tick sends Baritone one PRE tick event, then the controller applies the inputs
            // Baritone set, at speed factor 1.0.
            BiFunction<EventState, TickEvent.Type, TickEvent> provider = TickEvent.createNextProvider();
            this.baritone.getGameEventHandler().onTick(provider.apply(EventState.PRE, TickEvent.Type.IN));
            this.controller.tick(1.0D);

            // wasActive latches the first active tick. Only after that does an idle builder mean
            // the schematic is done.
            boolean active = this.baritone.getBuilderProcess().isActive();
            if (active) {
                this.wasActive = true;
            } else if (this.wasActive) {
                // Builder went live and now reports idle → schematic done.
                return true;
            } else if (++this.graceTicks > BUILD_START_GRACE_TICKS) {
                // Builder never came alive during the grace window; treat as finished.
                return true;
            }
            // The timeout counts every tick, including the grace window. A builder that stays
            // active ends when ticks reaches 3601.
            return this.ticks > BUILD_RUN_TIMEOUT_TICKS;
        }

        private void stop() {
            // Errors from cancelling the builder or the path are swallowed, so borrowed items, the
            // settings hold and movement are still cleaned up afterwards.
            try {
                this.baritone.getBuilderProcess().onLostControl();
                this.baritone.getPathingBehavior().forceCancel();
            } catch (RuntimeException | LinkageError ignored) {
            }
            this.companion.clearThrowawayHot();
            this.companion.restoreBaritoneMainHandBorrows();
            if (this.settingsHeld) {
                CompanionBaritoneSettings.release();
                this.settingsHeld = false;
            }
            this.companion.method_5942().method_6340();
            this.companion.clearBaritoneMovement();
        }
    }

    /**
     * One Baritone instance chasing a goal for one companion. Each tick it refreshes settings,
     * steps the planner, adds local movement heuristics on top of the planned path, and then
     * checks for off-path, invalidated, hazardous, reached, failed and stalled states. Each of the
     * four problem checks has its own replan budget.
     */
    private static final class BaritoneRun {
        private final CompanionEntity companion;
        private class_2338 target;
        private boolean exactGoal;
        private Boolean allowBreakOverride;
        private Boolean allowPlaceOverride;
        private final CompanionActorController controller;
        private final Baritone baritone;
        private double speed;
        private class_243 lastSampledPos;
        private int ticksWithoutProgress;
        private int offPathTicks;
        /**
         * Replan counters, each limited by MAX_REPLAN_ATTEMPTS. Real movement progress refunds
         * stall, invalidation and hazard, and coming back near the path refunds off-path.
         */
        private int stallReplanAttempts;
        private int offPathReplanAttempts;
        private int invalidationReplanAttempts;
        private int hazardReplanAttempts;
        /**
         * Identify the path object and index that expectedClearPathBlocks was captured for. A
         * change of either triggers a new snapshot.
         */
        private Object validatedPath;
        private int validatedPathPosition = -1;
        /**
         * Feet and head positions that were open when the snapshot was taken. Any of them turning
         * blocked counts as an invalidated path.
         */
        private final Set<class_2338> expectedClearPathBlocks = new HashSet<>();
        /**
         * Planned break being worked during stall recovery. It is null when recovery has nothing
         * to break.
         */
        private class_2338 recoveryBreakTarget;
        /**
         * Permissions applied on the last call. Null before the first call, so the first apply is
         * never reported as a change.
         */
        private Boolean lastAllowBreak;
        private Boolean lastAllowPlace;
        /**
         * Path object and index last sent to clients. -1 and null mean nothing or an empty payload
         * was sent.
         */
        private Object lastSyncedPath;
        private int lastSyncedPosition = -1;
        /**
         * Countdown to the next unchanged resend. syncedEmpty records that the last payload had no
         * path.
         */
        private int syncTicker;
        private boolean syncedEmpty;
        /**
         * Set once the settings hold is released, so a repeated stop() does not release twice.
         */
        private boolean settingsRestored;
        // Entity age of the last real tick; guards against ticking the run twice in one tick.
        private int lastTickAge = Integer.MIN_VALUE;
        /** Cooldown ticks between gap jumps so the heuristic does not re-fire mid-jump. */
        private static final int GAP_JUMP_COOLDOWN_TICKS = 8;
        /**
         * Counts down only on ticks where shouldGapJump gets past its ground and parkour checks.
         */
        private int gapJumpCooldownTicks;
        // Last real in-world tick's status, reused for repeated calls within the same tick.
        private PathStatus lastTickStatus = PathStatus.PATHING;
        // Target node captured by shouldBridgeSneak() for bridgeTravelYaw().
        private BetterBlockPos bridgeTargetNode;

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
            // Settings are acquired before Baritone is built and released if construction throws.
            // The applyNavigationSettings call records the first permissions, so the call in
            // start() sees no change and does not force a replan.
            CompanionBaritoneSettings.acquire();
            try {
                this.baritone = new Baritone(context, this.controller, capabilities, null);
                this.applyNavigationSettings();
            } catch (RuntimeException | LinkageError e) {
                CompanionBaritoneSettings.release();
                throw e;
            }
        }

        private boolean targets(class_2338 other, boolean exactGoal, Boolean allowBreakOverride, Boolean allowPlaceOverride) {
            // Overrides are compared with Objects.equals, so null and false are different
            // requests.
            return this.target.equals(other)
                    && this.exactGoal == exactGoal
                    && Objects.equals(this.allowBreakOverride, allowBreakOverride)
                    && Objects.equals(this.allowPlaceOverride, allowPlaceOverride);
        }

        private void start() {
            // Stops the vanilla navigator so it does not keep moving the companion alongside
            // Baritone's inputs.
            this.companion.method_5942().method_6340();
            this.applyNavigationSettings();
            // The goal is exact or near depending on exactGoal; see goal().
            this.baritone.getCustomGoalProcess().setGoalAndPath(this.goal());
        }

        private void retarget(class_2338 newTarget, boolean newExactGoal, double newSpeed,
                              Boolean allowBreakOverride, Boolean allowPlaceOverride) {
            // Retargeting keeps the Baritone instance and its settings hold and replaces only the
            // request and the local tracking state.
            this.target = newTarget;
            this.exactGoal = newExactGoal;
            this.speed = newSpeed;
            this.allowBreakOverride = allowBreakOverride;
            this.allowPlaceOverride = allowPlaceOverride;
            // Reset recovery state for the new goal.
            this.ticksWithoutProgress = 0;
            this.offPathTicks = 0;
            this.stallReplanAttempts = 0;
            this.offPathReplanAttempts = 0;
            this.invalidationReplanAttempts = 0;
            this.hazardReplanAttempts = 0;
            this.lastSampledPos = null;
            this.validatedPath = null;
            this.validatedPathPosition = -1;
            this.gapJumpCooldownTicks = 0;
            this.expectedClearPathBlocks.clear();
            // Any block being broken for the old goal is released before planning toward the new
            // one.
            this.controller.stopBreaking();
            // Re-apply navigation settings and set the new goal.
            this.applyNavigationSettings();
            // Unlike doReplan, the current path is not force-cancelled here; setGoalAndPath simply
            // replaces the goal.
            this.baritone.getCustomGoalProcess().setGoalAndPath(this.goal());
        }

        private PathStatus tick() {
            // Example: two isIdle calls in the same game tick see the same age, so the second
            // returns lastTickStatus without ticking Baritone or the controller again.
            if (this.companion.field_6012 == this.lastTickAge) {
                return this.lastTickStatus;
            }
            this.lastTickAge = this.companion.field_6012;
            return this.lastTickStatus = this.tickOnce();
        }

        private PathStatus tickOnce() {
            // Outside a server world the run fails as UNREACHABLE before any planner work.
            if (!(this.companion.method_73183() instanceof class_3218)) {
                return finish(PathStatus.UNREACHABLE, "not in a server world");
            }

            // If the allowBreak / allowPlace policy changed, replan against the new capability set.
            boolean policyChanged = this.applyNavigationSettings();
            if (policyChanged) {
                this.doReplan();
            }

            // Checked before the planner ticks, so a companion that has already arrived stops
            // without new movement input.
            if (this.reachedTarget()) {
                return finish(PathStatus.REACHED, "");
            }

            // Hint the nearest off-level planned break so the look ray can be retargeted onto it.
            this.companion.setPlannedBreakAim(this.nearestReachableVerticalBreak());

            // One PRE tick event lets Baritone advance its executor and write keys into the
            // controller. The intents set below are consumed by controller.tick later in this same
            // tick.
            BiFunction<EventState, TickEvent.Type, TickEvent> provider = TickEvent.createNextProvider();
            this.baritone.getGameEventHandler().onTick(provider.apply(EventState.PRE, TickEvent.Type.IN));
            this.controller.setSwimControlTarget(this.swimControlTarget());
            this.controller.setClimbUpIntent(this.shouldClimbUp());
            this.controller.setClimbDownIntent(this.shouldClimbDown());
            // Step-up is evaluated first because a pending step-up disables bridge sneak.
            // shouldGapJump also starts its cooldown when it fires, so it is called exactly once
            // per tick.
            boolean stepUp = this.shouldStepUpAssist();
            boolean gapJump = this.shouldGapJump();
            this.controller.setStepUpIntent(stepUp);
            this.controller.setGapJumpIntent(gapJump);
            // Bridge sneak intent, suppressed when step-up owns the edge or a jumpable gap is ahead.
            boolean bridging = !stepUp && !this.hasJumpableGapAhead() && this.shouldBridgeSneak();
            this.controller.setBridgeSneakIntent(bridging);
            // bridgeTravelYaw reads the node saved by shouldBridgeSneak, so it only means
            // something right after that call returned true. A NaN yaw marks the body yaw invalid.
            float bridgeYaw = bridging ? this.bridgeTravelYaw() : Float.NaN;
            this.controller.setBridgeBodyYaw(bridgeYaw, bridging && !Float.isNaN(bridgeYaw));
            this.controller.tick(this.speed);
            // Sync and diagnostics run after the inputs are applied, so they describe this tick's
            // state.
            this.broadcastPathSync();
            this.logVerticalBreakDiag();

            // The checks run in a fixed order and the first one that fires ends the tick:
            // off-path, then invalidated path, then hazards, then arrival, then planner failure,
            // then stall.
            if (this.isOffCurrentPath()) {
                if (!this.requestOffPathReplan()) {
                    return finish(PathStatus.STUCK, "off path after replans");
                }
                return finish(PathStatus.PATHING, "off path; requested replan");
            }

            if (this.isCurrentPathInvalidated()) {
                if (!this.requestInvalidationReplan()) {
                    return finish(PathStatus.STUCK, "path invalidated after replans");
                }
                return finish(PathStatus.PATHING, "path invalidated; requested replan");
            }

            if (this.isCurrentPathTooCloseToHazards()) {
                if (!this.requestHazardReplan()) {
                    return finish(PathStatus.STUCK, "path stayed on lava/magma/campfire hazard after replans");
                }
                return finish(PathStatus.PATHING, "hard hazard ahead; requested replan");
            }

            // Arrival is reported here only when none of the path checks above asked for a replan
            // this tick.
            if (this.reachedTarget()) {
                return finish(PathStatus.REACHED, "");
            }

            // UNREACHABLE needs an inactive goal process, no path and no pending calculation. A
            // planner that is still calculating keeps the run PATHING.
            if (this.isTerminalPlannerFailure()) {
                return finish(PathStatus.UNREACHABLE, "planner has no active path or in-progress calculation");
            }

            // An ongoing recovery break keeps going even after movement resumes. When recovery
            // cannot make progress and the companion is stalled, a stall replan is spent, and once
            // the budget is gone the run is STUCK.
            if (this.recoveryBreakTarget != null || this.isStalled()) {
                if (this.driveStuckRecovery()) {
                    this.resetStall();
                    return finish(PathStatus.PATHING, "stuck-break recovery");
                }
                if (this.isStalled() && !this.requestStallReplan()) {
                    return finish(PathStatus.STUCK, "stalled after replans");
                }
            }

            return finish(PathStatus.PATHING, "");
        }

        private PathStatus finish(PathStatus status, String reason) {
            // Every status passes through here. Live debug lines are kept only when path debug is
            // on, while failures are always recorded, with their full lines only under debug.
            if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
                List<String> lines = this.debugLines(status, reason);
                CompanionBaritoneDebugLog.updateLive(this.companion, lines);
                if (status.isFailure()) {
                    CompanionBaritoneDebugLog.recordFailure(this.companion, reason, lines);
                }
            } else if (status.isFailure()) {
                CompanionBaritoneDebugLog.recordFailure(this.companion, reason, List.of());
            }
            return status;
        }

        private boolean reachedTarget() {
            // Same arrival rule as a safe walk: exact goals match the feet block, others accept
            // 1.2 blocks from the centre.
            if (this.exactGoal) {
                return this.companion.method_24515().equals(this.target);
            }
            return this.companion.method_5707(this.target.method_46558()) <= WAYPOINT_REACHED_DISTANCE_SQUARED;
        }

        private Goal goal() {
            // Exact moves use a block goal. Others accept any block within GOAL_RANGE of the
            // target.
            return this.exactGoal ? new GoalBlock(this.target) : new GoalNear(this.target, GOAL_RANGE);
        }

        private boolean shouldClimbUp() {
            // Looks at the current node and the next two. It is true when any of them is above the
            // feet block level, subject to the state checks at the top.
            if (this.companion.method_5799() || !this.companion.method_6101()) {
                return false;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return false;
            }
            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) {
                return false;
            }
            // Clamping keeps start inside the list even when the executor index is past the end or
            // negative. Example: 4 nodes and index 7 give start 3, so only node 3 is checked.
            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            int end = Math.min(positions.size(), start + 3);
            int feetBlockY = this.companion.method_31478();
            for (int index = start; index < end; index++) {
                if (positions.get(index).y > feetBlockY) {
                    return true;
                }
            }
            return false;
        }

        private boolean shouldClimbDown() {
            // Mirror of shouldClimbUp: true when one of the current and next two nodes lies below
            // the feet block level.
            if (this.companion.method_5799() || !this.companion.method_6101()) {
                return false;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return false;
            }
            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) {
                return false;
            }
            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            int end = Math.min(positions.size(), start + 3);
            int feetBlockY = this.companion.method_31478();
            for (int index = start; index < end; index++) {
                if (positions.get(index).y < feetBlockY) {
                    return true;
                }
            }
            return false;
        }

        private boolean parkourOwnsUpcomingEdge() {
            // With the gap-jump assist latched the local heuristics own the edge; otherwise
            // a planned parkour movement in the next two steps takes precedence.
            if (this.controller.latchedAssistGapJump()) {
                return false;
            }
            // Only the current movement and the one after it are checked for a planned parkour
            // jump.
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return false;
            }
            List<IMovement> movements = executor.getPath().movements();
            if (movements.isEmpty()) {
                return false;
            }
            int start = Math.max(0, Math.min(executor.getPosition(), movements.size() - 1));
            int end = Math.min(movements.size(), start + 2);
            for (int index = start; index < end; index++) {
                if (movements.get(index) instanceof MovementParkour) {
                    return true;
                }
            }
            return false;
        }

        private boolean shouldStepUpAssist() {
            // Only the current and next node are checked, and only nodes exactly one block above
            // the feet qualify. The approach test is left to CompanionStepUpMath, given the offset
            // to the node centre and the horizontal velocity.
            if (!this.companion.method_24828() || this.companion.method_6101() || this.companion.method_5799()) {
                return false;
            }
            if (this.parkourOwnsUpcomingEdge()) {
                return false;
            }
            class_243 velocity = this.companion.method_18798();
            // Horizontal speed squared from the x and z velocity, shared by every node checked in
            // the loop below.
            double horizSpeedSq = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return false;
            }
            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) {
                return false;
            }
            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            int end = Math.min(positions.size(), start + 2);
            int feetBlockY = this.companion.method_31478();
            for (int index = start; index < end; index++) {
                BetterBlockPos node = positions.get(index);
                if (node.y != feetBlockY + 1) {
                    continue;
                }
                double dx = node.x + 0.5D - this.companion.method_23317();
                double dz = node.z + 0.5D - this.companion.method_23321();
                if (CompanionStepUpMath.stepUpEnvelopeAccepts(dx, dz, velocity.field_1352, velocity.field_1350, horizSpeedSq)) {
                    return true;
                }
            }
            return false;
        }

        private boolean shouldGapJump() {
            // The cooldown is decremented only on ticks that pass the ground and parkour checks,
            // so it counts down only while a jump could fire.
            if (!this.companion.method_24828() || this.companion.method_6101() || this.companion.method_5799()) {
                return false;
            }
            if (this.parkourOwnsUpcomingEdge()) {
                return false;
            }
            if (this.gapJumpCooldownTicks > 0) {
                this.gapJumpCooldownTicks--;
                return false;
            }
            class_243 velocity = this.companion.method_18798();
            double horizSpeedSq = velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350;
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return false;
            }
            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) {
                return false;
            }
            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            // Looks at the current node and the next two.
            int end = Math.min(positions.size(), start + 3);
            int feetBlockY = this.companion.method_31478();
            for (int index = start; index < end; index++) {
                BetterBlockPos node = positions.get(index);
                // Nodes more than one block above or below the feet are skipped. Lower nodes pass
                // this filter but are rejected later, because both triggers need dy >= 0.
                int dy = node.y - feetBlockY;
                if (dy < -1 || dy > 1) {
                    continue;
                }
                double dx = node.x + 0.5D - this.companion.method_23317();
                double dz = node.z + 0.5D - this.companion.method_23321();
                double dxz = Math.sqrt(dx * dx + dz * dz);
                // Only nodes beyond walking distance but within jump reach.
                if (dxz <= 1.9D) {
                    continue;
                }
                // Example: a node 2.4 blocks away at foot level qualifies (1.9 < 2.4 <= 2.6), but
                // the same node one block up does not (2.4 > 2.2).
                double maxReach = dy >= 1 ? 2.2D : 2.6D;
                if (dxz > maxReach) {
                    continue;
                }
                // towardSpeed is the horizontal velocity projected onto the direction of the node.
                // Above 0.05 blocks per tick counts as running at the gap, and speed squared at
                // most 0.01 (under 0.1 per tick) counts as standing at the edge.
                double towardSpeed = dxz < 1e-4D
                        ? 0.0D
                        : (velocity.field_1352 * dx + velocity.field_1350 * dz) / dxz;
                boolean runningAtGap = towardSpeed > 0.05D && dy >= 0;
                boolean stalledAtEdge = horizSpeedSq <= 0.01D && dy >= 0;
                if (!runningAtGap && !stalledAtEdge) continue;
                // Air just ahead of the feet in the travel direction, and a floor under the landing node.
                double len = Math.max(1e-4D, dxz);
                // Probes the block one unit toward the node, 0.2 below the feet height. That block
                // must be air, which is the gap, while the block under the landing node must not
                // be.
                class_2338 ahead = class_2338.method_49637(
                        this.companion.method_23317() + dx / len,
                        this.companion.method_23318() - 0.2D,
                        this.companion.method_23321() + dz / len);
                if (!this.companion.method_73183().method_8320(ahead).method_26215()) {
                    continue;
                }
                class_2338 landingFloor = new class_2338(node.x, node.y - 1, node.z);
                if (this.companion.method_73183().method_8320(landingFloor).method_26215()) {
                    continue;
                }
                // Firing starts an 8-tick cooldown so the next ticks of the same jump do not fire
                // again.
                this.gapJumpCooldownTicks = GAP_JUMP_COOLDOWN_TICKS;
                return true;
            }
            return false;
        }

        /**
         * True when a node level with or one above the feet lies beyond walking distance but
         * within jump reach, with air just ahead and a floor under the landing node.
         */
        private boolean hasJumpableGapAhead() {
            // Same geometry as shouldGapJump, but without the velocity, cooldown and parkour
            // checks, and without side effects, so it can veto bridge sneaking on every tick.
            if (!this.companion.method_24828() || this.companion.method_6101() || this.companion.method_5799()) {
                return false;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) return false;
            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) return false;
            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            int end = Math.min(positions.size(), start + 3);
            int feetBlockY = this.companion.method_31478();
            for (int index = start; index < end; index++) {
                BetterBlockPos node = positions.get(index);
                int dy = node.y - feetBlockY;
                if (dy < 0 || dy > 1) continue;
                double dx = node.x + 0.5D - this.companion.method_23317();
                double dz = node.z + 0.5D - this.companion.method_23321();
                double dxz = Math.sqrt(dx * dx + dz * dz);
                if (dxz <= 1.9D) continue;  // within walking distance
                double maxReach = dy >= 1 ? 2.2D : 2.6D;
                if (dxz > maxReach) continue;  // too far to jump over
                double len = Math.max(1e-4D, dxz);
                class_2338 ahead = class_2338.method_49637(
                        this.companion.method_23317() + dx / len,
                        this.companion.method_23318() - 0.2D,
                        this.companion.method_23321() + dz / len);
                if (!this.companion.method_73183().method_8320(ahead).method_26215()) continue;
                class_2338 landingFloor = new class_2338(node.x, node.y - 1, node.z);
                if (this.companion.method_73183().method_8320(landingFloor).method_26215()) continue;
                return true;
            }
            return false;
        }

        /**
         * Bridge sneak: true when on the ground and one of the next two waypoints is at foot
         * level, 0.5 to 1.8 blocks away, with no floor under it.
         */
        private boolean shouldBridgeSneak() {
            // Cleared first, so a false result leaves no stale node for bridgeTravelYaw.
            this.bridgeTargetNode = null;
            if (!this.companion.method_24828() || this.companion.method_6101() || this.companion.method_5799()) {
                return false;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) return false;
            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) return false;
            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            int end = Math.min(positions.size(), start + 2);
            int feetBlockY = this.companion.method_31478();

            for (int index = start; index < end; index++) {
                BetterBlockPos node = positions.get(index);
                if (node.y != feetBlockY) continue;
                double dx = node.x + 0.5D - this.companion.method_23317();
                double dz = node.z + 0.5D - this.companion.method_23321();
                double dxz = Math.sqrt(dx * dx + dz * dz);
                // Example: a node 1.0 block away at foot level with air beneath it is bridged
                // toward. One at 0.3 blocks (too close) or 2.0 blocks (too far) is skipped.
                if (dxz < 0.5D || dxz > 1.8D) continue;
                // Only bridge when the target node has no floor under it.
                class_2338 floor = new class_2338(node.x, node.y - 1, node.z);
                if (!this.companion.method_73183().method_8320(floor).method_26215()) continue;
                this.bridgeTargetNode = node;
                return true;
            }
            return false;
        }

        /**
         * Horizontal yaw toward the waypoint picked by the last {@link #shouldBridgeSneak()} call.
         * Returns NaN when there is no such waypoint or the companion is already on it.
         */
        private float bridgeTravelYaw() {
            BetterBlockPos node = this.bridgeTargetNode;
            if (node == null) return Float.NaN;
            // Example: a node due east (dx = 1, dz = 0) gives atan2(-1, 0) = -90 degrees, which is
            // east in this yaw convention.
            double dx = node.x + 0.5D - this.companion.method_23317();
            double dz = node.z + 0.5D - this.companion.method_23321();
            if (dx * dx + dz * dz < 1e-4D) return Float.NaN;
            // Minecraft convention: yaw 0=south (+Z), 90=west (-X). atan2 in degrees:
            return (float) Math.toDegrees(Math.atan2(-dx, dz));
        }

        // While swimming: the first of the next five path nodes at a different height,
        // otherwise the next node.
        private class_2338 swimControlTarget() {
            // Example: with the feet at y 62 and the next nodes at 62, 62 and 63, the node at 63
            // is returned. If all five are at 62, the node after the current one is returned, or
            // the last node near the end of the path.
            if (!this.companion.method_5799()) {
                return null;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return null;
            }
            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) {
                return null;
            }
            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            int end = Math.min(positions.size(), start + 5);
            int currentY = this.companion.method_31478();
            for (int index = start; index < end; index++) {
                BetterBlockPos candidate = positions.get(index);
                if (candidate.y != currentY) {
                    return new class_2338(candidate.x, candidate.y, candidate.z);
                }
            }
            BetterBlockPos next = positions.get(Math.min(start + 1, positions.size() - 1));
            return new class_2338(next.x, next.y, next.z);
        }

        private boolean isOffCurrentPath() {
            // While breaking or swimming the off-path counter is reset and never trips, since the
            // companion is expected to stand still or drift then.
            if (this.controller.isBreaking() || this.companion.method_5799()) {
                this.offPathTicks = 0;
                return false;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                this.offPathTicks = 0;
                return false;
            }

            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) {
                this.offPathTicks = 0;
                return false;
            }

            int start = Math.max(0, Math.min(executor.getPosition(), positions.size() - 1));
            int end = Math.min(positions.size(), start + OFF_PATH_LOOKAHEAD);
            double bestDistance = Double.MAX_VALUE;
            for (int index = start; index < end; index++) {
                // Uses the smallest weighted distance among the next eight nodes, so being close
                // to any of them counts as being on the path.
                bestDistance = Math.min(bestDistance, this.distanceFromCompanionToPathNodeSquared(positions.get(index)));
            }

            // Coming back within range also refunds the off-path replan budget.
            if (bestDistance <= OFF_PATH_REPLAN_DISTANCE_SQUARED) {
                this.offPathTicks = 0;
                this.offPathReplanAttempts = 0;
                return false;
            }

            this.offPathTicks++;
            // Example: eight ticks in a row beyond 2.75 blocks of every checked node trip the
            // check, and then requestOffPathReplan resets the counter.
            return this.offPathTicks >= OFF_PATH_REPLAN_TICKS;
        }

        private double distanceFromCompanionToPathNodeSquared(BetterBlockPos pathPos) {
            // Horizontal squared distance to the node centre plus a vertical term that ignores the
            // first 1.25 blocks of height difference and weighs the rest by 1.5. Example: 2 blocks
            // sideways and 2 up gives 4 + 0.75² × 1.5 ≈ 4.84, under the 7.5625 limit.
            double dx = this.companion.method_23317() - (pathPos.x + 0.5D);
            double dz = this.companion.method_23321() - (pathPos.z + 0.5D);
            double yError = Math.abs(this.companion.method_23318() - pathPos.y);
            double verticalPenalty = Math.max(0.0D, yError - 1.25D);
            return dx * dx + dz * dz + verticalPenalty * verticalPenalty * 1.5D;
        }

        private boolean isTerminalPlannerFailure() {
            // All three must hold. A goal process that is still active or a calculation in flight
            // means the planner may still produce a path.
            return !this.baritone.getCustomGoalProcess().isActive()
                    && !this.baritone.getPathingBehavior().hasPath()
                    && this.baritone.getPathingBehavior().getInProgress().isEmpty();
        }

        private boolean isStalled() {
            // Breaking in place is not counted as a stall.
            if (this.controller.isBreaking()) {
                return false;
            }
            class_243 here = this.companion.method_73189();
            // The first sample after a reset only records the position.
            if (this.lastSampledPos == null) {
                this.lastSampledPos = here;
                this.ticksWithoutProgress = 0;
                return false;
            }
            // The sample point moves only when the companion gets 0.2 blocks away from it, so slow
            // creeping still adds up. Example: 0.1 blocks per tick reaches 0.04 after two ticks
            // and resets the count. Real progress also refunds the stall, invalidation and hazard
            // budgets.
            if (here.method_1025(this.lastSampledPos) < STUCK_PROGRESS_EPSILON_SQUARED) {
                this.ticksWithoutProgress++;
            } else {
                this.ticksWithoutProgress = 0;
                this.stallReplanAttempts = 0;
                this.invalidationReplanAttempts = 0;
                this.hazardReplanAttempts = 0;
                this.lastSampledPos = here;
            }
            return this.ticksWithoutProgress >= STUCK_THRESHOLD_TICKS;
        }

        private boolean isCurrentPathInvalidated() {
            // Suppressed while breaking, because the controller is then changing blocks on the
            // path itself.
            if (this.controller.isBreaking()) {
                return false;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                this.clearPathValidation();
                return false;
            }

            IPath path = executor.getPath();
            // The snapshot is retaken whenever the executor switches to another path object or
            // moves its index, so only blocks that were open at that moment are watched.
            int position = Math.max(0, executor.getPosition());
            if (path != this.validatedPath || position != this.validatedPathPosition) {
                this.snapshotUpcomingClearBlocks(path.positions(), position);
                this.validatedPath = path;
                this.validatedPathPosition = position;
            }

            if (!(this.companion.method_73183() instanceof class_3218 world)) {
                return false;
            }
            for (class_2338 pos : this.expectedClearPathBlocks) {
                if (this.isBlocked(world, pos)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Suppressed while breaking, like the other path checks.
         */
        private boolean isCurrentPathTooCloseToHazards() {
            if (this.controller.isBreaking()) {
                return false;
            }
            if (!(this.companion.method_73183() instanceof class_3218 world)) {
                return false;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return false;
            }

            List<BetterBlockPos> positions = executor.getPath().positions();
            if (positions.isEmpty()) {
                return false;
            }
            // Starts one node past the current index, so the node the companion stands on is never
            // judged.
            int start = Math.max(0, Math.min(executor.getPosition() + 1, positions.size() - 1));
            int end = Math.min(positions.size(), start + HAZARD_VALIDATION_LOOKAHEAD);
            // Support blocks that the path plans to place over are not treated as hazards; a null
            // set counts as no placements.
            Set<class_2338> plannedPlacements = executor.toPlace();
            for (int index = start; index < end; index++) {
                BetterBlockPos pathPos = positions.get(index);
                class_2338 feet = new class_2338(pathPos.x, pathPos.y, pathPos.z);
                if (this.isHazardBufferedPathNode(world, feet, plannedPlacements)) {
                    return true;
                }
            }
            return false;
        }

        private void snapshotUpcomingClearBlocks(List<BetterBlockPos> positions, int pathPosition) {
            // Records feet and head positions of up to 12 nodes. An index past the end is clamped
            // to the last node, and blocked positions are left out, because only open space
            // turning blocked counts as invalidation.
            this.expectedClearPathBlocks.clear();
            if (!(this.companion.method_73183() instanceof class_3218 world) || positions.isEmpty()) {
                return;
            }
            int start = Math.min(pathPosition, positions.size() - 1);
            int end = Math.min(positions.size(), start + PATH_VALIDATION_LOOKAHEAD);
            for (int index = start; index < end; index++) {
                BetterBlockPos pathPos = positions.get(index);
                class_2338 feet = new class_2338(pathPos.x, pathPos.y, pathPos.z);
                class_2338 head = feet.method_10084();
                if (!this.isBlocked(world, feet)) {
                    this.expectedClearPathBlocks.add(feet.method_10062());
                }
                if (!this.isBlocked(world, head)) {
                    this.expectedClearPathBlocks.add(head.method_10062());
                }
            }
        }

        private boolean isBlocked(class_3218 world, class_2338 pos) {
            // A position counts as blocked when the shape checked here is not empty, so the
            // decision depends on that shape rather than on the block type.
            class_2680 state = world.method_8320(pos);
            return !state.method_26220(world, pos).method_1110();
        }

        private boolean isHazardBufferedPathNode(class_3218 world, class_2338 feet, Set<class_2338> plannedPlacements) {
            // A node is hazardous when its feet or head block is a hazard, or when its support is
            // one that no planned placement will cover.
            if (this.isHazardAt(world, feet) || this.isHazardAt(world, feet.method_10084())) {
                return true;
            }
            class_2338 support = feet.method_10074();
            return this.isHazardAt(world, support) && (plannedPlacements == null || !plannedPlacements.contains(support));
        }

        private boolean isHazardAt(class_3218 world, class_2338 pos) {
            // Matches the fluid tag or any of the five block types listed in
            // BARITONE_HARD_HAZARD_BLOCKS.
            class_2680 state = world.method_8320(pos);
            return state.method_26227().method_15767(class_3486.field_15518)
                    || state.method_27852(class_2246.field_10164)
                    || state.method_27852(class_2246.field_17350)
                    || state.method_27852(class_2246.field_23860)
                    || state.method_27852(class_2246.field_27098)
                    || state.method_27852(class_2246.field_10092);
        }

        private void broadcastPathSync() {
            // Overlay sync is throttled. A new path or index is sent at once, an unchanged one
            // every 10 ticks, and with no path an empty payload goes out once and then every 10
            // ticks.
            if (!CoreCompanionMod.config().baritonePathOverlayEnabled()) {
                return;
            }
            List<String> debugLines = this.debugLines(PathStatus.PATHING, "");
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                if (!this.syncedEmpty || --this.syncTicker <= 0) {
                    this.syncTicker = 10;
                    CoreCompanionNetworking.sendCompanionPathSync(
                            this.companion,
                            new CompanionPathSyncPayload(this.companion.method_5628(), List.of(), List.of(), List.of(), debugLines)
                    );
                    this.syncedEmpty = true;
                    this.lastSyncedPath = null;
                    this.lastSyncedPosition = -1;
                }
                return;
            }
            IPath path = executor.getPath();
            int position = Math.max(0, executor.getPosition());
            boolean changed = path != this.lastSyncedPath || position != this.lastSyncedPosition;
            if (!changed) {
                if (--this.syncTicker > 0) {
                    return;
                }
            }
            this.syncTicker = 10;
            this.lastSyncedPath = path;
            this.lastSyncedPosition = position;
            this.syncedEmpty = false;
            List<BetterBlockPos> rawPositions = path.positions();
            // The window starts one node behind the current index, so the overlay keeps the
            // segment just walked. Example: index 30 of 400 nodes sends nodes 29 to 188; index 0
            // sends from node 0.
            int start = rawPositions.isEmpty() ? 0 : Math.max(0, Math.min(position - 1, rawPositions.size() - 1));
            int end = Math.min(rawPositions.size(), start + PATH_SYNC_MAX_PATH_POSITIONS);
            List<class_2338> positions = new ArrayList<>(Math.max(0, end - start));
            for (int index = start; index < end; index++) {
                BetterBlockPos bp = rawPositions.get(index);
                positions.add(new class_2338(bp.x, bp.y, bp.z));
            }
            List<class_2338> toBreak = limitedBlockList(executor.toBreak(), PATH_SYNC_MAX_BLOCK_ACTIONS);
            List<class_2338> toPlace = limitedBlockList(executor.toPlace(), PATH_SYNC_MAX_BLOCK_ACTIONS);
            CoreCompanionNetworking.sendCompanionPathSync(
                    this.companion,
                    new CompanionPathSyncPayload(this.companion.method_5628(), positions, toBreak, toPlace, debugLines)
            );
        }

        private List<String> debugLines(PathStatus status, String reason) {
            // Six lines: status with process and reason, goal and permissions, path progress or
            // calculating state, input keys and break progress, the stall and off-path counters
            // with the four replan counters (stall, off-path, invalidation, hazard), and an
            // inventory summary.
            List<String> lines = new ArrayList<>();
            lines.add("baritone " + status.name().toLowerCase(Locale.ROOT)
                    + " process=" + this.processLabel()
                    + (reason == null || reason.isBlank() ? "" : " reason=" + reason));
            lines.add("goal=" + CompanionBaritoneDebugLog.format(this.target)
                    + " exact=" + this.exactGoal
                    + " break=" + Boolean.TRUE.equals(this.lastAllowBreak)
                    + " place=" + Boolean.TRUE.equals(this.lastAllowPlace));
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor != null && executor.getPath() != null) {
                List<BetterBlockPos> positions = executor.getPath().positions();
                int position = Math.max(0, executor.getPosition());
                class_2338 next = positions.isEmpty()
                        ? null
                        : toBlockPos(positions.get(Math.min(position, positions.size() - 1)));
                lines.add("path=" + position + "/" + positions.size()
                        + " next=" + CompanionBaritoneDebugLog.format(next)
                        + " breakQ=" + sizeOf(executor.toBreak())
                        + " placeQ=" + sizeOf(executor.toPlace()));
            } else {
                lines.add("path=none calculating=" + !this.baritone.getPathingBehavior().getInProgress().isEmpty());
            }
            lines.add("input=" + this.controller.debugInput() + " " + this.controller.debugBreak());
            lines.add("stall=" + this.ticksWithoutProgress + "/" + STUCK_THRESHOLD_TICKS
                    + " offPath=" + this.offPathTicks + "/" + OFF_PATH_REPLAN_TICKS
                    + " replans=" + this.stallReplanAttempts + "/" + this.offPathReplanAttempts
                    + "/" + this.invalidationReplanAttempts + "/" + this.hazardReplanAttempts);
            lines.add(CompanionInventoryIntentService.describe(this.companion));
            return lines;
        }

        private String processLabel() {
            // Precedence: an executing path wins over a calculation, which wins over an active
            // goal process.
            if (this.baritone.getPathingBehavior().hasPath()) {
                return "path_executor";
            }
            if (!this.baritone.getPathingBehavior().getInProgress().isEmpty()) {
                return "calculating";
            }
            if (this.baritone.getCustomGoalProcess().isActive()) {
                return "custom_goal";
            }
            return "idle";
        }

        private static class_2338 toBlockPos(BetterBlockPos pos) {
            return pos == null ? null : new class_2338(pos.x, pos.y, pos.z);
        }

        private static int sizeOf(Collection<?> values) {
            return values == null ? 0 : values.size();
        }

        private static List<class_2338> limitedBlockList(Collection<class_2338> blocks, int limit) {
            // Copies at most limit entries in the collection's iteration order. Null or empty
            // input gives an empty list.
            if (blocks == null || blocks.isEmpty() || limit <= 0) {
                return List.of();
            }
            List<class_2338> out = new ArrayList<>(Math.min(blocks.size(), limit));
            int copied = 0;
            for (class_2338 pos : blocks) {
                out.add(pos.method_10062());
                copied++;
                if (copied >= limit) {
                    break;
                }
            }
            return out;
        }

        private boolean requestStallReplan() {
            // The counter is incremented even when the request fails, so once the budget is used
            // up every later request fails too.
            if (this.stallReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
                return false;
            }
            return this.doReplan();
        }

        private boolean requestOffPathReplan() {
            if (this.offPathReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
                return false;
            }
            // Resets the tick counter, so the next off-path trip again needs eight ticks.
            this.offPathTicks = 0;
            return this.doReplan();
        }

        private boolean requestInvalidationReplan() {
            if (this.invalidationReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
                return false;
            }
            return this.doReplan();
        }

        private boolean requestHazardReplan() {
            if (this.hazardReplanAttempts++ >= MAX_REPLAN_ATTEMPTS) {
                return false;
            }
            return this.doReplan();
        }

        private boolean doReplan() {
            // Clears local progress and the recovery break, cancels the current path, and sets the
            // goal again under fresh settings. It always returns true, so a request fails only by
            // running out of budget.
            this.resetStall();
            this.clearRecoveryBreak();
            this.controller.stopBreaking();
            this.clearPathValidation();
            this.applyNavigationSettings();
            this.baritone.getPathingBehavior().forceCancel();
            this.baritone.getCustomGoalProcess().setGoalAndPath(this.goal());
            return true;
        }

        private boolean driveStuckRecovery() {
            // Recovery runs only when breaking is allowed and the state check at the top passes;
            // otherwise any recovery target is dropped.
            if (this.companion.method_6101() || !Boolean.TRUE.equals(this.lastAllowBreak)) {
                this.clearRecoveryBreak();
                return false;
            }
            if (!(this.companion.method_73183() instanceof class_3218 world)) {
                this.clearRecoveryBreak();
                return false;
            }
            // A target that has become open is finished and dropped, and the nearest remaining
            // planned break is picked on this same tick.
            if (this.recoveryBreakTarget != null && !this.isBlocked(world, this.recoveryBreakTarget)) {
                this.clearRecoveryBreak();
            }
            if (this.recoveryBreakTarget == null) {
                this.recoveryBreakTarget = this.nearestPlannedBreak(world);
            }
            if (this.recoveryBreakTarget == null) {
                return false;
            }

            // Returns false when nothing is in reach or the break cannot continue, which sends
            // tickOnce on to the stall replan path.
            boolean progressed = this.controller.continueBreaking(this.recoveryBreakTarget, class_2350.field_11036);
            if (!progressed) {
                this.clearRecoveryBreak();
            }
            return progressed;
        }

        private class_2338 nearestPlannedBreak(class_3218 world) {
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return null;
            }

            class_2338 best = null;
            // The strict comparison with 20.25 excludes a block exactly 4.5 blocks away. On ties
            // the first block in iteration order wins.
            double bestDistance = STUCK_RECOVERY_REACH_SQUARED;
            for (class_2338 pos : executor.toBreak()) {
                if (!this.isBlocked(world, pos)) {
                    continue;
                }
                double distance = this.companion.method_5707(class_243.method_24953(pos));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos.method_10062();
                }
            }
            return best;
        }

        /** Nearest still-blocked planned break within reach that is not at foot level.
         * Null when there is no such pending break. */
        private class_2338 nearestReachableVerticalBreak() {
            if (!(this.companion.method_73183() instanceof class_3218 world)) {
                return null;
            }
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) {
                return null;
            }
            class_2338 best = null;
            double bestDistance = STUCK_RECOVERY_REACH_SQUARED;
            // Only the y level is compared with the feet, so a block at any other height within
            // reach qualifies, not only ones straight above or below.
            int feetY = this.companion.method_31478();
            for (class_2338 pos : executor.toBreak()) {
                if (pos.method_10264() == feetY || !this.isBlocked(world, pos)) {
                    continue;
                }
                double distance = this.companion.method_5707(class_243.method_24953(pos));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos.method_10062();
                }
            }
            return best;
        }

        private void clearRecoveryBreak() {
            // stopBreaking runs only when a recovery target was set, so a break the planner
            // started on its own is left alone.
            if (this.recoveryBreakTarget != null) {
                this.controller.stopBreaking();
                this.recoveryBreakTarget = null;
            }
        }

        /** Diagnostic: for the first queued break directly above or below the feet, log the
         * selected block and the intended and committed aim. Debug-gated; throttled to every 5 ticks. */
        private void logVerticalBreakDiag() {
            if (!CoreCompanionMod.config().baritonePathDebugEnabled()) return;
            // Runs only on ticks whose age is a multiple of 5.
            if (this.companion.field_6012 % 5 != 0) return;
            PathExecutor executor = this.baritone.getPathingBehavior().getCurrent();
            if (executor == null || executor.getPath() == null) return;
            class_2338 vertical = null;
            for (class_2338 pos : executor.toBreak()) {
                int dx = pos.method_10263() - this.companion.method_31477();
                int dy = pos.method_10264() - this.companion.method_31478();
                int dz = pos.method_10260() - this.companion.method_31479();
                // Same column as the feet, 1 to 3 blocks above or below. The first match in
                // toBreak order is logged.
                if (dx == 0 && dz == 0 && dy != 0 && Math.abs(dy) <= 3) {
                    vertical = pos.method_10062();
                    break;
                }
            }
            if (vertical == null) return;
            class_2338 want = vertical;
            int vdy = want.method_10264() - this.companion.method_31478();
            // A fresh context is built just to read the selected block, so the log shows the same
            // ray the planner gets from objectMouseOver.
            String selStr = new CompanionActorContext(this.companion).getSelectedBlock()
                    .map(s -> "(" + (s.method_10263() - this.companion.method_31477()) + ","
                            + (s.method_10264() - this.companion.method_31478()) + ","
                            + (s.method_10260() - this.companion.method_31479()) + ")"
                            + (s.equals(want) ? "=WANT" : ""))
                    .orElse("none");
            CoreCompanionMod.LOGGER.info("[VBreak] want={} {} selOff={} fresh={} intended=(y{},p{}) committed=(y{},p{})",
                    vdy < 0 ? "BELOW" : "ABOVE", want, selStr,
                    this.companion.hasFreshBaritoneIntendedLook(),
                    Math.round(this.companion.getBaritoneIntendedYaw()),
                    Math.round(this.companion.getBaritoneIntendedPitch()),
                    Math.round(this.companion.method_36454()),
                    Math.round(this.companion.method_36455()));
        }

        /**
         * Apply the allowBreak / allowPlace toggles for the current tick. Returns true
         * when either flag has *toggled* since the last call — that's the signal to drop
         * any in-flight path so it gets rebuilt against the new capability set rather than
         * reusing a waypoint list that mixes move types assumed under the old permissions.
         */
        private boolean applyNavigationSettings() {
            // An explicit override wins. Null falls back to the config toggles, which are read on
            // every call, so a config change reaches a live run and, through the change check,
            // forces a replan.
            boolean allowBreak = this.allowBreakOverride != null
                    ? this.allowBreakOverride
                    : CoreCompanionMod.config().baritoneBlockBreakingEnabled();
            boolean allowPlace = this.allowPlaceOverride != null
                    ? this.allowPlaceOverride
                    : CoreCompanionMod.config().baritoneBlockPlacementEnabled();
            CompanionBaritoneSettings.applyPerTick(allowBreak, allowPlace);
            // Mirror the controller's latched assist toggles into the planner settings.
            Baritone.settings().actorNativeStepUp.value = !this.controller.latchedAssistStepUp();
            Baritone.settings().allowParkour.value = !this.controller.latchedAssistGapJump();
            // Example: with the gap-jump assist latched, planner parkour is off and its distance
            // cap is 2. Without it, parkour is on with cap 4, overriding the fixed settings from
            // acquire.
            Baritone.settings().actorMaxParkourDist.value = this.controller.latchedAssistGapJump() ? 2 : 4;
            Baritone.settings().allowParkourAscend.value = !this.controller.latchedAssistGapJump();
            Baritone.settings().actorNativeBridge.value = !this.companion.isAssistBridgeSneak();
            Baritone.settings().actorNativeAim.value = !this.controller.latchedAssistAim();
            Baritone.settings().actorNativeStepTypes.value = !this.controller.latchedAssistStepTypes();
            Baritone.settings().actorNativeBridgeYaw.value = !this.controller.latchedAssistBridgeYaw();
            // Boolean compared with boolean unboxes, so values are compared. lastAllowPlace is set
            // together with lastAllowBreak and is non-null whenever this branch runs.
            boolean changed = this.lastAllowBreak != null
                    && (this.lastAllowBreak != allowBreak || this.lastAllowPlace != allowPlace);
            this.lastAllowBreak = allowBreak;
            this.lastAllowPlace = allowPlace;
            return changed;
        }

        private void clearPathValidation() {
            this.validatedPath = null;
            this.validatedPathPosition = -1;
            this.expectedClearPathBlocks.clear();
        }

        private void resetStall() {
            // Replan budgets are left alone; only the stall and off-path tick counts and the
            // sample point are reset.
            this.ticksWithoutProgress = 0;
            this.offPathTicks = 0;
            this.lastSampledPos = null;
        }

        private void stop() {
            // The cleanup steps run inside try, so the settings release in finally happens even if
            // one of them throws.
            try {
                this.baritone.getPathingBehavior().forceCancel();
                this.controller.stopBreaking();
                this.companion.clearThrowawayHot();
                this.controller.clearInput();
                this.companion.clearBaritoneMovement();
                this.companion.method_5942().method_6340();
                // Zero horizontal motion and mark velocity dirty so the companion stops sliding.
                class_243 velocity = this.companion.method_18798();
                // Horizontal speed above about 0.003 blocks per tick (0.003² ≈ 1e-5) is zeroed.
                // Vertical motion is kept, so falling continues.
                if (velocity.field_1352 * velocity.field_1352 + velocity.field_1350 * velocity.field_1350 > 1.0E-5D) {
                    this.companion.method_18800(0.0D, velocity.field_1351, 0.0D);
                    this.companion.field_64356 = true;
                }
                // An empty payload tells clients to drop this companion's path overlay.
                CoreCompanionNetworking.sendCompanionPathSync(
                        this.companion,
                        new CompanionPathSyncPayload(this.companion.method_5628(), List.of(), List.of(), List.of(), List.of())
                );
                CompanionBaritoneDebugLog.clearLive(this.companion);
            } finally {
                this.restoreNavigationSettings();
            }
        }

        private void restoreNavigationSettings() {
            // Makes the release happen exactly once, however often stop() is called.
            if (this.settingsRestored) {
                return;
            }
            this.settingsRestored = true;
            CompanionBaritoneSettings.release();
        }
    }

    /**
     * Rotation from the companion's eyes to a face of {@code pos}: the top face for blocks
     * below the feet, the bottom face for blocks above, and the centre otherwise.
     */
    private static Rotation aimAtFace(CompanionEntity companion, class_2338 pos) {
        class_243 eyes = companion.method_33571();
        int dy = pos.method_10264() - companion.method_31478();
        double targetX = pos.method_10263() + 0.5D;
        double targetZ = pos.method_10260() + 0.5D;
        // Example: feet at y 64 and a block at y 63 give dy = -1, so the aim point is y 64, the
        // top surface of that block.
        double targetY = dy < 0 ? pos.method_10264() + 1.0D
                : dy > 0 ? pos.method_10264()
                : pos.method_10264() + 0.5D;
        double dx = eyes.field_1352 - targetX;
        double dyEye = eyes.field_1351 - targetY;
        double dz = eyes.field_1350 - targetZ;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Straight above or below the centre the yaw is undefined, so the current yaw is kept.
        float yaw = horizontal < 1.0E-4D
                ? companion.method_36454()
                : (float) Math.toDegrees(Math.atan2(dx, -dz));
        // Pitch is positive when the aim point is below the eyes, which is looking down in
        // Minecraft's convention.
        float pitch = (float) Math.toDegrees(Math.atan2(dyEye, horizontal));
        return new Rotation(yaw, pitch);
    }

    /**
     * Implements Baritone's actor controller for one companion. Baritone's calls only record keys,
     * look, break progress and block use, and tick() turns the recorded keys plus the run's
     * intents into companion movement once per tick.
     */
    private static final class CompanionActorController implements IActorController {
        /**
         * Blocks with negative hardness or hardness above 15 are never started. BASE_WALK_SPEED is
         * the speed passed with every movement update.
         */
        private static final double REACH_DISTANCE = 4.5D;
        private static final float MAX_MINABLE_HARDNESS = 15.0F;
        private static final double BASE_WALK_SPEED = 0.1D;
        /**
         * Index of the main hand in the companion's equipment inventory, used when swapping stacks
         * into the hand.
         */
        private static final int EQUIPMENT_MAIN_HAND_SLOT = 4;

        private final CompanionEntity companion;
        private boolean moveForward;
        private boolean moveBack;
        private boolean moveLeft;
        private boolean moveRight;
        private boolean jump;
        private boolean sneak;
        private boolean sprint;
        private class_2338 swimControlTarget;
        private boolean climbUpIntent;
        private boolean climbDownIntent;
        private boolean stepUpIntent;
        private boolean gapJumpIntent;
        private boolean bridgeSneakIntent;
        private float bridgeBodyYaw;
        private boolean bridgeBodyYawValid;

        // Assist toggles latched at construction for the lifetime of this controller.
        private final boolean assistClimbUp;
        private final boolean assistClimbDown;
        private final boolean assistStepUp;
        private final boolean assistGapJump;
        private final boolean assistAim;
        private final boolean assistStepTypes;
        private final boolean assistBridgeYaw;

        // Last non-parkour planned step from the planner.
        private PlannedStep currentStep;
        /**
         * Block currently being broken and its progress counters. breakPos is null when nothing is
         * being broken.
         */
        private class_2338 breakPos;
        private int breakTicks;
        private int requiredBreakTicks;
        private float toolSpeed = 1.0F;

        private CompanionActorController(CompanionEntity companion) {
            this.companion = companion;
            // Assist toggles are read once here, so changing them on the companion affects only
            // controllers built for later runs.
            this.assistClimbUp = companion.isAssistClimbUp();
            this.assistClimbDown = companion.isAssistClimbDown();
            this.assistStepUp = companion.isAssistStepUp();
            this.assistGapJump = companion.isAssistGapJump();
            this.assistAim = companion.isAssistAim();
            this.assistStepTypes = companion.isAssistStepTypes();
            this.assistBridgeYaw = companion.isAssistBridgeYaw();
        }

        /** Latched assist toggle, mirrored into Baritone.settings() by the run. */
        boolean latchedAssistStepUp() {
            return this.assistStepUp;
        }

        boolean latchedAssistGapJump() {
            return this.assistGapJump;
        }

        boolean latchedAssistAim() {
            return this.assistAim;
        }

        boolean latchedAssistStepTypes() {
            return this.assistStepTypes;
        }

        boolean latchedAssistBridgeYaw() {
            return this.assistBridgeYaw;
        }

        @Override
        public void lookAt(Rotation rotation) {
            // Always record the intended look; in native-aim mode it is committed later,
            // otherwise it is applied directly.
            this.companion.setBaritoneIntendedLook(rotation.getYaw(), rotation.getPitch());
            if (Baritone.settings().actorNativeAim.value) {
                return;
            }
            this.companion.applyBaritoneAim(rotation.getYaw(), rotation.getPitch());
        }

        @Override
        public void setMoveForward(boolean forced) { this.moveForward = forced; }

        @Override
        public void setMoveBack(boolean forced) { this.moveBack = forced; }

        @Override
        public void setMoveLeft(boolean forced) { this.moveLeft = forced; }

        @Override
        public void setMoveRight(boolean forced) { this.moveRight = forced; }

        @Override
        public void setJump(boolean forced) { this.jump = forced; }

        @Override
        public void setSneak(boolean forced) {
            this.sneak = forced;
            // The companion's own sneak state is kept off while swimming even when Baritone asks
            // for it. The raw request stays in sneak, where it means swim down.
            this.companion.method_5660(forced && !this.companion.method_5799());
        }

        @Override
        public void setSprint(boolean forced) {
            this.sprint = forced;
            // Sprint is passed straight through to the companion as well as kept for the movement
            // gate.
            this.companion.method_5728(forced);
        }

        /** Parkour steps become the companion's planned jump; other steps are kept for the movement tick. */
        public void setPlannedStep(PlannedStep step) {
            // Example: a parkour step from (0,64,0) to (3,64,0) hands over dx 3 and dz 0 along
            // with the step's dist and dy.
            if (step.type() == PlannedStep.Type.PARKOUR) {
                this.companion.setBaritonePlannedJump(
                        step.dist(),
                        step.dy(),
                        step.dest().method_10263() - step.src().method_10263(),
                        step.dest().method_10260() - step.src().method_10260());
                return;
            }
            this.currentStep = step;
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

        @Override
        public boolean startBreaking(class_2338 pos, class_2350 side) {
            // Fails at once when the state check at the top fails or there is no server world.
            // Re-requesting the current target returns true without resetting progress.
            if (this.companion.method_6101() || !(this.companion.method_73183() instanceof class_3218 world)) {
                return false;
            }
            if (pos.equals(this.breakPos)) {
                return true;
            }

            if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
                int bdx = pos.method_10263() - this.companion.method_31477();
                int bdy = pos.method_10264() - this.companion.method_31478();
                int bdz = pos.method_10260() - this.companion.method_31479();
                String bdir = bdy < 0 ? "DOWN" : (bdx == 0 && bdz == 0) ? "ABOVE" : "FRONT";
                CoreCompanionMod.LOGGER.info("[BreakAim] target {} off=({},{},{}) {} side={} freshLook={} intended=(y{},p{}) committed=(y{},p{})",
                        pos, bdx, bdy, bdz, bdir, side,
                        this.companion.hasFreshBaritoneIntendedLook(),
                        Math.round(this.companion.getBaritoneIntendedYaw()),
                        Math.round(this.companion.getBaritoneIntendedPitch()),
                        Math.round(this.companion.method_36454()),
                        Math.round(this.companion.method_36455()));
            }
            // Release any previous break before starting a new one.
            this.stopBreaking();
            class_2680 state = world.method_8320(pos);
            float hardness = state.method_26214(world, pos);
            // Because stopBreaking runs before these checks, a rejected new target still ends the
            // previous break.
            if (!world.method_8505(this.companion, pos) || hardness < 0.0F || hardness > MAX_MINABLE_HARDNESS) {
                return false;
            }

            // May swap a backpack tool into the main hand before the harvest check. A failed check
            // leaves that borrow for stopBreaking or a later restore.
            this.equipBestToolFor(state);
            class_1799 tool = this.companion.method_6047();
            if (!canHarvest(state, tool)) {
                return false;
            }

            this.breakPos = pos;
            this.breakTicks = 0;
            // Progress is counted in ticks. continueBreaking removes the block once breakTicks
            // reaches this value.
            this.requiredBreakTicks = CompanionMiningMath.breakTicks(this.companion, state, world, pos, tool);
            this.companion.setMiningBlock(true);
            return true;
        }

        @Override
        public boolean continueBreaking(class_2338 pos, class_2350 side) {
            if (!(this.companion.method_73183() instanceof class_3218 world)) {
                return false;
            }
            if (!pos.equals(this.breakPos) && !this.startBreaking(pos, side)) {
                return false;
            }

            class_2680 state = world.method_8320(pos);
            if (state.method_26215()) {
                this.stopBreaking();
                return true;
            }

            // Blocks above or below the feet are aimed at their facing side;
            // level blocks are looked at directly.
            if (pos.method_10264() != this.companion.method_31478()) {
                this.lookAt(faceAimRotation(pos));
            } else {
                this.companion.method_5988().method_20248(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D);
            }
            this.breakTicks++;
            // One fresh swing every 10 ticks while breaking.
            if (this.breakTicks % 10 == 1) {
                this.companion.method_23667(class_1268.field_5808, true);
            }
            // Crack stage scales from 0 to 9. Example: 25 required ticks at tick 12 gives 120 / 25
            // = 4.
            int stage = Math.min(9, this.breakTicks * 10 / this.requiredBreakTicks);
            world.method_8517(this.companion.method_5628(), pos, stage);
            if (this.breakTicks < this.requiredBreakTicks) {
                return true;
            }

            class_1799 tool = this.companion.method_6047();
            // Reaching the required ticks removes the block with the held tool. A refused removal
            // ends the break and returns false.
            if (!this.breakBlockWithTool(world, pos, state, tool)) {
                this.stopBreaking();
                return false;
            }
            if (!tool.method_7960()) {
                this.companion.getEquipmentInventory().method_5431();
            }
            this.stopBreaking();
            return true;
        }

        private boolean breakBlockWithTool(class_3218 world, class_2338 pos, class_2680 state, class_1799 tool) {
            // Permission and harvestability are checked again at the moment of breaking, since
            // both may have changed during the ticks of progress.
            if (!world.method_8505(this.companion, pos)) {
                return false;
            }
            if (!canHarvest(state, tool)) {
                return false;
            }

            class_2586 blockEntity = world.method_8321(pos);
            // The static block call runs before removal, while the block entity can still be read
            // from the world.
            class_2248.method_9511(state, world, pos, blockEntity, this.companion, tool);
            boolean broken = world.method_8651(pos, false, this.companion);
            if (!broken) {
                return false;
            }
            // The tool's hook runs only after a successful removal and only for a non-empty stack.
            if (!tool.method_7960()) {
                tool.method_7909().method_7879(tool, world, state, pos, this.companion);
            }
            return true;
        }

        private Rotation faceAimRotation(class_2338 pos) {
            return aimAtFace(this.companion, pos);
        }

        @Override
        public void stopBreaking() {
            // Clear the break-progress overlay of the previous target.
            if (this.breakPos != null && this.companion.method_73183() instanceof class_3218 world) {
                world.method_8517(this.companion.method_5628(), this.breakPos, -1);
            }
            // Puts back any backpack tool swapped in by equipBestToolFor and resets the tool
            // speed.
            this.restoreTool();
            this.breakPos = null;
            this.breakTicks = 0;
            this.requiredBreakTicks = 0;
            this.toolSpeed = 1.0F;
            this.companion.setMiningBlock(false);
        }

        @Override
        public boolean useBlock(class_1268 hand, class_3965 hit) {
            if (!(this.companion.method_73183() instanceof class_3218 world)) {
                return false;
            }

            class_2338 hitPos = hit.method_17777();
            // Order of attempts: toggle an openable block at or near the hit, then use a held farm
            // item, then place a block from the hand.
            if (this.toggleOpenableAt(world, hitPos) || this.toggleOpenableNear(world, hitPos)) {
                return true;
            }

            if (this.tryUseFarmItem(world, hit, this.companion.method_6047())) {
                return true;
            }

            // Borrow a throwaway block from the backpack when not already holding a block.
            int previousThrowawaySlot = this.companion.getBaritoneThrowawayBorrowSlot();
            if (!(this.companion.method_6047().method_7909() instanceof class_1747)) {
                this.equipThrowaway();
            }

            class_1799 stack = this.companion.method_6047();
            if (stack.method_7909() instanceof class_1747 blockItem) {
                class_2338 placePos = hit.method_17777().method_10093(hit.method_17780());
                // True only when this call made the borrow, so a failed placement never undoes a
                // borrow made earlier.
                boolean equippedThrowaway = previousThrowawaySlot < 0 && this.companion.getBaritoneThrowawayBorrowSlot() >= 0;
                if (!world.method_8505(this.companion, placePos)) {
                    if (equippedThrowaway) {
                        this.restoreThrowaway();
                    }
                    return false;
                }
                class_1269 result = blockItem.method_7712(new CompanionPlacementContext(this.companion, hand, stack, hit));
                if (CoreCompanionMod.config().baritonePathDebugEnabled()) {
                    CoreCompanionMod.LOGGER.info("[NativePlace] useBlock against {} side {} -> place {} : {}", hitPos, hit.method_17780(), placePos, result.method_23665() ? "OK" : "REJECTED");
                }
                if (!result.method_23665()) {
                    if (equippedThrowaway) {
                        this.restoreThrowaway();
                    }
                    return false;
                }
                // Swing the hand as a player does when placing a block.
                this.companion.method_23667(hand, true);
                this.companion.markPlacedBlock();
                // An emptied borrowed stack is handed back at once.
                if (stack.method_7960() && this.companion.getBaritoneThrowawayBorrowSlot() >= 0) {
                    this.restoreThrowaway();
                } else {
                    this.companion.getEquipmentInventory().method_5431();
                }
                return true;
            }
            return false;
        }

        private boolean tryUseFarmItem(class_3218 world, class_3965 hit, class_1799 stack) {
            // Handles a fixed set of item and target pairs: several items on the top face of one
            // block type, one item on top of another, one item on a horizontal face of a third
            // block type, and one item used on a crop block. Each success consumes one item.
            if (stack.method_7960()) {
                return false;
            }

            class_2338 hitPos = hit.method_17777();
            class_2680 hitState = world.method_8320(hitPos);
            class_2338 placePos = hitPos.method_10084();
            class_2680 cropState = null;

            if (hit.method_17780() == class_2350.field_11036 && hitState.method_27852(class_2246.field_10362) && world.method_8320(placePos).method_45474()) {
                if (stack.method_31574(class_1802.field_8317)) {
                    cropState = class_2246.field_10293.method_9564();
                } else if (stack.method_31574(class_1802.field_8309)) {
                    cropState = class_2246.field_10341.method_9564();
                } else if (stack.method_31574(class_1802.field_8179)) {
                    cropState = class_2246.field_10609.method_9564();
                } else if (stack.method_31574(class_1802.field_8567)) {
                    cropState = class_2246.field_10247.method_9564();
                } else if (stack.method_31574(class_1802.field_46250)) {
                    cropState = class_2246.field_46287.method_9564();
                } else if (stack.method_31574(class_1802.field_46249)) {
                    cropState = class_2246.field_46286.method_9564();
                }
            } else if (hit.method_17780() == class_2350.field_11036 && hitState.method_27852(class_2246.field_10114)
                    && world.method_8320(placePos).method_45474()) {
                if (stack.method_31574(class_1802.field_8790)) {
                    cropState = class_2246.field_9974.method_9564();
                }
            } else if (stack.method_31574(class_1802.field_8116) && hit.method_17780().method_10166().method_10179()
                    && hitState.method_27852(class_2246.field_10306) && world.method_8320(hitPos.method_10093(hit.method_17780())).method_45474()) {
                // The new block's facing property is set from the hit face, and it goes next to
                // the hit block instead of above it.
                cropState = class_2246.field_10302.method_9564().method_11657(class_2282.field_11177, hit.method_17780().method_10153());
                placePos = hitPos.method_10093(hit.method_17780());
            } else if (stack.method_31574(class_1802.field_8324) && hitState.method_26204() instanceof class_2302 cropBlock) {
                // This case changes the crop block in place and needs modify permission on it
                // rather than on a placement spot.
                if (!world.method_8505(this.companion, hitPos)) {
                    return false;
                }
                world.method_8652(hitPos, cropBlock.method_9828(cropBlock.method_9827()), 3);
                stack.method_7934(1);
                this.companion.getEquipmentInventory().method_5431();
                return true;
            }

            if (cropState == null) {
                return false;
            }
            // Placement needs permission at the target and a state that is valid there.
            if (!world.method_8505(this.companion, placePos) || !cropState.method_26184(world, placePos)) {
                return false;
            }
            world.method_8652(placePos, cropState, 3);
            CompanionBlockFeedback.emitPlace(world, placePos, cropState, this.companion);
            stack.method_7934(1);
            this.companion.getEquipmentInventory().method_5431();
            return true;
        }

        @Override
        public boolean useItem(class_1268 hand) {
            if (!(this.companion.method_73183() instanceof class_3218 world)) {
                return false;
            }
            // An openable block around the companion is tried first; otherwise the water clutch
            // places at the look target.
            if (this.toggleOpenableNear(world, null)) {
                return true;
            }
            return this.companion.getActionController().waterClutch().placeAtLookTarget(world, this.companion);
        }

        // Per-tick entry: applies the inputs set since the last tick.
        private void tick(double requestedSpeed) {
            this.tickMovementInput(requestedSpeed);
        }

        private boolean toggleOpenableNear(class_3218 world, class_2338 preferred) {
            // With no preferred block the candidates are the block ahead and the one above it, the
            // feet and above, then the eye block and the block ahead of it. A preferred block and
            // the blocks above and below it come first. Only candidates within 5 blocks are tried,
            // and the first toggle wins.
            class_2350 facing = this.companion.method_5735();
            class_2338 feet = this.companion.method_24515();
            class_2338 ahead = feet.method_10093(facing);
            class_2338 eyeBlock = class_2338.method_49638(this.companion.method_33571());
            class_2338[] candidates = preferred == null
                    ? new class_2338[]{ahead, ahead.method_10084(), feet, feet.method_10084(), eyeBlock, eyeBlock.method_10093(facing)}
                    : new class_2338[]{preferred, preferred.method_10084(), preferred.method_10074(), ahead, ahead.method_10084(), eyeBlock, eyeBlock.method_10093(facing)};
            for (class_2338 candidate : candidates) {
                if (candidate != null && candidate.method_19769(this.companion.method_73189(), 5.0D) && this.toggleOpenableAt(world, candidate)) {
                    return true;
                }
            }
            return false;
        }

        private boolean toggleOpenableAt(class_3218 world, class_2338 pos) {
            class_2680 state = world.method_8320(pos);
            // Needs the open property, both world checks, and membership in one of three block
            // families, with one specific block excluded.
            if (!state.method_28498(class_2741.field_12537)) {
                return false;
            }
            if (!world.method_24794(pos) || !world.method_8505(this.companion, pos)) {
                return false;
            }
            class_2248 block = state.method_26204();
            if (block == class_2246.field_9973 || (!(block instanceof class_2323)
                    && !(block instanceof class_2533)
                    && !(block instanceof class_2349))) {
                return false;
            }

            // A door also needs its other half to be modifiable, and that half is set to the same
            // open state.
            class_2338 doorPartner = this.doorPartnerPos(state, pos);
            if (doorPartner != null && !world.method_8505(this.companion, doorPartner)) {
                return false;
            }

            boolean nowOpen = !state.method_11654(class_2741.field_12537);
            world.method_8652(pos, state.method_11657(class_2741.field_12537, nowOpen), 3);
            if (doorPartner != null) {
                this.toggleDoorPartner(world, doorPartner, nowOpen);
            }
            return true;
        }

        private class_2338 doorPartnerPos(class_2680 state, class_2338 pos) {
            // Non-door states give null. One half value maps to the block above, the other to the
            // block below.
            if (!(state.method_26204() instanceof class_2323) || !state.method_28498(class_2741.field_12533)) {
                return null;
            }
            return state.method_11654(class_2741.field_12533) == class_2756.field_12607
                    ? pos.method_10084()
                    : pos.method_10074();
        }

        private void toggleDoorPartner(class_3218 world, class_2338 pos, boolean open) {
            // The partner is set only if it is still a door with the open property and may be
            // modified. Otherwise it is left as is.
            class_2680 state = world.method_8320(pos);
            if (!(state.method_26204() instanceof class_2323) || !state.method_28498(class_2741.field_12537)) {
                return;
            }
            if (!world.method_8505(this.companion, pos)) {
                return;
            }
            world.method_8652(pos, state.method_11657(class_2741.field_12537, open), 3);
        }

        @Override
        public double reachDistance() {
            return REACH_DISTANCE;
        }

        @Override
        public void clearInput() {
            // Clears every key and intent Baritone set, along with the swim target and the stored
            // planned step.
            this.moveForward = false;
            this.moveBack = false;
            this.moveLeft = false;
            this.moveRight = false;
            this.jump = false;
            this.sneak = false;
            this.sprint = false;
            this.swimControlTarget = null;
            this.currentStep = null;
            this.companion.method_5660(false);
            this.companion.clearBaritoneMovementInputs();
            // A throwaway borrow survives while the companion marks it hot; otherwise it goes back
            // to the backpack.
            if (!this.companion.isThrowawayHot()) {
                this.restoreThrowaway();
            }
        }

        public void equipBestToolFor(class_2680 state) {
            // With the owner's inventory open nothing is swapped and only the held item's speed is
            // used. An existing tool borrow is kept. Otherwise the throwaway borrow is returned
            // and the best backpack tool is swapped into the hand, with its slot remembered for
            // restoreTool.
            if (this.companion.isOwnerInventoryOpen()) {
                this.toolSpeed = Math.max(1.0F, this.companion.method_6047().method_7924(state));
                return;
            }
            if (this.companion.getBaritoneToolBorrowSlot() >= 0) {
                return;
            }
            this.companion.restoreBaritoneThrowawayBorrow();
            class_1799 mainHand = this.companion.method_6047();
            class_1799 bestStack = mainHand;
            int bestSlot = -1;
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                class_1799 stack = this.companion.getBackpackInventory().method_5438(i);
                if (stack.method_7960()) {
                    continue;
                }
                if (isBetterMiningTool(stack, bestStack, state)) {
                    bestStack = stack;
                    bestSlot = i;
                }
            }
            if (bestSlot >= 0) {
                class_1799 toolFromBackpack = this.companion.getBackpackInventory().method_5438(bestSlot).method_7972();
                class_1799 previousMainHand = mainHand.method_7972();
                this.setMainHandStack(toolFromBackpack);
                this.companion.getBackpackInventory().method_5447(bestSlot, previousMainHand);
                this.companion.setBaritoneToolBorrowSlot(bestSlot);
            }
            // Tool speed is floored at 1.0.
            this.toolSpeed = Math.max(1.0F, bestStack.method_7924(state));
        }

        private static boolean isBetterMiningTool(class_1799 candidate, class_1799 current, class_2680 state) {
            // Harvest ability outranks speed: a slower stack that can harvest beats a faster one
            // that cannot. Equal speeds keep the current best, so earlier slots win ties.
            boolean candidateHarvests = canHarvest(state, candidate);
            boolean currentHarvests = canHarvest(state, current);
            if (candidateHarvests != currentHarvests) {
                return candidateHarvests;
            }
            return candidate.method_7924(state) > current.method_7924(state);
        }

        private static boolean canHarvest(class_2680 state, class_1799 stack) {
            return !state.method_29291() || (!stack.method_7960() && stack.method_7951(state));
        }

        private static double miningSpeedFor(class_1799 stack, class_2680 state, float hardness) {
            // Returns -1 for non-positive hardness or an unusable stack. Example: speed 8 on
            // hardness 1.5 gives 8 / 1.5 / 30 ≈ 0.178.
            if (hardness <= 0.0F) {
                return -1.0D;
            }
            if (!canHarvest(state, stack)) {
                return -1.0D;
            }
            float speed = stack.method_7924(state) / hardness;
            return speed / 30.0D;
        }

        private boolean isBreaking() {
            return this.breakPos != null;
        }

        private String debugInput() {
            // One letter per held key, in the order F, B, L, R, J (jump), N (sneak), S (sprint).
            // '-' means no keys.
            StringBuilder input = new StringBuilder();
            if (this.moveForward) input.append('F');
            if (this.moveBack) input.append('B');
            if (this.moveLeft) input.append('L');
            if (this.moveRight) input.append('R');
            if (this.jump) input.append('J');
            if (this.sneak) input.append('N');
            if (this.sprint) input.append('S');
            if (input.isEmpty()) input.append('-');
            return input.toString();
        }

        private String debugBreak() {
            if (this.breakPos == null) {
                return "break=none";
            }
            // Shows progress as done/required, with the required count floored at 1 for display.
            return "break=" + CompanionBaritoneDebugLog.format(this.breakPos)
                    + " " + this.breakTicks + "/" + Math.max(1, this.requiredBreakTicks);
        }

        private int findThrowawayBackpackSlot() {
            // Lowest score wins, and the first slot wins ties. If every slot scores
            // Integer.MAX_VALUE, nothing is chosen and -1 is returned.
            int bestSlot = -1;
            int bestScore = Integer.MAX_VALUE;
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                class_1799 stack = this.companion.getBackpackInventory().method_5438(i);
                int score = CompanionInventoryIntentService.throwawayScore(this.companion, stack);
                if (score < bestScore) {
                    bestScore = score;
                    bestSlot = i;
                }
            }
            return bestSlot;
        }

        private void equipThrowaway() {
            // Skipped while the owner inventory is open or a throwaway is already borrowed. Any
            // tool borrow is returned first, so the two borrows never overlap.
            if (this.companion.isOwnerInventoryOpen() || this.companion.getBaritoneThrowawayBorrowSlot() >= 0) {
                return;
            }
            this.companion.restoreBaritoneToolBorrow();
            int slot = this.findThrowawayBackpackSlot();
            if (slot < 0) {
                return;
            }
            // The hand and backpack stacks trade places: the throwaway goes into the hand and the
            // old hand stack takes its backpack slot.
            class_1799 mainHand = this.companion.method_6047().method_7972();
            class_1799 throwaway = this.companion.getBackpackInventory().method_5438(slot).method_7972();
            this.setMainHandStack(throwaway);
            this.companion.getBackpackInventory().method_5447(slot, mainHand);
            this.companion.setBaritoneThrowawayBorrowSlot(slot);
        }

        private void restoreThrowaway() {
            this.companion.restoreBaritoneThrowawayBorrow();
        }

        private void tickMovementInput(double requestedSpeed) {
            // Turns the recorded keys and intents into one setBaritoneMovement call. Forward/back
            // and left/right become axes from -1 to 1, and bridge state and typed planned steps
            // adjust sneaking and swimming. CompanionMovementGate then resolves jump, climb and
            // step intents against the latched assists.
            float rawForward = (float) ((this.moveForward ? 1.0D : 0.0D) - (this.moveBack ? 1.0D : 0.0D));
            float left = (float) ((this.moveLeft ? 1.0D : 0.0D) - (this.moveRight ? 1.0D : 0.0D));
            boolean bridgingSneak = CompanionBridgeInputs.bridgingSneak(
                    this.sneak,
                    this.companion.method_6101(),
                    this.companion.method_5799());
            boolean bridgeForce = CompanionBridgeInputs.bridgeForce(
                    this.companion.isAssistBridgeSneak(),
                    this.bridgeSneakIntent,
                    bridgingSneak);
            boolean bridgeAssist = this.companion.isAssistBridgeSneak() && this.bridgeSneakIntent;
            // Typed swim steps steer toward their destination; otherwise the swim control target is used.
            PlannedStep step = this.currentStep;
            // Typed steps are used only when the matching actorNative setting is on; that setting
            // is the inverse of the latched assist.
            boolean typedSwim = Baritone.settings().actorNativeStepTypes.value
                    && step != null
                    && step.type() == PlannedStep.Type.SWIM;
            boolean typedBridge = Baritone.settings().actorNativeBridgeYaw.value
                    && step != null
                    && step.type() == PlannedStep.Type.BRIDGE;
            if (typedBridge) {
                // A typed bridge step always runs with the bridge sneak.
                bridgeForce = true;
            }
            // Jump means swim up unless a bridge sneak is forced.
            boolean swimUp = this.jump && !bridgeForce;
            boolean swimDown = this.sneak;
            class_2338 swimTarget = typedSwim ? step.dest() : this.swimControlTarget;
            // While swimming, rise or dive toward the target height outside a small dead band.
            if (this.companion.method_5799() && swimTarget != null) {
                // Example: target y 60 gives 60.5. At y 60.1 the error is 0.4, over the 0.28 dead
                // band, so the companion swims up and swim-down is cleared.
                double targetY = swimTarget.method_10264() + 0.5D;
                double yError = targetY - this.companion.method_23318();
                if (yError > 0.28D) {
                    swimUp = true;
                    swimDown = false;
                } else if (yError < -0.28D) {
                    swimDown = true;
                    swimUp = false;
                }
            }

            CompanionMovementGate.MovementInputs inputs = CompanionMovementGate.computeMovementInputs(
                    this.climbUpIntent, this.stepUpIntent, this.gapJumpIntent, this.climbDownIntent,
                    swimUp, swimDown, this.sprint, bridgeForce, rawForward, this.moveBack,
                    this.assistClimbUp, this.assistStepUp, this.assistGapJump, this.assistClimbDown);
            float forward = inputs.forward();
            // Edge guard while bridging on land.
            this.companion.setBaritoneBridgeGuard(
                    (bridgeAssist || typedBridge) && !this.companion.method_5799());
            // Example: forward 1 and left 0 become 0.3 and 0 while the cut applies, and the
            // companion is put into sneak.
            if (CompanionBridgeInputs.speedCutApplies(this.sneak, this.companion.method_5799(), bridgingSneak || typedBridge)) {
                forward *= 0.3F;
                left *= 0.3F;
                this.companion.method_5660(true);
            }
            this.companion.setBaritoneMovement(forward, left, inputs.sprintInput(), inputs.upInput(), inputs.downInput(), (float) BASE_WALK_SPEED);

            // Jump diagnostic: trace every tick where any jump intent or up input is active.
            if (CoreCompanionMod.config().baritonePathDebugEnabled()
                    && (this.stepUpIntent || this.gapJumpIntent || inputs.upInput())) {
                // Logs both the latched and the current assist toggles, so a toggle changed
                // mid-run shows up as a mismatch.
                CoreCompanionMod.LOGGER.info(
                        "[JumpTrace] stepUp={} gap={} aStepUpLatched={} aStepUpLive={} aGapLatched={} aGapLive={} up={} ground={} vY={}",
                        this.stepUpIntent, this.gapJumpIntent,
                        this.assistStepUp, this.companion.isAssistStepUp(),
                        this.assistGapJump, this.companion.isAssistGapJump(),
                        inputs.upInput(),
                        this.companion.method_24828(),
                        String.format("%.3f", this.companion.method_18798().field_1351)
                );
            }
            // In native-aim mode, commit the look recorded by lookAt().
            if (Baritone.settings().actorNativeAim.value) {
                this.companion.commitBaritoneAim();
            }
            // Typed bridge step: commit the travel yaw of the step.
            if (typedBridge) {
                this.companion.commitBaritoneBridgeYaw(
                        step.dest().method_10263() - step.src().method_10263(),
                        step.dest().method_10260() - step.src().method_10260());
            }
            // Apply the bridge yaw from setBridgeBodyYaw() to both facing and body yaw.
            if (this.bridgeBodyYawValid) {
                this.companion.method_36456(this.bridgeBodyYaw);
                this.companion.method_5636(this.bridgeBodyYaw);
            }
            if (CoreCompanionMod.config().baritonePathDebugEnabled()
                    && (this.jump || this.sneak || this.bridgeSneakIntent || this.moveBack || this.moveForward)) {
                // Uses the same ray as the actor context: the fresh intended look when one exists,
                // otherwise the committed look.
                class_239 look = this.companion.hasFreshBaritoneIntendedLook()
                        ? RayTraceUtils.rayTraceTowards(this.companion,
                                new Rotation(this.companion.getBaritoneIntendedYaw(), this.companion.getBaritoneIntendedPitch()), REACH_DISTANCE)
                        : this.companion.method_5745(REACH_DISTANCE, 1.0F, false);
                String lookStr = look instanceof class_3965 bh
                        ? bh.method_17777() + " " + bh.method_17780()
                        : look.method_17783().toString();
                CoreCompanionMod.LOGGER.info(
                        "[NativeGate] pos=({},{},{}) ground={} fwd={} left={} moveB={} moveF={} bridgeIntent={} bridgeAssist={} bridgeYaw={} bodyYaw={} crouchPose={} jump={} sneak={} look={}",
                        String.format("%.2f", this.companion.method_23317()),
                        String.format("%.2f", this.companion.method_23318()),
                        String.format("%.2f", this.companion.method_23321()),
                        this.companion.method_24828(),
                        String.format("%.2f", forward),
                        String.format("%.2f", left),
                        this.moveBack,
                        this.moveForward,
                        this.bridgeSneakIntent,
                        bridgeAssist,
                        this.bridgeBodyYawValid,
                        String.format("%.1f", this.companion.method_73188()),
                        this.companion.method_18276(),
                        this.jump,
                        this.sneak,
                        lookStr
                );
            }
        }

        private void restoreTool() {
            this.companion.restoreBaritoneToolBorrow();
        }

        private void setMainHandStack(class_1799 stack) {
            // Null becomes the empty-stack constant, and the equipment inventory's change hook
            // runs after every write.
            this.companion.getEquipmentInventory().method_5447(EQUIPMENT_MAIN_HAND_SLOT, stack == null ? class_1799.field_8037 : stack);
            this.companion.getEquipmentInventory().method_5431();
        }
    }

    /**
     * Placement context built without a player. Its overridden getters read facing and rotation
     * from the companion instead.
     */
    private static final class CompanionPlacementContext extends class_1750 {
        private final CompanionEntity companion;

        private CompanionPlacementContext(CompanionEntity companion, class_1268 hand, class_1799 stack, class_3965 hit) {
            super(companion.method_73183(), null, hand, stack, hit);
            this.companion = companion;
        }

        @Override
        public class_2350 method_8042() {
            return this.companion.method_5735();
        }

        @Override
        public float method_8044() {
            return this.companion.method_36454();
        }

        @Override
        public class_2350 method_7715() {
            return class_2350.method_58251(this.companion.method_5828(1.0F));
        }

        @Override
        public class_2350 method_32760() {
            // Negative pitch, which is looking up, selects one vertical direction; any other pitch
            // selects the other.
            return this.companion.method_36455() < 0.0F ? class_2350.field_11036 : class_2350.field_11033;
        }

        @Override
        public class_2350[] method_7718() {
            return class_2350.method_10159(this.companion);
        }
    }

    private record CompanionActorCapabilities(CompanionEntity companion, IActorInventory inventory) implements IActorCapabilities {
        @Override
        public boolean canSprint() {
            // Sprinting is always reported as available.
            return true;
        }

        @Override
        public boolean hasWaterBucket() {
            // The main hand is checked first, then every backpack slot.
            if (this.companion.method_6047().method_31574(class_1802.field_8705)) {
                return true;
            }
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                if (this.companion.getBackpackInventory().method_5438(i).method_31574(class_1802.field_8705)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int frostWalkerLevel() {
            return enchantLevel(this.companion, class_1304.field_6166, class_1893.field_9122);
        }

        @Override
        public double waterMovementEfficiency() {
            // Enchantment level on the feet slot scaled to 0..1, capped at level 3.
            int level = enchantLevel(this.companion, class_1304.field_6166, class_1893.field_9128);
            // Example: level 2 gives 2/3 ≈ 0.67, and level 5 is capped at 1.0.
            if (level == 0) {
                return 0.0D;
            }
            return Math.min(1.0D, level / 3.0D);
        }

        private static int enchantLevel(CompanionEntity entity, class_1304 slot, class_5321<class_1887> key) {
            class_1799 stack = entity.method_6118(slot);
            if (stack.method_7960()) {
                return 0;
            }
            // An empty component default means a stack without enchantments yields 0. The first
            // entry matching key gives the level.
            class_9304 enchants = stack.method_58695(
                    class_9334.field_49633, class_9304.field_49385);
            for (Object2IntMap.Entry<class_6880<class_1887>> entry
                    : enchants.method_57539()) {
                if (entry.getKey().method_40225(key)) {
                    return entry.getIntValue();
                }
            }
            return 0;
        }
    }

    /**
     * Baritone's view of the companion: world, position, look and ray results. worldData is null,
     * so the planner gets no cached world data from this context.
     */
    private record CompanionActorContext(CompanionEntity companion) implements IActorContext {
        private static final double ACTOR_REACH_DISTANCE = 4.5D;

        @Override
        public class_1937 world() {
            return this.companion.method_73183();
        }

        @Override
        public IWorldData worldData() {
            return null;
        }

        @Override
        public class_1309 actor() {
            return this.companion;
        }

        @Override
        public BetterBlockPos actorFeet() {
            // Samples the block 0.1251 above the feet and moves the reported feet one up when it
            // is one particular block type. Example: feet at y 64.5 sample y 64.6251, which is
            // block 64.
            BetterBlockPos feet = new BetterBlockPos(
                    this.companion.method_23317(),
                    this.companion.method_23318() + 0.1251D,
                    this.companion.method_23321());
            try {
                if (this.companion.method_73183().method_8320(feet).method_26204() instanceof class_2482) {
                    return feet.above();
                }
            } catch (NullPointerException ex) {
                // Block data unavailable; fall back to the raw feet position.
            }
            return feet;
        }

        @Override
        public class_243 actorFeetAsVec() {
            return this.companion.method_73189();
        }

        @Override
        public class_243 actorHead() {
            return this.companion.method_33571();
        }

        @Override
        public class_243 actorMotion() {
            return this.companion.method_18798();
        }

        @Override
        public BetterBlockPos viewerPos() {
            // The viewer position is the same as the actor feet.
            return this.actorFeet();
        }

        @Override
        public Rotation actorRotations() {
            // With native aim on, Baritone sees the intended look before tickMovementInput commits
            // it, so its look-dependent checks use the target rotation.
            if (Baritone.settings().actorNativeAim.value
                    && this.companion.hasFreshBaritoneIntendedLook()) {
                return new Rotation(this.companion.getBaritoneIntendedYaw(),
                        this.companion.getBaritoneIntendedPitch());
            }
            return new Rotation(this.companion.method_36454(), this.companion.method_36455());
        }

        @Override
        public class_239 objectMouseOver() {
            // Prefer the fresh intended look over the committed rotation.
            class_239 primary = this.companion.hasFreshBaritoneIntendedLook()
                    ? RayTraceUtils.rayTraceTowards(this.companion,
                            new Rotation(this.companion.getBaritoneIntendedYaw(), this.companion.getBaritoneIntendedPitch()), ACTOR_REACH_DISTANCE)
                    : this.companion.method_5745(ACTOR_REACH_DISTANCE, 1.0F, false);
            // If a planned vertical break is set and the primary ray misses it, retrace toward
            // that block's face and use the result when it hits the block.
            class_2338 verticalAim = this.companion.getPlannedBreakAim();
            // The retarget applies only when a planned break aim is set and the primary ray did
            // not already hit that block.
            if (verticalAim != null && !(primary instanceof class_3965 landed
                    && landed.method_17777().equals(verticalAim))) {
                class_239 retarget = RayTraceUtils.rayTraceTowards(
                        this.companion, aimAtFace(this.companion, verticalAim), ACTOR_REACH_DISTANCE);
                if (retarget instanceof class_3965 hit
                        && hit.method_17777().equals(verticalAim)) {
                    return retarget;
                }
            }
            return primary;
        }

        @Override
        public Optional<class_2338> getSelectedBlock() {
            class_239 hit = this.objectMouseOver();
            // Only block hits count. Entity hits and misses give an empty result.
            if (hit.method_17783() == class_239.class_240.field_1332 && hit instanceof class_3965 blockHit) {
                return Optional.of(blockHit.method_17777());
            }
            return Optional.empty();
        }

        @Override
        public boolean isLookingAt(class_2338 pos) {
            return this.getSelectedBlock().filter(pos::equals).isPresent();
        }

        @Override
        public boolean isActor() {
            return true;
        }
    }

    /**
     * Maps Baritone's slot numbers onto the companion. Slot 0 is the main hand, and in selectSlot
     * slot n >= 1 is backpack slot n - 1. bestToolSlot and throwawayBlockSlot answer only 0 or
     * empty, leaving the actual swaps to the controller.
     */
    private record CompanionActorInventory(CompanionEntity companion) implements IActorInventory {
        private static final int MAIN_HAND_SLOT = 0;
        private static final int EQUIPMENT_MAIN_HAND_SLOT = 4;

        @Override
        public class_1799 selectedStack() {
            return this.companion.method_6047();
        }

        @Override
        public boolean selectSlot(int slot) {
            if (slot == MAIN_HAND_SLOT) {
                this.companion.restoreBaritoneMainHandBorrows();
                return true;
            }
            int backpackSlot = slot - 1;
            if (backpackSlot < 0 || backpackSlot >= this.companion.getBackpackInventory().method_5439()) {
                return false;
            }
            // The wanted stack is copied before borrows are restored, because restoring can change
            // the backpack. That is why its slot is searched again below.
            class_1799 wanted = this.companion.getBackpackInventory().method_5438(backpackSlot).method_7972();
            this.companion.restoreBaritoneMainHandBorrows();
            if (wanted.method_7960()) {
                return false;
            }
            // Already holding a matching stack counts as success without a swap.
            if (class_1799.method_31577(this.companion.method_6047(), wanted)) {
                return true;
            }
            int targetSlot = backpackSlot;
            if (!class_1799.method_31577(this.companion.getBackpackInventory().method_5438(targetSlot), wanted)) {
                targetSlot = -1;
                for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                    if (class_1799.method_31577(this.companion.getBackpackInventory().method_5438(i), wanted)) {
                        targetSlot = i;
                        break;
                    }
                }
                if (targetSlot < 0) {
                    return false;
                }
            }

            class_1799 previousMainHand = this.companion.method_6047().method_7972();
            this.companion.getEquipmentInventory().method_5447(EQUIPMENT_MAIN_HAND_SLOT, this.companion.getBackpackInventory().method_5438(targetSlot).method_7972());
            this.companion.getBackpackInventory().method_5447(targetSlot, previousMainHand);
            this.companion.getEquipmentInventory().method_5431();
            this.companion.getBackpackInventory().method_5431();
            return true;
        }

        @Override
        public OptionalInt bestToolSlot(class_2680 state) {
            float bestSpeed = this.companion.method_6047().method_7924(state);
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                class_1799 stack = this.companion.getBackpackInventory().method_5438(i);
                if (stack.method_7960()) {
                    continue;
                }
                bestSpeed = Math.max(bestSpeed, stack.method_7924(state));
            }
            // Reports only whether some stack beats speed 1.0. Example: all stacks at 1.0 give
            // empty.
            return bestSpeed > 1.0F ? OptionalInt.of(MAIN_HAND_SLOT) : OptionalInt.empty();
        }

        @Override
        public double miningSpeed(class_2680 state) {
            // Best value over the main hand and every backpack stack. It stays -1 when none can
            // harvest or hardness is not positive.
            float hardness = state.method_26214(this.companion.method_73183(), this.companion.method_24515());
            double bestSpeed = CompanionActorController.miningSpeedFor(this.companion.method_6047(), state, hardness);
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                class_1799 stack = this.companion.getBackpackInventory().method_5438(i);
                if (stack.method_7960()) {
                    continue;
                }
                bestSpeed = Math.max(bestSpeed, CompanionActorController.miningSpeedFor(stack, state, hardness));
            }
            return bestSpeed;
        }

        @Override
        public OptionalInt throwawayBlockSlot() {
            // Any throwaway candidate in the backpack is reported as slot 0; equipThrowaway later
            // picks the best-scoring stack.
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                class_1799 stack = this.companion.getBackpackInventory().method_5438(i);
                if (CompanionInventoryIntentService.isThrowawayCandidate(this.companion, stack)) {
                    return OptionalInt.of(MAIN_HAND_SLOT);
                }
            }
            return OptionalInt.empty();
        }

        @Override
        public boolean hasItem(Predicate<? super class_1799> desired) {
            if (desired.test(this.companion.method_6047())) {
                return true;
            }
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                if (desired.test(this.companion.getBackpackInventory().method_5438(i))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean selectItem(Predicate<? super class_1799> desired) {
            // Borrows are restored first. The first matching backpack stack is then swapped into
            // the hand, and the old hand stack takes its slot.
            this.companion.restoreBaritoneMainHandBorrows();
            if (desired.test(this.companion.method_6047())) {
                return true;
            }
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                class_1799 stack = this.companion.getBackpackInventory().method_5438(i);
                if (!desired.test(stack)) {
                    continue;
                }
                class_1799 previousMainHand = this.companion.method_6047().method_7972();
                this.companion.getEquipmentInventory().method_5447(EQUIPMENT_MAIN_HAND_SLOT, stack.method_7972());
                this.companion.getBackpackInventory().method_5447(i, previousMainHand);
                this.companion.getEquipmentInventory().method_5431();
                this.companion.getBackpackInventory().method_5431();
                return true;
            }
            return false;
        }

        @Override
        public int countItems(Predicate<? super class_1799> desired) {
            int count = 0;
            // Sums stack counts over the main hand and every backpack slot that matches.
            class_1799 mainHand = this.companion.method_6047();
            if (desired.test(mainHand)) {
                count += mainHand.method_7947();
            }
            for (int i = 0; i < this.companion.getBackpackInventory().method_5439(); i++) {
                class_1799 stack = this.companion.getBackpackInventory().method_5438(i);
                if (desired.test(stack)) {
                    count += stack.method_7947();
                }
            }
            return count;
        }

        @Override
        public boolean hasSpaceFor(class_1799 stack) {
            // Room means an empty backpack slot, or a matching stack still below the smaller of
            // its own limit and the inventory's limit for it. The main hand is not considered.
            for (int index = 0; index < this.companion.getBackpackInventory().method_5439(); index++) {
                class_1799 existing = this.companion.getBackpackInventory().method_5438(index);
                if (existing.method_7960()) {
                    return true;
                }
                if (class_1799.method_31577(existing, stack)
                        && existing.method_7947() < Math.min(existing.method_7914(), this.companion.getBackpackInventory().method_58350(existing))) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public List<class_1799> itemStacks() {
            // The main hand comes first and the backpack follows in order, so list index n matches
            // the slot numbering used by selectSlot.
            List<class_1799> stacks = new ArrayList<>();
            stacks.add(this.companion.method_6047());
            for (int index = 0; index < this.companion.getBackpackInventory().method_5439(); index++) {
                stacks.add(this.companion.getBackpackInventory().method_5438(index));
            }
            return stacks;
        }
    }
}
