/*
 * Carries a companion's relationship summary: name, level, interaction count, next level,
 * interactions remaining, and three short text lists. CODEC writes the eight fields in declaration
 * order, and decode reads them back in that same order, so adding or moving a field means changing
 * both sides together. Text is trimmed, made single-line and cut to 96 characters on write, and
 * each list is sent with at most 16 entries.
 */
package com.rentaren.corecompanion.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record RelationshipPanelPayload(
        String companionName,
        String level,
        int interactionCount,
        String nextLevel,
        int interactionsUntilNext,
        List<String> recentEvents,
        List<String> unlockedInteractions,
        List<String> nextUnlocks) implements class_8710 {

    public static final class_8710.class_9154<RelationshipPanelPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "relationship_panel"));
    /**
     * This bound covers every string field and list entry: encode applies it through limit, and
     * decode passes it to method_10800.
     */
    private static final int MAX_TEXT_LENGTH = 96;
    private static final int MAX_LIST_SIZE = 16;

    public static final class_9139<class_9129, RelationshipPanelPayload> CODEC =
            new class_9139<>() {
                @Override public RelationshipPanelPayload decode(class_9129 buf) {
                    return new RelationshipPanelPayload(
                            buf.method_10800(MAX_TEXT_LENGTH),
                            buf.method_10800(MAX_TEXT_LENGTH),
                            buf.method_10816(),
                            buf.method_10800(MAX_TEXT_LENGTH),
                            buf.method_10816(),
                            readStringList(buf),
                            readStringList(buf),
                            readStringList(buf));
                }

                @Override public void encode(class_9129 buf, RelationshipPanelPayload payload) {
                    buf.method_10788(limit(payload.companionName()), MAX_TEXT_LENGTH);
                    buf.method_10788(limit(payload.level()), MAX_TEXT_LENGTH);
                    // A negative count is written as 0, so -3 goes out as 0; decode reads the
                    // value back unchanged.
                    buf.method_10804(Math.max(0, payload.interactionCount()));
                    buf.method_10788(limit(payload.nextLevel()), MAX_TEXT_LENGTH);
                    buf.method_10804(Math.max(0, payload.interactionsUntilNext()));
                    writeStringList(buf, payload.recentEvents());
                    writeStringList(buf, payload.unlockedInteractions());
                    writeStringList(buf, payload.nextUnlocks());
                }
            };

    /**
     * A count above 16 or below zero throws IllegalArgumentException before any list is allocated,
     * and the returned ArrayList can be modified.
     */
    private static List<String> readStringList(class_9129 buf) {
        int count = buf.method_10816();
        if (count < 0 || count > MAX_LIST_SIZE) {
            throw new IllegalArgumentException("Relationship panel list size out of range: " + count);
        }
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(buf.method_10800(MAX_TEXT_LENGTH));
        }
        return values;
    }

    private static void writeStringList(class_9129 buf, List<String> values) {
        // A null list is written as empty, and a 20-entry list sends only its first 16.
        int count = values == null ? 0 : Math.min(values.size(), MAX_LIST_SIZE);
        buf.method_10804(count);
        for (int index = 0; index < count; index++) {
            buf.method_10788(limit(values.get(index)), MAX_TEXT_LENGTH);
        }
    }

    /**
     * For example, " Level\nUp " becomes "Level Up"; longer results keep their first 96
     * characters.
     */
    private static String limit(String value) {
        if (value == null) return "";
        String trimmed = value.trim().replace('\n', ' ');
        return trimmed.length() <= MAX_TEXT_LENGTH ? trimmed : trimmed.substring(0, MAX_TEXT_LENGTH);
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
