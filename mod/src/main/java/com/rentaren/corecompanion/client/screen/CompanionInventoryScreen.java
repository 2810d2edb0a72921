/*
 * Draws a companion's inventory panel with a 3D preview of the companion (or a flat skin
 * fallback), stat icons and slot frames, plus a side picker column with Build and Gather tabs. The
 * picker shows the companion's own block list (the palette, read from the client-side entity on
 * every call) above a searchable library of block stacks held in `filtered`. Clicking a palette or
 * library cell never edits the palette locally; it sends SelectBuildBlockPayload or
 * SelectGatherTargetPayload with the block id, and the palette changes only when the entity's list
 * does. The Gather button parses the amount field, sends StartGatherPayload with a fixed radius
 * and closes the screen. Both grids keep a row offset that is clamped against maxScrollRow, and
 * `draggingScrollbar` records which scrollbar follows the mouse from a left-button press until its
 * release.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.client.render.CompanionSkinTextures;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.ModEntities;
import com.rentaren.corecompanion.network.SelectBuildBlockPayload;
import com.rentaren.corecompanion.network.SelectGatherTargetPayload;
import com.rentaren.corecompanion.network.StartGatherPayload;
import com.rentaren.corecompanion.screen.CompanionInventoryScreenHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_10017;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_898;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * field_2776 and field_2800 act as the panel's left and top in screen coordinates throughout,
 * while method_2388 and the helpers it calls draw in panel-local coordinates.
 */
public final class CompanionInventoryScreen extends class_465<CompanionInventoryScreenHandler> {
    private static final class_2960 SLOT_TEXTURE = class_2960.method_60656("container/slot");
    private static final class_2960 HEART_CONTAINER_TEXTURE = class_2960.method_60656("hud/heart/container");
    private static final class_2960 HEART_FULL_TEXTURE = class_2960.method_60656("hud/heart/full");
    private static final class_2960 HEART_HALF_TEXTURE = class_2960.method_60656("hud/heart/half");
    private static final class_2960 FOOD_EMPTY_TEXTURE = class_2960.method_60656("hud/food_empty");
    private static final class_2960 FOOD_FULL_TEXTURE = class_2960.method_60656("hud/food_full");
    private static final class_2960 FOOD_HALF_TEXTURE = class_2960.method_60656("hud/food_half");
    private static final class_2960 AIR_EMPTY_TEXTURE = class_2960.method_60656("hud/air_empty");
    private static final class_2960 AIR_TEXTURE = class_2960.method_60656("hud/air");
    /**
     * Colours are ARGB with full alpha unless stated otherwise.
     */
    private static final int TEXT_COLOR = 0xFF404040;
    private static final int PANEL_COLOR = 0xFFC6C6C6;
    private static final int PANEL_LIGHT = 0xFFFFFFFF;
    private static final int PANEL_HIGHLIGHT = 0xFFEFEFEF;
    private static final int PANEL_SHADOW = 0xFF8B8B8B;
    private static final int PANEL_DARK = 0xFF555555;
    /**
     * Black at partial alpha, filled over the whole panel right after it is drawn, so the panel
     * reads darker while the wells, slots and grids drawn afterwards stay untinted.
     */
    private static final int PANEL_TINT = 0x55000000;

    // Local x of the stat-bar icons (heart/food/air) drawn next to the preview.
    private static final int STAT_ICON_X = 89;

    // The companion screen is one continuous player-inventory-style panel.
    private static final int MAIN_WIDTH = 176;
    /**
     * Added to MAIN_WIDTH in the constructor, giving a total width of 306. The picker content is
     * PICKER_WIDTH - 2 * PICKER_PAD = 114 px wide, which is exactly GRID_COLS * CELL + SCROLLBAR_W
     * (108 + 6).
     */
    private static final int PICKER_WIDTH = 130;
    private static final int PICKER_PAD = 8;
    /**
     * Pixel size of one picker cell. Item icons sit 1 px inside it, so the border and highlight
     * drawn on a cell do not cover the icon.
     */
    private static final int CELL = 18;
    private static final int GRID_COLS = 6;

    // Two stacked block pickers: the top "selected" palette and the full
    // searchable library below it.
    private static final int PALETTE_TOP = 28;
    /**
     * Local y layout of the column: palette 28..82 (3 × 18), search box 88..102, library 108..216
     * (6 × 18), amount row from CONTROLS_TOP = 220. Changing any of these means checking that the
     * bands still do not overlap.
     */
    private static final int PALETTE_VISIBLE_ROWS = 3;
    private static final int SEARCH_Y = 88;
    private static final int SEARCH_H = 14;
    private static final int GRID_TOP = 108;
    private static final int GRID_VISIBLE_ROWS = 6;
    private static final int SCROLLBAR_W = 6;
    private static final int HIGHLIGHT_COLOR = 0x80FFFFFF;
    private static final int SELECTED_BORDER_COLOR = 0xFF55FF55;
    /**
     * Which scrollbar, if any, follows mouse drags; set on a left press inside a scrollbar and
     * cleared on left release.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_BROWSER = 1;
    private static final int DRAG_PALETTE = 2;

    // Build tab edits the companion's allowed building blocks; Gather tab edits
    // its gather targets and offers a Gather button.
    private static final int TAB_BUILD = 0;
    private static final int TAB_GATHER = 1;
    private static final int TAB_TOP = 2; // tab strip local y
    private static final int TAB_H = 12;
    // Gather block count is typed in the side panel; the Gather button sits next
    // to it. The target radius is fixed rather than user-chosen.
    private static final int CONTROLS_TOP = 220; // local y of the amount row
    /**
     * Sent unchanged in every StartGatherPayload.
     */
    private static final int GATHER_RADIUS = 96;
    /**
     * Used as the amount field's starting text and whenever that text cannot be parsed, for
     * example when it is empty.
     */
    private static final int DEFAULT_GATHER_AMOUNT = 16;

