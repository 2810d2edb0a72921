package com.rentaren.corecompanion.interaction;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.ollama.CompanionLineGenerator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9262;
import net.minecraft.class_9279;
import net.minecraft.class_9302;
import net.minecraft.class_9334;

/**
 * Lets the companion show her own diary to a player she trusts.
 *
 * <p>The diary is a written book whose pages are assembled from
 * {@link CompanionPersistentMemory#listEventSummaries} and laid out by
 * {@link CompanionDiaryPages#paginate}.</p>
 */
public final class CompanionDiaryService {
    /** How many recent event summaries the book shows. */
    private static final int MAX_ENTRIES = 10;
    /** Characters per page. */
    private static final int PAGE_CHAR_BUDGET = 250;
    /**
     * Generation values stored in the book content: 0 for the original built by
     * buildDiaryStack(player), 1 for the copy handed over by giveAfterConsent.
     */
    private static final int ORIGINAL_GENERATION = 0;
    private static final int COPY_GENERATION = 1;

    /** Custom-data flag that marks a book as one of the companion's diaries. */
    private static final String DIARY_TAG = "CoreCompanionDiary";

    /** Whether an item is one of our diary books. */
    public static boolean isDiary(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        class_9279 custom = stack.method_58694(class_9334.field_49628);
        // A stack with no custom data, or custom data without the flag, counts as not a diary; the
        // flag defaults to false when absent.
        return custom != null && custom.method_57461().method_68566(DIARY_TAG, false);
    }

    private CompanionDiaryService() {}

    /** Whether there is anything to read. */
    public static boolean hasWrittenAnything(class_3222 player) {
        // Uses the same MAX_ENTRIES limit as the book, so this answers exactly whether
        // buildDiaryStack would return a non-empty stack.
        return player != null && !CompanionPersistentMemory.listEventSummaries(player, MAX_ENTRIES).isEmpty();
    }

    /** She has a diary but nothing in it yet, so she says so rather than producing one. */
    public static void speakNothingWritten(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null) return;
        CompanionLineGenerator.speakIntent(player, companion, "they asked to read your diary, but you have not written anything down yet — you need to live through more together first");
    }

    /**
     * Hands the player a signed copy of the book, after she has agreed to show it.
     * Returns whether there was a diary to give.
     */
    public static boolean giveAfterConsent(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null) return false;

        // Builds from the current summaries each time; an empty result means nothing is written
        // yet, and the player gets nothing and no memory is recorded.
        class_1799 copy = buildDiaryStack(player, COPY_GENERATION);
        if (copy.method_7960()) return false;

        // Inserting may shrink the stack in place, so checking it afterwards tells how much is
        // left over.
        player.method_31548().method_7394(copy);
        // Whatever did not fit in the inventory is dropped at the player's feet.
        if (!copy.method_7960()) player.method_7328(copy, false);
        // Syncs the open screen handler so the client sees the newly inserted item at once.
        player.field_7512.method_7623();

        // Recorded only after the book was actually handed over, never when there was nothing to
        // give.
        CompanionPersistentMemory.rememberMeaningfulEvent(
                player,
                "diary",
                "The companion agreed to share a copy of her diary and let the player read it.",
                60);
        return true;
    }

    /** Builds the original diary book, or an empty stack when there is nothing to write. */
    public static class_1799 buildDiaryStack(class_3222 player) {
        return buildDiaryStack(player, ORIGINAL_GENERATION);
    }

    private static class_1799 buildDiaryStack(class_3222 player, int generation) {
        // Both a null player and an empty diary give the shared empty stack, which callers test
        // with method_7960.
        if (player == null) return class_1799.field_8037;

        List<String> entries = CompanionPersistentMemory.listEventSummaries(player, MAX_ENTRIES);
        if (entries.isEmpty()) return class_1799.field_8037;

        return buildBook(companionName(), entries, generation);
    }

    private static class_1799 buildBook(String companionName, List<String> entries, int generation) {
        List<class_9262<class_2561>> pages = new ArrayList<>();
        for (String page : CompanionDiaryPages.paginate(entries, PAGE_CHAR_BUDGET)) {
            pages.add(class_9262.method_57137(class_2561.method_43470(page)));
        }

        // With the fallback name "Companion" the title "Companion's Diary" is 17 characters; only
        // configured names longer than 22 characters get cut.
        String title = clampTitle(companionName + "'s Diary");
        class_1799 book = new class_1799(class_1802.field_8360);
        // Tag the book so isDiary can recognise it.
        class_9279.method_57452(class_9334.field_49628, book, tag -> tag.method_10556(DIARY_TAG, true));
        book.method_57379(class_9334.field_49606,
                new class_9302(class_9262.method_57137(title), companionName, generation, pages, true));
        return book;
    }

    /** Book titles are capped at 32 characters. Truncate rather than break the write. */
    private static String clampTitle(String title) {
        return title.length() <= 32 ? title : title.substring(0, 32);
    }

    private static String companionName() {
        String configured = CoreCompanionMod.config().companionName();
        // Surrounding whitespace is trimmed so a padded name doesn't show up in the title or
        // author.
        return configured == null || configured.isBlank() ? "Companion" : configured.trim();
    }
}
