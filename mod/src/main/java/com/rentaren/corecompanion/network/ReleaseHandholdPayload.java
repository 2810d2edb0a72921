/*
 * Carries only a companion's numeric id. CODEC writes it with method_10804 and reads it back with
 * method_10816, and method_56479 reports the ID built from "core_companion" and
 * "release_handhold".
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * No check is made on the id here, so the decoded value is whatever was encoded.
 */
public record ReleaseHandholdPayload(int companionId) implements class_8710 {
    public static final class_8710.class_9154<ReleaseHandholdPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "release_handhold"));

    public static final class_9139<class_9129, ReleaseHandholdPayload> CODEC =
            new class_9139<>() {
                @Override public ReleaseHandholdPayload decode(class_9129 buf) {
                    return new ReleaseHandholdPayload(buf.method_10816());
                }

                @Override public void encode(class_9129 buf, ReleaseHandholdPayload payload) {
                    buf.method_10804(payload.companionId());
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
