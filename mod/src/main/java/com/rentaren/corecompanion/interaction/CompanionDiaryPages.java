package com.rentaren.corecompanion.interaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the diary's entries out on book pages. Entries share a page while they fit, separated by a
 * blank line; an entry longer than a page is split at word breaks where it can be.
 */
final class CompanionDiaryPages {
    private static final String SEPARATOR = "\n\n";

    private CompanionDiaryPages() {}

    /**
     * A budget below 1 is treated as 1. Null and blank entries are skipped, and a list with no
     * usable entries gives no pages. Every page holds at most budget characters.
     */
    static List<String> paginate(List<String> entries, int charBudgetPerPage) {
        int budget = Math.max(1, charBudgetPerPage);
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        for (String entry : entries) {
            String rest = entry == null ? "" : entry.strip();
            if (rest.isEmpty()) continue;
            if (page.length() > 0 && page.length() + SEPARATOR.length() + rest.length() <= budget) {
                page.append(SEPARATOR).append(rest);
                continue;
            }
            if (page.length() > 0) {
                pages.add(page.toString());
                page.setLength(0);
            }
            while (rest.length() > budget) {
                // A space exactly at index budget still yields a piece budget characters long.
                // With no space before that point, the word is cut hard at budget.
                int cut = rest.lastIndexOf(' ', budget);
                if (cut <= 0) cut = budget;
                pages.add(rest.substring(0, cut).strip());
                rest = rest.substring(cut).strip();
            }
            // The leftover tail starts a fresh page, so later entries can still join it.
            page.append(rest);
        }
        if (page.length() > 0) pages.add(page.toString());
        return pages;
    }
}
