/*
 * Carries a companion id, an amount and a radius as three ints, written and read in that order.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record StartGatherPayload(int companionId, int amount, int radius) implements class_8710 {
    public static final class_8710.class_9154<StartGatherPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "start_gather"));

    public static final class_9139<class_9129, StartGatherPayload> CODEC =
            new class_9139<>() {
                @Override public StartGatherPayload decode(class_9129 buf) {
                    // The argument order is companionId, amount, radius. It must match the three
                    // writes in encode, or amount and radius would be swapped without any error.
                    return new StartGatherPayload(buf.method_10816(), buf.method_10816(), buf.method_10816());
                }
                @Override public void encode(class_9129 buf, StartGatherPayload payload) {
                    buf.method_10804(payload.companionId);
                    buf.method_10804(payload.amount);
                    // The values are written as given, and this record does no range checking.
                    buf.method_10804(payload.radius);
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
