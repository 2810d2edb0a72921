/*
 * Carries a companion name and up to 24 template strings. Encode normalises each string with limit
 * and writes the list as a count followed by its entries. Decode reads the name, checks the count,
 * then reads that many strings with the same 140-character bound. Both sides must keep this name,
 * count, entries order.
 */
package com.rentaren.corecompanion.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record StructureBrowserPayload(String companionName, List<String> templates) implements class_8710 {
    public static final class_8710.class_9154<StructureBrowserPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "structure_browser"));

    private static final int MAX_TEXT_LENGTH = 140;
    /**
     * This caps the entries: encode drops anything past 24, and decode throws on a larger count.
     */
    private static final int MAX_TEMPLATES = 24;

    public static final class_9139<class_9129, StructureBrowserPayload> CODEC =
            new class_9139<>() {
                @Override public StructureBrowserPayload decode(class_9129 buf) {
                    String companionName = buf.method_10800(MAX_TEXT_LENGTH);
                    int count = buf.method_10816();
                    // The count is rejected before the ArrayList is sized, so a bad value such as
                    // -1 or 25 cannot drive the allocation; it aborts decoding with
                    // IllegalArgumentException.
                    if (count < 0 || count > MAX_TEMPLATES)
                        throw new IllegalArgumentException("Structure browser list size out of range: " + count);
                    List<String> templates = new ArrayList<>(count);
                    for (int index = 0; index < count; index++) templates.add(buf.method_10800(MAX_TEXT_LENGTH));
                    return new StructureBrowserPayload(companionName, templates);
                }

                @Override public void encode(class_9129 buf, StructureBrowserPayload payload) {
                    // By this point limit has cut the text to 140 characters, matching the bound
                    // decode passes to method_10800.
                    buf.method_10814(limit(payload.companionName()));
                    // A null list is written as zero entries, and 30 templates send only the first
                    // 24.
                    int count = payload.templates() == null ? 0 : Math.min(MAX_TEMPLATES, payload.templates().size());
                    buf.method_10804(count);
                    for (int index = 0; index < count; index++)
                        buf.method_10814(limit(payload.templates().get(index)));
                }
            };

    private static String limit(String value) {
        if (value == null) return "";
        String trimmed = value.trim().replace('\n', ' ');
        return trimmed.length() <= MAX_TEXT_LENGTH ? trimmed : trimmed.substring(0, MAX_TEXT_LENGTH);
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
