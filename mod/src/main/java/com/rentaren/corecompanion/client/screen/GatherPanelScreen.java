/*
 * Shows a client screen for choosing which blocks a companion gathers and for starting the gather.
 * The block list is built once from the block registry, keeping only non-empty stacks whose item
 * is a class_1747, sorted by lower-cased display name. applyFilter narrows that list into filtered
 * by matching search text against name or registry id. The target grid reads the companion's
 * current targets from the client world on every draw and keeps no local copy, so a toggle sent by
 * clicking a cell only shows once the entity itself changes. Every layout position derives from
 * top and gridLeft, set in method_25426, and scrollRow indexes rows of filtered.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.network.OpenGatherPanelPayload;
import com.rentaren.corecompanion.network.SelectGatherTargetPayload;
import com.rentaren.corecompanion.network.StartGatherPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1297;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import org.lwjgl.glfw.GLFW;

/**
 * Gather panel: a grid of the companion's target blocks to toggle off, a
 * scrollable grid of world blocks to toggle on, a search field, and an amount
 * + Gather button that starts the actual mining.
 */
public final class GatherPanelScreen extends class_437 {
    /**
     * Pixel size of one grid slot; icons are drawn 1 px inside it and borders and highlights sit
     * on or just inside its edges.
     */
    private static final int CELL = 18;
    private static final int GRID_COLS = 9;
    private static final int TARGET_ROWS = 2;
    private static final int BROWSE_ROWS = 6;
    private static final int SCROLLBAR_W = 6;
    private static final int SEARCH_H = 16;
    /**
     * Only used to centre the panel vertically; top is never placed above 16 even when the screen
     * is shorter than this.
     */
    private static final int PANEL_H = 250;
    private static final int HIGHLIGHT_COLOR = 0x80FFFFFF;
    private static final int SELECTED_BORDER_COLOR = 0xFF55FF55;
    /**
     * Prefilled into the amount field and used whenever that field cannot be parsed.
     */
    private static final int DEFAULT_AMOUNT = 16;
    /**
     * Sent with every start request; the screen offers no way to change it.
     */
    private static final int GATHER_RADIUS = 96;

    private final OpenGatherPanelPayload payload;
    /**
     * Filled once; method_25426 only rescans the registry while this is still empty.
     */
    private final List<class_1799> allBlocks = new ArrayList<>();
    /**
     * Points at allBlocks itself when the query is empty, so it must never be modified in place.
     */
    private List<class_1799> filtered = new ArrayList<>();

    private class_342 searchField;
    private class_342 amountField;

    /**
     * Counts rows of GRID_COLS cells, not pixels, and is kept within 0..maxScroll().
     */
    private int scrollRow = 0;
    private int top;
    private int gridLeft;

    public GatherPanelScreen(OpenGatherPanelPayload payload) {
        super(class_2561.method_43470("Gather"));
        this.payload = payload;
    }

    private int gridWidth() {
        return GRID_COLS * CELL; // 162
    }

    private int targetTop() {
        // The 28 px above the target grid hold the title at top + 2 and the label at top + 18.
        return top + 28;
    }

    private int searchTop() {
        return targetTop() + TARGET_ROWS * CELL + 6;
    }

    private int browseTop() {
        return searchTop() + SEARCH_H + 14;
    }

    private int controlsTop() {
        // With top = 16 the sections fall at targetTop 44, searchTop 44 + 36 + 6 = 86, browseTop
        // 86 + 16 + 14 = 116 and controlsTop 116 + 108 + 8 = 232.
        return browseTop() + BROWSE_ROWS * CELL + 8;
    }

