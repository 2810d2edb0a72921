/*
 * Carries a companion's id, name, current job, queue text and last result as one packet under the
 * core_companion:action_queue_panel id. The CODEC writes the id and then the four strings in
 * record order, each passed through limit and capped at MAX_TEXT_LENGTH. decode reads them back in
 * the same order, so the two sequences must stay aligned.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ActionQueuePanelPayload(
        int companionId,
        String companionName,
        String currentJob,
        String queue,
        String lastResult
) implements class_8710 {

    public static final class_8710.class_9154<ActionQueuePanelPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "action_queue_panel"));
    /**
     * The same constant bounds both the write and the read, so both sides agree on the cap.
     */
    private static final int MAX_TEXT_LENGTH = 160;

    public static final class_9139<class_9129, ActionQueuePanelPayload> CODEC = new class_9139<>() {
        @Override
        public ActionQueuePanelPayload decode(class_9129 buf) {
            return new ActionQueuePanelPayload(
                    buf.method_10816(),
                    buf.method_10800(MAX_TEXT_LENGTH),
                    buf.method_10800(MAX_TEXT_LENGTH),
                    buf.method_10800(MAX_TEXT_LENGTH),
                    buf.method_10800(MAX_TEXT_LENGTH)
            );
        }

        @Override
        public void encode(class_9129 buf, ActionQueuePanelPayload payload) {
            buf.method_10804(payload.companionId());
            buf.method_10788(limit(payload.companionName()), MAX_TEXT_LENGTH);
            buf.method_10788(limit(payload.currentJob()), MAX_TEXT_LENGTH);
            buf.method_10788(limit(payload.queue()), MAX_TEXT_LENGTH);
            buf.method_10788(limit(payload.lastResult()), MAX_TEXT_LENGTH);
        }
    };

    /**
     * Null becomes an empty string. Other text is trimmed, newlines become spaces, and anything
     * past 160 chars is cut, so a 200-char job text keeps its first 160 chars.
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
