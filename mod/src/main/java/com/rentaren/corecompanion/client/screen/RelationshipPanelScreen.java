/*
 * Shows a companion's relationship progress from a RelationshipPanelPayload as plain text lines
 * under the companion's name. panelLines builds three status lines (level, interaction count and
 * next level), then three titled sections: unlocked interactions, next unlocks and recent events.
 * render rebuilds these lines every frame, trims each one to the panel width, and stops drawing
 * once lines would pass 44 px above the bottom edge.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.network.RelationshipPanelPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class RelationshipPanelScreen extends class_437 {
    private static final int PANEL_WIDTH = 310;
    private static final int LINE_HEIGHT = 11;

    private final RelationshipPanelPayload payload;

    public RelationshipPanelScreen(RelationshipPanelPayload payload) {
        super(class_2561.method_43470("Relationship"));
        this.payload = payload;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
            .method_46434(this.field_22789 / 2 - 45, this.field_22790 - 34, 90, 20)
            .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(this.field_22793, payload.companionName(), this.field_22789 / 2, 12, 0xFFFFFFFF);
        List<String> lines = panelLines();
        int x = (this.field_22789 - PANEL_WIDTH) / 2 + 4;
        int lineY = 34;
        for (String line : lines) {
            // There is no scrolling: with long sections, the later lines such as recent events are
            // simply not drawn.
            if (lineY > this.field_22790 - 44) {
                break;
            }
            int color = line.endsWith(":") ? 0xFFC8D6EA : 0xFFE7E7E7;
            // Trimming happens here at draw time, to PANEL_WIDTH - 8 = 302 px, because panelLines
            // returns untrimmed text.
            context.method_25303(this.field_22793, this.field_22793.method_27523(line, PANEL_WIDTH - 8), x, lineY, color);
            lineY += LINE_HEIGHT;
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private List<String> panelLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Level: " + payload.level());
        lines.add("Interactions: " + payload.interactionCount());
        // A null or blank next level is shown as fully unlocked, and interactionsUntilNext is not
        // shown.
        if (payload.nextLevel() == null || payload.nextLevel().isBlank()) {
            lines.add("Next: fully unlocked");
        } else {
            lines.add("Next: " + payload.nextLevel() + " in " + payload.interactionsUntilNext());
        }
        addSection(lines, "Unlocked:", payload.unlockedInteractions());
        addSection(lines, "Next unlocks:", payload.nextUnlocks());
        addSection(lines, "Recent:", payload.recentEvents());
        return lines;
    }

    /**
     * Always adds the title, even for an empty section, so every heading appears. Values are
     * indented two spaces, which also keeps them from matching the ":" heading colour unless they
     * end in ":".
     */
    private static void addSection(List<String> lines, String title, List<String> values) {
        lines.add(title);
        if (values == null || values.isEmpty()) {
            lines.add("  None yet");
            return;
        }
        for (String value : values) {
            lines.add("  " + value);
        }
    }
}