    // Block item lists for the library: building blocks for the Build tab, every
    // block item for the Gather tab.
    private final List<class_1799> allBlocks = new ArrayList<>();
    /**
     * Both source lists are filled once and never cleared, so their contents depend on the state
     * when method_25426 first ran.
     */
    private final List<class_1799> gatherBlocks = new ArrayList<>();
    /**
     * When the search query is empty this is the source list object itself, not a separate list,
     * so it must only be read, never modified.
     */
    private List<class_1799> filtered = new ArrayList<>();
    private class_342 searchField;
    /**
     * Row offsets (in rows of GRID_COLS entries) for the library and the palette; both return to 0
     * when the tab changes.
     */
    private int scrollRow = 0;
    private int paletteScrollRow = 0;
    private int draggingScrollbar = DRAG_NONE;
    private int activeTab = TAB_BUILD;

    // Gather amount input, shown only on the Gather tab. Targets are fixed radius.
    private class_342 amountField;

    // Cached duplicate of the companion for the 3D preview. Never added to a
    // world; only ever passed through EntityRenderDispatcher.
    private static final int PREVIEW_SIZE = 26;
    /**
     * Fixed negative id given to the preview clone through method_5838 when it is first created.
     */
    private static final int PREVIEW_ENTITY_ID = -377087;
    private CompanionEntity previewEntity;

    /**
     * Sizes the panel to 306 × 252. The four label fields are the title and player-inventory label
     * positions that method_2388 later reads.
     */
    public CompanionInventoryScreen(CompanionInventoryScreenHandler handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.field_2792 = MAIN_WIDTH + PICKER_WIDTH;
        this.field_2779 = 252;
        this.field_25267 = 8;
        this.field_25268 = 6;
        this.field_25269 = 8;
        this.field_25270 = 158;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // Only the first call scans the registry; on later calls the lists are non-empty and kept.
        // A list with no entries would be rebuilt each time.
        if (allBlocks.isEmpty()) {
            buildBlockList();
        }
        if (gatherBlocks.isEmpty()) {
            buildGatherList();
        }

        // Block-library search box in the picker column, between the palette and
        // the library grid.
        int sx = this.field_2776 + MAIN_WIDTH + PICKER_PAD;
        int sy = this.field_2800 + SEARCH_Y;
        searchField = new class_342(this.field_22793, sx, sy, GRID_COLS * CELL + SCROLLBAR_W,
                SEARCH_H, class_2561.method_43470("Search"));
        searchField.method_1880(50);
        searchField.method_47404(class_2561.method_43470("Search\u2026"));
        // Every text change refilters and then jumps back to the top row. applyFilter's clamp
        // alone would keep the old offset when it is still in range.
        searchField.method_1863(text -> {
            applyFilter();
            scrollRow = 0;
        });
        // Both fields are built new on each call, so the amount text goes back to 16.
        this.method_25429(searchField);

        // Gather-tab controls, below the library grid in the picker column.
        // Only the block count is typed here; targets are a fixed radius.
        amountField = new class_342(this.field_22793, sx, this.field_2800 + CONTROLS_TOP,
                34, 16, class_2561.method_43470("Amount"));
        amountField.method_1880(4); // up to 9999
        amountField.method_1852(String.valueOf(DEFAULT_GATHER_AMOUNT));
        amountField.method_47404(class_2561.method_43470("amt"));
        // Accepts only the empty string or strings of digits, so with at most 4 characters
        // startGather can fail to parse only an empty field.
        amountField.method_1890(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));

        // Visibility follows the current tab from the start; setTab keeps it in sync afterwards.
        amountField.method_1862(activeTab == TAB_GATHER);
        this.method_25429(amountField);

