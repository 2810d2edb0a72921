/*
 * Carries a companion id and a target block id. Encode trims the id and cuts it to 256 characters,
 * and decode reads it with the same bound.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SelectGatherTargetPayload(int companionId, String blockId) implements class_8710 {
    public static final class_8710.class_9154<SelectGatherTargetPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "select_gather_target"));

    private static final int MAX_BLOCK_ID_LENGTH = 256;

    public static final class_9139<class_9129, SelectGatherTargetPayload> CODEC =
            new class_9139<>() {
                @Override public SelectGatherTargetPayload decode(class_9129 buf) {
                    return new SelectGatherTargetPayload(buf.method_10816(), buf.method_10800(MAX_BLOCK_ID_LENGTH));
                }

                @Override public void encode(class_9129 buf, SelectGatherTargetPayload payload) {
                    buf.method_10804(payload.companionId());
                    // Unlike the limit helpers in the other payloads here, this only trims and
                    // cuts, so line feeds inside the id are kept; null becomes "".
                    String id = payload.blockId() == null ? "" : payload.blockId().trim();
                    // For example, a 300-character id is sent as its first 256.
                    if (id.length() > MAX_BLOCK_ID_LENGTH) id = id.substring(0, MAX_BLOCK_ID_LENGTH);
                    buf.method_10788(id, MAX_BLOCK_ID_LENGTH);
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
