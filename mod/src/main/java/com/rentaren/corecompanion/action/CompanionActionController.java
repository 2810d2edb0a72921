/*
 * Runs one companion's scripted actions and tracks how each one ends. Each tick() first lets the
 * water clutch recover a pending source. It then starts at most one queued deferred start, when
 * the companion is idle or on an endless action and not holding hands, and finally ticks the
 * current Action until that action returns an Outcome. begin() installs a new action under a fresh
 * id and ends the old one, and finish() and record() turn every ending into an ActionCompletion
 * plus a short history used in status and prompt text. All actions share the Walker, which drives
 * the path backend and detects stalls, and helpers for breaking, placing, taking items and picking
 * up drops. Hand-hold control sets the current action aside, then later resumes it or records it
 * as interrupted.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.EatResult;
import com.rentaren.corecompanion.entity.EatingCompletion;
import com.rentaren.corecompanion.entity.HoldBreakReason;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

/**
 * Runs one companion's direct actions on the server tick, one at a time: walking, following,
 * gathering, building, farming, combat and eating. Actions move through the path backend and
 * change the world directly. Deferred actions wait in a queue, and each finished action leaves a
 * completion tagged with its id.
 */
public final class CompanionActionController {
    /** Ticks without moving before a walk is given up. */
    private static final int GIVE_UP_TICKS = 200;
    /** Distance in blocks from which blocks are broken or placed. */
    private static final double REACH = 4.0D;
    /**
     * Cap on recentOutcomes: record() drops the oldest entry as soon as a sixth is added, so the
     * grounding text and HUD only ever see the five latest results.
     */
    private static final int RECENT_OUTCOMES = 5;

    /**
     * The companion every action reads and changes: its inventories, owner, hands and movement. It
     * is also the argument to every path backend call.
     */
    private final CompanionEntity companion;
    /**
     * One backend instance for the whole controller, shared by every action's Walker and by the
     * hand-hold process. Action.end() stops it, so ending any action halts whatever movement that
     * action last requested.
     */
    private final CompanionPathBackend pathBackend = CompanionPathBackends.create();
    /**
     * Checked at the start of every tick for a pending water source to recover; stop() resets it.
     */
    private final CompanionWaterClutch waterClutch = new CompanionWaterClutch();
    /**
     * Built in the constructor with the same path backend; reset on every entry to and exit from
     * hand-hold control.
     */
    private final HandHoldProcess handHold;
    /**
     * Deferred starts in FIFO order. tick() polls one at a time, and record() clears the whole
     * queue after any unsuccessful completion unless the caller passes keepQueue.
     */
    private final Deque<Deferred> queue = new ArrayDeque<>();
    /**
     * Oldest first, so peekLast() yields the newest result for the HUD line.
     */
    private final Deque<ActionGrounding.Entry> recentOutcomes = new ArrayDeque<>();
    /**
     * The running action, or null when idle. Only begin() installs a new one. finish() and
     * enterHandholdControl() clear it, and exitHandholdControl() may put a suspended one back.
     */
    private Action current;
    /** The action set aside while hand-hold control drives the companion. */
    private Action suspended;
    /**
     * Overwritten by every record(); null until the first completion of any kind.
     */
    private ActionCompletion lastCompletion;
    /**
     * Id counter. It is incremented for each begun action and for each refused start, stay or
     * failed meal, so ids only grow within one controller. 0 is never handed out, which is why
     * currentActionId() can use it to mean nothing runs.
     */
    private long lastActionId;

    /**
     * The hand-hold process gets the same backend instance, so both drive one shared movement
     * state.
     */
    public CompanionActionController(CompanionEntity companion) {
        this.companion = companion;
        this.handHold = new HandHoldProcess(companion, pathBackend);
    }

    /**
     * Maps each way an action can end to the grounding status shown in prompt text.
     * PARTIAL_CONTINUE and PARTIAL_STOP share PARTIAL. They differ only in whether record() counts
     * them successful, which decides whether the queue survives.
     */
    public enum CompletionKind {
        SUCCESS(ActionGrounding.Status.DONE),
        /** Partly done; a plan waiting on it may go on. */
        PARTIAL_CONTINUE(ActionGrounding.Status.PARTIAL),
        /**
         * Nothing achieved; not counted successful, so the queue is dropped unless kept.
         */
        FAILURE(ActionGrounding.Status.FAILED),
        /** Partly done, then stopped or cut short; a plan waiting on it should not go on. */
        PARTIAL_STOP(ActionGrounding.Status.PARTIAL);

        /**
         * Read by record() when it builds the ActionGrounding entry for a completion.
         */
        private final ActionGrounding.Status grounding;

        CompletionKind(ActionGrounding.Status grounding) {
            this.grounding = grounding;
        }
    }

    /**
     * successful is derived in record() from kind and is true only for SUCCESS and
     * PARTIAL_CONTINUE. id is the action's own id, or a fresh one for a start that was refused.
     */
    public record ActionCompletion(long id, CompletionKind kind, boolean successful, String message) {
    }

    /**
     * Reported by a deferred start when it runs. A false success makes the controller record a
     * FAILURE under a new id with this message.
     */
    public record DeferredStartResult(boolean success, String message) {
    }

    /**
     * label feeds queuedLabels() and the HUD. start runs only when dequeued by tick(), or at once
     * from enqueueDeferredResult() when nothing is running.
     */
    private record Deferred(String label, Supplier<DeferredStartResult> start) {
    }

    /**
     * Returned by Action.tick() to end the action; finish() passes kind and message on to
     * record().
     */
    private record Outcome(CompletionKind kind, String message) {
    }

    /**
     * The Walker's per-tick answer: WALKING while on the way, ARRIVED when within reach of the
     * spot, GAVE_UP after stalling for more than GIVE_UP_TICKS.
     */
    private enum Step { WALKING, ARRIVED, GAVE_UP }

    // ---- state and queries ----

    public boolean isBusy() {
        return current != null;
    }

    public boolean isBusyBeyondFollowing() {
        // A following companion reports false here, while an idle one also reports false through
        // the null check.
        return current != null && !(current instanceof FollowAction);
    }

    /** Only an idle or following companion may board the owner's boat. */
    public boolean allowsOwnerVehicleBoarding() {
        return current == null || current instanceof FollowAction;
    }

    /** The running action's id, or 0 when nothing runs (for example when a start was refused). */
    public long currentActionId() {
        return current == null ? 0L : current.id;
    }

    public ActionCompletion lastActionCompletion() {
        return lastCompletion;
    }

    public CompanionPathBackend pathBackend() {
        return pathBackend;
    }

    public CompanionWaterClutch waterClutch() {
        return waterClutch;
    }

    public List<String> queuedLabels() {
        // Labels in queue order; the first is the next start tick() will run.
        return queue.stream().map(Deferred::label).toList();
    }

