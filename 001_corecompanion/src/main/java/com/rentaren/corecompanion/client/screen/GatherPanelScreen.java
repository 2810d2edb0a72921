/*
 * Lets the player pick which blocks a companion gathers and then start a gather run. Init lays out
 * fixed-height bands from a single top offset, builds the sorted block list once, and wires the
 * search field so each edit refilters and rewinds the browse grid. Rendering and click handling
 * share the same cell geometry through cellAt. Both read the current targets straight from the
 * client-side companion entity on each call. Every toggle and the Clear and Gather buttons send a
 * network message immediately, and Gather also closes the screen.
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
 * Gather-target picker: header, a grid of the current target blocks
 * (click to remove), a search field, a scrollable browse grid of every
 * block item (click to toggle), and amount + Gather controls.
 * Toggle changes are sent to the server immediately.
 */
public final class GatherPanelScreen extends class_437 {
	/**
	 * Cell size in pixels; items are drawn one pixel inside it and the selection border covers its
	 * outer edge.
	 */
	private static final int CELL = 18;
	private static final int GRID_COLS = 9;
	private static final int TARGET_ROWS = 2;
	private static final int BROWSE_ROWS = 6;
	private static final int SCROLLBAR_W = 6;
	private static final int SEARCH_H = 16;
	/**
	 * Used only to centre the panel vertically; the actual bands come from the top helpers below.
	 */
	private static final int PANEL_H = 250;

	/**
	 * Semi-transparent white laid over the browse cell under the cursor.
	 */
	private static final int HIGHLIGHT_COLOR = 0x80FFFFFF;
	private static final int SELECTED_BORDER_COLOR = 0xFF55FF55;

	private static final int DEFAULT_AMOUNT = 16;
	/**
	 * Sent unchanged with every gather request; the amount is the only value the player edits.
	 */
	private static final int GATHER_RADIUS = 96;

	private final OpenGatherPanelPayload payload;
	/**
	 * Built once per screen instance and never changed afterwards, so filtered may share this very
	 * list when the query is empty.
	 */
	private final List<class_1799> allBlocks = new ArrayList<>();
	private List<class_1799> filtered = new ArrayList<>();

	private class_342 searchField;
	private class_342 amountField;

	/**
	 * Index of the first filtered row shown in the browse grid, kept within 0..maxScroll().
	 */
	private int scrollRow = 0;
	private int top;
	private int gridLeft;

	public GatherPanelScreen(OpenGatherPanelPayload payload) {
		super(class_2561.method_43470("Gather"));
		this.payload = payload;
	}

	private int gridWidth() {
		return GRID_COLS * CELL;
	}

	/**
	 * The bands stack downward: for a top of 20, targets start at 48, search at 90, browse at 120
	 * and controls at 236.
	 */
	private int targetTop() {
		return top + 28;
	}

	private int searchTop() {
		return targetTop() + TARGET_ROWS * CELL + 6;
	}

	private int browseTop() {
		return searchTop() + SEARCH_H + 14;
	}

	private int controlsTop() {
		return browseTop() + BROWSE_ROWS * CELL + 8;
	}

