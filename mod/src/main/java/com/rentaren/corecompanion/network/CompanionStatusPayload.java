/*
 * Carries a companion's id with its job, queue, last result and recent event text under
 * core_companion:companion_status. The codec writes the id and then the four strings in record
 * order through limit. decode reads them in that order with the same 120-char cap.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CompanionStatusPayload(
        int companionId,
        String job,
        String queue,
        String lastResult,
        String recentEvent
) implements class_8710 {

    public static final class_8710.class_9154<CompanionStatusPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "companion_status"));
    /**
     * Used by both encode and decode, so both sides share this bound. It is 120 here, lower than
     * the action queue panel's 160.
     */
    private static final int MAX_TEXT_LENGTH = 120;

    public static final class_9139<class_9129, CompanionStatusPayload> CODEC = new class_9139<>() {
        @Override
        public CompanionStatusPayload decode(class_9129 buf) {
            return new CompanionStatusPayload(
                    buf.method_10816(),
                    buf.method_10800(MAX_TEXT_LENGTH),
                    buf.method_10800(MAX_TEXT_LENGTH),
                    buf.method_10800(MAX_TEXT_LENGTH),
                    buf.method_10800(MAX_TEXT_LENGTH)
            );
        }

        @Override
        public void encode(class_9129 buf, CompanionStatusPayload payload) {
            buf.method_10804(payload.companionId());
            buf.method_10788(limit(payload.job()), MAX_TEXT_LENGTH);
            buf.method_10788(limit(payload.queue()), MAX_TEXT_LENGTH);
            buf.method_10788(limit(payload.lastResult()), MAX_TEXT_LENGTH);
            buf.method_10788(limit(payload.recentEvent()), MAX_TEXT_LENGTH);
        }
    };

    /**
     * Null becomes an empty string. Other values are trimmed, newlines become spaces, and the
     * result is cut at 120 chars, so "  mining\niron " is sent as "mining iron".
     */
    private static String limit(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim().replace('\n', ' ');
        return trimmed.length() <= MAX_TEXT_LENGTH ? trimmed : trimmed.substring(0, MAX_TEXT_LENGTH);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
