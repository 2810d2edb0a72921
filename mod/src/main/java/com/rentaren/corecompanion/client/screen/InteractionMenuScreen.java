/*
 * Builds a scrollable menu of companion interactions grouped by category, and sends the chosen one
 * to the server. Available and disabled interactions are merged into MenuEntry records, sorted by
 * a fixed category rank and then by InteractionRegistry.orderIndex, and laid out in rows under one
 * label per category run. Disabled entries show their reason in the button text and have
 * field_22763 set to false. Each scroll step changes scrollOffset and runs rebuildWidgets again,
 * which creates only the labels and buttons that lie wholly inside the viewport. contentHeight has
 * to track the layout loop exactly, or maxScroll and centring go wrong.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.client.CoreCompanionClientNetworking;
import com.rentaren.corecompanion.interaction.InteractionRegistry;
import com.rentaren.corecompanion.network.OpenInteractionMenuPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class InteractionMenuScreen extends class_437 {
    private static final int BUTTON_WIDTH = 114;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4;
    private static final int PREFERRED_BUTTONS_PER_ROW = 4;
    private static final int MIN_BUTTONS_PER_ROW = 3;
    private static final int CATEGORY_LABEL_HEIGHT = 12;
    private static final int SCREEN_MARGIN = 24;
    private static final int CONTENT_TOP = 28;
    private static final int CONTENT_BOTTOM_MARGIN = 16;
    private static final int CATEGORY_GAP = 8;
    private static final int SCROLL_STEP = 24;

    private final int companionId;
    private final String companionName;
    private final List<OpenInteractionMenuPayload.MenuInteraction> availableInteractions;
    private final List<OpenInteractionMenuPayload.MenuInteraction> disabledInteractions;
    /**
     * Maps interaction id to the reason shown beside that disabled entry.
     */
    private final Map<String, String> disabledReasons;
    /**
     * Cleared and refilled on each rebuild, then drawn by method_25394.
     */
    private final List<CategoryLabel> categoryLabels = new ArrayList<>();
    /**
     * Pixel offset, clamped to 0..maxScroll on each rebuild.
     */
    private int scrollOffset;
    private int maxScroll;

    public InteractionMenuScreen(int companionId, String companionName, List<String> availableIds) {
        // This form has no disabled entries and no reasons.
        this(companionId, companionName, availableIds, List.of(), List.of());
    }

    public InteractionMenuScreen(OpenInteractionMenuPayload payload) {
        // The payload's interactions are used as they are, with no registry lookup.
        this(payload.companionId(), payload.companionName(), payload.availableInteractions(),
                payload.disabledInteractions(), payload.disabledReasons(), true);
    }

    public InteractionMenuScreen(int companionId, String companionName, List<String> availableIds,
                                 List<String> disabledIds, List<String> disabledReasons) {
        this(companionId, companionName, toMenuInteractions(availableIds), toMenuInteractions(disabledIds),
                disabledReasons, true);
    }

    /**
     * The boolean only separates this signature from the public five-list one; after erasure both
     * would otherwise take (int, String, List, List, List).
     */
    private InteractionMenuScreen(int companionId, String companionName,
                                  List<OpenInteractionMenuPayload.MenuInteraction> availableInteractions,
                                  List<OpenInteractionMenuPayload.MenuInteraction> disabledInteractions,
                                  List<String> disabledReasons, boolean ignored) {
        super(class_2561.method_30163(companionName));
        this.companionId = companionId;
        this.companionName = companionName;
        // Copies each list, turning null into an empty list.
        this.availableInteractions = new ArrayList<>(availableInteractions == null ? List.of() : availableInteractions);
        this.disabledInteractions = new ArrayList<>(disabledInteractions == null ? List.of() : disabledInteractions);
        this.disabledReasons = new HashMap<>();
        if (disabledReasons != null) {
            // Reasons pair with disabled interactions by position; extras on either side are
            // dropped, and for a repeated id the later reason wins.
            for (int index = 0; index < this.disabledInteractions.size() && index < disabledReasons.size(); index++) {
                this.disabledReasons.put(this.disabledInteractions.get(index).id(), disabledReasons.get(index));
            }
        }
    }

    @Override
    protected void method_25426() {
        rebuildWidgets();
    }

    private void rebuildWidgets() {
        method_37067();
        // Labels are cleared so a rebuild after scrolling does not stack duplicates.
        categoryLabels.clear();

        List<MenuEntry> entries = new ArrayList<>();
        // Null entries and blank ids are dropped; enabled entries carry an empty reason.
        availableInteractions.stream()
                .filter(interaction -> interaction != null && !interaction.id().isBlank())
                .forEach(interaction -> entries.add(new MenuEntry(interaction, true, "")));
        disabledInteractions.stream()
                .filter(interaction -> interaction != null && !interaction.id().isBlank())
                .forEach(interaction -> entries.add(new MenuEntry(interaction, false,
                        disabledReasons.getOrDefault(interaction.id(), "Unavailable"))));
        // Stream.sorted is stable on this ordered stream, so when rank and order index tie,
        // available entries stay ahead of disabled ones.
        List<MenuEntry> definitions = entries.stream()
                .sorted((left, right) -> {
                    int category = Integer.compare(
                            categoryOrder(left.interaction().category()),
                            categoryOrder(right.interaction().category()));
                    if (category != 0) {
                        return category;
                    }
                    return Integer.compare(
                            InteractionRegistry.orderIndex(left.interaction().id()),
                            InteractionRegistry.orderIndex(right.interaction().id()));
                })
                .toList();
        // With nothing to show, no buttons are created and scrolling is reset.
        if (definitions.isEmpty()) {
            maxScroll = 0;
            scrollOffset = 0;
            return;
        }

        // The count is of category runs after sorting. Categories sharing an order can have their
        // entries mix, so each run gets its own label, matching the layout loop.
        int categories = (int) IntStream.range(0, definitions.size())
                .filter(i -> i == 0 || !Objects.toString(definitions.get(i).interaction().category(), "")
                        .equals(Objects.toString(definitions.get(i - 1).interaction().category(), "")))
                .count();
        // For a width of 500, four columns need 468 + 48 = 516 and do not fit, so three are used:
        // gridWidth 342 + 8 = 350 and startX 75.
        int buttonsPerRow = buttonsPerRow();
        int gridWidth = buttonsPerRow * BUTTON_WIDTH + (buttonsPerRow - 1) * BUTTON_GAP;
        int gridHeight = contentHeight(definitions, buttonsPerRow, categories);
        int startX = (this.field_22789 - gridWidth) / 2;
        // The floors keep a viewport of at least 20 px even on very short screens.
        int viewportBottom = Math.max(CONTENT_TOP + 20, this.field_22790 - CONTENT_BOTTOM_MARGIN);
        int viewportHeight = Math.max(BUTTON_HEIGHT, viewportBottom - CONTENT_TOP);
        maxScroll = Math.max(0, gridHeight - viewportHeight);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        // Content that fits is centred in the viewport; otherwise it starts above CONTENT_TOP by
        // scrollOffset.
        int y = maxScroll == 0
                ? CONTENT_TOP + Math.max(0, (viewportHeight - gridHeight) / 2)
                : CONTENT_TOP - scrollOffset;
        String currentCategory = null;
        int indexInCategory = 0;

        for (int index = 0; index < definitions.size(); index++) {
            MenuEntry entry = definitions.get(index);
            OpenInteractionMenuPayload.MenuInteraction interaction = entry.interaction();
            String category = interaction.category() == null ? "" : interaction.category();

            // A new run first moves past the previous run's last row plus CATEGORY_GAP, then
            // places its label and moves past it.
            if (!category.equals(currentCategory)) {
                if (currentCategory != null) {
                    y += BUTTON_HEIGHT + CATEGORY_GAP;
                }
                currentCategory = category;
                indexInCategory = 0;
                if (isVerticallyVisible(y, CATEGORY_LABEL_HEIGHT, viewportBottom)) {
                    categoryLabels.add(new CategoryLabel(categoryTitle(category), startX, y));
                }
                y += CATEGORY_LABEL_HEIGHT;
            } else if (indexInCategory > 0 && indexInCategory % buttonsPerRow == 0) {
                y += BUTTON_HEIGHT + BUTTON_GAP;
            }

            int col = indexInCategory % buttonsPerRow;
            int x = startX + col * (BUTTON_WIDTH + BUTTON_GAP);
            // Hidden buttons are not created, but y still advances, so visible ones keep the
            // positions they would have without scrolling.
            if (isVerticallyVisible(y, BUTTON_HEIGHT, viewportBottom)) {
                String buttonText = entry.enabled()
                        ? interaction.displayName()
                        : interaction.displayName() + " (" + entry.reason() + ")";
                // Trims the text to the button width minus 8 px of padding.
                String trimmedText = this.field_22793.method_27523(buttonText, BUTTON_WIDTH - 8);
                class_4185 button = class_4185.method_46430(class_2561.method_43470(trimmedText), pressed -> {
                            // Sends the choice and then calls method_25419.
                            CoreCompanionClientNetworking.sendInteractionChoice(companionId, interaction.id());
                            method_25419();
                        })
                        .method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                        .method_46431();
                button.field_22763 = entry.enabled();
                method_37063(button);
            }
            indexInCategory++;
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // The name sits at y 12, above CONTENT_TOP.
        context.method_25300(this.field_22793, companionName, this.field_22789 / 2, 12, 0xFFFFFFFF);
        for (CategoryLabel label : categoryLabels) {
            context.method_25303(this.field_22793, label.title(), label.x(), label.y(), 0xFFA0A0A0);
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        if (super.method_25402(click, doubled)) {
            return true;
        }
        // A left click that no widget took calls method_25419.
        if (button == 0) {
            method_25419();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Each unit of wheel movement shifts 24 px; a movement of 1 at offset 30 gives 6, and an
        // unchanged offset skips the rebuild.
        int nextOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) Math.round(verticalAmount * SCROLL_STEP)));
        if (nextOffset == scrollOffset) {
            return true;
        }
        scrollOffset = nextOffset;
        rebuildWidgets();
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return true;
    }

    private static int categoryOrder(String category) {
        // Unknown categories rank 10, after general and action; null counts as "".
        return switch (category == null ? "" : category) {
            case "social" -> 0;
            case "command" -> 1;
            case "panels" -> 2;
            case "jobs" -> 3;
            case "memory" -> 4;
            case "role" -> 5;
            case "emote" -> 6;
            case "physical" -> 7;
            case "affection" -> 8;
            case "general", "action" -> 9;
            default -> 10;
        };
    }

    private static String categoryTitle(String category) {
        // general, action and unknown categories all read "More", yet they differ as strings, so
        // each still forms its own run with its own label.
        return switch (category == null ? "" : category) {
            case "social" -> "Social";
            case "command" -> "Commands";
            case "panels" -> "Panels";
            case "jobs" -> "Jobs";
            case "memory" -> "Places";
            case "role" -> "Roles";
            case "emote" -> "Emotes";
            case "physical" -> "Physical";
            case "affection" -> "Affection";
            default -> "More";
        };
    }

    /**
     * Falls back from 4 to 3 to 2 columns; 2 is used even when it does not fit.
     */
    private int buttonsPerRow() {
        if (canFitColumns(PREFERRED_BUTTONS_PER_ROW)) {
            return PREFERRED_BUTTONS_PER_ROW;
        }
        if (canFitColumns(MIN_BUTTONS_PER_ROW)) {
            return MIN_BUTTONS_PER_ROW;
        }
        return 2;
    }

    private boolean canFitColumns(int columns) {
        int gridWidth = columns * BUTTON_WIDTH + (columns - 1) * BUTTON_GAP;
        // Needs the grid plus a 24 px margin on each side; four columns need 516 px.
        return gridWidth + SCREEN_MARGIN * 2 <= this.field_22789;
    }

    /**
     * For a run of 5 and a run of 2 at 4 per row: labels 24 + gap 8 + rows 44 + 20 = 96, the same
     * bottom the layout loop reaches.
     */
    private static int contentHeight(List<MenuEntry> definitions, int buttonsPerRow, int categories) {
        if (definitions.isEmpty()) {
            return 0;
        }
        // This must match the layout loop in rebuildWidgets. It counts one label per category run,
        // gaps between category runs, and rows of buttons per category run.
        int height = categories * CATEGORY_LABEL_HEIGHT + Math.max(0, categories - 1) * CATEGORY_GAP;
        String currentCategory = null;
        int categoryItems = 0;

        for (MenuEntry entry : definitions) {
            String category = entry.interaction().category() == null ? "" : entry.interaction().category();
            if (!category.equals(currentCategory)) {
                // On the first entry categoryItems is 0, so this adds nothing.
                height += buttonRowsHeight(categoryItems, buttonsPerRow);
                currentCategory = category;
                categoryItems = 0;
            }
            categoryItems++;
        }
        // Adds the rows of the final run, which the loop never closes.
        return height + buttonRowsHeight(categoryItems, buttonsPerRow);
    }

    private static int buttonRowsHeight(int itemCount, int buttonsPerRow) {
        if (itemCount <= 0) {
            return 0;
        }
        // Ceiling division, so 5 items at 4 per row give 2 rows.
        int rows = (int) Math.ceil((double) itemCount / buttonsPerRow);
        return rows * BUTTON_HEIGHT + Math.max(0, rows - 1) * BUTTON_GAP;
    }

    private static boolean isVerticallyVisible(int y, int elementHeight, int viewportBottom) {
        // True only when the element lies wholly between CONTENT_TOP and viewportBottom.
        return y >= CONTENT_TOP && y + elementHeight <= viewportBottom;
    }

    private static List<OpenInteractionMenuPayload.MenuInteraction> toMenuInteractions(List<String> ids) {
        // Null or blank ids are skipped; an id unknown to InteractionRegistry gets a
        // MenuInteraction built from the id alone.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<OpenInteractionMenuPayload.MenuInteraction> interactions = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            interactions.add(InteractionRegistry.get(id)
                    .map(OpenInteractionMenuPayload.MenuInteraction::from)
                    .orElseGet(() -> new OpenInteractionMenuPayload.MenuInteraction(id, id, "")));
        }
        return interactions;
    }

    /**
     * Holds the position from the last rebuild, so it moves only when scrolling rebuilds the
     * layout.
     */
    private record CategoryLabel(String title, int x, int y) {
    }

    private record MenuEntry(OpenInteractionMenuPayload.MenuInteraction interaction, boolean enabled, String reason) {
    }
}
