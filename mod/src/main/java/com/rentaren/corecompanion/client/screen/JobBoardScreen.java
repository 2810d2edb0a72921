/*
 * Shows the job text lines from a JobBoardPayload under the companion's name, with a Close button.
 * The lines are rebuilt and trimmed on every render call. Lines ending in ":" get a heading
 * colour. There is no scrolling: drawing stops once a line would start more than 44 px above the
 * bottom edge.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.network.JobBoardPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class JobBoardScreen extends class_437 {
    private static final int PANEL_WIDTH = 340;
    private static final int LINE_HEIGHT = 11;

    private final JobBoardPayload payload;

    public JobBoardScreen(JobBoardPayload payload) {
        super(class_2561.method_43470("Companion Job Board"));
        this.payload = payload;
    }

    @Override
    protected void method_25426() {
        // Close button, 90 px wide and centred, 34 px above the bottom edge.
        method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> method_25419())
            .method_46434(this.field_22789 / 2 - 45, this.field_22790 - 34, 90, 20)
            .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_25300(this.field_22793, payload.companionName() + " Jobs", this.field_22789 / 2, 12, 0xFFFFFFFF);
        List<String> lines = wrappedLines();
        int x = (this.field_22789 - PANEL_WIDTH) / 2 + 4;
        int lineY = 34;
        for (String line : lines) {
            // Lines that do not fit are not drawn; nothing lets the player reach them.
            if (lineY > this.field_22790 - 44) {
                break;
            }
            int color = line.endsWith(":") ? 0xFFC8D6EA : 0xFFE7E7E7;
            context.method_25303(this.field_22793, line, x, lineY, color);
            lineY += LINE_HEIGHT;
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private List<String> wrappedLines() {
        List<String> lines = new ArrayList<>();
        // A null or empty list shows one placeholder line instead of an empty panel.
        if (payload.lines() == null || payload.lines().isEmpty()) {
            lines.add("No job data available.");
            return lines;
        }
        for (String line : payload.lines()) {
            if (line == null || line.isBlank()) {
                continue;
            }
            // Each line is cut to PANEL_WIDTH - 24 = 316 px. Text past that is dropped, not
            // carried onto a new line. Blank lines are skipped.
            lines.add(this.field_22793.method_27523(line, PANEL_WIDTH - 24));
        }
        return lines;
    }
}