	@Override
	protected void method_25426() {
		// Centres the panel but never above y=16, and gridLeft centres the grid plus its
		// scrollbar; a 400-wide window gives (400 - 168) / 2 = 116.
		this.top = Math.max(16, (this.field_22790 - PANEL_H) / 2);
		this.gridLeft = (this.field_22789 - (gridWidth() + SCROLLBAR_W)) / 2;

		// Init runs again on resize, so the registry scan is skipped once the list exists.
		if (this.allBlocks.isEmpty()) {
			this.buildBlockList();
		}

		this.searchField = new class_342(this.field_22793, this.gridLeft, this.searchTop(),
				gridWidth() + SCROLLBAR_W, SEARCH_H, class_2561.method_43470("Search"));
		this.searchField.method_1880(50);
		this.searchField.method_47404(class_2561.method_43470("Search blocks…"));
		// Refilter on every edit, then rewind to the first row so the results are visible.
		this.searchField.method_1863(text -> {
			this.applyFilter();
			this.scrollRow = 0;
		});
		this.method_37063(this.searchField);

		int controlsY = this.controlsTop();

		this.amountField = new class_342(this.field_22793, this.gridLeft + 56, controlsY, 40, 18,
				class_2561.method_43470("Amount"));
		this.amountField.method_1880(4);
		this.amountField.method_1852(String.valueOf(DEFAULT_AMOUNT));
		// Only digits or an empty string are accepted, and with the 4-character limit the parsed
		// amount cannot overflow an int.
		this.amountField.method_1890(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
		this.method_37063(this.amountField);

		this.method_37063(class_4185.method_46430(class_2561.method_43470("Gather"), b -> this.startGather())
				.method_46434(this.gridLeft + 104, controlsY, 70, 18)
				.method_46431());

		// Clear reuses the toggle message with an empty id instead of a block id.
		this.method_37063(class_4185.method_46430(class_2561.method_43470("Clear"), b -> this.sendToggle(""))
				.method_46434(this.gridLeft + 178, controlsY, 50, 18)
				.method_46431());

		this.method_37063(
				class_4185.method_46430(class_2561.method_43470("Close"), b -> this.method_25419())
						.method_46434(this.gridLeft + 232, controlsY, 50, 18)
						.method_46431());

		// Fills filtered before the first frame, using whatever text the new search field holds.
		this.applyFilter();
	}

	private void buildBlockList() {
		List<class_1799> stacks = new ArrayList<>();
		// Walks the block registry and keeps only non-empty stacks whose item is a block item, so
		// blocks without an item form are left out.
		for (class_2248 block : class_7923.field_41175) {
			class_1799 stack = new class_1799(block);
			if (!stack.method_7960() && stack.method_7909() instanceof class_1747) {
				stacks.add(stack);
			}
		}
		// Sort by lower-cased display name using the root locale, so the order does not depend on
		// the system locale.
		stacks.sort(Comparator.comparing(s -> s.method_7964().getString().toLowerCase(Locale.ROOT)));
		this.allBlocks.addAll(stacks);
	}

	private void applyFilter() {
		// A null field, before init creates it, counts as an empty query.
		String query = this.searchField == null ? "" : this.searchField.method_1882().trim().toLowerCase(Locale.ROOT);
		if (query.isEmpty()) {
			// An empty query reuses allBlocks itself rather than a copy, and skips the scroll
			// clamp.
			this.filtered = this.allBlocks;
			return;
		}
		List<class_1799> out = new ArrayList<>();
		for (class_1799 stack : this.allBlocks) {
			String name = stack.method_7964().getString().toLowerCase(Locale.ROOT);
			String id = class_7923.field_41178.method_10221(stack.method_7909()).toString();
			// Matches either the display name or the item's registry id, so typing part of an id
			// also finds the block.
			if (name.contains(query) || id.contains(query)) {
				out.add(stack);
			}
		}
		this.filtered = out;
		// Pull scrollRow back when the shorter result list leaves it past the last page.
		this.scrollRow = Math.min(this.scrollRow, this.maxScroll());
	}

	private int maxScroll() {
		// Ceiling division: 100 blocks give (100 + 8) / 9 = 12 rows, and with 6 visible rows the
		// maximum scroll is 6; 6 rows or fewer give 0.
		int rows = (this.filtered.size() + GRID_COLS - 1) / GRID_COLS;
		return Math.max(0, rows - BROWSE_ROWS);
	}

	private List<class_2248> targets() {
		// Looks the companion up by id in the client world on every call. If the client, world or
		// entity is missing, or the entity is not a companion, the screen shows no targets.
		class_1297 entity = this.field_22787 != null && this.field_22787.field_1687 != null
				? this.field_22787.field_1687.method_8469(this.payload.companionId())
				: null;
		return entity instanceof CompanionEntity companion ? companion.getGatherTargetBlocks() : List.of();
	}

	private void sendToggle(String blockId) {
		// Sent on every click; this screen keeps no local selection and shows whatever the
		// entity's list holds afterwards.
		ClientPlayNetworking.send(new SelectGatherTargetPayload(this.payload.companionId(), blockId));
	}

	private void startGather() {
		int amount = DEFAULT_AMOUNT;
		try {
			// An empty or unparsable field falls back to 16, and 0 is raised to 1.
			amount = Math.max(1, Integer.parseInt(this.amountField.method_1882().trim()));
		} catch (NumberFormatException ignored) {
		}
		ClientPlayNetworking.send(new StartGatherPayload(this.payload.companionId(), amount, GATHER_RADIUS));
		// Closes right after sending, without waiting for any reply.
		this.method_25419();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);

		// Fetched once per frame, so the header count, the target grid and the browse borders all
		// use the same list.
		List<class_2248> targets = this.targets();
		context.method_25300(this.field_22793,
				this.payload.companionName() + " — Gather (" + targets.size() + ")",
				this.field_22789 / 2, this.top + 2, 0xFFFFFF);

		context.method_25303(this.field_22793, "Targets — click to remove:", this.gridLeft, this.top + 18, 0xFFB8C4D6);

		context.method_25303(this.field_22793, "Amount:", this.gridLeft, this.controlsTop() + 5, 0xFFE7E7E7);

		drawRecess(context, this.gridLeft - 2, this.targetTop() - 2, gridWidth() + 4, TARGET_ROWS * CELL + 4);
		// Only the first 18 targets (2 rows of 9) are drawn and clickable; the header still counts
		// them all.
		for (int row = 0; row < TARGET_ROWS; row++) {
			for (int col = 0; col < GRID_COLS; col++) {
				int index = row * GRID_COLS + col;
				if (index >= targets.size()) {
					continue;
				}

				int ix = this.gridLeft + col * CELL;
				int iy = this.targetTop() + row * CELL;
				context.method_51427(new class_1799(targets.get(index)), ix + 1, iy + 1);
				drawBorder(context, ix, iy, SELECTED_BORDER_COLOR);
			}
		}

		drawRecess(context, this.gridLeft - 2, this.browseTop() - 2, gridWidth() + 4, BROWSE_ROWS * CELL + 4);
		for (int row = 0; row < BROWSE_ROWS; row++) {
			for (int col = 0; col < GRID_COLS; col++) {
				// Offset by scrollRow so the top visible row shows filtered row scrollRow.
				int index = (this.scrollRow + row) * GRID_COLS + col;
				if (index >= this.filtered.size()) {
					continue;
				}

				class_1799 stack = this.filtered.get(index);
				int ix = this.gridLeft + col * CELL;
				int iy = this.browseTop() + row * CELL;
				context.method_51427(stack, ix + 1, iy + 1);
				// Browse cells whose block is already a target get the same green border as the
				// target grid.
				if (targets.contains(class_2248.method_9503(stack.method_7909()))) {
					drawBorder(context, ix, iy, SELECTED_BORDER_COLOR);
				}
			}
		}
		drawScrollbar(context, this.gridLeft + gridWidth() + 1, this.browseTop());

		// A hovered target cell takes priority and returns early, so no browse highlight or
		// tooltip is drawn in that frame.
		int targetIndex = this.targetCellAt(mouseX, mouseY, targets.size());
		if (targetIndex >= 0) {
			context.method_51446(this.field_22793, new class_1799(targets.get(targetIndex)), mouseX, mouseY);
			return;
		}

		int browseIndex = this.browseCellAt(mouseX, mouseY);
		if (browseIndex >= 0) {
			int ix = this.gridLeft + (browseIndex % GRID_COLS) * CELL;
			// browseIndex is an index into filtered, so scrollRow is subtracted to get the on-screen row.
			int iy = this.browseTop() + ((browseIndex / GRID_COLS) - this.scrollRow) * CELL;
			context.method_25294(ix + 1, iy + 1, ix + CELL - 1, iy + CELL - 1, HIGHLIGHT_COLOR);
			context.method_51446(this.field_22793, this.filtered.get(browseIndex), mouseX, mouseY);
		}
	}

