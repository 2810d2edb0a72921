/*
 * Carries one summary string. Encode and decode both pass the literal 1200 as its bound, so
 * changing one side means changing the other.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record VisionContextPayload(String summary) implements class_8710 {
    public static final class_8710.class_9154<VisionContextPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "vision_context"));

    public static final class_9139<class_9129, VisionContextPayload> CODEC =
            new class_9139<>() {
                @Override public VisionContextPayload decode(class_9129 buf) {
                    return new VisionContextPayload(buf.method_10800(1200));
                }
                @Override public void encode(class_9129 buf, VisionContextPayload payload) {
                    // The summary is written as given, with no trimming or cutting first.
                    buf.method_10788(payload.summary(), 1200);
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
