/*
 * Lists the structure template lines from a StructureBrowserPayload under the companion's name,
 * with a Close button. Lines are trimmed to the panel width and rebuilt on every render call.
 * Lines starting with "build_template " are highlighted. Without scrolling, lines past 44 px above
 * the bottom edge are not drawn.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.network.StructureBrowserPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class StructureBrowserScreen extends class_437 {
    private static final int PANEL_WIDTH = 360;
    private static final int LINE_HEIGHT = 12;

    private final StructureBrowserPayload payload;

    public StructureBrowserScreen(StructureBrowserPayload payload) {
        super(class_2561.method_43470("Structure Templates"));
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
        context.method_25300(this.field_22793, payload.companionName() + " Templates", this.field_22789 / 2, 12, 0xFFFFFFFF);
        List<String> lines = wrappedLines();
        int x = (this.field_22789 - PANEL_WIDTH) / 2 + 4;
        int lineY = 34;
        for (String line : lines) {
            // The same cutoff as the other panels, so a long template list is cut off at the
            // bottom.
            if (lineY > this.field_22790 - 44) {
                break;
            }
            // The trailing space in the prefix means only lines with text after "build_template "
            // get the highlight colour.
            int color = line.startsWith("build_template ") ? 0xFFD8E8FF : 0xFFE7E7E7;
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
        // A null or empty template list shows one explanatory line.
        if (payload.templates() == null || payload.templates().isEmpty()) {
            lines.add("No structure templates are loaded.");
            return lines;
        }
        for (String line : payload.templates()) {
            if (line == null || line.isBlank()) {
                continue;
            }
            // Cut to PANEL_WIDTH - 24 = 336 px; longer text is dropped. Blank entries are skipped.
            lines.add(this.field_22793.method_27523(line, PANEL_WIDTH - 24));
        }
        return lines;
    }
}
