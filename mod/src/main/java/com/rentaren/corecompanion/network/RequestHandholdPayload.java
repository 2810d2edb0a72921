/*
 * Carries a companion id and a left-hand preference flag as one payload. CODEC writes the int and
 * then the boolean, and reads them in the same order.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RequestHandholdPayload(int companionId, boolean preferLeftHand) implements class_8710 {
    public static final class_8710.class_9154<RequestHandholdPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "request_handhold"));

    public static final class_9139<class_9129, RequestHandholdPayload> CODEC =
            new class_9139<>() {
                @Override public RequestHandholdPayload decode(class_9129 buf) {
                    // The read order must mirror encode, int first and then boolean; swapping
                    // either side would misread the buffer.
                    return new RequestHandholdPayload(buf.method_10816(), buf.readBoolean());
                }

                @Override public void encode(class_9129 buf, RequestHandholdPayload payload) {
                    buf.method_10804(payload.companionId());
                    // method_52964 here is paired with readBoolean in decode.
                    buf.method_52964(payload.preferLeftHand());
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