    public String status() {
        // The running part uses describe(), which appends done/total when the action's total is
        // positive.
        StringBuilder status = new StringBuilder(current == null ? "Companion action: idle." : "Companion action: " + current.describe() + ".");
        if (!queue.isEmpty()) {
            status.append("\nQueued: ").append(hudQueueLine()).append('.');
        }
        if (!recentOutcomes.isEmpty()) {
            status.append("\nLast result: ").append(hudLastOutcomeLine());
        }
        return status.toString();
    }

    public String backendStatus() {
        // Combines the backend's name and last path status with its own status text, then the
        // hand-hold status on a second line.
        return "Path backend: " + pathBackend.name() + " (" + pathBackend.lastStatus(companion).describeForPrompt() + "). "
                + pathBackend.status() + "\n" + handHold.status();
    }

    public String describePromptContext() {
        // Passes a copy of the recent outcomes. An empty grounding string adds no trailing line.
        String grounding = ActionGrounding.describe(List.copyOf(recentOutcomes));
        return "Current companion action: " + (current == null ? "none" : current.describe())
                + (queue.isEmpty() ? "" : "; queued: " + hudQueueLine())
                + "; path: " + pathBackend.lastStatus(companion).describeForPrompt() + "."
                + (grounding.isEmpty() ? "" : "\n" + grounding);
    }

    /** "Idle" when nothing runs; the status sync relies on that exact word. */
    public String hudStatusLine() {
        return current == null ? "Idle" : current.describe();
    }

    public String hudQueueLine() {
        // For example, queued labels "mine x" and "eat" give "mine x -> eat"; an empty queue gives
        // an empty string.
        return String.join(" -> ", queuedLabels());
    }

    public String hudLastOutcomeLine() {
        ActionGrounding.Entry last = recentOutcomes.peekLast();
        // Empty until something is recorded; otherwise the grounding status and the "label:
        // message" detail stored by record().
        return last == null ? "" : last.status() + ": " + last.detail();
    }

    // ---- lifecycle ----

    public void tick(class_3218 world) {
        // Water placed to break a fall is picked back up once she has landed.
        if (waterClutch.hasPendingSource()) {
            waterClutch.recoverTick(world, companion);
        }
        // A queued action waits for the current one, but ends a follow or lasting defend, which
        // never finish on their own. Nothing queued starts while she holds hands.
        if (!queue.isEmpty() && (current == null || current.endless()) && !companion.isHoldingHands()) {
            // The endless action ends as PARTIAL_CONTINUE with keepQueue true, so ending it does
            // not clear the queue that is about to be used.
            if (current != null) {
                finish(CompletionKind.PARTIAL_CONTINUE, current.label + " ended for the next queued action.", true);
            }
            // At most one queued start runs per tick.
            Deferred next = queue.poll();
            // The start runs before the current action is read below, so an action it begins gets
            // its first tick within this same call.
            DeferredStartResult result = next.start().get();
            if (!result.success()) {
                // A refused start gets its own new id. Since FAILURE is unsuccessful and keepQueue
                // is false, the rest of the queue is dropped too.
                record(++lastActionId, next.label(), CompletionKind.FAILURE, result.message(), false);
            }
        }
        // Kept in a local, because the action's own tick may end or replace current. The outcome
        // is applied only while current is still this same object, so it never ends a newer
        // action.
        Action action = current;
        if (action != null) {
            Outcome outcome = action.tick(world);
            if (outcome != null && current == action) {
                finish(outcome.kind(), outcome.message(), false);
            }
        }
    }

    /** Ends the current action and drops the queue; true when there was anything to stop. */
    public boolean stop() {
        // True when there was a running action or at least one queued start.
        boolean stopped = current != null || !queue.isEmpty();
        // Cleared before finish(), so the PARTIAL_STOP record has nothing left to drop.
        queue.clear();
        if (current != null) {
            finish(CompletionKind.PARTIAL_STOP, current.label + " was stopped.", false);
        }
        // Also discards any action set aside by hand-hold control. A later exitHandholdControl()
        // then finds nothing to resume and records nothing.
        suspended = null;
        waterClutch.reset();
        return stopped;
    }

    public boolean clearQueue() {
        // Touches only the queue; the running action goes on. Returns false when the queue was
        // already empty.
        boolean cleared = !queue.isEmpty();
        queue.clear();
        return cleared;
    }

    /** Sets the current action aside while hand-holding, carrying or cuddling drives her. */
    public void enterHandholdControl() {
        // current is cleared before end() runs, so the action's cleanup (backend stop, crack
        // overlay, eating or schematic cancel) happens without any completion being recorded.
        if (current != null) {
            suspended = current;
            current = null;
            suspended.end();
        }
        // Reset even when nothing was running.
        handHold.reset();
    }

    /** Resumes the action set aside on entry, or ends it as interrupted. */
    public void exitHandholdControl(boolean resume) {
        handHold.reset();
        // suspended is cleared first, so a repeated exit call returns early and records nothing.
        Action paused = suspended;
        suspended = null;
        if (paused == null) {
            return;
        }
        // Resumes only if no new action began in the meantime. The restored action keeps its id,
        // walker and progress counters.
        if (resume && current == null) {
            current = paused;
        } else {
            // Recorded under the action's own id as PARTIAL_STOP. That kind is unsuccessful and
            // keepQueue is false, so the queue is dropped as well.
            record(paused.id, paused.label, CompletionKind.PARTIAL_STOP, paused.label + " was interrupted by hand-holding.", false);
        }
    }

    public void tickHandholdControl(boolean calcFailed, boolean isSafeToCancel) {
        handHold.tickForCompanionController(calcFailed, isSafeToCancel);
    }

    // ---- queue ----

    public void enqueueDeferred(String label, Runnable start) {
        // Wraps a plain Runnable as a start that always reports success, so this path never
        // records a failure.
        enqueueDeferredResult(label, () -> {
            start.run();
            return new DeferredStartResult(true, "");
        });
    }

    /** Runs the start at once when idle and returns false; otherwise queues it and returns true. */
    public boolean enqueueDeferredResult(String label, Supplier<DeferredStartResult> start) {
        // With no current action the start runs now, never entering the queue; the false return
        // tells the caller it was not queued.
        if (current == null) {
            DeferredStartResult result = start.get();
            if (!result.success()) {
                record(++lastActionId, label, CompletionKind.FAILURE, result.message(), false);
            }
            return false;
        }
        // Otherwise it waits behind earlier entries until tick() finds the companion idle or on an
        // endless action.
        queue.add(new Deferred(label, start));
        return true;
    }

    // ---- action starts ----

    public void startGoto(class_2338 target) {
        String where = CompanionActionService.format(target);
        // A single stop, planned on the first tick. With one stop RouteAction leaves total at 0,
        // so describe() shows only the label.
        begin(new RouteAction("goto " + where, where, world -> List.of(target)));
    }

    public void startFollow(int distance) {
        begin(new FollowAction(distance));
    }

    /** Not an action: she sits until told otherwise, so the current action and queue end. */
    public void startStay() {
        // stop() ends any current action as PARTIAL_STOP and drops the queue before staying is
        // set. A later begin() clears staying again.
        stop();
        companion.setStaying(true);
        // Recorded as SUCCESS under a new id, with keepQueue true.
        record(++lastActionId, "stay", CompletionKind.SUCCESS, "Staying here until told otherwise.", true);
    }

