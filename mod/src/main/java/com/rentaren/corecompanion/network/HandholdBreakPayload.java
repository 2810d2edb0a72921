/*
 * Reports that a hand-hold with a companion broke, with a short reason text, under
 * core_companion:handhold_break. The reason is cleaned in the compact constructor, so every
 * instance, decoded ones included, holds a sanitized string, and encode sanitizes again.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record HandholdBreakPayload(
        int companionId,
        String reason
) implements class_8710 {

    public static final class_8710.class_9154<HandholdBreakPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "handhold_break"));
    private static final int MAX_REASON_LENGTH = 120;

    public static final class_9139<class_9129, HandholdBreakPayload> CODEC = new class_9139<>() {
        @Override
        public HandholdBreakPayload decode(class_9129 buf) {
            return new HandholdBreakPayload(buf.method_10816(), buf.method_10800(MAX_REASON_LENGTH));
        }

        @Override
        public void encode(class_9129 buf, HandholdBreakPayload payload) {
            buf.method_10804(payload.companionId());
            buf.method_10788(sanitizeReason(payload.reason()), MAX_REASON_LENGTH);
        }
    };

    /**
     * Runs on every construction, so no instance ever holds a null or blank reason.
     */
    public HandholdBreakPayload {
        reason = sanitizeReason(reason);
    }

    /**
     * Null or blank gives "unknown". Otherwise runs of whitespace collapse to one space and the
     * ends are trimmed, so " lost \n grip " becomes "lost grip". Text over 120 chars is cut and
     * then trimmed again, so it can end up shorter than 120.
     */
    private static String sanitizeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unknown";
        }
        String cleaned = reason.replaceAll("\\s+", " ").trim();
        if (cleaned.length() > MAX_REASON_LENGTH) {
            return cleaned.substring(0, MAX_REASON_LENGTH).trim();
        }
        return cleaned;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
