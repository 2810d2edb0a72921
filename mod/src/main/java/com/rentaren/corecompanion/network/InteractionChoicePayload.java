/*
 * Carries a chosen interaction id for a companion under core_companion:interaction_choice. encode
 * writes the companion id and then the interaction id through limit, capped at 64 chars. decode
 * reads them in that order with the same cap.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record InteractionChoicePayload(int companionId, String interactionId) implements class_8710 {

    public static final class_8710.class_9154<InteractionChoicePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "interaction_choice"));
    private static final int MAX_INTERACTION_ID_LENGTH = 64;

    public static final class_9139<class_9129, InteractionChoicePayload> CODEC = new class_9139<>() {
        @Override
        public InteractionChoicePayload decode(class_9129 buf) {
            return new InteractionChoicePayload(
                    buf.method_10816(),
                    buf.method_10800(MAX_INTERACTION_ID_LENGTH)
            );
        }

        @Override
        public void encode(class_9129 buf, InteractionChoicePayload p) {
            buf.method_10804(p.companionId());
            buf.method_10788(limit(p.interactionId()), MAX_INTERACTION_ID_LENGTH);
        }
    };

    /**
     * Null becomes an empty string. Otherwise the id is trimmed, newlines become spaces, and
     * anything past 64 chars is cut, so a 70-char id arrives as its first 64 chars.
     */
    private static String limit(String value) {
        if (value == null) {
            return "";
        }
        String cleaned = value.trim().replace('\n', ' ');
        return cleaned.length() <= MAX_INTERACTION_ID_LENGTH ? cleaned : cleaned.substring(0, MAX_INTERACTION_ID_LENGTH);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