    /** A safe route up: the backend's safe movement. */
    public void startSurface() {
        RouteAction action = new RouteAction("surface", "the surface", world -> {
            class_2338 feet = companion.method_24515();
            // Uses her x and z at the first tick of the route, not at call time, with the height
            // surfaceAt() reads for that column.
            return List.of(surfaceAt(world, feet.method_10263(), feet.method_10260()));
        });
        // Set on this route's walker before begin(), so every path request for it uses the
        // backend's safe movement.
        action.walker.move = pathBackend::startMovingSafelyTo;
        begin(action);
    }

    /** Visits randomly chosen surface spots within radius of where she starts. */
    public void startExplore(int radius, int stops) {
        // Stops are picked on the first tick, around her position at that moment. Nothing stops
        // two random stops from landing on the same spot; each is still visited in turn.
        begin(new RouteAction("explore " + radius + " " + stops, stops + " spot(s) within " + radius + " blocks", world -> {
            class_2338 origin = companion.method_24515();
            List<class_2338> spots = new ArrayList<>();
            for (int i = 0; i < stops; i++) {
                // Each x and z is offset by a random draw with bound 2 * radius + 1, less radius,
                // taken from the companion's random source.
                spots.add(surfaceAt(world,
                        origin.method_10263() + companion.method_59922().method_43048(2 * radius + 1) - radius,
                        origin.method_10260() + companion.method_59922().method_43048(2 * radius + 1) - radius));
            }
            return spots;
        }));
    }

    public void startCollectItems(int amount, int radius) {
        startCollectItems(amount, radius, stack -> true, "items");
    }

    public void startCollectItems(int amount, int radius, Predicate<class_1799> filter, String label) {
        begin(new CollectAction(label, amount, radius, filter));
    }

    /** itemId null eats the best carried food. The eating itself runs in the entity's EatingController. */
    public EatResult startEat(class_2960 itemId) {
        EatResult result = companion.eatFoodNow(itemId);
        String label = itemId == null ? "eat" : "eat " + itemId;
        if (result.success()) {
            begin(new EatAction(label));
        } else {
            record(++lastActionId, label, CompletionKind.FAILURE, result.message(), true);
        }
        return result;
    }

    public void startMine(class_2960 blockId, class_2248 block, int amount, int radius) {
        startMineCollectingDrops(blockId, block, amount, radius, stack -> true);
    }

    public void startMineTag(class_6862<class_2248> tag, String label, int amount, int radius) {
        startMineTagCollectingDrops(tag, label, amount, radius, stack -> true);
    }

    /** Breaks up to amount matching blocks and picks up the drops that pass keep. */
    public void startMineCollectingDrops(class_2960 blockId, class_2248 block, int amount, int radius, Predicate<class_1799> keep) {
        // The vertical search is capped at 24 while sideways uses the full radius, so radius 40
        // searches 40 sideways and 24 vertically.
        begin(new GatherAction("mine " + blockId, "Mined", blockId.toString(), state -> state.method_27852(block), amount, radius, Math.min(radius, 24), keep));
    }

    public void startMineTagCollectingDrops(class_6862<class_2248> tag, String label, int amount, int radius, Predicate<class_1799> keep) {
        begin(new GatherAction("mine " + label, "Mined", label, state -> state.method_26164(tag), amount, radius, Math.min(radius, 24), keep));
    }

    public void startHarvest(int amount, int radius) {
        // Crops are searched within 3 blocks up and down, as the village farmer does.
        begin(new GatherAction("harvest", "Harvested", "mature crop(s)",
                state -> state.method_26204() instanceof class_2302 crop && crop.method_9825(state), amount, radius, 3, stack -> true));
    }

    public void startReplant(int amount, int radius) {
        begin(new ReplantAction(amount, radius));
    }

    public void startPlace(class_2960 blockId, class_2248 block, class_2338 pos) {
        String where = CompanionActionService.format(pos);
        // A single placement. If the block is already there, the action finishes on its first tick
        // with 0 placed.
        begin(new BuildAction("place " + blockId + " " + where, blockId + " at " + where, List.of(new CompanionStructureTemplates.ResolvedPlacement(block, pos))));
    }