        // Fills `filtered` from the active tab's source, using the fresh, still-empty search
        // field.
        applyFilter();
    }

    // Every registered block whose item is a block item and that counts as a
    // building block, sorted by name.
    private void buildBlockList() {
        // Takes each registered block whose stack is not method_7960 and whose item is a
        // class_1747, keeps it if isBuildingBlock passes, and sorts by lower-cased display name
        // using Locale.ROOT so the order does not depend on the user's locale.
        List<class_1799> stacks = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            class_1799 stack = new class_1799(block);
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747 && isBuildingBlock(block)) {
                stacks.add(stack);
            }
        }
        stacks.sort(Comparator.comparing(s -> s.method_7964().getString().toLowerCase(Locale.ROOT)));
        allBlocks.addAll(stacks);
    }

    // Gather targets may be any block with a block item, including ones that are
    // not building blocks, sorted by name.
    private void buildGatherList() {
        // Same scan and sort as buildBlockList but without the isBuildingBlock test, so this list
        // is a superset of allBlocks.
        List<class_1799> stacks = new ArrayList<>();
        for (class_2248 block : class_7923.field_41175) {
            class_1799 stack = new class_1799(block);
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747) {
                stacks.add(stack);
            }
        }
        stacks.sort(Comparator.comparing(s -> s.method_7964().getString().toLowerCase(Locale.ROOT)));
        gatherBlocks.addAll(stacks);
    }

    private List<class_1799> activeSource() {
        return activeTab == TAB_GATHER ? gatherBlocks : allBlocks;
    }

    /**
     * Rejects blocks whose default state answers true to method_26215, and every class_2346 block.
     * When a client world exists, the answer is the default state's method_26234 tested at
     * class_2338.field_10980 in that world; with no world, every remaining block is accepted.
     */
    private boolean isBuildingBlock(class_2248 block) {
        class_2680 state = block.method_9564();
        if (state.method_26215() || block instanceof class_2346) {
            return false;
        }
        if (field_22787 != null && field_22787.field_1687 != null) {
            return state.method_26234(field_22787.field_1687, class_2338.field_10980);
        }
        return true;
    }

    /**
     * Matches the trimmed, lower-cased query against the lower-cased display name or the item's
     * registry id string. For example, "  Oak " becomes "oak" and keeps "Oak Planks". Afterwards
     * scrollRow is clamped so a shorter result never leaves the view past its last row.
     */
    private void applyFilter() {
        List<class_1799> source = activeSource();
        String query = searchField == null ? "" : searchField.method_1882().trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) {
            filtered = source;
        } else {
            List<class_1799> out = new ArrayList<>();
            for (class_1799 stack : source) {
                String name = stack.method_7964().getString().toLowerCase(Locale.ROOT);
                String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                if (name.contains(query) || id.contains(query)) {
                    out.add(stack);
                }
            }
            filtered = out;
        }
        scrollRow = Math.min(scrollRow, maxScrollRow(filtered.size(), GRID_VISIBLE_ROWS));
    }

    private static int maxScrollRow(int count, int visibleRows) {
        // Row count is rounded up: 40 entries give (40 + 5) / 6 = 7 rows, so with 6 visible rows
        // the maximum offset is 1; 30 entries give 5 rows and a maximum of 0.
        int rows = (count + GRID_COLS - 1) / GRID_COLS;
        return Math.max(0, rows - visibleRows);
    }

    /**
     * Empty when the companion cannot be resolved, so both the palette and its "selected" borders
     * then show nothing.
     */
    private List<class_2248> paletteBlocks() {
        CompanionEntity companion = companionPreviewEntity();
        if (companion == null) {
            return List.of();
        }
        return activeTab == TAB_GATHER ? companion.getGatherTargetBlocks() : companion.getSelectedBuildBlocks();
    }

    // Maps a screen point to an index in a picker grid starting at the given top,
    // or -1 when outside the grid or past the last entry.
    private int cellAt(double mouseX, double mouseY, int top, int visibleRows, int scroll, int count) {
        // Bounds include the left/top edge and exclude the right/bottom edge. Example: a point 40
        // px right of gridLeft and 20 px below top, with scroll 2, gives col 2, row 1 and index (2
        // + 1) * 6 + 2 = 20, which is returned only if 20 < count.
        int gridLeft = this.field_2776 + MAIN_WIDTH + PICKER_PAD;
        if (mouseX < gridLeft || mouseX >= gridLeft + GRID_COLS * CELL || mouseY < top || mouseY >= top + visibleRows * CELL) {
            return -1;
        }
        int col = (int) ((mouseX - gridLeft) / CELL);
        int row = (int) ((mouseY - top) / CELL);
        int index = (scroll + row) * GRID_COLS + col;
        return (index >= 0 && index < count) ? index : -1;
    }

    // Build tab: toggles the block in the companion's allowed-build palette.
    // Gather tab: toggles that block (by id) as a gather target.
    private void toggleSelection(String blockId) {
        // Only sends a request carrying the companion's entity id and the block id string. Nothing
        // local changes here; the palette shows the result once the entity's list changes.
        if (activeTab == TAB_GATHER) {
            ClientPlayNetworking.send(
                    new SelectGatherTargetPayload(this.field_2797.getCompanionEntityId(), blockId));
        } else {
            ClientPlayNetworking.send(
                    new SelectBuildBlockPayload(this.field_2797.getCompanionEntityId(), blockId));
        }
    }

    private void setTab(int tab) {
        // Clicking the tab that is already active returns early, so scroll positions and focus are
        // left alone. The search text is kept across tabs and reapplied to the new source by
        // applyFilter.
        if (activeTab == tab) {
            return;
        }
        activeTab = tab;
        scrollRow = 0;
        paletteScrollRow = 0;
        if (amountField != null) {
            amountField.method_1862(tab == TAB_GATHER);
        }
        // Don't leave keyboard focus stranded in a now-hidden field — that eats keys.
        this.method_25395(null);
        applyFilter();
    }

    // Two equal-width tabs spanning the picker column.
    private int tabWidth() {
        // (130 - 16) / 2 = 57 px per tab, so tab 0 starts at local x 184 and tab 1 at 241.
        return (PICKER_WIDTH - PICKER_PAD * 2) / 2;
    }

    private int tabLocalLeft(int tab) {
        return MAIN_WIDTH + PICKER_PAD + tab * tabWidth();
    }

    private int tabAt(double mouseX, double mouseY) {
        if (mouseY < this.field_2800 + TAB_TOP || mouseY >= this.field_2800 + TAB_TOP + TAB_H) {
            return -1;
        }
        // Two tabs, matching TAB_BUILD = 0 and TAB_GATHER = 1.
        for (int t = 0; t < 2; t++) {
            int left = this.field_2776 + tabLocalLeft(t);
            if (mouseX >= left && mouseX < left + tabWidth()) {
                return t;
            }
        }
        return -1;
    }

    // Geometry of the Gather button, next to the amount field below the grid.
    private int gatherButtonLeft() {
        // Screen-space bounds left + 222 .. left + 298, leaving a 4 px gap after the 34 px amount
        // field. drawGatherButton repeats these numbers in local coordinates, so both must change
        // together.
        return this.field_2776 + MAIN_WIDTH + PICKER_PAD + 38;
    }

    private int gatherButtonRight() {
        return this.field_2776 + MAIN_WIDTH + PICKER_PAD + GRID_COLS * CELL + SCROLLBAR_W;
    }

    private void startGather() {
        int amount;
        try {
            // Empty text throws and falls back to 16; "0" becomes 1 through the Math.max.
            amount = Math.max(1, Integer.parseInt(amountField.method_1882().trim()));
        } catch (NumberFormatException e) {
            amount = DEFAULT_GATHER_AMOUNT;
        }
        ClientPlayNetworking.send(new StartGatherPayload(this.field_2797.getCompanionEntityId(), amount, GATHER_RADIUS));
        // The screen closes only after the request has been sent.
        this.method_25419();
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {
        int left = this.field_2776;
        int top = this.field_2800;

        // Drawing order matters: each later fill covers the earlier ones, so the tint must come
        // right after the panel and before the wells and slots.
        drawVanillaPanel(context, left, top, this.field_2792, this.field_2779);
        context.method_25294(left, top, left + this.field_2792, top + this.field_2779, PANEL_TINT);

        // Recessed well behind the companion preview.
        drawRecessedPanel(context, left + 32, top + 17, 54, 74);
        drawSlotTextures(context);
        drawCompanionPreview(context, left, top, mouseX, mouseY);
        drawPicker(context);
    }

    // The picker: a top "selected" palette (3 rows, with its own scrollbar) and a
    // full searchable library below (6 rows). Selected entries in the library get a
    // highlight border so you can see what's in the palette at a glance.
    private void drawPicker(class_332 context) {
        int gridLeft = this.field_2776 + MAIN_WIDTH + PICKER_PAD;
        List<class_2248> palette = paletteBlocks();
        // Clamped on every frame because the palette comes from the entity and can shrink between
        // frames, for example after a toggle removes an entry.
        paletteScrollRow = Math.min(paletteScrollRow, maxScrollRow(palette.size(), PALETTE_VISIBLE_ROWS));

        // Selected palette.
        int paletteTop = this.field_2800 + PALETTE_TOP;
        drawRecessedPanel(context, gridLeft - 3, paletteTop - 3, GRID_COLS * CELL + 6, PALETTE_VISIBLE_ROWS * CELL + 6);
        for (int row = 0; row < PALETTE_VISIBLE_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                int index = (paletteScrollRow + row) * GRID_COLS + col;
                if (index < palette.size()) {
                    // Palette entries are blocks, so a stack is built for each visible cell on
                    // every frame just to draw it.
                    class_1799 stack = new class_1799(palette.get(index));
                    int ix = gridLeft + col * CELL;
                    int iy = paletteTop + row * CELL;
                    context.method_51427(stack, ix + 1, iy + 1);
                    drawBorder(context, ix, iy, CELL, CELL, SELECTED_BORDER_COLOR);
                }
            }
        }
        drawScrollbar(context, gridLeft + GRID_COLS * CELL + 2, paletteTop, PALETTE_VISIBLE_ROWS, paletteScrollRow, palette.size());

        // Full library.
        int gridTop = this.field_2800 + GRID_TOP;
        drawRecessedPanel(context, gridLeft - 3, gridTop - 3, GRID_COLS * CELL + 6, GRID_VISIBLE_ROWS * CELL + 6);
        for (int row = 0; row < GRID_VISIBLE_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                int index = (scrollRow + row) * GRID_COLS + col;
                if (index < filtered.size()) {
                    class_1799 stack = filtered.get(index);
                    int ix = gridLeft + col * CELL;
                    int iy = gridTop + row * CELL;
                    context.method_51427(stack, ix + 1, iy + 1);
                    // Library cells whose block is already in the current tab's palette get the
                    // same green border as the palette cells.
                    if (isInPalette(palette, stack)) {
                        drawBorder(context, ix, iy, CELL, CELL, SELECTED_BORDER_COLOR);
                    }
                }
            }
        }
        // Both scrollbars sit 2 px to the right of the grid, at the same x that method_25402 tests
        // with sbX.
        drawScrollbar(context, gridLeft + GRID_COLS * CELL + 2, gridTop, GRID_VISIBLE_ROWS, scrollRow, filtered.size());
    }

    private static boolean isInPalette(List<class_2248> palette, class_1799 stack) {
        class_2248 block = class_2248.method_9503(stack.method_7909());
        return palette.contains(block);
    }

    private void drawScrollbar(class_332 context, int sx, int sy, int visibleRows, int scroll, int count) {
        // When every row fits, the whole track is filled with PANEL_SHADOW and no thumb is drawn.
        // Otherwise the thumb height is proportional but at least 14. Example: 40 entries give 7
        // rows, a thumb of 108 * 6 / 7 = 92 and a maximum of 1; at scroll 1 the thumb sits 108 -
        // 92 = 16 px down. 600 entries give 100 rows and the 14 px minimum.
        int trackHeight = visibleRows * CELL;
        context.method_25294(sx, sy, sx + SCROLLBAR_W, sy + trackHeight, 0xFF373737);
        int totalRows = (count + GRID_COLS - 1) / GRID_COLS;
        if (totalRows <= visibleRows) {
            context.method_25294(sx, sy, sx + SCROLLBAR_W, sy + trackHeight, PANEL_SHADOW);
            return;
        }
        int max = totalRows - visibleRows;
        int thumbHeight = Math.max(14, trackHeight * visibleRows / totalRows);
        int thumbY = sy + (max <= 0 ? 0 : (trackHeight - thumbHeight) * scroll / max);
        context.method_25294(sx, thumbY, sx + SCROLLBAR_W, thumbY + thumbHeight, 0xFFC8C8C8);
    }

    /**
     * Four 1 px strips inside the given rectangle, so the border stays within the cell and never
     * spreads into its neighbours.
     */
    private void drawBorder(class_332 context, int bx, int by, int width, int height, int color) {
        context.method_25294(bx, by, bx + width, by + 1, color);
        context.method_25294(bx, by + height - 1, bx + width, by + height, color);
        context.method_25294(bx, by, bx + 1, by + height, color);
        context.method_25294(bx + width - 1, by, bx + width, by + height, color);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The text fields are drawn after super, so they appear above the rest of the screen. The
        // amount field is drawn only on the Gather tab.
        super.method_25394(context, mouseX, mouseY, delta);
        if (searchField != null) {
            searchField.method_25394(context, mouseX, mouseY, delta);
        }
        if (amountField != null && activeTab == TAB_GATHER) {
            amountField.method_25394(context, mouseX, mouseY, delta);
        }

        // Tooltip on whichever grid the cursor is over (palette first, then the library).
        List<class_2248> palette = paletteBlocks();
        // The palette is tested first and returns early, so at most one cell is highlighted and
        // one tooltip shown per frame.
        int pIndex = cellAt(mouseX, mouseY, this.field_2800 + PALETTE_TOP, PALETTE_VISIBLE_ROWS, paletteScrollRow,
                palette.size());
        if (pIndex >= 0) {
            class_1799 stack = new class_1799(palette.get(pIndex));
            highlightCell(context, pIndex, this.field_2800 + PALETTE_TOP, paletteScrollRow);
            context.method_51446(this.field_22793, stack, mouseX, mouseY);
            return;
        }

        int bIndex = cellAt(mouseX, mouseY, this.field_2800 + GRID_TOP, GRID_VISIBLE_ROWS, scrollRow, filtered.size());
        if (bIndex >= 0) {
            highlightCell(context, bIndex, this.field_2800 + GRID_TOP, scrollRow);
            context.method_51446(this.field_22793, filtered.get(bIndex), mouseX, mouseY);
        }
    }

    /**
     * Reverses cellAt's index maths: index 20 with scroll 2 gives col 20 % 6 = 2 and visible row
     * 20 / 6 - 2 = 1. The fill is inset by 1 px so a green border on the cell stays visible.
     */
    private void highlightCell(class_332 context, int index, int top, int scroll) {
        int gridLeft = this.field_2776 + MAIN_WIDTH + PICKER_PAD;
        int ix = gridLeft + (index % GRID_COLS) * CELL;
        int iy = top + ((index / GRID_COLS) - scroll) * CELL;
        context.method_25294(ix + 1, iy + 1, ix + CELL - 1, iy + CELL - 1, HIGHLIGHT_COLOR);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mouseX = click.comp_4798();
        double mouseY = click.comp_4799();
        int button = click.method_74245();

        // Click handling order: text fields first so they take focus; then, for the left button
        // only, tabs, the Gather button, scrollbars, palette and library; anything unhandled goes
        // to super.
        if (searchField != null && searchField.method_25402(click, doubled)) {
            this.method_25395(searchField);
            return true;
        }
        // Tested only on the Gather tab so a click cannot land on the hidden field.
        if (activeTab == TAB_GATHER && amountField != null && amountField.method_25402(click, doubled)) {
            this.method_25395(amountField);
            return true;
        }
        if (button == 0) {
            // Tab switch.
            int tab = tabAt(mouseX, mouseY);
            if (tab >= 0) {
                setTab(tab);
                return true;
            }

            // Gather button.
            if (activeTab == TAB_GATHER
                    && mouseX >= gatherButtonLeft() && mouseX < gatherButtonRight()
                    && mouseY >= this.field_2800 + CONTROLS_TOP && mouseY < this.field_2800 + CONTROLS_TOP + 16) {
                startGather();
                return true;
            }

            int sbX = this.field_2776 + MAIN_WIDTH + PICKER_PAD + GRID_COLS * CELL + 2;
            if (inScrollbar(mouseX, mouseY, sbX, this.field_2800 + PALETTE_TOP, PALETTE_VISIBLE_ROWS)) {
                draggingScrollbar = DRAG_PALETTE;
                // A press on the track moves straight to that position instead of waiting for a
                // drag.
                dragScrollbar(mouseY);
                return true;
            }
            if (inScrollbar(mouseX, mouseY, sbX, this.field_2800 + GRID_TOP, GRID_VISIBLE_ROWS)) {
                draggingScrollbar = DRAG_BROWSER;
                dragScrollbar(mouseY);
                return true;
            }

            // Toggle a palette entry off (it lives in the companion's list).
            List<class_2248> palette = paletteBlocks();
            int pIndex = cellAt(mouseX, mouseY, this.field_2800 + PALETTE_TOP, PALETTE_VISIBLE_ROWS, paletteScrollRow,
                    palette.size());
            if (pIndex >= 0) {
                // The id comes from the block itself; the palette only lists entries the companion
                // already has, so this asks for that entry to be removed.
                toggleSelection(class_7923.field_41175.method_10221(palette.get(pIndex)).toString());
                // Clears focus so a text field focused earlier no longer takes the keys that
                // follow.
                this.method_25395(null);
                return true;
            }

            // Toggle a library entry on/off the palette by its block id.
            int bIndex = cellAt(mouseX, mouseY, this.field_2800 + GRID_TOP, GRID_VISIBLE_ROWS, scrollRow, filtered.size());
            if (bIndex >= 0) {
                // The id sent is the block's id from field_41175, not the item id from field_41178
                // that applyFilter searched on.
                class_2248 block = class_2248.method_9503(filtered.get(bIndex).method_7909());
                toggleSelection(class_7923.field_41175.method_10221(block).toString());
                this.method_25395(null);
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    private boolean inScrollbar(double mouseX, double mouseY, int sbX, int sbTop, int visibleRows) {
        return mouseX >= sbX && mouseX < sbX + SCROLLBAR_W
                && mouseY >= sbTop && mouseY < sbTop + visibleRows * CELL;
    }

    /**
     * The maximum is recomputed from the current list sizes on every call, so dragging stays in
     * range even if the lists change mid-drag.
     */
    private void dragScrollbar(double mouseY) {
        if (draggingScrollbar == DRAG_PALETTE) {
            paletteScrollRow = scrollFromMouse(mouseY, this.field_2800 + PALETTE_TOP, PALETTE_VISIBLE_ROWS,
                    maxScrollRow(paletteBlocks().size(), PALETTE_VISIBLE_ROWS));
        } else if (draggingScrollbar == DRAG_BROWSER) {
            scrollRow = scrollFromMouse(mouseY, this.field_2800 + GRID_TOP, GRID_VISIBLE_ROWS,
                    maxScrollRow(filtered.size(), GRID_VISIBLE_ROWS));
        }
    }

    /**
     * Maps the cursor's fraction of the track height to a row and rounds it. Example: a 108 px
     * track, max 4, cursor 60 px below top gives 60 / 108 ≈ 0.556 and round(2.22) = 2. Positions
     * above or below the track clamp to 0 or max.
     */
    private int scrollFromMouse(double mouseY, int top, int visibleRows, int max) {
        if (max <= 0) {
            return 0;
        }
        double frac = (mouseY - top) / (visibleRows * CELL);
        return Math.max(0, Math.min(max, (int) Math.round(frac * max)));
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // The drag keeps following the cursor even when it leaves the track, until the left button
        // is released.
        if (draggingScrollbar != DRAG_NONE && click.method_74245() == 0) {
            dragScrollbar(click.comp_4799());
            return true;
        }
        return super.method_25403(click, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Releasing the left button ends any drag, and the event is still passed on to super.
        if (click.method_74245() == 0) {
            draggingScrollbar = DRAG_NONE;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Applies anywhere at or to the right of the picker column's left edge. Each wheel event
        // moves one row against the sign of the amount, so a positive amount moves up by one row.
        if (verticalAmount != 0 && mouseX >= this.field_2776 + MAIN_WIDTH) {
            int step = -(int) Math.signum(verticalAmount);
            // Scroll whichever grid the cursor is over.
            if (mouseY >= this.field_2800 + PALETTE_TOP
                    && mouseY < this.field_2800 + PALETTE_TOP + PALETTE_VISIBLE_ROWS * CELL) {
                paletteScrollRow = Math.max(0, Math.min(maxScrollRow(paletteBlocks().size(), PALETTE_VISIBLE_ROWS),
                        paletteScrollRow + step));
            } else {
                scrollRow = Math.max(0,
                        Math.min(maxScrollRow(filtered.size(), GRID_VISIBLE_ROWS), scrollRow + step));
            }
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // While a text field has focus, every key except code 256 goes to that field and is
        // consumed, so it never reaches super; code 256 always falls through to super.
        if (searchField != null && searchField.method_25370() && input.comp_4795() != 256) {
            searchField.method_25404(input);
            return true;
        }
        if (amountField != null && amountField.method_25370() && input.comp_4795() != 256) {
            amountField.method_25404(input);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        // Everything here uses panel-local coordinates; the stat icons start at (89, 20) with rows
        // 11 px apart.
        context.method_51439(this.field_22793, this.field_22785, this.field_25267, this.field_25268, TEXT_COLOR,
                false);

        drawStatIcons(context, STAT_ICON_X, 20);

        context.method_51433(this.field_22793, "Hands", 104, 60, TEXT_COLOR, false);
        context.method_51433(this.field_22793, "Inventory", 8, 92, TEXT_COLOR, false);
        context.method_51439(this.field_22793, this.field_29347, this.field_25269, this.field_25270, TEXT_COLOR,
                false);

        int px = MAIN_WIDTH + PICKER_PAD;
        drawTabs(context);
        // The count is the size of the current tab's palette, or 0 when the companion cannot be
        // resolved.
        String label = activeTab == TAB_GATHER
                ? "Gather Blocks (" + paletteBlocks().size() + ")"
                : "Allowed Building Blocks (" + paletteBlocks().size() + ")";
        context.method_51433(this.field_22793, label, px, 16, TEXT_COLOR, false);

        // Drawn only on the Gather tab, matching the tab check on clicks in method_25402.
        if (activeTab == TAB_GATHER) {
            drawGatherButton(context, px);
        }
    }

    /**
     * Local coordinates, matching tabAt once field_2776 and field_2800 are added. Each label is
     * centred in its 57 px tab as (57 - textWidth) / 2.
     */
    private void drawTabs(class_332 context) {
        for (int t = 0; t < 2; t++) {
            int left = tabLocalLeft(t);
            int w = tabWidth();
            boolean active = t == activeTab;
            // Dark outline with a lighter fill for the active tab.
            context.method_25294(left, TAB_TOP, left + w, TAB_TOP + TAB_H, 0xFF373737);
            context.method_25294(left + 1, TAB_TOP + 1, left + w - 1, TAB_TOP + TAB_H - 1,
                    active ? PANEL_COLOR : 0xFF6E6E6E);
            String name = t == TAB_GATHER ? "Gather" : "Build";
            int tw = this.field_22793.method_1727(name);
            context.method_51433(this.field_22793, name, left + (w - tw) / 2, TAB_TOP + 2,
                    active ? 0xFF222222 : 0xFF3A3A3A, false);
        }
    }

    // Drawn in local (foreground) coordinates; matches gatherButtonLeft/Right.
    private void drawGatherButton(class_332 context, int px) {
        // px + 38 and px + 114 here equal gatherButtonLeft and gatherButtonRight minus field_2776,
        // with the same 16 px height as the click test.
        int left = px + 38;
        int right = px + GRID_COLS * CELL + SCROLLBAR_W;
        int top = CONTROLS_TOP;
        int bottom = top + 16;
        context.method_25294(left, top, right, bottom, 0xFF373737);
        context.method_25294(left + 1, top + 1, right - 1, bottom - 1, 0xFF6E9E5A);
        String label = "Gather";
        int tw = this.field_22793.method_1727(label);
        context.method_51433(this.field_22793, label, left + (right - left - tw) / 2, top + 4, 0xFFFFFFFF, false);
    }

    // The standard survival-inventory panel chrome: gray fill ringed by raised
    // highlight (top/left) and recessed shadow (bottom/right) bevels.
    private void drawVanillaPanel(class_332 context, int left, int top, int width, int height) {
        // Later fills overwrite earlier ones, so the PANEL_DARK strips drawn last take over the
        // bottom-left and top-right corner pixels that PANEL_LIGHT had set.
        int right = left + width;
        int bottom = top + height;

        context.method_25294(left, top, right, bottom, PANEL_COLOR);

        context.method_25294(left, top, right, top + 1, PANEL_LIGHT);
        context.method_25294(left, top, left + 1, bottom, PANEL_LIGHT);
        context.method_25294(left + 1, top + 1, right - 1, top + 2, PANEL_HIGHLIGHT);
        context.method_25294(left + 1, top + 1, left + 2, bottom - 1, PANEL_HIGHLIGHT);
        context.method_25294(right - 2, top + 1, right - 1, bottom - 1, PANEL_SHADOW);
        context.method_25294(left + 1, bottom - 2, right - 1, bottom - 1, PANEL_SHADOW);
        context.method_25294(right - 1, top, right, bottom, PANEL_DARK);
        context.method_25294(left, bottom - 1, right, bottom, PANEL_DARK);
    }

    // An opaque recessed inset panel: a gray frame around a dark well whose
    // top/left edge is darker and bottom/right edge lighter, so it reads as sunken.
    private void drawRecessedPanel(class_332 context, int left, int top, int width, int height) {
        // Each fill is inset 1 px further than the one before it, leaving two frame rings around
        // the well; the bevel strips are drawn last so they sit on top of the well fill.
        int right = left + width;
        int bottom = top + height;
        // Outer frame.
        context.method_25294(left, top, right, bottom, 0xFF595959);
        context.method_25294(left + 1, top + 1, right - 1, bottom - 1, 0xFF8B8B8B);
        // Well interior with inner bevel edges.
        context.method_25294(left + 2, top + 2, right - 2, bottom - 2, 0xFF2F3033);
        context.method_25294(left + 2, top + 2, right - 2, top + 3, 0xFF191A1C);
        context.method_25294(left + 2, top + 2, left + 3, bottom - 2, 0xFF191A1C);
        context.method_25294(right - 3, top + 2, right - 2, bottom - 2, 0xFFC8C8C8);
        context.method_25294(left + 2, bottom - 3, right - 2, bottom - 2, 0xFFC8C8C8);
    }

    private void drawSlotTextures(class_332 context) {
        // Draws an 18 × 18 slot sprite 1 px up and left of every slot in the handler, player
        // inventory slots included, so the 16 px item sits centred in it.
        for (class_1735 slot : this.field_2797.field_7761) {
            int sx = this.field_2776 + slot.field_7873;
            int sy = this.field_2800 + slot.field_7872;
            context.method_52706(class_10799.field_56883, SLOT_TEXTURE, sx - 1, sy - 1, 18, 18);
        }
    }

    // Draws the companion in 3D, turned towards the mouse, with a flat 2D
    // fallback when the companion can't be resolved or the 3D path throws.
    private void drawCompanionPreview(class_332 context, int left, int top, int mouseX, int mouseY) {
        // Anything thrown by the 3D path, including errors, is caught so the flat preview is drawn
        // instead.
        CompanionEntity source = companionPreviewEntity();
        if (source != null) {
            try {
                drawCompanion3D(context, left + 33, top + 18, left + 85, top + 90, previewClone(source), mouseX, mouseY);
                return;
            } catch (Throwable ignored) {
                // Never crash the screen; fall through to the 2D skin-part preview.
            }
        }
        drawFlatPreview(context, left, top);
    }

    // The preview clone mirrors the real companion's skin variant, cat
    // expression and equipment.
    private CompanionEntity previewClone(CompanionEntity source) {
        // The clone is created on the first call, using the client world present then, and reused
        // for later frames. On each frame it takes the source's skin variant, cat expression and,
        // for every class_1304 slot, the method_7972 result of the source's stack.
        if (previewEntity == null) {
            previewEntity = new CompanionEntity(ModEntities.COMPANION, this.field_22787.field_1687);
            previewEntity.method_5838(PREVIEW_ENTITY_ID);
        }
        previewEntity.setSkinVariant(source.getSkinVariant());
        previewEntity.setCatExpression(source.getCatExpression());
        for (class_1304 slot : class_1304.values()) {
            previewEntity.method_5673(slot, source.method_6118(slot).method_7972());
        }
        return previewEntity;
    }

    private void drawCompanion3D(class_332 context, int x1, int y1, int x2, int y2, class_1309 entity, int mouseX,
            int mouseY) {
        // The cursor offset becomes an angle through atan(offset / 40) and is scaled by 20.
        // Example: a cursor 40 px left of centre gives atan(1) ≈ 0.785, so the body yaw is 180 +
        // 15.7 = 195.7°. The scaling caps the turn at about ±31°.
        float centerX = (x1 + x2) / 2.0f;
        float centerY = (y1 + y2) / 2.0f;
        float yaw = (float) Math.atan((centerX - mouseX) / 40.0f);
        float pitch = (float) Math.atan((centerY - mouseY) / 40.0f);
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI);
        // 0.017453292F converts degrees to radians.
        Quaternionf cameraAngle = new Quaternionf().rotateX(pitch * 20.0f * 0.017453292F);
        rotation.mul(cameraAngle);

        // The entity's angles are saved here and restored after rendering so they do not stay
        // changed on the reused preview entity.
        float origBodyYaw = entity.field_6283;
        float origLastBodyYaw = entity.field_6220;
        float origYaw = entity.method_36454();
        float origPitch = entity.method_36455();
        float origLastHeadYaw = entity.field_6259;
        float origHeadYaw = entity.field_6241;

        float previewYaw = 180.0f + yaw * 20.0f;
        entity.field_6283 = previewYaw;
        entity.field_6220 = previewYaw;
        entity.method_36456(previewYaw);
        entity.method_36457(-pitch * 20.0f);
        entity.field_6241 = previewYaw;
        entity.field_6259 = previewYaw;

        class_898 dispatcher = this.field_22787.method_1561();
        class_10017 state = buildRenderState(dispatcher, entity);
        // Lifts the render point by half the entity's height plus 0.15.
        Vector3f translation = new Vector3f(0.0f, entity.method_17682() / 2.0f + 0.15f, 0.0f);
        context.method_70856(state, PREVIEW_SIZE, translation, rotation, cameraAngle, x1, y1, x2, y2);

        entity.field_6283 = origBodyYaw;
        entity.field_6220 = origLastBodyYaw;
        entity.method_36456(origYaw);
        entity.method_36457(origPitch);
        entity.field_6259 = origLastHeadYaw;
        entity.field_6241 = origHeadYaw;
    }

    /**
     * Binding T lets method_3953 return a renderer typed for this entity, so method_62425 can be
     * called on it with 1.0f.
     */
    private static <T extends class_1297> class_10017 buildRenderState(class_898 dispatcher, T entity) {
        class_897<? super T, ?> renderer = dispatcher.method_3953(entity);
        return renderer.method_62425(entity, 1.0f);
    }

    // The companion in the client world, or null if it can't be resolved
    // client-side.
    private CompanionEntity companionPreviewEntity() {
        // Looks up the handler's companion id in the client world and returns null when there is
        // no client, no world, or the entity is not a CompanionEntity.
        if (this.field_22787 == null || this.field_22787.field_1687 == null) {
            return null;
        }
        return this.field_22787.field_1687.method_8469(this.field_2797.getCompanionEntityId()) instanceof CompanionEntity companion
                ? companion : null;
    }

    // Fallback flat pose using the current skin's layered head/hat/body/arm/leg
    // parts.
    private void drawFlatPreview(class_332 context, int left, int top) {
        // Each source region is drawn at twice its size, for example an 8 × 8 region at (8, 8)
        // drawn as 16 × 16. The regions at (20, 36) and (40, 8) are drawn after, and over, the
        // regions at (20, 20) and (8, 8) at the same screen spots.
        class_2960 skin = CompanionSkinTextures.currentTexture();
        int previewX = left + 41;
        int previewY = top + 22;
        drawSkinPart(context, skin, previewX + 12, previewY + 40, 8, 24, 4, 20, 4, 12);
        drawSkinPart(context, skin, previewX + 20, previewY + 40, 8, 24, 20, 52, 4, 12);
        drawSkinPart(context, skin, previewX + 4, previewY + 16, 8, 24, 44, 20, 4, 12);
        drawSkinPart(context, skin, previewX + 28, previewY + 16, 8, 24, 36, 52, 4, 12);
        drawSkinPart(context, skin, previewX + 12, previewY + 16, 16, 24, 20, 20, 8, 12);
        drawSkinPart(context, skin, previewX + 12, previewY, 16, 16, 8, 8, 8, 8);
        drawSkinPart(context, skin, previewX + 12, previewY + 16, 16, 24, 20, 36, 8, 12);
        drawSkinPart(context, skin, previewX + 12, previewY, 16, 16, 40, 8, 8, 8);
    }

    private void drawSkinPart(class_332 context, class_2960 texture, int x, int y, int width, int height, int u,
            int v, int sourceWidth, int sourceHeight) {
        // Scales the sourceWidth × sourceHeight region at (u, v) of a 64 × 64 texture into a width
        // × height box.
        context.method_25302(class_10799.field_56883, texture, x, y, u, v, width, height, sourceWidth, sourceHeight, 64, 64);
    }

    private void drawStatIcons(class_332 context, int x, int y) {
        // In companion creative mode the stat rows are skipped entirely.
        if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
            return;
        }
        drawHeartIcons(context, x, y, this.field_2797.getHealthTenths(), this.field_2797.getMaxHealthTenths());
        drawFoodIcons(context, x, y + 11, this.field_2797.getHunger(), this.field_2797.getMaxHunger());
        drawAirIcons(context, x, y + 22, this.field_2797.getAir(), this.field_2797.getMaxAir());
    }

    private void drawHeartIcons(class_332 context, int x, int y, int healthTenths, int maxHealthTenths) {
        // Health is in tenths (HP*10): 20 per heart, between 1 and 10 icons.
        int slots = Math.min(10, Math.max(1, (maxHealthTenths + 19) / 20));
        for (int i = 0; i < slots; i++) {
            int iconX = x + i * 8;
            int remaining = healthTenths - i * 20;
            context.method_52706(class_10799.field_56883, HEART_CONTAINER_TEXTURE, iconX, y, 9, 9);
            if (remaining >= 20) {
                context.method_52706(class_10799.field_56883, HEART_FULL_TEXTURE, iconX, y, 9, 9);
            } else if (remaining > 0) {
                context.method_52706(class_10799.field_56883, HEART_HALF_TEXTURE, iconX, y, 9, 9);
            }
        }
    }

    private void drawFoodIcons(class_332 context, int x, int y, int hunger, int maxHunger) {
        // Two points per icon, rounded up: maxHunger 20 gives 10 icons. With hunger 7, icon 3 has
        // 1 left and shows a half icon.
        int slots = Math.min(10, Math.max(1, (maxHunger + 1) / 2));
        for (int i = 0; i < slots; i++) {
            int iconX = x + i * 8;
            int remaining = hunger - i * 2;
            context.method_52706(class_10799.field_56883, FOOD_EMPTY_TEXTURE, iconX, y, 9, 9);
            if (remaining >= 2) {
                context.method_52706(class_10799.field_56883, FOOD_FULL_TEXTURE, iconX, y, 9, 9);
            } else if (remaining > 0) {
                context.method_52706(class_10799.field_56883, FOOD_HALF_TEXTURE, iconX, y, 9, 9);
            }
        }
    }

    private void drawAirIcons(class_332 context, int x, int y, int air, int maxAir) {
        // The air ratio is clamped to 0..1, scaled to 10 and rounded up, so any positive air shows
        // at least one icon: 150 of 300 gives 5, and 1 of 300 gives ceil(0.033) = 1. A maxAir of 0
        // is treated as 1 to avoid dividing by zero. All 10 empty icons are always drawn.
        int filled = (int) Math.ceil(Math.max(0.0, Math.min(1.0, (double) air / Math.max(1, maxAir))) * 10.0);
        for (int i = 0; i < 10; i++) {
            int iconX = x + i * 8;
            context.method_52706(class_10799.field_56883, AIR_EMPTY_TEXTURE, iconX, y, 9, 9);
            if (i < filled) {
                context.method_52706(class_10799.field_56883, AIR_TEXTURE, iconX, y, 9, 9);
            }
        }
    }
}
