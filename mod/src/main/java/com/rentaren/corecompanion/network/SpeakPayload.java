package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Carries one block of text, and both decode and encode pass MAX_TEXT_LENGTH, 700, as the string
 * bound.
 */
public record SpeakPayload(String text) implements class_8710 {
    public static final class_8710.class_9154<SpeakPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "speak"));

    public static final class_9139<class_9129, SpeakPayload> CODEC =
            new class_9139<>() {
                @Override public SpeakPayload decode(class_9129 buf) {
                    return new SpeakPayload(buf.method_10800(MAX_TEXT_LENGTH));
                }
                @Override public void encode(class_9129 buf, SpeakPayload payload) {
                    // The text is passed through as it is, with no trimming or cutting.
                    buf.method_10788(payload.text, MAX_TEXT_LENGTH);
                }
            };

    /**
     * It can be declared after CODEC and still used there because a static final int with a
     * literal initialiser is a compile-time constant. Its value is inlined rather than read during
     * class initialisation.
     */
    public static final int MAX_TEXT_LENGTH = 700;

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
