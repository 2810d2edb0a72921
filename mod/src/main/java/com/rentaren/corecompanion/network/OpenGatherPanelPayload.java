/*
 * Carries a companion's numeric id and name as one payload, and CODEC converts it to and from a
 * class_9129 buffer. The decode method reads the two fields in the same order that encode writes
 * them.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record OpenGatherPanelPayload(int companionId, String companionName) implements class_8710 {
    public static final class_8710.class_9154<OpenGatherPanelPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "open_gather_panel"));
    /**
     * Both sides share this bound: encode cuts the name to 96 characters, and decode passes 96 to
     * method_10800.
     */
    private static final int MAX_TEXT = 96;

    public static final class_9139<class_9129, OpenGatherPanelPayload> CODEC =
            new class_9139<>() {
                @Override public OpenGatherPanelPayload decode(class_9129 buf) {
                    return new OpenGatherPanelPayload(buf.method_10816(), buf.method_10800(MAX_TEXT));
                }

                @Override public void encode(class_9129 buf, OpenGatherPanelPayload payload) {
                    buf.method_10804(payload.companionId());
                    // A null name is sent as "". A 100-character name is cut to its first 96, with
                    // no trimming.
                    String name = payload.companionName() == null ? "" : payload.companionName();
                    if (name.length() > MAX_TEXT) name = name.substring(0, MAX_TEXT);
                    buf.method_10814(name);
                }
            };

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