    @Override
    protected void method_25426() {
        // For example a height of 300 gives top = max(16, 25) = 25, while a height of 240 gives
        // (240 - 250) / 2 = -5, clamped to 16.
        top = Math.max(16, (this.field_22790 - PANEL_H) / 2);
        // Centres the 168 px of grid plus scrollbar; a width of 400 gives gridLeft = (400 - 168) /
        // 2 = 116.
        gridLeft = (this.field_22789 - (gridWidth() + SCROLLBAR_W)) / 2;

        if (allBlocks.isEmpty()) {
            buildBlockList();
        }

        searchField = new class_342(this.field_22793, gridLeft, searchTop(), gridWidth() + SCROLLBAR_W, SEARCH_H,
                class_2561.method_43470("Search"));
        searchField.method_1880(50);
        searchField.method_47404(class_2561.method_43470("Search blocks…"));
        // After refiltering, the view jumps back to the first row, overriding the clamp done
        // inside applyFilter.
        searchField.method_1863(q -> {
            applyFilter();
            scrollRow = 0;
        });
        this.method_37063(searchField);

        int controlsY = controlsTop();
        amountField = new class_342(this.field_22793, gridLeft + 56, controlsY, 40, 18, class_2561.method_43470("Amount"));
        amountField.method_1880(4);
        amountField.method_1852(String.valueOf(DEFAULT_AMOUNT));
        // Only digits or an empty string can be entered, and at most 4 characters, so parsing in
        // startGather fails only on empty text.
        amountField.method_1890(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        this.method_37063(amountField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Gather"), b -> startGather())
                .method_46434(gridLeft + 104, controlsY, 70, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), b -> sendToggle(""))
                .method_46434(gridLeft + 178, controlsY, 50, 18).method_46431());
        // Close sits under the row's right end, where no other control covers it.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), b -> this.method_25419())
                .method_46434(gridLeft + gridWidth() + SCROLLBAR_W - 50, controlsY + 22, 50, 18).method_46431());

