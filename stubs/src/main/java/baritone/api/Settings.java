// Stand-in for Baritone's Settings, compile-only: the settings the mod reads and writes, each a plain value.
package baritone.api;

import java.util.List;

import net.minecraft.class_2248;

public final class Settings {
    public final Setting<Boolean> allowSprint = new Setting<>(true);
    public final Setting<Boolean> allowParkour = new Setting<>(false);
    public final Setting<Boolean> allowParkourAscend = new Setting<>(false);
    public final Setting<Boolean> allowParkourPlace = new Setting<>(false);
    public final Setting<Boolean> allowDiagonalAscend = new Setting<>(false);
    public final Setting<Boolean> allowDiagonalDescend = new Setting<>(false);
    public final Setting<Boolean> allowVines = new Setting<>(false);
    public final Setting<Boolean> allowWaterBucketFall = new Setting<>(false);
    public final Setting<Boolean> allowBreak = new Setting<>(true);
    public final Setting<Boolean> allowPlace = new Setting<>(true);
    public final Setting<Boolean> assumeWalkOnLava = new Setting<>(false);
    public final Setting<Boolean> assumeSafeWalk = new Setting<>(false);
    public final Setting<Integer> maxFallHeightBucket = new Setting<>(0);
    /**
     * In this stub the penalties and timeouts below start at zero and costHeuristic at 1, unlike
     * Baritone, whose defaults for these are nonzero.
     */
    public final Setting<Double> jumpPenalty = new Setting<>(0.0D);
    public final Setting<Double> blockPlacementPenalty = new Setting<>(0.0D);
    public final Setting<Double> blockBreakAdditionalPenalty = new Setting<>(0.0D);
    public final Setting<Double> costHeuristic = new Setting<>(1.0D);
    public final Setting<Double> heuristicWeight = new Setting<>(1.0D);
    public final Setting<Long> primaryTimeoutMS = new Setting<>(0L);
    public final Setting<Long> failureTimeoutMS = new Setting<>(0L);
    public final Setting<Long> planAheadPrimaryTimeoutMS = new Setting<>(0L);
    public final Setting<Long> planAheadFailureTimeoutMS = new Setting<>(0L);
    public final Setting<List<class_2248>> blocksToAvoid = new Setting<>(List.of());
    public final Setting<Double> actorParkourForwardKick = new Setting<>(0.0D);
    public final Setting<Integer> actorMaxParkourDist = new Setting<>(0);
    public final Setting<Boolean> actorNativeAim = new Setting<>(true);
    public final Setting<Boolean> actorNativeBridge = new Setting<>(true);
    public final Setting<Boolean> actorNativeBridgeYaw = new Setting<>(true);
    public final Setting<Boolean> actorNativeStepTypes = new Setting<>(true);
    public final Setting<Boolean> actorNativeStepUp = new Setting<>(true);

    /**
     * Here a Setting holds only a mutable value. Baritone's Setting also keeps its name and
     * default value.
     */
    public static final class Setting<T> {
        public T value;

        Setting(T value) {
            this.value = value;
        }
    }
}