	private void drawRecess(class_332 context, int x, int y, int w, int h) {
		context.method_25294(x, y, x + w, y + h, 0xFF373737);
		context.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1F2123);
	}

	private void drawBorder(class_332 context, int x, int y, int color) {
		context.method_25294(x, y, x + CELL, y + 1, color);
		context.method_25294(x, y + CELL - 1, x + CELL, y + CELL, color);
		context.method_25294(x, y, x + 1, y + CELL, color);
		context.method_25294(x + CELL - 1, y, x + CELL, y + CELL, color);
	}

	private void drawScrollbar(class_332 context, int sx, int sy) {
		int trackH = BROWSE_ROWS * CELL;
		context.method_25294(sx, sy, sx + SCROLLBAR_W, sy + trackH, 0xFF373737);

		int totalRows = (this.filtered.size() + GRID_COLS - 1) / GRID_COLS;
		// When all rows fit, no thumb is drawn and the whole track is filled a lighter grey
		// instead.
		if (totalRows <= BROWSE_ROWS) {
			context.method_25294(sx, sy, sx + SCROLLBAR_W, sy + trackH, 0xFF8B8B8B);
			return;
		}

		int max = totalRows - BROWSE_ROWS;
		// Thumb height is proportional to the visible share: 12 rows give max(14, 108*6/12) = 54,
		// and at scrollRow 3 of max 6 its top sits (108-54)*3/6 = 27 pixels down.
		int thumbH = Math.max(14, trackH * BROWSE_ROWS / totalRows);
		int thumbY = sy + (max <= 0 ? 0 : (trackH - thumbH) * this.scrollRow / max);
		context.method_25294(sx, thumbY, sx + SCROLLBAR_W, thumbY + thumbH, 0xFFC8C8C8);
	}

	private int targetCellAt(double mouseX, double mouseY, int count) {
		return this.cellAt(mouseX, mouseY, this.targetTop(), TARGET_ROWS, 0, count);
	}

	private int browseCellAt(double mouseX, double mouseY) {
		return this.cellAt(mouseX, mouseY, this.browseTop(), BROWSE_ROWS, this.scrollRow, this.filtered.size());
	}

	/**
	 * Shared hit test for both grids. It returns -1 outside the grid or at or past count,
	 * otherwise the list index with scroll rows added. For example, a mouse 40 px right and 20 px
	 * down into the browse grid at scroll 2 gives row 3, column 2, index 29.
	 */
	private int cellAt(double mouseX, double mouseY, int gridTop, int rows, int scroll, int count) {
		if (mouseX < this.gridLeft || mouseX >= this.gridLeft + gridWidth()
				|| mouseY < gridTop || mouseY >= gridTop + rows * CELL) {
			return -1;
		}

		int row = scroll + (int) ((mouseY - gridTop) / CELL);
		int col = (int) ((mouseX - this.gridLeft) / CELL);
		int index = row * GRID_COLS + col;
		return (index >= 0 && index < count) ? index : -1;
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Widgets such as the text fields and buttons get the click first; grid clicks are handled
		// only if none of them consumed it.
		if (super.method_25402(mouseX, mouseY, button)) {
			return true;
		}

		// Only the left button toggles blocks.
		if (button == 0) {
			List<class_2248> targets = this.targets();

			int targetIndex = this.targetCellAt(mouseX, mouseY, targets.size());
			if (targetIndex >= 0) {
				// Sends the target's block registry id, the same message a browse click sends for
				// that block.
				this.sendToggle(class_7923.field_41175.method_10221(targets.get(targetIndex)).toString());
				return true;
			}

			int browseIndex = this.browseCellAt(mouseX, mouseY);
			if (browseIndex >= 0) {
				// The stack's item is mapped back to its block, so the id sent is the block's
				// registry id.
				class_2248 block = class_2248.method_9503(this.filtered.get(browseIndex).method_7909());
				this.sendToggle(class_7923.field_41175.method_10221(block).toString());
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		// Only vertical scrolling within the browse band's rows counts, whatever the x position.
		if (verticalAmount != 0 && mouseY >= this.browseTop() && mouseY < this.browseTop() + BROWSE_ROWS * CELL) {
			// Moves one row per event regardless of magnitude; positive amounts, from scrolling
			// up, decrease scrollRow, which is clamped to 0..maxScroll().
			this.scrollRow = Math.max(0, Math.min(this.maxScroll(), this.scrollRow - (int) Math.signum(verticalAmount)));
			return true;
		}
		return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// While the search field has focus, every key except Escape is consumed here whether or
		// not the field used it, so no other key handling runs while typing. Escape still reaches
		// the default handling.
		if (this.searchField != null && this.searchField.method_25370() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
			if (this.searchField.method_25404(keyCode, scanCode, modifiers)) {
				return true;
			}
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25421() {
		// The screen does not ask for a game pause while it is open.
		return false;
	}
}
