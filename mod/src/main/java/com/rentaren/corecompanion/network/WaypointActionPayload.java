/*
 * Carries a companion id with four text fields: op, kind, name and arg. Encode runs each string
 * through limit and writes the id first, then the strings in that order. Decode reads them back in
 * the same order with a 96-character bound, so a field moved on one side must move on the other.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Waypoint action for a companion: an operation plus its kind, name and argument,
 * each sent as trimmed single-line text.
 */
public record WaypointActionPayload(int companionId,
                                    String op,
                                    String kind,
                                    String name,
                                    String arg) implements class_8710 {
    public static final class_8710.class_9154<WaypointActionPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "waypoint_action"));

    /**
     * Both sides share this bound: limit cuts to it on write, and decode passes it to method_10800
     * when reading each of the four strings.
     */
    private static final int MAX_TEXT = 96;

    public static final class_9139<class_9129, WaypointActionPayload> CODEC =
            new class_9139<>() {
                @Override public WaypointActionPayload decode(class_9129 buf) {
                    return new WaypointActionPayload(
                            buf.method_10816(),
                            buf.method_10800(MAX_TEXT),
                            buf.method_10800(MAX_TEXT),
                            buf.method_10800(MAX_TEXT),
                            buf.method_10800(MAX_TEXT));
                }

                @Override public void encode(class_9129 buf, WaypointActionPayload payload) {
                    buf.method_10804(payload.companionId());
                    // A null field is written as "", and limit has already brought its length down
                    // to at most 96.
                    buf.method_10814(limit(payload.op()));
                    buf.method_10814(limit(payload.kind()));
                    buf.method_10814(limit(payload.name()));
                    buf.method_10814(limit(payload.arg()));
                }
            };

    /**
     * Trims, swaps line feeds for spaces, then cuts. For example, " home\nbase " becomes "home
     * base", and a 120-character name keeps its first 96.
     */
    private static String limit(String value) {
        if (value == null) return "";
        String trimmed = value.trim().replace('\n', ' ');
        return trimmed.length() <= MAX_TEXT ? trimmed : trimmed.substring(0, MAX_TEXT);
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