        // Runs after searchField exists so the query is read from it; any earlier call sees a null
        // field and treats the query as empty.
        applyFilter();
    }

    private void buildBlockList() {
        List<class_1799> stacks = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            class_1799 stack = new class_1799(block);
            // Keeps a block only if its stack is non-empty and its item is a class_1747.
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747) {
                stacks.add(stack);
            }
        }
        // Locale.ROOT keeps the sort order independent of the default locale.
        stacks.sort(Comparator.comparing(s -> s.method_7964().getString().toLowerCase(Locale.ROOT)));
        allBlocks.addAll(stacks);
    }

    private void applyFilter() {
        String query = searchField == null ? "" : searchField.method_1882().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            // No clamp is needed here because the list can only grow back to its full size.
            filtered = allBlocks;
            return;
        }
        List<class_1799> out = new ArrayList<>();
        for (class_1799 stack : allBlocks) {
            String name = stack.method_7964().getString().toLowerCase(Locale.ROOT);
            // The registry id is matched as well, so a query can hit part of an id even when the
            // display name differs.
            String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            if (name.contains(query) || id.contains(query)) {
                out.add(stack);
            }
        }
        filtered = out;
        // Shrinking results can leave scrollRow past the last page; this pulls it back.
        scrollRow = Math.min(scrollRow, maxScroll());
    }

    private int maxScroll() {
        // Ceiling division: 20 blocks give (20 + 8) / 9 = 3 rows and a max of 0, while 60 give 7
        // rows and a max of 1.
        int rows = (filtered.size() + GRID_COLS - 1) / GRID_COLS;
        return Math.max(0, rows - BROWSE_ROWS);
    }

    private List<class_2248> targets() {
        // Looks the companion up by id in the client world; any missing client, world or entity,
        // or an entity that is not a CompanionEntity, yields an empty list.
        class_1297 entity = this.field_22787 != null && this.field_22787.field_1687 != null
                ? this.field_22787.field_1687.method_8469(payload.companionId()) : null;
        return entity instanceof CompanionEntity companion ? companion.getGatherTargetBlocks() : List.of();
    }

    private void sendToggle(String blockId) {
        ClientPlayNetworking.send(new SelectGatherTargetPayload(payload.companionId(), blockId));
    }

    private void startGather() {
        int amount = DEFAULT_AMOUNT;
        try {
            // Math.max makes "0" send 1; empty text throws and leaves the default of 16.
            amount = Math.max(1, Integer.parseInt(amountField.method_1882().trim()));
        } catch (NumberFormatException ignored) {
        }
        ClientPlayNetworking.send(new StartGatherPayload(payload.companionId(), amount, GATHER_RADIUS));
        // After sending, calls method_25419, as the Close button does.
        this.method_25419();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        // Fetched once per frame and shared by the target grid, the browse borders and the hover
        // check.
        List<class_2248> targets = targets();
        context.method_25300(this.field_22793,
                payload.companionName() + " — Gather (" + targets.size() + ")",
                this.field_22789 / 2, top + 2, 0xFFFFFFFF);

        context.method_25303(this.field_22793, "Targets — click to remove:", gridLeft, top + 18, 0xFFB8C4D6);
        context.method_25303(this.field_22793, "Amount:", gridLeft, controlsTop() + 5, 0xFFE7E7E7);

        // Target grid.
        drawRecess(context, gridLeft - 2, targetTop() - 2, gridWidth() + 4, TARGET_ROWS * CELL + 4);
        // Only the first TARGET_ROWS * GRID_COLS = 18 targets get cells, although the title counts
        // all of them.
        for (int row = 0; row < TARGET_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                int index = row * GRID_COLS + col;
                if (index < targets.size()) {
                    int ix = gridLeft + col * CELL;
                    int iy = targetTop() + row * CELL;
                    context.method_51427(new class_1799(targets.get(index)), ix + 1, iy + 1);
                    drawBorder(context, ix, iy, SELECTED_BORDER_COLOR);
                }
            }
        }

        // Browse grid.
        drawRecess(context, gridLeft - 2, browseTop() - 2, gridWidth() + 4, BROWSE_ROWS * CELL + 4);
        for (int row = 0; row < BROWSE_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                // Skips scrollRow full rows; with scrollRow 2, row 0, col 3 gives index 2 * 9 + 3
                // = 21.
                int index = (scrollRow + row) * GRID_COLS + col;
                if (index < filtered.size()) {
                    class_1799 stack = filtered.get(index);
                    int ix = gridLeft + col * CELL;
                    int iy = browseTop() + row * CELL;
                    context.method_51427(stack, ix + 1, iy + 1);
                    // A browse cell gets the same green border as the target grid when its block
                    // is already a target.
                    if (targets.contains(class_2248.method_9503(stack.method_7909()))) {
                        drawBorder(context, ix, iy, SELECTED_BORDER_COLOR);
                    }
                }
            }
        }
        drawScrollbar(context, gridLeft + gridWidth() + 1, browseTop());

        int targetIndex = targetCellAt(mouseX, mouseY, targets.size());
        // The target grid is checked first; the return skips the browse hover for this frame.
        if (targetIndex >= 0) {
            context.method_51446(this.field_22793, new class_1799(targets.get(targetIndex)), mouseX, mouseY);
            return;
        }
        int browseIndex = browseCellAt(mouseX, mouseY);
        if (browseIndex >= 0) {
            int ix = gridLeft + (browseIndex % GRID_COLS) * CELL;
            // browseIndex is an index into the full filtered list, so scrollRow is taken away to get the row
            // on screen.
            int iy = browseTop() + (browseIndex / GRID_COLS - scrollRow) * CELL;
            context.method_25294(ix + 1, iy + 1, ix + CELL - 1, iy + CELL - 1, HIGHLIGHT_COLOR);
            context.method_51446(this.field_22793, filtered.get(browseIndex), mouseX, mouseY);
        }
    }

    private void drawRecess(class_332 context, int x, int y, int w, int h) {
        // Two nested fills leave a 1 px lighter frame around a darker inner area.
        context.method_25294(x, y, x + w, y + h, 0xFF373737);
        context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1F2123);
    }

    private void drawBorder(class_332 context, int x, int y, int color) {
        // Four 1 px strips along the top, bottom, left and right edges of one cell.
        context.method_25294(x, y, x + CELL, y + 1, color);
        context.method_25294(x, y + CELL - 1, x + CELL, y + CELL, color);
        context.method_25294(x, y, x + 1, y + CELL, color);
        context.method_25294(x + CELL - 1, y, x + CELL, y + CELL, color);
    }

    private void drawScrollbar(class_332 context, int sx, int sy) {
        int trackH = BROWSE_ROWS * CELL;
        context.method_25294(sx, sy, sx + SCROLLBAR_W, sy + trackH, 0xFF373737);
        int totalRows = (filtered.size() + GRID_COLS - 1) / GRID_COLS;
        // When every row fits, the whole track is filled as the thumb.
        if (totalRows <= BROWSE_ROWS) {
            context.method_25294(sx, sy, sx + SCROLLBAR_W, sy + trackH, 0xFF8B8B8B);
            return;
        }
        int max = totalRows - BROWSE_ROWS;
        // Thumb height is proportional with a 14 px floor; for 20 rows it is 108 * 6 / 20 = 32,
        // and at scrollRow 7 of max 14 it starts (108 - 32) * 7 / 14 = 38 px down.
        int thumbH = Math.max(14, trackH * BROWSE_ROWS / totalRows);
        int thumbY = sy + (max <= 0 ? 0 : (trackH - thumbH) * scrollRow / max);
        context.method_25294(sx, thumbY, sx + SCROLLBAR_W, thumbY + thumbH, 0xFFC8C8C8);
    }

    private int targetCellAt(double mouseX, double mouseY, int count) {
        return cellAt(mouseX, mouseY, targetTop(), TARGET_ROWS, 0, count);
    }

    private int browseCellAt(double mouseX, double mouseY) {
        return cellAt(mouseX, mouseY, browseTop(), BROWSE_ROWS, scrollRow, filtered.size());
    }

    /**
     * The bounds test stops at gridWidth(), so the scrollbar column never maps to a cell; with
     * scroll 1 and the mouse 20 px down and 40 px right of the grid corner, the index is (1 + 1) *
     * 9 + 2 = 20, and any index at or past count gives -1.
     */
    private int cellAt(double mouseX, double mouseY, int gridTop, int rows, int scroll, int count) {
        if (mouseX < gridLeft || mouseX >= gridLeft + gridWidth()
                || mouseY < gridTop || mouseY >= gridTop + rows * CELL) {
            return -1;
        }
        int index = (scroll + (int) ((mouseY - gridTop) / CELL)) * GRID_COLS
                + ((int) ((mouseX - gridLeft) / CELL));
        return index >= 0 && index < count ? index : -1;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();
        // Widgets such as the fields and buttons get the click before the grids are hit-tested.
        if (super.method_25402(click, doubled)) {
            return true;
        }
        // Only button 0 toggles cells; other buttons fall through to false.
        if (button == 0) {
            List<class_2248> targets = targets();
            int targetIndex = targetCellAt(mouseX, mouseY, targets.size());
            if (targetIndex >= 0) {
                // Sends the clicked target's block registry id; the grid updates only when the
                // entity's list changes.
                sendToggle(class_7923.field_41175.method_10221(targets.get(targetIndex)).toString());
                return true;
            }
            int browseIndex = browseCellAt(mouseX, mouseY);
            if (browseIndex >= 0) {
                // Converts the stack's item back to its block and sends that block's registry id.
                sendToggle(class_7923.field_41175.method_10221(
                        class_2248.method_9503(filtered.get(browseIndex).method_7909()))
                        .toString());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the pointer's vertical position is tested, and each wheel event moves exactly one
        // row by its sign, whatever its magnitude.
        if (verticalAmount != 0 && mouseY >= browseTop() && mouseY < browseTop() + BROWSE_ROWS * CELL) {
            scrollRow = Math.max(0, Math.min(maxScroll(), scrollRow - (int) Math.signum(verticalAmount)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // While the search field has focus, every key except Escape is consumed here whatever the
        // field returns, so none of them reaches super.
        if (searchField != null && searchField.method_25370() && input.comp_4795() != GLFW.GLFW_KEY_ESCAPE) {
            if (!searchField.method_25404(input)) {
                // keep typing
            }
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
