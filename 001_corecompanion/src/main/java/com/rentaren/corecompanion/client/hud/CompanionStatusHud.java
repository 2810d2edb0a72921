/*
 * Draws a stack of status panels in the top-right corner for up to four living CompanionEntity
 * instances near the player, whenever the status HUD or the path-debug option is on. render finds
 * and orders the companions, then sizes each panel from how many optional status lines and debug
 * lines it will hold. It stops at the first panel that would cross the bottom margin and hands the
 * others to renderPanel. Panel text comes from the entity itself, from CompanionStatusClientState
 * (job, queue, last result, event) and from CompanionPathRenderer (debug lines), and every string
 * goes through truncate to fit the panel width.
 */
package com.rentaren.corecompanion.client.hud;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.client.render.CompanionPathRenderer;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.CompanionExpression;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class CompanionStatusHud {
	private static final int PANEL_WIDTH = 230;
	private static final int BASE_PANEL_HEIGHT = 63;
	private static final int PANEL_MARGIN = 8;
	private static final int PANEL_GAP = 5;
	private static final double SEARCH_RADIUS = 128.0D;
	private static final int MAX_DEBUG_LINES = 6;
	private static final int MAX_VISIBLE_COMPANIONS = 4;

	private CompanionStatusHud() {
	}

	public static void register() {
		// Registers with Fabric's HUD render callback so render runs on each HUD frame; the tick
		// counter argument is ignored.
		HudRenderCallback.EVENT.register((context, tickCounter) -> render(context));
	}

	public static void render(class_332 context) {
		final class_310 client = class_310.method_1551();
		final boolean normalHud = CoreCompanionMod.config().companionStatusHudEnabled();
		final boolean debugHud = CoreCompanionMod.config().baritonePathDebugEnabled();
		// Nothing is drawn when both options are off, when field_1724 or field_1687 is missing, or
		// while field_1755 is set.
		if ((!normalHud && !debugHud) || client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
			return;
		}

		final List<CompanionEntity> companions = findVisibleCompanions(client.field_1724);
		if (companions.isEmpty()) {
			return;
		}

		final class_327 textRenderer = client.field_1772;
		// Right-aligns the panel: a window value of 854 from method_4486 gives x = 854 - 230 - 8 =
		// 616, and any value below 242 clamps x to 4.
		final int x = Math.max(4, client.method_22683().method_4486() - PANEL_WIDTH - PANEL_MARGIN);
		int y = PANEL_MARGIN;
		final int screenBottom = client.method_22683().method_4502() - PANEL_MARGIN;

		for (int index = 0; index < companions.size(); index++) {
			final CompanionEntity companion = companions.get(index);
			final List<String> debugLines = CompanionPathRenderer.debugLinesFor(companion.method_5628());
			final CompanionStatusClientState.StatusData status = CompanionStatusClientState.statusFor(companion.method_5628());
			// A lone companion may show up to six debug lines; with several companions each gets
			// two, so more panels fit.
			final int debugLimit = companions.size() == 1 ? MAX_DEBUG_LINES : 2;
			final int debugCount = debugHud ? Math.min(debugLimit, debugLines.size()) : 0;
			final int extraStatusLines = nonBlankCount(status.queue(), status.lastResult(), status.recentEvent());
			// This height must match the one recomputed in renderPanel. For example, two optional
			// status lines and three debug lines give 63 + 20 + 30 + 4 = 117.
			final int panelHeight = BASE_PANEL_HEIGHT + (extraStatusLines * 10) + (debugCount * 10) + (debugCount > 0 ? 4 : 0);
			// Panels are placed top-down, so once one does not fit, the later ones are skipped
			// even if they are shorter.
			if (y + panelHeight > screenBottom) {
				break;
			}

			renderPanel(context, textRenderer, client.field_1724, companion, status, debugLines, debugCount, x, y, index, companions.size());
			y += panelHeight + PANEL_GAP;
		}
	}

	private static void renderPanel(
			class_332 context,
			class_327 textRenderer,
			class_1657 player,
			CompanionEntity companion,
			CompanionStatusClientState.StatusData status,
			List<String> debugLines,
			int debugCount,
			int x,
			int y,
			int index,
			int total
	) {
		final int extraStatusLines = nonBlankCount(status.queue(), status.lastResult(), status.recentEvent());
		final int panelHeight = BASE_PANEL_HEIGHT + (extraStatusLines * 10) + (debugCount * 10) + (debugCount > 0 ? 4 : 0);
		// Corners are given as x1, y1, x2, y2: first the whole panel, then one-pixel strips along
		// the top, bottom, left and right edges.
		context.method_25294(x, y, x + PANEL_WIDTH, y + panelHeight, 0xB814171B);
		context.method_25294(x, y, x + PANEL_WIDTH, y + 1, 0xD05F6F88);
		context.method_25294(x, y + panelHeight - 1, x + PANEL_WIDTH, y + panelHeight, 0xA0000000);
		context.method_25294(x, y, x + 1, y + panelHeight, 0xA0000000);
		context.method_25294(x + PANEL_WIDTH - 1, y, x + PANEL_WIDTH, y + panelHeight, 0xA0000000);

		// The "2/3" style counter appears only when more than one panel is shown; the name's width
		// budget loses the counter width plus 14 pixels of padding.
		final String count = total <= 1 ? "" : (index + 1) + "/" + total;
		final int countWidth = count.isBlank() ? 0 : textRenderer.method_1727(count);
		final String name = truncate(textRenderer, companion.method_5476().getString(), PANEL_WIDTH - 14 - countWidth);
		context.method_51433(textRenderer, name, x + 6, y + 5, 0xFFFFFFFF, false);
		if (!count.isBlank()) {
			context.method_51433(textRenderer, count, x + PANEL_WIDTH - 6 - countWidth, y + 5, 0xFF9FB1C7, false);
		}

		final CompanionExpression expression = companion.getCatExpression();
		final String mood = capitalize(expression.serializedName());
		final String state = stateLabel(companion, player);
		final int moodColor = moodColor(expression);
		context.method_51433(textRenderer, "Mood: " + mood, x + 6, y + 17, moodColor, false);
		// The state label is limited to 48 pixels and measured again after truncation, so its
		// right edge sits six pixels inside the panel.
		context.method_51433(textRenderer, truncate(textRenderer, state, 48), x + PANEL_WIDTH - 6 - textRenderer.method_1727(truncate(textRenderer, state, 48)), y + 17, 0xFFC8D2E2, false);

		// A blank job falls back to a label derived from ownership and busy state. This includes
		// the EMPTY status returned once the last update is stale.
		final String job = status.job().isBlank() ? fallbackJob(companion, player) : status.job();
		context.method_51433(textRenderer, truncate(textRenderer, "Job: " + job, PANEL_WIDTH - 12), x + 6, y + 29, 0xFFE4ECF7, false);
		context.method_51433(textRenderer, truncate(textRenderer, vitalsLine(player, companion), PANEL_WIDTH - 12), x + 6, y + 41, 0xFFBFD0E2, false);
		// Optional lines start at offset 55 and each drawn line advances 10, matching the 10
		// pixels per line added to panelHeight.
		int lineY = y + 55;
		lineY = drawOptionalLine(context, textRenderer, x, lineY, "Queue: ", status.queue(), 0xFFB8C6D8);
		lineY = drawOptionalLine(context, textRenderer, x, lineY, "Last: ", status.lastResult(), 0xFFD0C7A8);
		lineY = drawOptionalLine(context, textRenderer, x, lineY, "Event: ", status.recentEvent(), 0xFFC7D6B5);

		// The same 4-pixel gap that was added to the height separates the status lines from the
		// debug lines.
		if (debugCount > 0) {
			lineY += 4;
		}
		for (int debugIndex = 0; debugIndex < debugCount; debugIndex++) {
			context.method_51433(textRenderer, truncate(textRenderer, debugLines.get(debugIndex), PANEL_WIDTH - 12), x + 6, lineY, 0xFFB8C6D8, false);
			lineY += 10;
		}
	}

	/**
	 * Returns the y for the next line: unchanged when value is null or blank, otherwise advanced
	 * by 10.
	 */
	private static int drawOptionalLine(class_332 context, class_327 textRenderer, int x, int y, String prefix, String value, int color) {
		if (value == null || value.isBlank()) {
			return y;
		}
		context.method_51433(textRenderer, truncate(textRenderer, prefix + value, PANEL_WIDTH - 12), x + 6, y, color, false);
		return y + 10;
	}

	private static List<CompanionEntity> findVisibleCompanions(class_1657 player) {
		// Searches a box around the player's bounds, grown by SEARCH_RADIUS on the first and third
		// axes and by 64 on the second, and keeps only entities that pass method_5805.
		final class_238 searchBox = player.method_5829().method_1009(SEARCH_RADIUS, 64.0D, SEARCH_RADIUS);
		final List<CompanionEntity> companions = player.method_37908().method_8390(
				CompanionEntity.class,
				searchBox,
				class_1309::method_5805
		);
		// Sorts by ownershipScore, then by method_5858 against the player in ascending order, and
		// keeps at most four.
		return companions.stream()
				.sorted(Comparator
						.comparingInt((CompanionEntity companion) -> ownershipScore(companion, player))
						.thenComparingDouble(companion -> companion.method_5858(player)))
				.limit(MAX_VISIBLE_COMPANIONS)
				.toList();
	}

	/**
	 * Lower scores sort first. The score is 0 when this player holds the companion's hand, 1 when
	 * carrying it on the shoulder and 2 when the player owns it by UUID. Any other case scores 3,
	 * including unowned companions whose owner UUID is null.
	 */
	private static int ownershipScore(CompanionEntity companion, class_1657 player) {
		if (companion.getHandHoldingOwnerId() == player.method_5628()) {
			return 0;
		}
		if (companion.getShoulderCarryOwnerId() == player.method_5628()) {
			return 1;
		}
		if (player.method_5667().equals(companion.getOwnerUuid())) {
			return 2;
		}
		return 3;
	}

	/**
	 * Checks run in priority order, so a carried companion reads "carried" even if it is also busy
	 * or in water. The ownership labels are reached only when no activity applies.
	 */
	private static String stateLabel(CompanionEntity companion, class_1657 player) {
		if (companion.isShoulderCarried()) {
			return "carried";
		}
		if (companion.isHoldingHands()) {
			return "holding";
		}
		if (companion.method_5799()) {
			return "water";
		}
		if (companion.method_6113()) {
			return "resting";
		}
		if (companion.isBusyWithAction()) {
			return "busy";
		}
		if (companion.getOwnerUuid() == null) {
			return "village";
		}
		if (!player.method_5667().equals(companion.getOwnerUuid())) {
			return "other";
		}
		return "nearby";
	}

	private static String fallbackJob(CompanionEntity companion, class_1657 player) {
		if (companion.getOwnerUuid() == null) {
			return "Unbonded";
		}
		if (!player.method_5667().equals(companion.getOwnerUuid())) {
			return "Not yours";
		}
		return companion.isBusyWithAction() ? "Working" : "Idle";
	}

	/**
	 * In creative mode only the rounded distance is shown, such as "12m". Otherwise the line reads
	 * like "HP 18/20  Food 7/10  12m", and an "Air" part is appended only while air is below its
	 * maximum, clamped so that negative air shows as 0.
	 */
	private static String vitalsLine(class_1657 player, CompanionEntity companion) {
		final int distance = Math.round(player.method_5739(companion));
		if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
			return distance + "m";
		}
		final int health = Math.round(companion.method_6032());
		final int maxHealth = Math.round(companion.method_6063());
		final int hunger = companion.getCompanionHunger();
		final int maxHunger = companion.getMaxCompanionHunger();
		final int air = companion.method_5669();
		final int maxAir = companion.method_5748();
		String line = "HP " + health + "/" + maxHealth
				+ "  Food " + hunger + "/" + maxHunger
				+ "  " + distance + "m";
		if (air < maxAir) {
			line += "  Air " + Math.max(0, air) + "/" + maxAir;
		}
		return line;
	}

	private static int nonBlankCount(String... values) {
		int count = 0;
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The switch has no default, so adding a new CompanionExpression constant breaks compilation
	 * until that constant gets a colour here.
	 */
	private static int moodColor(CompanionExpression expression) {
		return switch (expression) {
			case HAPPY -> 0xFFFFD36A;
			case SAD -> 0xFF8EB6FF;
			case ALERT -> 0xFFFF8E63;
			case NEUTRAL -> 0xFFC8D2E2;
		};
	}

	/**
	 * Null or blank yields "Neutral"; otherwise "HAPPY" or "happy" becomes "Happy".
	 */
	private static String capitalize(String value) {
		if (value == null || value.isBlank()) {
			return "Neutral";
		}
		return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Trims the text and returns it if it already fits; otherwise drops trailing characters until
	 * the text plus "..." fits. If not even one character fits, "..." alone is returned, which may
	 * still exceed maxWidth.
	 */
	private static String truncate(class_327 textRenderer, String value, int maxWidth) {
		String text = value == null ? "" : value.trim();
		if (textRenderer.method_1727(text) <= maxWidth) {
			return text;
		}
		final String ellipsis = "...";
		while (!text.isEmpty() && textRenderer.method_1727(text + ellipsis) > maxWidth) {
			text = text.substring(0, text.length() - 1);
		}
		return text.isEmpty() ? ellipsis : text + ellipsis;
	}
}
