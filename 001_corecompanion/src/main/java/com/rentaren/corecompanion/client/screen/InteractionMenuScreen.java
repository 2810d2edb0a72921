/*
 * Builds a scrollable grid of interaction buttons for one companion, grouped into titled category
 * sections. The constructors turn the incoming lists into MenuInteraction entries and pair each
 * disabled entry with a reason by position. rebuildWidgets then merges, sorts and lays them out,
 * creating only the buttons and labels that fit fully between CONTENT_TOP and the viewport bottom.
 * Scrolling changes scrollOffset and rebuilds the whole layout instead of moving existing widgets.
 * An enabled button sends its interaction id for companionId and closes the screen, and a left
 * click that no widget takes also closes it.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.client.CoreCompanionClientNetworking;
import com.rentaren.corecompanion.interaction.InteractionRegistry;
import com.rentaren.corecompanion.network.OpenInteractionMenuPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class InteractionMenuScreen extends class_437 {
    private static final int BUTTON_WIDTH = 114;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 4;
    /**
     * buttonsPerRow tries 4 columns, then 3, and otherwise uses 2.
     */
    private static final int PREFERRED_BUTTONS_PER_ROW = 4;
    private static final int MIN_BUTTONS_PER_ROW = 3;
    private static final int CATEGORY_LABEL_HEIGHT = 12;
    /**
     * Horizontal margin on each side, used only to decide how many columns fit; the grid itself is
     * centred on the screen width.
     */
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
     * Keyed by interaction id; if an id appears twice among the disabled entries, the later reason
     * overwrites the earlier one.
     */
    private final Map<String, String> disabledReasons;
    private final List<CategoryLabel> categoryLabels = new ArrayList<>();
    /**
     * Pixels scrolled down from the top of the content; each rebuild clamps it to the range
     * 0..maxScroll.
     */
    private int scrollOffset;
    private int maxScroll;

    public InteractionMenuScreen(int companionId, String companionName, List<String> availableIds) {
        // Id-only form with no disabled entries and no reasons.
        this(companionId, companionName, availableIds, List.of(), List.of());
    }

    public InteractionMenuScreen(OpenInteractionMenuPayload payload) {
        this(
            payload.companionId(),
            payload.companionName(),
            payload.availableInteractions(),
            payload.disabledInteractions(),
            payload.disabledReasons(),
            true
        );
    }

    public InteractionMenuScreen(int companionId, String companionName, List<String> availableIds, List<String> disabledIds, List<String> disabledReasons) {
        this(
            companionId,
            companionName,
            toMenuInteractions(availableIds),
            toMenuInteractions(disabledIds),
            disabledReasons,
            true
        );
    }

    /**
     * The trailing boolean exists only so this signature does not clash with the public
     * list-of-strings constructor, because both erase to the same List parameter types.
     */
    private InteractionMenuScreen(
        int companionId,
        String companionName,
        List<OpenInteractionMenuPayload.MenuInteraction> availableInteractions,
        List<OpenInteractionMenuPayload.MenuInteraction> disabledInteractions,
        List<String> disabledReasons,
        boolean ignored
    ) {
        super(class_2561.method_30163(companionName));
        this.companionId = companionId;
        this.companionName = companionName;
        // Copies into a new list so later changes to the caller's list do not affect the menu; a
        // null list becomes empty.
        this.availableInteractions = new ArrayList<>(availableInteractions == null ? List.of() : availableInteractions);
        this.disabledInteractions = new ArrayList<>(disabledInteractions == null ? List.of() : disabledInteractions);
        this.disabledReasons = new HashMap<>();
        if (disabledReasons != null) {
            // Reasons are matched to disabled entries by index: extra reasons are ignored, and a
            // disabled entry with no reason falls back to "Unavailable" when the widgets are
            // built.
            for (int index = 0; index < this.disabledInteractions.size() && index < disabledReasons.size(); index++) {
                this.disabledReasons.put(this.disabledInteractions.get(index).id(), disabledReasons.get(index));
            }
        }
    }

    @Override
    protected void method_25426() {
        // Layout depends on the current width and height, so it is computed here rather than in
        // the constructor.
        rebuildWidgets();
    }

    private void rebuildWidgets() {
        // Removes the previous widgets first, because each scroll step calls rebuildWidgets again
        // and would otherwise stack duplicate buttons.
        method_37067();
        categoryLabels.clear();
        List<MenuEntry> entries = new ArrayList<>();
        availableInteractions.stream()
            .filter(interaction -> interaction != null && !interaction.id().isBlank())
            .forEach(interaction -> entries.add(new MenuEntry(interaction, true, "")));
        disabledInteractions.stream()
            .filter(interaction -> interaction != null && !interaction.id().isBlank())
            .forEach(interaction -> entries.add(new MenuEntry(
                interaction,
                false,
                disabledReasons.getOrDefault(interaction.id(), "Unavailable")
            )));
        // Sorts by category rank first, then by category name, then by registry order within a
        // category; entries of one category must stay contiguous because the layout loop and
        // contentHeight both start a new section on every category change.
        List<MenuEntry> definitions = entries.stream()
            .sorted((left, right) -> {
                int categoryComparison = Integer.compare(categoryOrder(left.interaction().category()), categoryOrder(right.interaction().category()));
                if (categoryComparison != 0) {
                    return categoryComparison;
                }
                String leftCategory = left.interaction().category() == null ? "" : left.interaction().category();
                String rightCategory = right.interaction().category() == null ? "" : right.interaction().category();
                int nameComparison = leftCategory.compareTo(rightCategory);
                if (nameComparison != 0) {
                    return nameComparison;
                }
                return Integer.compare(InteractionRegistry.orderIndex(left.interaction().id()), InteractionRegistry.orderIndex(right.interaction().id()));
            })
            .toList();
        // With no usable entries, no buttons or labels are added and scrolling is reset.
        if (definitions.isEmpty()) {
            maxScroll = 0;
            scrollOffset = 0;
            return;
        }

        // Null and empty categories both count as the single category "".
        int categories = (int) definitions.stream()
            .map(entry -> entry.interaction().category() == null ? "" : entry.interaction().category())
            .distinct()
            .count();
        int buttonsPerRow = buttonsPerRow();
        // For 4 columns this is 4 * 114 + 3 * 4 = 468 px.
        int gridWidth = buttonsPerRow * BUTTON_WIDTH + (buttonsPerRow - 1) * BUTTON_GAP;
        int gridHeight = contentHeight(definitions, buttonsPerRow, categories);
        int startX = (this.field_22789 - gridWidth) / 2;
        // Never less than CONTENT_TOP + BUTTON_HEIGHT = 48. For example, a height of 240 gives a
        // bottom of 224 and a viewport height of 196.
        int viewportBottom = Math.max(CONTENT_TOP + BUTTON_HEIGHT, this.field_22790 - CONTENT_BOTTOM_MARGIN);
        int viewportHeight = Math.max(BUTTON_HEIGHT, viewportBottom - CONTENT_TOP);
        maxScroll = Math.max(0, gridHeight - viewportHeight);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        // Content that fits is centred vertically: a 100 px grid in a 196 px viewport starts at 28
        // + 48 = 76. Taller content starts above CONTENT_TOP by scrollOffset.
        int y = maxScroll == 0 ? CONTENT_TOP + Math.max(0, (viewportHeight - gridHeight) / 2) : CONTENT_TOP - scrollOffset;
        String currentCategory = null;
        int indexInCategory = 0;
        for (int index = 0; index < definitions.size(); index++) {
            MenuEntry entry = definitions.get(index);
            OpenInteractionMenuPayload.MenuInteraction interaction = entry.interaction();
            String category = interaction.category() == null ? "" : interaction.category();
            // y still points at the top of the previous section's last row, so one button height
            // plus CATEGORY_GAP moves past that row before the next label. contentHeight counts
            // the same amounts.
            if (!category.equals(currentCategory)) {
                if (currentCategory != null) {
                    y += BUTTON_HEIGHT + CATEGORY_GAP;
                }
                currentCategory = category;
                indexInCategory = 0;
                // A label that is off screen is skipped, but y still advances so the sections
                // below keep their positions.
                if (isVerticallyVisible(y, CATEGORY_LABEL_HEIGHT, viewportBottom)) {
                    categoryLabels.add(new CategoryLabel(categoryTitle(category), startX, y));
                }
                y += CATEGORY_LABEL_HEIGHT;
            } else if (indexInCategory > 0 && indexInCategory % buttonsPerRow == 0) {
                y += BUTTON_HEIGHT + BUTTON_GAP;
            }

            int col = indexInCategory % buttonsPerRow;
            int x = startX + col * (BUTTON_WIDTH + BUTTON_GAP);
            // A button that is even partly outside the viewport is not created at all, so it
            // cannot be clicked while clipped.
            if (isVerticallyVisible(y, BUTTON_HEIGHT, viewportBottom)) {
                String buttonText = entry.enabled()
                    ? interaction.displayName()
                    : interaction.displayName() + " (" + entry.reason() + ")";
                // The reason is added before trimming, so a long name or reason is cut at
                // BUTTON_WIDTH - 8 = 106 px.
                String trimmedText = this.field_22793.method_27523(buttonText, BUTTON_WIDTH - 8);
                class_4185 button = class_4185.method_46430(class_2561.method_43470(trimmedText), pressed -> {
                    CoreCompanionClientNetworking.sendInteractionChoice(companionId, interaction.id());
                    method_25419();
                }).method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431();
                // Disabled entries stay visible with their reason but their buttons are inactive.
                button.field_22763 = entry.enabled();
                method_37063(button);
            }
            indexInCategory++;
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(this.field_22793, companionName, this.field_22789 / 2, 12, 0xFFFFFF);
        for (CategoryLabel label : categoryLabels) {
            context.method_25303(this.field_22793, label.title(), label.x(), label.y(), 0xA0A0A0);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Widgets get the click first. Any other left click (button 0) closes the menu.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            method_25419();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Without overflow, scrolling falls through to the default handling.
        if (maxScroll <= 0) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // A verticalAmount of 1.0 moves the offset up by SCROLL_STEP, so 48 becomes 24. The result
        // is clamped to 0..maxScroll.
        int nextOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) Math.round(verticalAmount * SCROLL_STEP)));
        // At either end the event is still consumed, but the widgets are not rebuilt.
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

    /**
     * Unknown and null categories sort last; "general" and "action" share a rank and are ordered
     * by category name, then by registry index.
     */
    private static int categoryOrder(String category) {
        // For example "social" ranks 0, so the Social section comes first.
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
        // "memory" is titled "Places". Null, "general", "action" and unknown categories all get
        // "More", so several sections can share that title.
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
     * Returns 2 even when two columns do not fit the width.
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
        // At width 480, four columns need 468 + 48 = 516 and do not fit, while three need 350 + 48
        // = 398, so buttonsPerRow returns 3.
        return gridWidth + SCREEN_MARGIN * 2 <= this.field_22789;
    }

    private static int contentHeight(List<MenuEntry> definitions, int buttonsPerRow, int categories) {
        if (definitions.isEmpty()) {
            return 0;
        }
        // Label heights and the gaps between sections are added up front. The loop then adds only
        // button rows, so the result matches the y positions used in rebuildWidgets.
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
        return height + buttonRowsHeight(categoryItems, buttonsPerRow);
    }

    private static int buttonRowsHeight(int itemCount, int buttonsPerRow) {
        if (itemCount <= 0) {
            return 0;
        }
        // Rounds up. For example, 5 items at 4 per row make 2 rows: 2 * 20 + 4 = 44 px.
        int rows = (int) Math.ceil(itemCount / (double) buttonsPerRow);
        return rows * BUTTON_HEIGHT + Math.max(0, rows - 1) * BUTTON_GAP;
    }

    private static boolean isVerticallyVisible(int y, int elementHeight, int viewportBottom) {
        // True only if the whole element lies between CONTENT_TOP and viewportBottom.
        return y >= CONTENT_TOP && y + elementHeight <= viewportBottom;
    }

    private static List<OpenInteractionMenuPayload.MenuInteraction> toMenuInteractions(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<OpenInteractionMenuPayload.MenuInteraction> interactions = new ArrayList<>(ids.size());
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            // An id the registry does not know becomes a MenuInteraction built from the raw id and
            // an empty string, so it still shows up as a button.
            interactions.add(InteractionRegistry.get(id)
                .map(OpenInteractionMenuPayload.MenuInteraction::from)
                .orElseGet(() -> new OpenInteractionMenuPayload.MenuInteraction(id, id, "")));
        }
        return interactions;
    }

    /**
     * Position of a section title, recorded during layout and drawn on every render call.
     */
    private record CategoryLabel(String title, int x, int y) {
    }

    /**
     * One button's data: the entry, whether it can be pressed, and the reason shown when it
     * cannot.
     */
    private record MenuEntry(OpenInteractionMenuPayload.MenuInteraction interaction, boolean enabled, String reason) {
    }
}
