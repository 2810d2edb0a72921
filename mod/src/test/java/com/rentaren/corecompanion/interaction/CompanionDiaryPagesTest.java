/*
 * Checks that CompanionDiaryPages.paginate splits diary entries into pages under a character
 * budget, keeping every word in order.
 */
package com.rentaren.corecompanion.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompanionDiaryPagesTest {
    @Test
    void keepsEveryEntryInOrderWithinTheBudget() {
        // Forty copies of the 10-character "We walked " make 400 characters, and strip leaves 399,
        // so this entry alone is far over the 50-character budget and has to be split.
        String longEntry = "We walked ".repeat(40).strip();
        List<String> entries = List.of("First night in the cave.", longEntry, "Found iron.", "Built a farm by the river.");
        List<String> pages = CompanionDiaryPages.paginate(entries, 50);
        pages.forEach(p -> assertTrue(p.length() <= 50, "page too long: " + p.length()));
        // Collapsing every whitespace run to one space hides where page breaks and separators
        // fell, so the two strings match only if no word was lost or reordered.
        String joined = String.join(" ", pages).replaceAll("\\s+", " ");
        String expected = String.join(" ", entries).replaceAll("\\s+", " ");
        assertEquals(expected, joined);
        assertEquals("First night in the cave.", pages.getFirst());
    }

    @Test
    void shortEntriesShareAPageAndNothingGivesNoPages() {
        // Entries that fit together are joined by a blank line, and an empty list gives no pages.
        assertEquals(List.of("a\n\nb"), CompanionDiaryPages.paginate(List.of("a", "b"), 250));
        assertTrue(CompanionDiaryPages.paginate(List.of(), 250).isEmpty());
    }
}
