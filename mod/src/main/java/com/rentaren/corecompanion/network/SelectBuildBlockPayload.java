/*
 * Carries a companion id and a block id string. Encode normalises the string with limit before
 * writing it, and decode reads it back with the same 256-character bound.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SelectBuildBlockPayload(int companionId, String blockId) implements class_8710 {
    public static final class_8710.class_9154<SelectBuildBlockPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "select_build_block"));
    private static final int MAX_BLOCK_ID_LENGTH = 256;

    public static final class_9139<class_9129, SelectBuildBlockPayload> CODEC =
            new class_9139<>() {
                @Override public SelectBuildBlockPayload decode(class_9129 buf) {
                    return new SelectBuildBlockPayload(buf.method_10816(), buf.method_10800(MAX_BLOCK_ID_LENGTH));
                }

                @Override public void encode(class_9129 buf, SelectBuildBlockPayload payload) {
                    buf.method_10804(payload.companionId());
                    // A null block id goes out as "". Surrounding spaces are trimmed and line
                    // feeds become spaces before the 256-character cut.
                    buf.method_10788(limit(payload.blockId()), MAX_BLOCK_ID_LENGTH);
                }
            };

    /**
     * For example, " stone\n" trims to "stone", and a 300-character id keeps its first 256.
     */
    private static String limit(String value) {
        if (value == null) return "";
        String cleaned = value.trim().replace('\n', ' ');
        return cleaned.length() <= MAX_BLOCK_ID_LENGTH ? cleaned : cleaned.substring(0, MAX_BLOCK_ID_LENGTH);
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
