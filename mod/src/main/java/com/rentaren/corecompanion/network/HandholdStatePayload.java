/*
 * Describes a hand-hold between a companion and its owner: both ids, the owner's UUID, a numeric
 * phase, handedness, a tension value and two positions. The codec writes and reads these in record
 * order. The static readVec3d and writeVec3d helpers, also used by HandholdResyncPayload, move
 * each position as three doubles. No vector is ever written as null or decoded with NaN or
 * infinite parts.
 */
package com.rentaren.corecompanion.network;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Hand-link state between a companion and its owner.
 */
public record HandholdStatePayload(
        int companionId,
        UUID ownerUuid,
        int ownerId,
        int phaseId,
        boolean leftHanded,
        float tension,
        class_243 coarseAnchor,
        class_243 targetRoot
) implements class_8710 {

    /**
     * phaseId travels as a plain int, so these constants carry the shared meaning between sender
     * and receiver. decode does not check that a received value is one of them.
     */
    public static final int PHASE_NONE = 0;
    public static final int PHASE_ATTACHING = 1;
    public static final int PHASE_HOLDING = 2;
    public static final int PHASE_RECOVERING = 3;
    public static final int PHASE_BREAKING = 4;

    public static final class_8710.class_9154<HandholdStatePayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "handhold_state"));

    public static final class_9139<class_9129, HandholdStatePayload> CODEC = new class_9139<>() {
        @Override
        public HandholdStatePayload decode(class_9129 buf) {
            return new HandholdStatePayload(
                    buf.method_10816(),
                    buf.method_10790(),
                    buf.method_10816(),
                    buf.method_10816(),
                    buf.readBoolean(),
                    buf.readFloat(),
                    readVec3d(buf),
                    readVec3d(buf)
            );
        }

        @Override
        public void encode(class_9129 buf, HandholdStatePayload payload) {
            buf.method_10804(payload.companionId());
            buf.method_10797(payload.ownerUuid());
            buf.method_10804(payload.ownerId());
            buf.method_10804(payload.phaseId());
            buf.method_52964(payload.leftHanded());
            buf.method_52941(payload.tension());
            writeVec3d(buf, payload.coarseAnchor());
            writeVec3d(buf, payload.targetRoot());
        }
    };

    /**
     * If any of the three components is NaN or infinite, the whole vector becomes
     * class_243.field_1353, so (1, NaN, 3) does not keep its finite x and z.
     */
    static class_243 readVec3d(class_9129 buf) {
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return class_243.field_1353;
        }
        return new class_243(x, y, z);
    }

    /**
     * A null vector is written as class_243.field_1353, which keeps the three-double layout that
     * readVec3d expects.
     */
    static void writeVec3d(class_9129 buf, class_243 value) {
        class_243 safe = value == null ? class_243.field_1353 : value;
        buf.method_52940(safe.field_1352);
        buf.method_52940(safe.field_1351);
        buf.method_52940(safe.field_1350);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
