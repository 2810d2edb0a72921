/*
 * Builds a planner goal that lists, in order, a coal-mining step, an iron-mining step and a
 * closing message. Each mining step is an ActionWaitTask whose lambda starts a tag-based mine on
 * the companion's action controller. Both lambdas capture the amount that create clamps once, and
 * both pass the same 24 and a stack filter from PlannerInventory.
 */
package com.rentaren.corecompanion.planner;

import java.util.List;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class MiningExpeditionGoal {
    private static final int DEFAULT_AMOUNT = 4;
    /**
     * Block tags built from the coal_ores and iron_ores identifiers; create passes matching text
     * labels alongside them.
     */
    private static final class_6862<class_2248> COAL_ORES_TAG = class_6862.method_40092(
            class_7924.field_41254,
            class_2960.method_60656("coal_ores")
    );
    private static final class_6862<class_2248> IRON_ORES_TAG = class_6862.method_40092(
            class_7924.field_41254,
            class_2960.method_60656("iron_ores")
    );

    private MiningExpeditionGoal() {
    }

    public static Goal create(int requestedAmount) {
        // Non-positive requests become 4 and larger ones are capped at 8. Iron gets the full
        // amount and coal gets half, at least one: 4 gives 2, 1 gives 1 because 1/2 is 0, and 8
        // gives 4.
        int amount = requestedAmount <= 0 ? DEFAULT_AMOUNT : Math.min(requestedAmount, 8);
        return new SimpleGoal(
                GoalType.MINING_EXPEDITION,
                "short mining expedition",
                List.of(
                        new ActionWaitTask(
                                "mine_coal",
                                context -> context.companion().getActionController()
                                        .startMineTagCollectingDrops(
                                                COAL_ORES_TAG,
                                                "#minecraft:coal_ores",
                                                Math.max(1, amount / 2),
                                                24,
                                                PlannerInventory::isCoalStack
                                        )
                        ),
                        new ActionWaitTask(
                                "mine_iron",
                                context -> context.companion().getActionController()
                                        .startMineTagCollectingDrops(
                                                IRON_ORES_TAG,
                                                "#minecraft:iron_ores",
                                                amount,
                                                24,
                                                PlannerInventory::isMiningLootStack
                                        )
                        ),
                        new FinishTask()
                )
        );
    }

    /**
     * The value create falls back to for non-positive requests.
     */
    public static int defaultAmount() {
        return DEFAULT_AMOUNT;
    }

    /**
     * Speaks a fixed line and reports success on its first tick, so it only adds the closing
     * message.
     */
    private record FinishTask() implements Task {
        @Override
        public String name() {
            return "mining_expedition_done";
        }

        @Override
        public TaskStatus tick(GoalContext context) {
            context.say("I finished a short mining sweep.");
            return TaskStatus.SUCCESS;
        }
    }
}
