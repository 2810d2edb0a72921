/*
 * Draws a stack of status panels in the top-right corner of the HUD for up to four nearby
 * companions, once per HUD render callback. render checks the two config toggles and the client
 * state, then gets the sorted companion list from findVisibleCompanions. For each companion it
 * sizes a panel from the client-side status data and the path debug lines, and hands it to
 * renderPanel. Panel height is computed in both render and renderPanel from the same formula, so
 * the overflow check and the drawn background only agree while both copies stay identical.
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
    /**
     * Height with no optional rows: fixed rows sit at offsets 5, 17, 29 and 41, optional rows
     * start at 55, and 8 pixels of padding follow; each optional status or debug row adds 10.
     */
    private static final int BASE_PANEL_HEIGHT = 63;
    private static final int PANEL_MARGIN = 8;
    private static final int PANEL_GAP = 5;
    /**
     * Half-size of the search box on both horizontal axes; the vertical half-size is fixed at 64
     * in findVisibleCompanions.
     */
    private static final double SEARCH_RADIUS = 128D;
    private static final int MAX_DEBUG_LINES = 6;
    private static final int MAX_VISIBLE_COMPANIONS = 4;

    private CompanionStatusHud() {
    }

    public static void register() {
        HudRenderCallback.EVENT.register((context, tickCounter) -> render(context));
    }

    public static void render(class_332 context) {
        class_310 client = class_310.method_1551();
        boolean normalHud = CoreCompanionMod.config().companionStatusHudEnabled();
        boolean debugHud = CoreCompanionMod.config().baritonePathDebugEnabled();
        // Nothing is drawn when both toggles are off, when field_1724 or field_1687 is null, or
        // while field_1755 is set; either toggle on its own is enough to show panels.
        if (!normalHud && !debugHud || client.field_1724 == null || client.field_1687 == null
                || client.field_1755 != null) {
            return;
        }

        List<CompanionEntity> companions = findVisibleCompanions(client.field_1724);
        if (companions.isEmpty()) {
            return;
        }

        class_327 textRenderer = client.field_1772;
        // Right-aligns the panel against the margin but never starts it left of x = 4; with a
        // width of 400, x = 400 - 230 - 8 = 162, and with a width of 200 it clamps to 4.
        int x = Math.max(4, client.method_22683().method_4486() - PANEL_WIDTH - PANEL_MARGIN);
        int y = PANEL_MARGIN;
        int screenBottom = client.method_22683().method_4502() - PANEL_MARGIN;
        for (int i = 0; i < companions.size(); i++) {
            CompanionEntity companion = companions.get(i);
            List<String> debugLines = CompanionPathRenderer.debugLinesFor(companion.method_5628());
            CompanionStatusClientState.StatusData status =
                    CompanionStatusClientState.statusFor(companion.method_5628());
            // A lone companion may show up to six debug lines; with several companions, each panel
            // is capped at two to keep the stack short.
            int debugLimit = companions.size() == 1 ? MAX_DEBUG_LINES : 2;
            int debugCount = debugHud ? Math.min(debugLimit, debugLines.size()) : 0;
            int extraStatusLines = nonBlankCount(status.queue(), status.lastResult(), status.recentEvent());
            // Example: two non-blank status extras and three debug lines give 63 + 20 + 30 + 4 =
            // 117 pixels, where the 4 is the spacer above the debug block.
            int panelHeight =
                    BASE_PANEL_HEIGHT + extraStatusLines * 10 + debugCount * 10 +
                            (debugCount > 0 ? 4 : 0);
            // Panels go top to bottom, and the first one that would cross the bottom margin ends
            // the loop, so later companions in sort order are dropped rather than squeezed in.
            if (y + panelHeight > screenBottom) {
                break;
            }
            renderPanel(context, textRenderer, client.field_1724, companion, status, debugLines,
                    debugCount, x, y, i, companions.size());
            y += panelHeight + PANEL_GAP;
        }
    }

    private static void renderPanel(class_332 context, class_327 textRenderer, class_1657 player,
            CompanionEntity companion, CompanionStatusClientState.StatusData status,
            List<String> debugLines, int debugCount, int x, int y, int index, int total) {
        int extraStatusLines = nonBlankCount(status.queue(), status.lastResult(), status.recentEvent());
        // Must match the formula in render, which already used this height to decide that the
        // panel fits and to advance y.
        int panelHeight =
                BASE_PANEL_HEIGHT + extraStatusLines * 10 + debugCount * 10 +
                        (debugCount > 0 ? 4 : 0);

        // Background first, then a one-pixel top highlight and dark bottom, left and right edges
        // drawn over it.
        context.method_25294(x, y, x + PANEL_WIDTH, y + panelHeight, 0xB814171B);
        context.method_25294(x, y, x + PANEL_WIDTH, y + 1, 0xD05F6F88);
        context.method_25294(x, y + panelHeight - 1, x + PANEL_WIDTH, y + panelHeight, 0xA0000000);
        context.method_25294(x, y, x + 1, y + panelHeight, 0xA0000000);
        context.method_25294(x + PANEL_WIDTH - 1, y, x + PANEL_WIDTH, y + panelHeight, 0xA0000000);

        // A counter such as 2/3 appears only when more than one companion was found; total counts
        // every companion found, including any that did not fit on screen.
        String count = total <= 1 ? "" : (index + 1) + "/" + total;
        int countWidth = count.isBlank() ? 0 : textRenderer.method_1727(count);
        // The name is cut to leave 14 pixels of padding plus the counter's width, so the name and
        // the counter never overlap.
        String name = truncate(textRenderer, companion.method_5476().getString(), PANEL_WIDTH - 14 - countWidth);
        context.method_51433(textRenderer, name, x + 6, y + 5, 0xFFFFFFFF, false);
        if (!count.isBlank()) {
            context.method_51433(textRenderer, count, x + PANEL_WIDTH - 6 - countWidth, y + 5, 0xFF9FB1C7,
                    false);
        }

        CompanionExpression expression = companion.getCatExpression();
        String mood = capitalize(expression.serializedName());
        String state = stateLabel(companion, player);
        int moodColor = moodColor(expression);
        context.method_51433(textRenderer, "Mood: " + mood, x + 6, y + 17, moodColor, false);
        // The state label is capped at 48 pixels and right-aligned by measuring the same truncated
        // string that is drawn.
        context.method_51433(textRenderer, truncate(textRenderer, state, 48),
                x + PANEL_WIDTH - 6 - textRenderer.method_1727(truncate(textRenderer, state, 48)),
                y + 17, 0xFFC8D2E2, false);

        // A non-blank job from the synced status wins; otherwise fallbackJob derives one from
        // ownership and busy state.
        String job = status.job().isBlank() ? fallbackJob(companion, player) : status.job();
        context.method_51433(textRenderer, truncate(textRenderer, "Job: " + job, PANEL_WIDTH - 12), x + 6,
                y + 29, 0xFFE4ECF7, false);
        context.method_51433(textRenderer, truncate(textRenderer, vitalsLine(player, companion),
                PANEL_WIDTH - 12), x + 6, y + 41, 0xFFBFD0E2, false);

        // Each drawOptionalLine call returns the y for the next row and advances 10 only when it
        // drew something, which keeps the layout in step with nonBlankCount.
        int lineY = y + 55;
        lineY = drawOptionalLine(context, textRenderer, x, lineY, "Queue: ", status.queue(), 0xFFB8C6D8);
        lineY = drawOptionalLine(context, textRenderer, x, lineY, "Last: ", status.lastResult(), 0xFFD0C7A8);
        lineY = drawOptionalLine(context, textRenderer, x, lineY, "Event: ", status.recentEvent(), 0xFFC7D6B5);

        if (debugCount > 0) {
            // The same 4-pixel spacer that the height formula adds when debug lines are present.
            lineY += 4;
        }
        for (int i = 0; i < debugCount; i++) {
            context.method_51433(textRenderer, truncate(textRenderer, debugLines.get(i), PANEL_WIDTH - 12),
                    x + 6, lineY, 0xFFB8C6D8, false);
            lineY += 10;
        }
    }

    /**
     * Draws prefix plus value only when value is non-null and non-blank; otherwise it returns y
     * unchanged, so no empty row is left.
     */
    private static int drawOptionalLine(class_332 context, class_327 textRenderer, int x, int y,
            String prefix, String value, int color) {
        if (value == null || value.isBlank()) {
            return y;
        }
        context.method_51433(textRenderer, truncate(textRenderer, prefix + value, PANEL_WIDTH - 12),
                x + 6, y, color, false);
        return y + 10;
    }

    private static List<CompanionEntity> findVisibleCompanions(class_1657 player) {
        // The player's box grows by 128 on the horizontal axes and 64 vertically; only entities
        // passing class_1309::method_5805 are kept.
        class_238 searchBox =
                player.method_5829().method_1009(SEARCH_RADIUS, 64D, SEARCH_RADIUS);
        List<CompanionEntity> companions =
                player.method_73183().method_8390(CompanionEntity.class, searchBox,
                        class_1309::method_5805);
        // Sorted by ownershipScore, with ties broken by the smaller method_5858 value against the
        // player, then cut to four.
        return companions.stream()
                .sorted(Comparator.<CompanionEntity>comparingInt(
                                companion -> ownershipScore(companion, player))
                        .thenComparingDouble(companion -> companion.method_5858(player)))
                .limit(MAX_VISIBLE_COMPANIONS)
                .toList();
    }

    // Lower scores sort first: hand-held, shoulder-carried, owned, then everyone else.
    private static int ownershipScore(CompanionEntity companion, class_1657 player) {
        // Hand-hold and carry links compare int entity ids, while ownership compares UUIDs; a null
        // owner UUID falls through to 3 because equals(null) returns false.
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

    private static String stateLabel(CompanionEntity companion, class_1657 player) {
        // The first match wins, so a carried companion in water still reads carried; the ownership
        // labels apply only when no activity label matched.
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

    private static String vitalsLine(class_1657 player, CompanionEntity companion) {
        // The distance is rounded to a whole number; with creative mode enabled in the config, the
        // line shows only that and hides health, food and air.
        int distance = Math.round(player.method_5739(companion));
        if (CoreCompanionMod.config().companionCreativeModeEnabled()) {
            return distance + "m";
        }

        int health = Math.round(companion.method_6032());
        int maxHealth = Math.round(companion.method_6063());
        int hunger = companion.getCompanionHunger();
        int maxHunger = companion.getMaxCompanionHunger();
        int air = companion.method_5669();
        int maxAir = companion.method_5748();
        String line = "HP " + health + "/" + maxHealth + "  Food " + hunger + "/" + maxHunger +
                "  " + distance + "m";
        // Air is shown only while it is below its maximum, and a negative value is printed as 0.
        if (air < maxAir) {
            line += "  Air " + Math.max(0, air) + "/" + maxAir;
        }
        return line;
    }

    /**
     * Counts the values that are non-null and not blank; render and renderPanel both use this
     * count to size the optional status rows.
     */
    private static int nonBlankCount(String... values) {
        int count = 0;
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                count++;
            }
        }
        return count;
    }

    private static int moodColor(CompanionExpression expression) {
        return switch (expression) {
            case HAPPY -> 0xFFFFD36A;
            case SAD -> 0xFF8EB6FF;
            case ALERT -> 0xFFFF8E63;
            case NEUTRAL -> 0xFFC8D2E2;
        };
    }

    private static String capitalize(String value) {
        if (value == null || value.isBlank()) {
            return "Neutral";
        }
        // Example: "HAPPY" or "happy" becomes "Happy"; null or blank input yields "Neutral"
        // instead.
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1).toLowerCase(
                Locale.ROOT);
    }

    private static String truncate(class_327 textRenderer, String value, int maxWidth) {
        // Null becomes empty and the input is trimmed; text already within maxWidth is returned
        // unchanged.
        String text = value == null ? "" : value.trim();
        if (textRenderer.method_1727(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        // Drops one trailing character at a time until the text plus the ellipsis fits; if nothing
        // fits, the bare ellipsis is returned even though it may still exceed maxWidth.
        while (!text.isEmpty() && textRenderer.method_1727(text + ellipsis) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text.isEmpty() ? ellipsis : text + ellipsis;
    }
}
