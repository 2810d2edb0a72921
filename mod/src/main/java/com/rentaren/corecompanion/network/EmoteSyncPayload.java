/*
 * Sends which emote a companion plays, for how many ticks, and with which paired player id, under
 * core_companion:emote_sync. Fields are written and read in record order, with the emote id capped
 * at 64 chars.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Emote state of a companion. {@code emoteId} is an empty string when the emote ends.
 */
public record EmoteSyncPayload(int companionId, String emoteId, int durationTicks, int pairedPlayerId) implements class_8710 {

    /**
     * An empty id marks a stop: limit maps null to this value and isStop tests for it.
     */
    public static final String EMOTE_NONE = "";
    private static final int MAX_EMOTE_ID_LENGTH = 64;

    public static final class_8710.class_9154<EmoteSyncPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "emote_sync"));

    public static final class_9139<class_9129, EmoteSyncPayload> CODEC = new class_9139<>() {
        @Override
        public EmoteSyncPayload decode(class_9129 buf) {
            return new EmoteSyncPayload(
                    buf.method_10816(),
                    buf.method_10800(MAX_EMOTE_ID_LENGTH),
                    buf.method_10816(),
                    buf.method_10816()
            );
        }

        @Override
        public void encode(class_9129 buf, EmoteSyncPayload p) {
            buf.method_10804(p.companionId());
            buf.method_10788(limit(p.emoteId()), MAX_EMOTE_ID_LENGTH);
            buf.method_10804(p.durationTicks());
            buf.method_10804(p.pairedPlayerId());
        }
    };

    /**
     * The trim runs before isStop's emptiness test, so a whitespace-only id such as "  " is sent
     * as "" and arrives as a stop.
     */
    private static String limit(String value) {
        if (value == null) {
            return EMOTE_NONE;
        }
        String cleaned = value.trim().replace('\n', ' ');
        return cleaned.length() <= MAX_EMOTE_ID_LENGTH ? cleaned : cleaned.substring(0, MAX_EMOTE_ID_LENGTH);
    }

    /**
     * True for a null or an empty id, so a locally built payload with a null id also counts as a
     * stop.
     */
    public boolean isStop() {
        return emoteId == null || emoteId.isEmpty();
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
