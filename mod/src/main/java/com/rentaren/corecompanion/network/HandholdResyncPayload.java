/*
 * Repeats a hand-hold state under its own id, core_companion:handhold_resync, so a receiver can
 * tell a resync from a regular HandholdStatePayload update. Its fields and wire layout match
 * HandholdStatePayload exactly. It borrows that class's package-private vector helpers, so null or
 * non-finite vectors are handled the same way, and fromState copies a state field by field.
 * Changing the fields or wire order of either record means changing both.
 */
package com.rentaren.corecompanion.network;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Resync of the hand-hold state; carries the same fields as {@link HandholdStatePayload}.
 */
public record HandholdResyncPayload(
        int companionId,
        UUID ownerUuid,
        int ownerId,
        int phaseId,
        boolean leftHanded,
        float tension,
        class_243 coarseAnchor,
        class_243 targetRoot
) implements class_8710 {

    public static final class_8710.class_9154<HandholdResyncPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "handhold_resync"));

    public static final class_9139<class_9129, HandholdResyncPayload> CODEC = new class_9139<>() {
        @Override
        public HandholdResyncPayload decode(class_9129 buf) {
            return new HandholdResyncPayload(
                    buf.method_10816(),
                    buf.method_10790(),
                    buf.method_10816(),
                    buf.method_10816(),
                    buf.readBoolean(),
                    buf.readFloat(),
                    HandholdStatePayload.readVec3d(buf),
                    HandholdStatePayload.readVec3d(buf)
            );
        }

        @Override
        public void encode(class_9129 buf, HandholdResyncPayload payload) {
            buf.method_10804(payload.companionId());
            buf.method_10797(payload.ownerUuid());
            buf.method_10804(payload.ownerId());
            buf.method_10804(payload.phaseId());
            buf.method_52964(payload.leftHanded());
            buf.method_52941(payload.tension());
            HandholdStatePayload.writeVec3d(buf, payload.coarseAnchor());
            HandholdStatePayload.writeVec3d(buf, payload.targetRoot());
        }
    };

    /**
     * Copies every component unchanged. The two vector objects are shared by reference between the
     * state and the resync.
     */
    public static HandholdResyncPayload fromState(HandholdStatePayload state) {
        return new HandholdResyncPayload(
                state.companionId(),
                state.ownerUuid(),
                state.ownerId(),
                state.phaseId(),
                state.leftHanded(),
                state.tension(),
                state.coarseAnchor(),
                state.targetRoot()
        );
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
