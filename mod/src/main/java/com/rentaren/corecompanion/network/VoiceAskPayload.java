/*
 * Carries one message string. Encode and decode both pass the literal 500 as its bound, so the two
 * must change together.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record VoiceAskPayload(String message) implements class_8710 {
    public static final class_8710.class_9154<VoiceAskPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "voice_ask"));

    public static final class_9139<class_9129, VoiceAskPayload> CODEC =
            new class_9139<>() {
                @Override public VoiceAskPayload decode(class_9129 buf) {
                    return new VoiceAskPayload(buf.method_10800(500));
                }
                @Override public void encode(class_9129 buf, VoiceAskPayload payload) {
                    // The message is written as given, with no trimming or cutting first.
                    buf.method_10788(payload.message(), 500);
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
