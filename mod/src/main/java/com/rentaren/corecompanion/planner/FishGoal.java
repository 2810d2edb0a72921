/*
 * Builds a single-task goal in which the companion finds water near where it stands, walks to a
 * dry block beside it and sits fishing until it has the requested number of catches or a time
 * limit passes. The task is a two-phase state machine ticked by the planner. The first tick
 * searches for a spot. GOTO starts one walk action and waits on the action controller until it
 * finishes. FISH then rolls timed bites that put random items into the backpack. The spot, catch
 * count and timers live in the task instance, so each goal starts fresh, and when fishing ends the
 * owner, if present, hears a generated line about the haul.
 */
package com.rentaren.corecompanion.planner;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;

public final class FishGoal {
    /**
     * Used when a non-positive amount is requested.
     */
    private static final int DEFAULT_AMOUNT = 6;
    /**
     * Horizontal search reach around the companion; the vertical reach is 4 blocks, passed in
     * findFishingSpot.
     */
    private static final int WATER_SEARCH_RADIUS = 14;

    // How long the companion will sit fishing before giving up and reporting the haul it has.
    private static final int FISH_TIMEOUT_TICKS = 20 * 360; // 6 minutes

    private FishGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Non-positive amounts become 6 and larger ones are capped at 16; create(0) fishes for 6
        // catches and create(40) for 16.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, 16);
        return new SimpleGoal(GoalType.FISH, "go fishing", List.of(new FishTask(amount)));
    }

    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /**
     * Holds per-run state that is never reset, so one instance serves one fishing run.
     */
    private static final class FishTask implements Task {
        private final int amount;

        private enum Phase { GOTO, FISH }

        private Phase phase = Phase.GOTO;
        // The shore block beside the water that the companion walks to.
        private class_2338 spot;
        // The water block it fishes at.
        private class_2338 water;
        /**
         * Ensures startGoto is called only on the first GOTO tick; later ticks just poll the
         * controller.
         */
        private boolean gotoStarted;
        /**
         * Id of the walk action, matched against the controller's last completion so that another
         * action's result is not taken as arrival.
         */
        private long gotoActionId;
        /**
         * Counts every bite, including catches dropped because the backpack was full.
         */
        private int caught;
        private int fishTicks;
        /**
         * Ticks left until the next bite; set when FISH begins and again after each bite.
         */
        private int nextBiteTicks;
        private String failureReason = "";

        private FishTask(int amount) {
            this.amount = amount;
        }

        @Override
        public String name() {
            return "go_fishing";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            class_3218 level = context.world();
            CompanionEntity companion = context.companion();

            // The search runs only while spot is null, so once a spot is found it is kept for
            // later ticks; a failed search ends the task at once.
            if (spot == null && !findFishingSpot(level, companion.method_24515())) {
                this.failureReason = "I couldn't find any water nearby to fish in.";
                return TaskStatus.FAILED;
            }

            return switch (phase) {
                case GOTO -> tickGoto(context);
                case FISH -> tickFish(context, level, companion);
            };
        }

        private TaskStatus tickGoto(GoalContext context) {
            var controller = context.companion().getActionController();
            if (!gotoStarted) {
                gotoStarted = true;
                controller.startGoto(spot);
                gotoActionId = controller.currentActionId();
                // An id of 0 is treated as the walk not having started.
                if (gotoActionId == 0) {
                    this.failureReason = "I couldn't start walking to the water.";
                    return TaskStatus.FAILED;
                }
            }
            if (controller.isBusy()) {
                return TaskStatus.RUNNING;
            }
            CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
            // Arrival requires the latest completion to belong to our walk and report success; its
            // message becomes the reason only when it is for our walk and not blank, otherwise a
            // generic reason is used.
            if (completion == null || completion.id() != gotoActionId || !completion.successful()) {
                this.failureReason = completion != null && completion.id() == gotoActionId
                        && !completion.message().isBlank() ? completion.message() : "I couldn't reach the water to fish.";
                return TaskStatus.FAILED;
            }
            // Arrival switches to FISH and arms the first bite countdown.
            phase = Phase.FISH;
            nextBiteTicks = biteDelay();
            return TaskStatus.RUNNING;
        }

        /**
         * Runs every tick after arrival: counts the tick, keeps the sit emote going and faces the
         * water, handles a bite when its countdown runs out, then decides whether to stop.
         */
        private TaskStatus tickFish(GoalContext context, class_3218 level, CompanionEntity companion) {
            fishTicks++;

            // Sit down facing the water. Hold the emote by re-issuing it before it expires.
            if (!companion.isEmoting() || !"sit".equals(companion.getEmoteId())
                    || companion.remainingEmoteTicks() < 40) {
                // Each restart lasts 400 ticks, and the 40-tick margin triggers the next restart
                // before the emote can lapse.
                companion.startEmote("sit", 20 * 20);
            }
            // Aims the look at the centre of the water block, offset by 0.5 on each axis.
            companion.method_5988().method_20248(water.method_10263() + 0.5, water.method_10264() + 0.5,
                    water.method_10260() + 0.5);

            // Roll for bites on a simple timer; each one swings the hand and yields an item.
            if (--nextBiteTicks <= 0) {
                companion.method_23667(class_1268.field_5808, true);
                class_1799 catchStack = randomCatch();
                // addStack hands back whatever did not fit; an empty remainder means the whole
                // catch was stored.
                class_1799 remainder = companion.getBackpackInventory().addStack(catchStack);
                if (!remainder.method_7960()) {
                    // Backpack full — drop the catch at the companion rather than losing it.
                    companion.method_5775(level, remainder);
                }
                caught++;
                nextBiteTicks = biteDelay();
            }

            // Keeps running until the target is met or fishTicks passes 7200; either way the task
            // ends with SUCCESS, even with zero catches.
            if (caught < amount && fishTicks <= FISH_TIMEOUT_TICKS) {
                return TaskStatus.RUNNING;
            }

            class_3222 owner = context.owner();
            // With no owner the task still succeeds, just without the spoken report.
            if (owner != null) {
                CompanionLineGenerator.generateAndSpeak(owner, companion,
                        "You just spent a while fishing and reeled in "
                                + caught + " catch(es) for " + owner.method_5477().getString()
                                + ". Mention how the fishing went, in character.");
            }
            return TaskStatus.SUCCESS;
        }

        @Override
        public void stop(GoalContext context) {
            // Halts whatever the controller is running, such as the walk, when the task is
            // interrupted.
            context.companion().getActionController().stop();
        }

        @Override
        public String failureReason() {
            return failureReason;
        }

        /**
         * Scans a box reaching 14 blocks horizontally and 4 vertically around the origin for water
         * in positions that pass the level's chunk check, then tries each neighbour in the
         * horizontal direction set as a shore. The shore nearest the origin sets both spot and
         * water, and on equal distance the first one found is kept. Returns false, leaving spot
         * null, when nothing qualifies.
         */
        private boolean findFishingSpot(class_3218 level, class_2338 origin) {
            double bestDistance = Double.MAX_VALUE;
            for (class_2338 pos : class_2338.method_25996(origin, WATER_SEARCH_RADIUS, 4, WATER_SEARCH_RADIUS)) {
                if (!level.method_37116(class_1923.method_37232(pos))
                        || !level.method_8316(pos).method_15767(class_3486.field_15517)) {
                    continue;
                }
                // A fishing spot is an empty block beside this water that has solid ground under
                // it — i.e. dry land or decking, not floating in the water.
                for (class_2350 dir : class_2350.class_2353.field_11062) {
                    class_2338 shore = pos.method_10093(dir);
                    if (!isStandableShore(level, shore)) {
                        continue;
                    }
                    double distance = shore.method_10262(origin);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        spot = shore.method_10062();
                        water = pos.method_10062();
                    }
                }
            }
            return spot != null;
        }

        private static boolean isStandableShore(class_3218 level, class_2338 shore) {
            // A shore needs empty collision shapes at its own block and the block above so the
            // companion fits, a collision shape below to stand on, and no water in itself or in
            // the block below.
            var bodyCollision = level.method_8320(shore).method_26220(level, shore);
            var headCollision = level.method_8320(shore.method_10084()).method_26220(level, shore.method_10084());
            var support = level.method_8320(shore.method_10074()).method_26220(level, shore.method_10074());
            return bodyCollision.method_1110()
                    && headCollision.method_1110()
                    && !support.method_1110()
                    && !level.method_8316(shore).method_15767(class_3486.field_15517)
                    && !level.method_8316(shore.method_10074()).method_15767(class_3486.field_15517);
        }

        private static int biteDelay() {
            // A bite every ~6-16 seconds.
            return 20 * (6 + ThreadLocalRandom.current().nextInt(11));
        }

        /**
         * A roll under 0.05 picks evenly from the six-item list and a roll under 0.15 from the
         * eight-item list. Otherwise a second roll splits among four items at 0.6, 0.25, 0.10 and
         * 0.05, so overall those four make up about 51%, 21.25%, 8.5% and 4.25% of catches. For
         * example, rolls of 0.3 then 0.9 give the third of them.
         */
        private static class_1799 randomCatch() {
            double roll = ThreadLocalRandom.current().nextDouble();
            if (roll < 0.05) {
                return new class_1799(pick(class_1802.field_8448, class_1802.field_8864, class_1802.field_8175,
                        class_1802.field_8102, class_1802.field_8378, class_1802.field_8598));
            }
            if (roll < 0.15) {
                return new class_1799(pick(class_1802.field_8600, class_1802.field_8606, class_1802.field_8276,
                        class_1802.field_8745, class_1802.field_8428, class_1802.field_8511,
                        class_1802.field_17524, class_1802.field_8794));
            }
            double fish = ThreadLocalRandom.current().nextDouble();
            if (fish < 0.6) {
                return new class_1799(class_1802.field_8429);
            }
            if (fish < 0.85) {
                return new class_1799(class_1802.field_8209);
            }
            return fish < 0.95 ? new class_1799(class_1802.field_8846) : new class_1799(class_1802.field_8323);
        }

        /**
         * Uniform choice among the given items; needs at least one argument.
         */
        private static class_1792 pick(class_1792... items) {
            return items[ThreadLocalRandom.current().nextInt(items.length)];
        }
    }
}
