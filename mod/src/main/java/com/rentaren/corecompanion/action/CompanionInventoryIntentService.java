/*
 * Tracks, per companion, which items the player has marked as protected or as preferred throwaway
 * blocks for bridging placement. These marks are combined with built-in default lists to answer
 * isProtected, isThrowawayCandidate and throwawayScore. State lives in a weak-keyed map guarded by
 * synchronized methods. write and read move it to and from the companion's saved data under the
 * "InventoryIntent" key. An item sits in at most one of the two player sets, because apply removes
 * it from the other set whenever it adds it.
 */
package com.rentaren.corecompanion.action;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Per-companion inventory intent: items explicitly protected from, or
 * preferred for, throwaway placement. Preferences are kept in memory and
 * written to and read from the companion's saved data.
 */
public final class CompanionInventoryIntentService {
    private static final Map<CompanionEntity, IntentState> STATES = new WeakHashMap<>();
    /**
     * List order is meaningful: throwawayScore ranks defaults as 10 plus their index, so dirt is
     * 10, cobblestone 11 and sand 15. These defaults are used only while the companion has no
     * custom throwaway entries.
     */
    private static final List<class_2960> DEFAULT_THROWAWAYS = List.of(
        class_2960.method_60656("dirt"),
        class_2960.method_60656("cobblestone"),
        class_2960.method_60656("cobbled_deepslate"),
        class_2960.method_60656("netherrack"),
        class_2960.method_60656("stone"),
        class_2960.method_60656("sand")
    );
    /**
     * Always treated as protected unless the player has explicitly marked the item as throwaway.
     */
    private static final Set<class_2960> DEFAULT_PROTECTED = Set.of(
        class_2960.method_60656("diamond"),
        class_2960.method_60656("diamond_block"),
        class_2960.method_60656("emerald"),
        class_2960.method_60656("emerald_block"),
        class_2960.method_60656("netherite_ingot"),
        class_2960.method_60656("netherite_block"),
        class_2960.method_60656("ancient_debris"),
        class_2960.method_60656("totem_of_undying"),
        class_2960.method_60656("lead")
    );

    private CompanionInventoryIntentService() {
    }

