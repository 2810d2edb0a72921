/*
 * Carries a goal-outcome notice (complete, failed or cancelled) with a goal name and detail text,
 * and defines the ID and codec that write and read it. Encoding cuts both strings to their caps
 * before writing them. Decoding maps any out-of-range kind back to KIND_COMPLETE, so a receiver
 * only ever sees one of the three kinds.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record GoalToastPayload(int kind, String goalName, String detail) implements class_8710 {
    public static final int KIND_COMPLETE = 0;
    public static final int KIND_FAILED = 1;
    public static final int KIND_CANCELLED = 2;
    public static final int MAX_NAME_LENGTH = 80;
    public static final int MAX_DETAIL_LENGTH = 200;

    public static final class_8710.class_9154<GoalToastPayload> ID =
        new class_8710.class_9154<>(class_2960.method_60655("core_companion", "goal_toast"));

    public static final class_9139<class_9129, GoalToastPayload> CODEC = new class_9139<>() {
        @Override
        public GoalToastPayload decode(class_9129 buf) {
            int rawKind = buf.method_10816();
            // Any other value, such as 7 or -1, is read as KIND_COMPLETE rather than rejected.
            int kind = (rawKind >= KIND_COMPLETE && rawKind <= KIND_CANCELLED) ? rawKind : KIND_COMPLETE;
            String goalName = buf.method_10800(MAX_NAME_LENGTH);
            String detail = buf.method_10800(MAX_DETAIL_LENGTH);
            return new GoalToastPayload(kind, goalName, detail);
        }

        @Override
        public void encode(class_9129 buf, GoalToastPayload payload) {
            buf.method_10804(payload.kind());
            // Truncating first keeps the text within the same cap that is passed to the write call
            // and that decode reads with; a null name or detail is written as an empty string.
            buf.method_10788(truncate(payload.goalName(), MAX_NAME_LENGTH), MAX_NAME_LENGTH);
            buf.method_10788(truncate(payload.detail(), MAX_DETAIL_LENGTH), MAX_DETAIL_LENGTH);
        }
    };

    private static String truncate(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
