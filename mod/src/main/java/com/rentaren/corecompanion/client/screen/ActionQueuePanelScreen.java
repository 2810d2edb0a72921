/*
 * Shows a companion's current job, queue and last result as captured in the payload when the
 * screen opens. A row of buttons each sends a named interaction choice for that companion. Refresh
 * leaves the screen open, while Status, Stop and Clear close it after sending.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.client.CoreCompanionClientNetworking;
import com.rentaren.corecompanion.network.ActionQueuePanelPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ActionQueuePanelScreen extends class_437 {
	private static final int PANEL_WIDTH = 340;
	private static final int LINE_HEIGHT = 12;
	private static final int BUTTON_WIDTH = 72;
	private static final int BUTTON_HEIGHT = 20;
	private static final int BUTTON_GAP = 4;

	private final ActionQueuePanelPayload payload;

	public ActionQueuePanelScreen(ActionQueuePanelPayload payload) {
		super(class_2561.method_43470("Action Queue"));
		this.payload = payload;
	}

	@Override
	protected void method_25426() {
		// Four buttons with three gaps make a 300-pixel row, centred horizontally above the Close
		// button.
		int rowWidth = BUTTON_WIDTH * 4 + BUTTON_GAP * 3;
		int startX = (this.field_22789 - rowWidth) / 2;
		int y = this.field_22790 - 58;

		this.addActionButton(startX, y, "Refresh", "action_queue_panel", false);
		this.addActionButton(startX + BUTTON_WIDTH + BUTTON_GAP, y, "Status", "action_status", true);
		this.addActionButton(startX + (BUTTON_WIDTH + BUTTON_GAP) * 2, y, "Stop", "stop_action", true);
		this.addActionButton(startX + (BUTTON_WIDTH + BUTTON_GAP) * 3, y, "Clear", "clear_queue", true);

		this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> this.method_25419())
				.method_46434(this.field_22789 / 2 - 45, this.field_22790 - 32, 90, BUTTON_HEIGHT)
				.method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);

		context.method_25300(this.field_22793, this.payload.companionName() + " Actions", this.field_22789 / 2, 12, 0xFFFFFFFF);

		List<String> lines = this.wrappedLines();
		int x = (this.field_22789 - PANEL_WIDTH) / 2 + 4;
		int lineY = 34;
		for (String line : lines) {
			// Text stops 70 pixels above the bottom so it never reaches the button rows at height
			// - 58 and height - 32.
			if (lineY > this.field_22790 - 70) {
				break;
			}
			// Lines ending in a colon get the heading tint; a value that itself ends with a colon
			// is tinted too.
			int color = line.endsWith(":") ? 0xFFC8D6EA : 0xFFE7E7E7;
			context.method_25303(this.field_22793, line, x, lineY, color);
			lineY += LINE_HEIGHT;
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private void addActionButton(int x, int y, String label, String interactionId, boolean closeAfterSend) {
		this.method_37063(class_4185.method_46430(
				class_2561.method_43470(label),
				button -> {
					// Each button captures the payload's companion id and its fixed interaction
					// id, so every click sends the same pair.
					CoreCompanionClientNetworking.sendInteractionChoice(this.payload.companionId(), interactionId);
					if (closeAfterSend) {
						this.method_25419();
					}
				})
				.method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
				.method_46431());
	}

	private List<String> wrappedLines() {
		List<String> lines = new ArrayList<>();
		lines.add("Current:");
		lines.add(blankDefault(this.payload.currentJob(), "Idle"));
		lines.add("Queue:");
		lines.add(blankDefault(this.payload.queue(), "Empty"));
		lines.add("Last result:");
		lines.add(blankDefault(this.payload.lastResult(), "None yet"));

		List<String> wrapped = new ArrayList<>();
		for (String line : lines) {
			// Each line is cut to at most 316 pixels rather than split, so longer text is
			// truncated on a single line.
			wrapped.add(this.field_22793.method_27523(line, PANEL_WIDTH - 24));
		}
		return wrapped;
	}

	private static String blankDefault(String value, String fallback) {
		// Null or whitespace-only values show the fallback text instead.
		return value == null || value.isBlank() ? fallback : value;
	}
}