    public void startBuildLine(class_2960 blockId, class_2248 block, class_2338 start, class_2350 direction, int length) {
        // Placement i sits i blocks from start along direction, so length 3 covers start and the
        // next two blocks.
        List<CompanionStructureTemplates.ResolvedPlacement> line = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            // A length of 0 or less leaves the list empty, which BuildAction reports as finished
            // at once.
            line.add(new CompanionStructureTemplates.ResolvedPlacement(block, start.method_10079(direction, i)));
        }
        begin(new BuildAction("build_line " + blockId, "the line of " + blockId, line));
    }

    public void startBuildTemplate(String name, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
        begin(new BuildAction("build_template " + name, name, placements));
    }

    /** Builds through the backend's schematic builder when it has one, then places what is left by hand. */
    public void startBuildTemplateScaffolded(String name, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
        // begin() ends the previous action before the schematic build starts. A previous
        // SchematicAction's end(), which stops schematic building, therefore cannot cancel this
        // new one.
        SchematicAction action = new SchematicAction("build_template " + name, name, placements);
        begin(action);
        // False when the backend does not take the job; the hand pass then begins on the next
        // tick.
        action.scaffolding = pathBackend.startSchematicBuild(companion, name, placements);
    }

    /** Guards the owner until stopped. */
    public void startDefend(int radius) {
        // Amount 0 means no kill count ends it. lasting makes it endless, so only stop(), a
        // replacement, a queued start or losing the owner ends it.
        begin(new CombatAction("defend " + radius, "hostile mob(s)", this::isThreat, 0, radius, true, true));
    }

    /** Guards the owner until no threat is left within radius. */
    public void startTemporaryDefend(int radius) {
        // Not lasting: ends with SUCCESS as soon as no matching target is found around the owner.
        begin(new CombatAction("defend " + radius, "hostile mob(s)", this::isThreat, 0, radius, true, false));
    }

    public void startAttackHostiles(int amount, int radius) {
        // Searches around herself. With amount 0 no count ends it; only running out of targets
        // does.
        begin(new CombatAction("attack_hostiles", "hostile mob(s)", this::isThreat, amount, radius, false, false));
    }

    public void startHuntEntity(class_2960 entityId, int amount, int radius) {
        // An unknown id is refused before anything begins, so the current action keeps running;
        // the failure is recorded with keepQueue true.
        if (!class_7923.field_41177.method_10250(entityId)) {
            record(++lastActionId, "hunt " + entityId, CompletionKind.FAILURE, "Unknown entity id `" + entityId + "`.", true);
            return;
        }
        // The test also excludes the owner, even when the owner's type matches.
        begin(new CombatAction("hunt " + entityId, entityId.toString(),
                mob -> mob != companion.getOwner() && entityId.equals(class_1299.method_5890(mob.method_5864())), amount, radius, false, false));
    }

    /** Walks up to the player and lands the given number of hits. */
    public void startRetaliate(class_3222 target, int hits) {
        // Total 1 and radius 16 end it once the player is no longer alive; otherwise it ends when
        // hitsLeft reaches zero.
        CombatAction action = new CombatAction("retaliate", target.method_5476().getString(), mob -> mob == target, 1, 16, false, false);
        // Set after construction, because the constructor leaves hitsLeft at Integer.MAX_VALUE.
        // For example, hits 3 ends with SUCCESS right after the third landed swing.
        action.hitsLeft = hits;
        begin(action);
    }

    // ---- bookkeeping ----

    private void begin(Action action) {
        // A new order takes over movement, so any hand-hold is released first.
        if (companion.isHoldingHands()) {
            companion.breakHandholdForMovementControl(HoldBreakReason.AI_OVERRIDE);
        }
        // An action set aside by hand-hold control is dropped without any record.
        suspended = null;
        if (current != null) {
            // The replaced action is recorded as PARTIAL_STOP but with keepQueue true, so
            // replacing an action never drops queued starts.
            finish(CompletionKind.PARTIAL_STOP, current.label + " was replaced by " + action.label + ".", true);
        }
        if (companion.isStaying()) {
            companion.setStaying(false);
        }
        // Ids are assigned here, so an action's id stays 0 until it is begun.
        action.id = ++lastActionId;
        current = action;
    }

    private void finish(CompletionKind kind, String message, boolean keepQueue) {
        // current is cleared before end() runs, so during its cleanup the controller already
        // reports idle.
        Action done = current;
        current = null;
        done.end();
        record(done.id, done.label, kind, message, keepQueue);
    }

    /** A failed or stopped action also drops the queue behind it, since those actions counted on it. */
    private void record(long id, String label, CompletionKind kind, String message, boolean keepQueue) {
        // successful is true only for SUCCESS and PARTIAL_CONTINUE; FAILURE and PARTIAL_STOP are
        // false.
        lastCompletion = new ActionCompletion(id, kind, kind == CompletionKind.SUCCESS || kind == CompletionKind.PARTIAL_CONTINUE, message);
        // The detail is "label: message". For example, label "harvest" with message "Harvested 4
        // mature crop(s)." gives "harvest: Harvested 4 mature crop(s).".
        recentOutcomes.addLast(new ActionGrounding.Entry(kind.grounding, label + ": " + message));
        if (recentOutcomes.size() > RECENT_OUTCOMES) {
            recentOutcomes.removeFirst();
        }
        // keepQueue overrides the clearing; successful completions never clear the queue.
        if (!keepQueue && !lastCompletion.successful()) {
            queue.clear();
        }
    }

    // ---- shared world work ----

    private boolean isThreat(class_1309 mob) {
        return CompanionEntity.isHostileThreat(mob, companion, companion.getOwner());
    }

    private static class_2338 surfaceAt(class_3218 world, int x, int z) {
        // Keeps x and z and takes y from world.method_8624 for that column with the given
        // heightmap type.
        return new class_2338(x, world.method_8624(class_2902.class_2903.field_13203, x, z), z);
    }

    private void lookAt(class_2338 pos) {
        // Aims at the block's center, half a block in from its minimum corner on each axis.
        companion.method_5988().method_20248(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D);
    }

    /** Moves the carried tool that mines the state fastest into the main hand (equipment slot 4). */
    private void equipToolFor(class_2680 state) {
        class_1263 backpack = companion.getBackpackInventory();
        class_1799 held = companion.method_6047();
        // The held item's speed is the baseline only when it passes method_7951 for the state. An
        // empty or unsuitable hand starts at 0, so any suitable backpack stack with positive speed
        // wins.
        float best = held.method_7960() || !held.method_7951(state) ? 0.0F : held.method_7924(state);
        int bestSlot = -1;
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            class_1799 stack = backpack.method_5438(slot);
            // Strictly greater, so ties keep the held item or the earlier backpack slot.
            if (!stack.method_7960() && stack.method_7951(state) && stack.method_7924(state) > best) {
                best = stack.method_7924(state);
                bestSlot = slot;
            }
        }
        if (bestSlot >= 0) {
            class_1799 tool = backpack.method_5438(bestSlot);
            // A swap: the held stack moves into the chosen backpack slot and the tool into slot 4,
            // so neither stack is lost.
            backpack.method_5447(bestSlot, held);
            companion.getEquipmentInventory().method_5447(4, tool);
        }
    }

    /** Drops are spawned before the block is removed, as the Baritone backend does. */
    private boolean breakBlock(class_3218 world, class_2338 pos, class_2680 state) {
        class_1799 tool = companion.method_6047();
        // Drops are produced even if the removal below is refused.
        class_2248.method_9511(state, world, pos, world.method_8321(pos), companion, tool);
        // On refusal the drops already exist, but the tool hook is not run.
        if (!world.method_8651(pos, false, companion)) {
            return false;
        }
        if (!tool.method_7960()) {
            // The tool's hook runs only after a successful break, then the equipment inventory is
            // marked changed, since the hook may alter the held stack.
            tool.method_7909().method_7879(tool, world, state, pos, companion);
            companion.getEquipmentInventory().method_5431();
        }
        return true;
    }

    /** Removes one carried stack item matching the test, backpack first; false when none is carried. */
    private boolean takeOne(Predicate<class_1799> test) {
        // The backpack is searched before the equipment, and the first match in slot order loses
        // one item.
        for (class_1263 inventory : List.<class_1263>of(companion.getBackpackInventory(), companion.getEquipmentInventory())) {
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                if (!inventory.method_5438(slot).method_7960() && test.test(inventory.method_5438(slot))) {
                    inventory.method_5434(slot, 1);
                    return true;
                }
            }
        }
        return false;
    }

    /** The first carried stack matching the test, backpack first; null when none is carried. */
    private class_1799 firstCarried(Predicate<class_1799> test) {
        for (class_1263 inventory : List.<class_1263>of(companion.getBackpackInventory(), companion.getEquipmentInventory())) {
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                if (!inventory.method_5438(slot).method_7960() && test.test(inventory.method_5438(slot))) {
                    return inventory.method_5438(slot);
                }
            }
        }
        return null;
    }

    /** The crop a seed item plants, as the Baritone backend's farming maps them; null for other items. */
    private static class_2680 cropFor(class_1799 stack) {
        // Six seed-to-crop pairs are checked in order; any other stack leaves crop null.
        class_2248 crop = stack.method_31574(class_1802.field_8317) ? class_2246.field_10293
                : stack.method_31574(class_1802.field_8309) ? class_2246.field_10341
                : stack.method_31574(class_1802.field_8179) ? class_2246.field_10609
                : stack.method_31574(class_1802.field_8567) ? class_2246.field_10247
                : stack.method_31574(class_1802.field_46250) ? class_2246.field_46287
                : stack.method_31574(class_1802.field_46249) ? class_2246.field_46286
                : null;
        return crop == null ? null : crop.method_9564();
    }

    /**
     * One tick of picking up drops around her: walks to the nearest matching drop and takes it into
     * the backpack on arrival. Returns the items picked up, 0 while walking, -1 when none is left.
     */
    private int collectStep(class_3218 world, Walker walker, Set<UUID> skipped, int radius, Predicate<class_1799> filter) {
        // Candidates are alive, not skipped, pass the filter and lie in her bounding box grown by
        // radius. The one at the least squared distance from her is chosen.
        class_1542 drop = world.method_8390(class_1542.class, companion.method_5829().method_1014(radius),
                        item -> item.method_5805() && !skipped.contains(item.method_5667()) && filter.test(item.method_6983()))
                .stream().min(Comparator.comparingDouble(companion::method_5858)).orElse(null);
        if (drop == null) {
            return -1;
        }
        // Arrival counts within 1.5 blocks.
        Step step = walker.walk(drop.method_24515(), 1.5D, 1.0D);
        if (step == Step.GAVE_UP) {
            // A drop she stalled on is skipped for the rest of this action, so the next call picks
            // another one.
            skipped.add(drop.method_5667());
        }
        if (step != Step.ARRIVED) {
            return 0;
        }
        class_1799 stack = drop.method_6983();
        // taken is the count before minus what addStack hands back. For example, 10 items with
        // room for 6 returns 4 left over, so taken is 6.
        int taken = stack.method_7947() - companion.getBackpackInventory().addStack(stack).method_7947();
        // The ground stack shrinks by what went into the backpack, so the drop keeps only the
        // overflow.
        stack.method_7934(taken);
        if (stack.method_7960()) {
            // Fully taken drops are removed from the world.
            drop.method_31472();
        } else {
            // A full backpack leaves the rest on the ground.
            skipped.add(drop.method_5667());
        }
        return taken;
    }

    /** One of the path backend's movements. */
    private interface Movement {
        void start(CompanionEntity companion, class_2338 target, double speed);
    }

    /** Walks to a spot through the path backend, repathing when the spot moves or the path ends. */
    private final class Walker {
        /** The backend's plain movement, unless the action asks for another. */
        private Movement move = pathBackend::startMovingTo;
        /**
         * Spot of the last path request; null forces a new request on the next walk.
         */
        private class_2338 target;
        /**
         * Position on the previous walk call, used to measure movement between calls.
         */
        private class_243 lastPos;
        /**
         * Consecutive walk calls with almost no movement; reset on arrival, on giving up and on
         * any real move.
         */
        private int stalledTicks;
        /**
         * Countdown between path requests. It starts at 0, so the first walk requests a path at
         * once.
         */
        private int repathTicks;

        Step walk(class_2338 spot, double reach, double speed) {
            // Compared squared: reach 1.5 accepts a squared distance up to 2.25 from the point
            // built from spot.
            if (companion.method_5707(class_243.method_24953(spot)) <= reach * reach) {
                stalledTicks = 0;
                return Step.ARRIVED;
            }
            class_243 pos = companion.method_19538();
            // A call counts as stalled when she moved less than 0.01 blocks (squared 1.0E-4) since
            // the last call; any larger move resets the count.
            stalledTicks = lastPos != null && pos.method_1025(lastPos) < 1.0E-4D ? stalledTicks + 1 : 0;
            lastPos = pos;
            // Gives up on the 201st stalled call in a row. Counter and target are reset, and the
            // backend is stopped, so a later walk starts fresh.
            if (stalledTicks > GIVE_UP_TICKS) {
                stalledTicks = 0;
                target = null;
                pathBackend.stop(companion);
                return Step.GAVE_UP;
            }
            // A new path at most every 10 ticks, so a moving target does not restart it every tick.
            if (--repathTicks <= 0 && (!spot.equals(target) || pathBackend.isIdle(companion))) {
                target = spot;
                // Waits 10 walk calls before the next request can be made.
                repathTicks = 10;
                move.start(companion, spot, speed);
            }
            return Step.WALKING;
        }
    }

    // ---- actions ----

    private abstract class Action {
        /**
         * Shown in status, HUD and records, and used in replacement and interruption messages.
         */
        final String label;
        final Walker walker = new Walker();
        /**
         * Set by begin(); 0 before then.
         */
        long id;
        /**
         * Progress counted by each subclass; describe() shows it against total.
         */
        int done;
        int total;

        Action(String label) {
            this.label = label;
        }

        /** One tick of work; a non-null outcome ends the action. */
        abstract Outcome tick(class_3218 world);

        String describe() {
            // For example, label "mine x" with done 2 and total 5 gives "mine x (2/5)"; total 0
            // shows the label alone.
            return total > 0 ? label + " (" + done + "/" + total + ")" : label;
        }

        /** True for actions that never end on their own. */
        boolean endless() {
            return false;
        }

        void end() {
            // Subclasses add their own cleanup and then call this.
            pathBackend.stop(companion);
        }
    }

    /** Walks to each stop in turn; the stops are worked out on the first tick. */
    private final class RouteAction extends Action {
        private final String goal;
        private final Function<class_3218, List<class_2338>> plan;
        private List<class_2338> stops;
        private int index;

        RouteAction(String label, String goal, Function<class_3218, List<class_2338>> plan) {
            super(label);
            this.goal = goal;
            this.plan = plan;
        }

        @Override
        Outcome tick(class_3218 world) {
            if (stops == null) {
                stops = plan.apply(world);
                // Progress is only shown for routes with more than one stop.
                total = stops.size() > 1 ? stops.size() : 0;
            }
            // Each stop has been tried. An empty plan reaches here at once with done 0 equal to
            // size 0, which counts as SUCCESS.
            if (index >= stops.size()) {
                if (done == stops.size()) {
                    return new Outcome(CompletionKind.SUCCESS, "Reached " + goal + ".");
                }
                // For example, explore with 3 stops and 2 reached gives PARTIAL_CONTINUE; none
                // reached gives FAILURE.
                return done > 0
                        ? new Outcome(CompletionKind.PARTIAL_CONTINUE, "Reached " + done + " of " + goal + ".")
                        : new Outcome(CompletionKind.FAILURE, "I couldn't find a way to " + goal + ".");
            }
            Step step = walker.walk(stops.get(index), 1.5D, 1.0D);
            // Both arriving and giving up move on to the next stop; only arriving adds to done.
            if (step != Step.WALKING) {
                done += step == Step.ARRIVED ? 1 : 0;
                index++;
            }
            return null;
        }
    }

    private final class FollowAction extends Action {
        private final int distance;

        FollowAction(int distance) {
            super("follow " + distance);
            this.distance = distance;
        }

        @Override
        Outcome tick(class_3218 world) {
            class_3222 owner = companion.getOwner();
            // Missing owner, or an owner in another world, ends the follow as FAILURE, which also
            // drops the queue.
            if (owner == null || owner.method_51469() != world) {
                return new Outcome(CompletionKind.FAILURE, "I lost track of you, so I stopped following.");
            }
            // Compared squared: distance 4 starts walking only beyond a squared distance of 16,
            // and she counts as arrived within 4 blocks.
            if (owner.method_5805() && companion.method_5858(owner) > distance * distance) {
                walker.walk(owner.method_24515(), distance, 1.15D);
            } else if (!pathBackend.isIdle(companion)) {
                pathBackend.stop(companion);
            }
            return null;
        }

        @Override
        boolean endless() {
            return true;
        }
    }

    /** Breaks matching blocks one by one, picking up the drops after each. Used for mining and harvesting. */
    private final class GatherAction extends Action {
        private final String verb;
        private final String what;
        private final Predicate<class_2680> wanted;
        private final int radius;
        private final int height;
        private final Predicate<class_1799> keep;
        /**
         * Blocks given up on, never retried during this action, even if they change later.
         */
        private final Set<class_2338> skipped = new HashSet<>();
        /**
         * Drops given up on, kept across all collection windows of this action.
         */
        private final Set<UUID> skippedDrops = new HashSet<>();
        /**
         * Fixed at the first search, so later searches stay centred on the start, not where she
         * has walked.
         */
        private class_2338 origin;
        private class_2338 target;
        /**
         * The block whose crack progress is running; null between blocks.
         */
        private class_2338 breaking;
        /**
         * Ticks spent breaking the current block so far.
         */
        private int breakTicks;
        private int neededTicks;
        /**
         * Ticks left in the pick-up window after a break.
         */
        private int collectTicks;
        /**
         * Items picked up, counted separately from blocks broken.
         */
        private int picked;
        /**
         * The last tool problem. Once set, it replaces the generic wording in result().
         */
        private String problem = "";

        GatherAction(String label, String verb, String what, Predicate<class_2680> wanted, int amount, int radius, int height, Predicate<class_1799> keep) {
            super(label);
            this.verb = verb;
            this.what = what;
            this.wanted = wanted;
            this.total = amount;
            this.radius = radius;
            this.height = height;
            this.keep = keep;
        }

        @Override
        Outcome tick(class_3218 world) {
            // For up to 3 seconds after each break she picks up the drops that fell.
            if (collectTicks > 0) {
                // The window shrinks every tick, even while walking to a drop.
                collectTicks--;
                int got = collectStep(world, walker, skippedDrops, 6, keep);
                // -1 from collectStep means no drop is left, which closes the window early.
                collectTicks = got < 0 ? 0 : collectTicks;
                // The window runs before the done check, so drops from the final block are still
                // collected before success is reported.
                picked += Math.max(0, got);
                return null;
            }
            if (done >= total) {
                return result();
            }
            // The target is searched again when there is none, or when the block there no longer
            // matches.
            if (target == null || !wanted.test(world.method_8320(target))) {
                stopBreaking(world);
                target = find(world);
                if (target == null) {
                    return result();
                }
            }
            // Breaking starts from up to REACH blocks away.
            Step step = walker.walk(target, REACH, 1.0D);
            if (step == Step.GAVE_UP) {
                skip();
                return null;
            }
            if (step == Step.WALKING) {
                return null;
            }
            class_2680 state = world.method_8320(target);
            // startBreaking runs once per block; while breaking is set the next ticks only advance
            // progress.
            if (breaking == null && !startBreaking(world, state)) {
                skip();
                return null;
            }
            lookAt(target);
            // Swings on breakTicks 1, 11, 21 and so on.
            if (++breakTicks % 10 == 1) {
                companion.method_23667(class_1268.field_5808, true);
            }
            // The crack stage is breakTicks * 10 / neededTicks, capped at 9. For example,
            // neededTicks 40 at breakTicks 20 gives stage 5.
            world.method_8517(companion.method_5628(), target, Math.min(9, breakTicks * 10 / neededTicks));
            // Keeps breaking until breakTicks reaches neededTicks.
            if (breakTicks < neededTicks) {
                return null;
            }
            stopBreaking(world);
            // A successful break counts one block, opens a 60-tick pick-up window and clears the
            // target so the next tick searches again.
            if (breakBlock(world, target, state)) {
                done++;
                collectTicks = 60;
                target = null;
            } else {
                // A refused removal marks the block skipped.
                skip();
            }
            return null;
        }

        private boolean startBreaking(class_3218 world, class_2680 state) {
            // A false return makes tick() skip this block for the rest of the action.
            if (!world.method_8505(companion, target) || state.method_26214(world, target) < 0.0F) {
                return false;
            }
            equipToolFor(state);
            // Without a tool that can harvest the block, she tries to craft a pickaxe first.
            if (state.method_29291() && !companion.method_6047().method_7951(state)) {
                if (companion.craftReplacementMiningTool()) {
                    equipToolFor(state);
                }
                if (!companion.method_6047().method_7951(state)) {
                    // The message stays set after later successes, so result() reports it in place
                    // of the generic text.
                    problem = "I need a proper tool to mine " + what + ".";
                    return false;
                }
            }
            breaking = target;
            breakTicks = 0;
            // Computed with the tool now in hand, after any swap or craft.
            neededTicks = CompanionMiningMath.breakTicks(companion, state, world, target, companion.method_6047());
            companion.setMiningBlock(true);
            return true;
        }

        private void stopBreaking(class_3218 world) {
            if (breaking != null) {
                // Progress -1 clears the crack overlay.
                world.method_8517(companion.method_5628(), breaking, -1);
                breaking = null;
            }
            // Cleared even when nothing was breaking.
            companion.setMiningBlock(false);
        }

        private void skip() {
            // Skipped for the rest of the action, so find() never returns it again.
            skipped.add(target);
            target = null;
        }

        /** The nearest matching block around where the action started, outward from there. */
        private class_2338 find(class_3218 world) {
            // Captured once at the first search.
            origin = origin == null ? companion.method_24515() : origin;
            for (class_2338 pos : class_2338.method_25996(origin, radius, height, radius)) {
                // A position must pass both world checks and not be skipped before the wanted test
                // is applied.
                if (world.method_24794(pos) && world.method_37116(class_1923.method_37232(pos))
                        && !skipped.contains(pos) && wanted.test(world.method_8320(pos))) {
                    return pos.method_10062();
                }
            }
            return null;
        }

        private Outcome result() {
            // For example, verb "Mined", done 3 and picked 5 gives "Mined 3 <what> and picked up 5
            // item(s).".
            String summary = verb + " " + done + " " + what + (picked > 0 ? " and picked up " + picked + " item(s)" : "") + ".";
            // Reaching the amount is SUCCESS, even if a problem was noted on the way.
            if (done >= total) {
                return new Outcome(CompletionKind.SUCCESS, summary);
            }
            // Some blocks done: PARTIAL_CONTINUE, with the problem if one was noted.
            if (done > 0) {
                return new Outcome(CompletionKind.PARTIAL_CONTINUE, summary + (problem.isEmpty() ? " There is no more within reach." : " " + problem));
            }
            // Nothing done: FAILURE, with the problem if one was noted.
            return new Outcome(CompletionKind.FAILURE, problem.isEmpty() ? "I couldn't find any " + what + " within " + radius + " blocks." : problem);
        }

        @Override
        void end() {
            // end() has no world argument, so the crack overlay is cleared through the companion's
            // own world when it is a class_3218.
            if (companion.method_73183() instanceof class_3218 world) {
                stopBreaking(world);
            }
            super.end();
        }
    }

    private final class CollectAction extends Action {
        private final String what;
        private final int radius;
        private final Predicate<class_1799> filter;
        private final Set<UUID> skipped = new HashSet<>();

        CollectAction(String what, int amount, int radius, Predicate<class_1799> filter) {
            super("collect " + what);
            this.what = what;
            this.total = amount;
            this.radius = radius;
            this.filter = filter;
        }

        @Override
        Outcome tick(class_3218 world) {
            // done can pass total, because whole stacks are counted. For example, amount 5 with a
            // single stack of 8 ends with 8 picked up.
            if (done >= total) {
                return new Outcome(CompletionKind.SUCCESS, "Picked up " + done + " " + what + ".");
            }
            // -1 means no matching drop is left in radius; 0 means still walking or a drop was
            // just skipped.
            int got = collectStep(world, walker, skipped, radius, filter);
            if (got < 0) {
                return done > 0
                        ? new Outcome(CompletionKind.PARTIAL_CONTINUE, "Picked up " + done + " " + what + "; there is nothing else nearby.")
                        : new Outcome(CompletionKind.FAILURE, "I couldn't find any dropped " + what + " within " + radius + " blocks.");
            }
            // Adds items taken, not drops.
            done += got;
            return null;
        }
    }

    private final class ReplantAction extends Action {
        private final int radius;
        private final Set<class_2338> skipped = new HashSet<>();
        private class_2338 origin;
        private class_2338 target;

        ReplantAction(int amount, int radius) {
            super("replant");
            this.total = amount;
            this.radius = radius;
        }

        @Override
        Outcome tick(class_3218 world) {
            if (done >= total) {
                return new Outcome(CompletionKind.SUCCESS, "Planted " + done + " crop(s).");
            }
            // The first carried seed, backpack first; its crop decides what is planted at the next
            // spot.
            class_1799 seed = firstCarried(stack -> cropFor(stack) != null);
            if (seed == null) {
                return done > 0
                        ? new Outcome(CompletionKind.PARTIAL_CONTINUE, "Planted " + done + " crop(s) and ran out of seeds.")
                        : new Outcome(CompletionKind.FAILURE, "I don't have any seeds to plant.");
            }
            // A spot is searched only when there is no target.
            if (target == null && (target = find(world)) == null) {
                return done > 0
                        ? new Outcome(CompletionKind.PARTIAL_CONTINUE, "Planted " + done + " crop(s); there is no more empty farmland nearby.")
                        : new Outcome(CompletionKind.FAILURE, "I couldn't find any empty farmland within " + radius + " blocks.");
            }
            Step step = walker.walk(target, REACH, 1.0D);
            if (step == Step.WALKING) {
                return null;
            }
            // The spot is marked skipped before any check, so each tile is tried once even when
            // planting there fails.
            class_2338 spot = target;
            target = null;
            skipped.add(spot);
            // Non-null, because the seed was chosen by cropFor being non-null.
            class_2680 crop = cropFor(seed);
            // Any failed check just moves on to the next spot. takeOne matches by identity, so one
            // item of the examined seed stack is used.
            if (step == Step.GAVE_UP || !world.method_8505(companion, spot) || !crop.method_26184(world, spot) || !takeOne(stack -> stack == seed)) {
                return null;
            }
            // Placed with flags 3, then placement feedback is emitted.
            world.method_8652(spot, crop, 3);
            CompanionBlockFeedback.emitPlace(world, spot, crop, companion);
            lookAt(spot);
            companion.method_23667(class_1268.field_5808, true);
            done++;
            return null;
        }

        /** The air above the nearest farmland, around where the action started. */
        private class_2338 find(class_3218 world) {
            origin = origin == null ? companion.method_24515() : origin;
            // Searches 2 blocks vertically around the start.
            for (class_2338 pos : class_2338.method_25996(origin, radius, 2, radius)) {
                class_2338 above = pos.method_10084();
                // Besides the world checks, pos must hold the target block, above must pass
                // method_45474 and above must not already be skipped.
                if (world.method_24794(above) && world.method_37116(class_1923.method_37232(pos)) && !skipped.contains(above)
                        && world.method_8320(pos).method_27852(class_2246.field_10362) && world.method_8320(above).method_45474()) {
                    return above;
                }
            }
            return null;
        }
    }

    /** Places blocks from her inventory in the given order, skipping those already in place. She walks with the
     *  backend's building movement (it may bridge or pillar to reach a spot). */
    private class BuildAction extends Action {
        private final String what;
        private final List<CompanionStructureTemplates.ResolvedPlacement> placements;
        private int index;
        private int cooldown;
        private String problem = "";

        BuildAction(String label, String what, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
            super(label);
            // Set in the constructor, so SchematicAction inherits the building movement for its
            // hand pass.
            walker.move = pathBackend::startMovingToBuilding;
            this.what = what;
            this.placements = placements;
            this.total = placements.size();
        }

        @Override
        Outcome tick(class_3218 world) {
            // Post-decrement: cooldown 4 idles 4 ticks, and the value then keeps falling below 0
            // until reset.
            if (cooldown-- > 0) {
                return null;
            }
            // Blocks already in place are passed over without counting toward done.
            while (index < placements.size() && world.method_8320(placements.get(index).pos()).method_27852(placements.get(index).block())) {
                index++;
            }
            // With no problem noted this is SUCCESS, even with 0 placed. Otherwise it is
            // PARTIAL_STOP if any block went down, or FAILURE if none did, and both drop the
            // queue.
            if (index >= placements.size()) {
                return problem.isEmpty()
                        ? new Outcome(CompletionKind.SUCCESS, "Finished " + what + " (" + done + " block(s) placed).")
                        : new Outcome(done > 0 ? CompletionKind.PARTIAL_STOP : CompletionKind.FAILURE, problem + " Placed " + done + " block(s).");
            }
            CompanionStructureTemplates.ResolvedPlacement next = placements.get(index);
            class_2338 pos = next.pos();
            Step step = walker.walk(pos, REACH, 1.0D);
            if (step == Step.WALKING) {
                return null;
            }
            // The index advances before the checks below, so a failing placement is not retried;
            // problem keeps only the latest message.
            index++;
            String blockId = class_7923.field_41175.method_10221(next.block()).toString();
            class_2680 state = next.block().method_9564();
            if (step == Step.GAVE_UP) {
                problem = "I couldn't reach " + CompanionActionService.format(pos) + ".";
                return null;
            }
            // The spot must pass method_45474, the world check for her at that position, and the
            // state's check for that spot.
            if (!world.method_8320(pos).method_45474() || !world.method_8505(companion, pos) || !state.method_26184(world, pos)) {
                problem = "I couldn't place " + blockId + " at " + CompanionActionService.format(pos) + ".";
                return null;
            }
            // Needs an item whose block is this placement's block. Running out ends the whole
            // build at once.
            if (!takeOne(stack -> stack.method_7909() instanceof class_1747 item && item.method_7711() == next.block())) {
                return new Outcome(done > 0 ? CompletionKind.PARTIAL_STOP : CompletionKind.FAILURE, "I ran out of " + blockId + " after placing " + done + " block(s).");
            }
            world.method_8652(pos, state, 3);
            CompanionBlockFeedback.emitPlace(world, pos, state, companion);
            companion.markPlacedBlock();
            lookAt(pos);
            companion.method_23667(class_1268.field_5808, true);
            done++;
            // Four idle ticks before the next placement.
            cooldown = 4;
            return null;
        }
    }

    /** Lets the backend's schematic builder work first; the hand pass then places whatever it left. */
    private final class SchematicAction extends BuildAction {
        /**
         * True while the backend's schematic builder runs the job; false means the hand pass.
         */
        private boolean scaffolding;

        SchematicAction(String label, String what, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
            super(label, what, placements);
        }

        @Override
        Outcome tick(class_3218 world) {
            if (scaffolding) {
                // Keeps going until tickSchematicBuild returns true; the hand pass starts on the
                // following tick.
                scaffolding = !pathBackend.tickSchematicBuild(companion);
                return null;
            }
            return super.tick(world);
        }

        @Override
        void end() {
            // Called on every end, whether or not the backend took the job.
            pathBackend.stopSchematicBuild(companion);
            super.end();
        }
    }

    /**
     * Fights living entities that pass the test: around the owner when defending, around herself
     * otherwise. Targets she cannot reach are left to UnreachableThreatTracker for a while.
     */
    private final class CombatAction extends Action {
        private final String what;
        private final Predicate<class_1309> wanted;
        private final int radius;
        private final boolean aroundOwner;
        private final boolean lasting;
        /**
         * The default means only startRetaliate limits the number of hits.
         */
        private int hitsLeft = Integer.MAX_VALUE;
        private int hits;
        private class_1309 target;
        private int cooldown;
        /**
         * The best weapon is equipped once, on the first tick of the action.
         */
        private boolean armed;

        CombatAction(String label, String what, Predicate<class_1309> wanted, int amount, int radius, boolean aroundOwner, boolean lasting) {
            super(label);
            this.what = what;
            this.wanted = wanted;
            this.total = amount;
            this.radius = radius;
            this.aroundOwner = aroundOwner;
            this.lasting = lasting;
        }

        @Override
        Outcome tick(class_3218 world) {
            if (!armed) {
                armed = true;
                companion.equipBestWeaponForCombat();
            }
            class_3222 owner = companion.getOwner();
            // The owner check applies only when guarding around the owner.
            if (aroundOwner && (owner == null || owner.method_51469() != world)) {
                return new Outcome(CompletionKind.FAILURE, "I can't see you, so I stopped guarding.");
            }
            // A target counts as defeated once it stops passing method_5805, whatever caused that.
            if (target != null && !target.method_5805()) {
                done++;
                target = null;
            }
            // total 0 never ends the action here.
            if (total > 0 && done >= total) {
                return new Outcome(CompletionKind.SUCCESS, "Defeated " + done + " " + what + ".");
            }
            // The search centres on the owner when guarding, otherwise on herself.
            if (target == null && (target = findTarget(world, aroundOwner ? owner : companion)) == null) {
                if (lasting) {
                    // Only startDefend passes lasting, and it also passes aroundOwner, so owner
                    // was checked non-null above. She walks back when more than 4 blocks away
                    // (squared 16).
                    if (owner.method_5805() && companion.method_5858(owner) > 16.0D) {
                        walker.walk(owner.method_24515(), 3.0D, 1.15D);
                    }
                    return null;
                }
                // Temporary defend ends as SUCCESS once the area is clear.
                if (aroundOwner) {
                    return new Outcome(CompletionKind.SUCCESS, "The area around you is clear" + (done > 0 ? " after I defeated " + done + " " + what : "") + ".");
                }
                // Otherwise the result depends on whether anything was defeated.
                return done > 0
                        ? new Outcome(CompletionKind.PARTIAL_CONTINUE, "Defeated " + done + " " + what + "; there are no more nearby.")
                        : new Outcome(CompletionKind.FAILURE, "I couldn't find any " + what + " within " + radius + " blocks.");
            }
            // Falls every tick a target exists, even while walking, so a hit can land on the tick
            // she arrives.
            cooldown--;
            // Hits land within 2.5 blocks.
            Step step = walker.walk(target.method_24515(), 2.5D, 1.15D);
            if (step == Step.GAVE_UP) {
                // Marked so findTarget() leaves this mob out, and the next tick picks another one.
                UnreachableThreatTracker.markUnreachable(target.method_5667());
                target = null;
            } else if (step == Step.ARRIVED && cooldown <= 0) {
                companion.method_5988().method_35111(target);
                companion.markAttackSwing();
                companion.method_23667(class_1268.field_5808, true);
                companion.method_6121(world, target);
                // Twelve ticks between swings.
                cooldown = 12;
                hits++;
                // Only a retaliate sets a real limit; the default would need billions of hits.
                if (--hitsLeft <= 0) {
                    return new Outcome(CompletionKind.SUCCESS, "Hit " + what + " " + hits + " time(s).");
                }
            }
            return null;
        }

        private class_1309 findTarget(class_3218 world, class_1297 center) {
            // The box grown by radius is trimmed to a sphere by comparing against radius squared.
            double maxDistanceSquared = (double) radius * radius;
            // Excludes herself, anything not alive or failing method_7325, and mobs marked
            // unreachable; the closest candidate to her wins.
            return world.method_8390(class_1309.class, center.method_5829().method_1014(radius),
                            mob -> mob != companion && mob.method_5805() && !mob.method_7325() && mob.method_5858(center) <= maxDistanceSquared
                                    && !UnreachableThreatTracker.isUnreachable(mob.method_5667()) && wanted.test(mob))
                    .stream().min(Comparator.comparingDouble(companion::method_5858)).orElse(null);
        }

        @Override
        boolean endless() {
            // Only the lasting defend counts as endless.
            return lasting;
        }
    }

    /** Waits while the entity's EatingController eats, then reports how the meal went. */
    private final class EatAction extends Action {
        EatAction(String label) {
            super(label);
        }

        @Override
        Outcome tick(class_3218 world) {
            // Waits while eating is still in progress.
            if (companion.isEatingFood()) {
                return null;
            }
            EatingCompletion meal = companion.takeLastEatingResult();
            // A null message falls back to a default text.
            String message = meal.message() == null ? "Finished eating." : meal.message();
            return new Outcome(meal.success() ? CompletionKind.SUCCESS : CompletionKind.FAILURE, message);
        }

        @Override
        void end() {
            // Runs on every end, including the normal finish after eating has already stopped.
            companion.cancelEatingFood("told to stop");
            super.end();
        }
    }
}