    /**
     * state() runs before the switch, so even status, clear or an unknown mode first creates an
     * empty entry; clear then removes it. Protect and throwaway each drop the item from the
     * opposite set, so the latest command wins.
     */
    public static synchronized String apply(CompanionEntity companion, String mode, class_2960 itemId) {
        IntentState state = state(companion);
        String normalized = mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "protect" -> {
                if (!validItem(itemId)) {
                    yield "Unknown item id `" + itemId + "`.";
                }
                state.protectedItems.add(itemId);
                state.throwawayItems.remove(itemId);
                yield "Protected `" + itemId + "` from throwaway/build-bridging use.";
            }
            case "unprotect" -> {
                if (!validItem(itemId)) {
                    yield "Unknown item id `" + itemId + "`.";
                }
                state.protectedItems.remove(itemId);
                yield "Removed explicit protection for `" + itemId + "`.";
            }
            case "throwaway" -> {
                if (!validItem(itemId)) {
                    yield "Unknown item id `" + itemId + "`.";
                }
                state.throwawayItems.add(itemId);
                state.protectedItems.remove(itemId);
                yield "Preferred `" + itemId + "` for Baritone throwaway placement.";
            }
            case "clear" -> {
                STATES.remove(companion);
                yield "Cleared companion inventory intent overrides.";
            }
            case "status" -> describe(companion);
            default -> "Use inventory_intent status|protect|unprotect|throwaway|clear [item_id].";
        };
    }

    public static synchronized String describe(CompanionEntity companion) {
        IntentState state = STATES.get(companion);
        Set<class_2960> protectedItems = state == null ? Set.of() : state.protectedItems;
        Set<class_2960> throwawayItems = state == null ? Set.of() : state.throwawayItems;

        String protectedText = protectedItems.isEmpty() ? "defaults only" : join(protectedItems);
        String throwawayText = throwawayItems.isEmpty() ? join(DEFAULT_THROWAWAYS) : join(throwawayItems);
        return "Inventory intent: protected=" + protectedText + "; throwaway=" + throwawayText + "; food and valuables are protected by default.";
    }

    /**
     * With no state or an empty state, the key goes through method_71478 and no lists are written.
     * Otherwise both sets are written in insertion order.
     */
    public static synchronized void write(CompanionEntity companion, class_11372 view) {
        if (companion == null || view == null) {
            return;
        }
        IntentState state = STATES.get(companion);
        if (state == null || state.isEmpty()) {
            view.method_71478("InventoryIntent");
            return;
        }
        class_11372 intent = view.method_71461("InventoryIntent");
        writeIdentifiers(intent, "Protected", state.protectedItems);
        writeIdentifiers(intent, "Throwaway", state.throwawayItems);
    }

    /**
     * Drops any existing entry first, so a load replaces rather than merges. Ids that fail
     * validItem are discarded, and an entry is stored only if something valid remains.
     */
    public static synchronized void read(CompanionEntity companion, class_11368 view) {
        if (companion == null || view == null) {
            return;
        }
        STATES.remove(companion);
        class_11368 intent = view.method_71434("InventoryIntent");
        IntentState state = new IntentState();
        readIdentifiers(intent, "Protected", state.protectedItems);
        readIdentifiers(intent, "Throwaway", state.throwawayItems);
        if (!state.isEmpty()) {
            STATES.put(companion, state);
        }
    }

    /**
     * Precedence, top to bottom: an explicit throwaway mark beats everything, including the
     * defaults, so marking diamond as throwaway makes this return false. Next come explicit or
     * default protection. Finally, any stack carrying the class_9334.field_50075 component counts
     * as protected.
     */
    public static synchronized boolean isProtected(CompanionEntity companion, class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        IntentState state = STATES.get(companion);
        if (state != null && state.throwawayItems.contains(id)) {
            return false;
        }
        if ((state != null && state.protectedItems.contains(id)) || DEFAULT_PROTECTED.contains(id)) {
            return true;
        }
        return stack.method_58694(class_9334.field_50075) != null;
    }

    /**
     * Needs a block item with method_7914 above 1 that is not protected. Once the player has any
     * custom throwaway entry, only those items qualify and the default list is ignored entirely.
     */
    public static synchronized boolean isThrowawayCandidate(CompanionEntity companion, class_1799 stack) {
        if (stack == null || stack.method_7960() || !(stack.method_7909() instanceof class_1747) || stack.method_7914() <= 1) {
            return false;
        }
        if (isProtected(companion, stack)) {
            return false;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        IntentState state = STATES.get(companion);
        if (state != null && !state.throwawayItems.isEmpty()) {
            return state.throwawayItems.contains(id);
        }
        return DEFAULT_THROWAWAYS.contains(id);
    }

    /**
     * Lower is preferred. The companion's currently selected build block scores Integer.MIN_VALUE,
     * so it always wins. Non-candidates score Integer.MAX_VALUE, player-marked items 0, and
     * defaults 10 plus their list index. When companion is non-null, stack must not be null
     * because it is read before any null check.
     */
    public static synchronized int throwawayScore(CompanionEntity companion, class_1799 stack) {
        if (companion != null && !stack.method_7960() && stack.method_7909() instanceof class_1747 buildItem
            && companion.isBuildBlockSelected(buildItem.method_7711())) {
            return Integer.MIN_VALUE;
        }
        if (!isThrowawayCandidate(companion, stack)) {
            return Integer.MAX_VALUE;
        }
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        IntentState state = STATES.get(companion);
        if (state != null && state.throwawayItems.contains(id)) {
            return 0;
        }
        int index = DEFAULT_THROWAWAYS.indexOf(id);
        return index < 0 ? 100 : 10 + index;
    }

    /**
     * Creates and registers an empty state on first use. Callers that only read use STATES.get
     * instead, to avoid adding entries.
     */
    private static IntentState state(CompanionEntity companion) {
        return STATES.computeIfAbsent(companion, ignored -> new IntentState());
    }

    /**
     * An id must be registered and must not resolve to class_1802.field_8162.
     */
    private static boolean validItem(class_2960 itemId) {
        return itemId != null && class_7923.field_41178.method_10250(itemId) && class_7923.field_41178.method_63535(itemId) != class_1802.field_8162;
    }

    /**
     * Returns "none" for an empty iterable; otherwise ids are joined with ", " in iteration order.
     */
    private static String join(Iterable<class_2960> ids) {
        StringBuilder builder = new StringBuilder();
        for (class_2960 id : ids) {
            if (!builder.isEmpty()) {
                builder.append(", ");
            }
            builder.append(id);
        }
        return builder.isEmpty() ? "none" : builder.toString();
    }

    private static void writeIdentifiers(class_11372 view, String key, Iterable<class_2960> ids) {
        class_11372.class_11373<class_2960> list = view.method_71467(key, class_2960.field_25139);
        for (class_2960 id : ids) {
            if (id != null) {
                list.method_71484(id);
            }
        }
    }

    private static void readIdentifiers(class_11368 view, String key, Set<class_2960> target) {
        for (class_2960 id : view.method_71437(key, class_2960.field_25139)) {
            if (validItem(id)) {
                target.add(id);
            }
        }
    }

    /**
     * Insertion-ordered sets keep status text and saved lists in the order the player added the
     * items.
     */
    private static final class IntentState {
        private final LinkedHashSet<class_2960> protectedItems = new LinkedHashSet<>();
        private final LinkedHashSet<class_2960> throwawayItems = new LinkedHashSet<>();

        private boolean isEmpty() {
            return protectedItems.isEmpty() && throwawayItems.isEmpty();
        }
    }
}
