/*
 * Describes an interaction menu for one companion: two lists of MenuInteraction entries plus a
 * list of reason strings, carried by CODEC. Both constructors end in the compact constructor,
 * which replaces null lists with empty ones and stores unmodifiable copies. Encoding writes the id
 * and name, then each list as a count followed by its entries. Decoding reads them back in that
 * same order and rebuilds entries through MenuInteraction, so its trimming and display-name
 * fallback apply on both sides. Every list is capped at MAX_LIST_SIZE when written and rejected
 * above it when read.
 */
package com.rentaren.corecompanion.network;

import com.rentaren.corecompanion.interaction.InteractionDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * Opens the interaction selector with the available interactions and the disabled
 * interactions together with their reasons.
 */
public record OpenInteractionMenuPayload(int companionId,
                                         String companionName,
                                         List<MenuInteraction> availableInteractions,
                                         List<MenuInteraction> disabledInteractions,
                                         List<String> disabledReasons) implements class_8710 {
    public static final class_8710.class_9154<OpenInteractionMenuPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "open_interaction_menu"));

    /**
     * These are per-field length bounds. The same constant is applied by limit before writing and
     * passed to method_10800 when reading, so both ends agree on the size.
     */
    private static final int MAX_COMPANION_NAME_LENGTH = 64;
    private static final int MAX_ID_LENGTH = 64;
    private static final int MAX_DISPLAY_NAME_LENGTH = 64;
    private static final int MAX_CATEGORY_LENGTH = 32;
    private static final int MAX_REASON_LENGTH = 96;
    /**
     * One cap covers all three lists: writers drop entries past 64, and readers throw on a larger
     * count.
     */
    private static final int MAX_LIST_SIZE = 64;

    /**
     * Builds a payload from bare interaction ids; each id doubles as its display name
     * and no interactions are disabled.
     */
    public OpenInteractionMenuPayload(int companionId,
                                      String companionName,
                                      List<String> availableInteractionIds) {
        // The ids pass through fromIds, which keeps at most the first 64.
        this(companionId, companionName, fromIds(availableInteractionIds), List.of(), List.of());
    }

    public OpenInteractionMenuPayload {
        // List.copyOf gives an unmodifiable list and throws NullPointerException if any element is
        // null, so no stored list holds null entries.
        availableInteractions = List.copyOf(availableInteractions == null ? List.of() : availableInteractions);
        disabledInteractions = List.copyOf(disabledInteractions == null ? List.of() : disabledInteractions);
        disabledReasons = List.copyOf(disabledReasons == null ? List.of() : disabledReasons);
    }

    public static final class_9139<class_9129, OpenInteractionMenuPayload> CODEC =
            new class_9139<>() {
                @Override public OpenInteractionMenuPayload decode(class_9129 buf) {
                    int companionId = buf.method_10816();
                    String companionName = buf.method_10800(MAX_COMPANION_NAME_LENGTH);
                    List<MenuInteraction> available = readInteractions(buf);
                    List<MenuInteraction> disabled = readInteractions(buf);
                    List<String> reasons = readList(buf, MAX_REASON_LENGTH);
                    return new OpenInteractionMenuPayload(companionId, companionName, available, disabled, reasons);
                }

                @Override public void encode(class_9129 buf, OpenInteractionMenuPayload payload) {
                    buf.method_10804(payload.companionId());
                    // The limit call trims the name and cuts it to 64 characters; a null name goes
                    // out as "".
                    buf.method_10788(limit(payload.companionName(), MAX_COMPANION_NAME_LENGTH), MAX_COMPANION_NAME_LENGTH);
                    writeInteractions(buf, payload.availableInteractions());
                    writeInteractions(buf, payload.disabledInteractions());
                    writeList(buf, payload.disabledReasons(), MAX_REASON_LENGTH);
                }
            };

    /**
     * Rebuilt on each call from the stored entries, in list order, and the returned list cannot be
     * modified.
     */
    public List<String> availableInteractionIds() {
        return availableInteractions.stream().map(MenuInteraction::id).toList();
    }

    public List<String> disabledInteractionIds() {
        return disabledInteractions.stream().map(MenuInteraction::id).toList();
    }

    private static List<MenuInteraction> fromIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) return List.of();
        // Capacity is sized to the cap, so 100 ids allocate room for 64, not 100.
        List<MenuInteraction> interactions = new ArrayList<>(Math.min(MAX_LIST_SIZE, ids.size()));
        for (int i = 0; i < ids.size() && i < MAX_LIST_SIZE; i++) {
            String id = ids.get(i);
            // The id fills both the id and the display name, with an empty category; the
            // MenuInteraction constructor then trims and cuts each field.
            interactions.add(new MenuInteraction(id, id, ""));
        }
        return interactions;
    }

    private static List<MenuInteraction> readInteractions(class_9129 buf) {
        int count = buf.method_10816();
        // The count is checked before the ArrayList is sized, so a bad count cannot drive an
        // oversized allocation. A value of 65 or any negative number throws
        // IllegalArgumentException and aborts decoding.
        if (count < 0 || count > MAX_LIST_SIZE) {
            throw new IllegalArgumentException("Interaction menu list size out of range: " + count);
        }
        List<MenuInteraction> interactions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each entry is three strings read in id, display name, category order, matching
            // writeInteractions.
            interactions.add(new MenuInteraction(
                    buf.method_10800(MAX_ID_LENGTH),
                    buf.method_10800(MAX_DISPLAY_NAME_LENGTH),
                    buf.method_10800(MAX_CATEGORY_LENGTH)));
        }
        return interactions;
    }

    private static void writeInteractions(class_9129 buf, List<MenuInteraction> interactions) {
        // A null list is written as zero entries, and a list of 70 writes only its first 64.
        int count = interactions == null ? 0 : Math.min(MAX_LIST_SIZE, interactions.size());
        buf.method_10804(count);
        for (int i = 0; i < count; i++) {
            MenuInteraction interaction = interactions.get(i);
            // A null element is sent as an all-empty entry, so the count already written stays
            // accurate.
            if (interaction == null) interaction = new MenuInteraction("", "", "");
            buf.method_10788(limit(interaction.id(), MAX_ID_LENGTH), MAX_ID_LENGTH);
            buf.method_10788(limit(interaction.displayName(), MAX_DISPLAY_NAME_LENGTH), MAX_DISPLAY_NAME_LENGTH);
            buf.method_10788(limit(interaction.category(), MAX_CATEGORY_LENGTH), MAX_CATEGORY_LENGTH);
        }
    }

    /**
     * Follows the same count rule as readInteractions, and each string is read with the given
     * bound.
     */
    private static List<String> readList(class_9129 buf, int maxLength) {
        int count = buf.method_10816();
        if (count < 0 || count > MAX_LIST_SIZE) {
            throw new IllegalArgumentException("Interaction menu list size out of range: " + count);
        }
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) values.add(buf.method_10800(maxLength));
        return values;
    }

    private static void writeList(class_9129 buf, List<String> values, int maxLength) {
        int count = values == null ? 0 : Math.min(MAX_LIST_SIZE, values.size());
        buf.method_10804(count);
        // Each value goes through limit, so a null string is written as "".
        for (int i = 0; i < count; i++) buf.method_10788(limit(values.get(i), maxLength), maxLength);
    }

    /**
     * Trims first, then replaces line feeds with spaces, then cuts to maxLength. For example, "
     * Hi\nthere " becomes "Hi there", and a 70-character id with maxLength 64 keeps its first 64.
     * Only '\n' is replaced.
     */
    private static String limit(String value, int maxLength) {
        if (value == null) return "";
        String cleaned = value.trim().replace('\n', ' ');
        return cleaned.length() <= maxLength ? cleaned : cleaned.substring(0, maxLength);
    }

    @Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }

    /**
     * One menu row. Its constructor runs for decoded entries as well as locally built ones, so
     * both are normalised the same way.
     */
    public record MenuInteraction(String id, String displayName, String category) {
        public MenuInteraction {
            id = limit(id, MAX_ID_LENGTH);
            displayName = limit(displayName, MAX_DISPLAY_NAME_LENGTH);
            category = limit(category, MAX_CATEGORY_LENGTH);
            // This runs after limit, so a display name of only spaces becomes "" and then falls
            // back to the id; for example, ("wave", "  ", "") yields the display name "wave".
            if (displayName.isBlank()) displayName = id;
        }

        /**
         * Copies the definition's id, display name and category through the normalising
         * constructor above.
         */
        public static MenuInteraction from(InteractionDefinition def) {
            return new MenuInteraction(def.id(), def.displayName(), def.category());
        }
    }
}
