/*
 * Sends a companion name and up to 18 job board text lines under core_companion:job_board. encode
 * writes the name, a line count, and then each line. decode reads them in that order and throws if
 * the count is negative or above 18.
 */
package com.rentaren.corecompanion.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record JobBoardPayload(String companionName, List<String> lines) implements class_8710 {

    public static final class_8710.class_9154<JobBoardPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "job_board"));

    private static final int MAX_TEXT_LENGTH = 120;
    private static final int MAX_LINES = 18;

    public static final class_9139<class_9129, JobBoardPayload> CODEC = new class_9139<>() {
        @Override
        public JobBoardPayload decode(class_9129 buf) {
            String companionName = buf.method_10800(MAX_TEXT_LENGTH);
            int count = buf.method_10816();
            if (count < 0 || count > MAX_LINES) {
                throw new IllegalArgumentException("Job board line count out of range: " + count);
            }

            List<String> lines = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                lines.add(buf.method_10800(MAX_TEXT_LENGTH));
            }
            return new JobBoardPayload(companionName, lines);
        }

        @Override
        public void encode(class_9129 buf, JobBoardPayload payload) {
            // This write passes no cap, while decode reads the name and lines with the 120-char
            // cap, so limit is what keeps each written string within that bound.
            buf.method_10814(limit(payload.companionName()));

            // A null list sends zero lines and a longer list keeps only its first 18, so decode's
            // count check passes for anything this encoder writes.
            int count = payload.lines() == null ? 0 : Math.min(MAX_LINES, payload.lines().size());
            buf.method_10804(count);
            for (int index = 0; index < count; index++) {
                buf.method_10814(limit(payload.lines().get(index)));
            }
        }
    };

    /**
     * Null gives an empty string. Otherwise the text is trimmed, newlines become spaces, and it is
     * cut at 120 chars.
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
