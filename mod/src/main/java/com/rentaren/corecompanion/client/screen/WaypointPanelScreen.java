/*
 * Shows a scrollable list of the waypoints carried by a WaypointPanelPayload and turns clicks and
 * button presses into WaypointActionPayload messages that carry the payload's companion id. The
 * payload is fixed for the screen's lifetime, and the list shown here is never edited locally. The
 * render and click handlers walk the same window of rows starting at scrollOffset, using the same
 * row and tag geometry, so the hit test matches what is drawn. selectedIndex is set only by
 * clicking a row's Ren tag. The Rename button reads it together with the text in nameField.
 */
package com.rentaren.corecompanion.client.screen;

import com.rentaren.corecompanion.network.WaypointActionPayload;
import com.rentaren.corecompanion.network.WaypointPanelPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The waypoint panel. Lists the companion's saved waypoints and lets the player save the current
 * spot, go to a waypoint, rename one, or delete one, all by sending a
 * {@link WaypointActionPayload} to the server.
 */
public final class WaypointPanelScreen extends class_437 {
  private static final int PANEL_WIDTH = 320;
  private static final int LIST_TOP = 34;
  private static final int ROW_HEIGHT = 16;
  /**
   * Width of each Go/Ren/Del tag; tagX spaces the tags TAG_W + 2 apart.
   */
  private static final int TAG_W = 32;

  /**
   * ARGB colours with the alpha in the high byte, so the row and tag fills are translucent.
   */
  private static final int ROW_BG = 0x33_FFFFFF;
  private static final int ROW_SELECTED_BG = 0x55_FFE08A;
  private static final int TAG_BG = 0x66_000000;

  private final WaypointPanelPayload payload;
  private class_342 nameField;
  private int scrollOffset = 0;
  /**
   * -1 means no row is selected. renameSelected range-checks the index, so an out-of-range value
   * makes Rename do nothing.
   */
  private int selectedIndex = -1;

  public WaypointPanelScreen(WaypointPanelPayload payload) {
    super(class_2561.method_43470("Waypoints"));
    this.payload = payload;
  }

  private int listLeft() {
    // Centres the fixed 320-pixel panel; for example, a width of 480 gives 80. On a narrower
    // screen the result goes negative.
    return (field_22789 - PANEL_WIDTH) / 2;
  }

  private int visibleRows() {
    // Reserves 58 pixels below the list for the controls drawn at height-50 and height-26. For
    // example, a height of 240 gives (240-34-58)/16 = 9 rows, and the result is never below 1.
    return Math.max(1, (field_22790 - LIST_TOP - 58) / ROW_HEIGHT);
  }

  private int maxScroll() {
    // For example, 12 waypoints and 9 visible rows allow offsets 0..3; the result is 0 when every
    // waypoint fits.
    return Math.max(0, payload.waypoints().size() - visibleRows());
  }

  @Override
  protected void method_25426() {
    int left = listLeft();
    int controlsY = field_22790 - 50;

    nameField =
        new class_342(field_22793, left, controlsY, 150, 18, class_2561.method_43470("Name"));
    // Caps typed names at 48 characters.
    nameField.method_1880(48);
    nameField.method_47404(class_2561.method_43470("name\u2026"));
    method_37063(nameField);

    method_37063(
        class_4185.method_46430(class_2561.method_43470("Save here"), b -> saveHere())
            .method_46434(left + 156, controlsY, 76, 18)
            .method_46431());
    method_37063(
        class_4185.method_46430(class_2561.method_43470("Rename"), b -> renameSelected())
            .method_46434(left + 238, controlsY, 76, 18)
            .method_46431());
    method_37063(
        class_4185.method_46430(class_2561.method_43470("Close"), b -> method_25419())
            .method_46434(field_22789 / 2 - 45, field_22790 - 26, 90, 18)
            .method_46431());
  }

  /**
   * Every server action goes through here. arg is empty except for rename, where it carries the
   * new name.
   */
  private void send(String op, String kind, String name, String arg) {
    ClientPlayNetworking.send(
        new WaypointActionPayload(payload.companionId(), op, kind, name, arg));
  }

  private void saveHere() {
    String name = nameField.method_1882().trim();
    // A blank or whitespace-only name sends nothing; saves always use kind "coordinate".
    if (!name.isEmpty()) {
      send("save", "coordinate", name, "");
    }
  }

  private void renameSelected() {
    List<WaypointPanelPayload.Waypoint> list = payload.waypoints();
    String newName = nameField.method_1882().trim();
    // Needs both a selected row still inside the list and a non-blank new name.
    if (selectedIndex >= 0 && selectedIndex < list.size() && !newName.isEmpty()) {
      WaypointPanelPayload.Waypoint wp = list.get(selectedIndex);
      // Identifies the waypoint by its old kind and name, and passes the new name as arg.
      send("rename", wp.kind(), wp.name(), newName);
    }
  }

  @Override
  public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    super.method_25394(context, mouseX, mouseY, delta);
    context.method_25300(field_22793,
        payload.companionName() + " \u2014 Waypoints (" + payload.waypoints().size() + ")",
        field_22789 / 2, 12, 0xFFFFFFFF);

    List<WaypointPanelPayload.Waypoint> list = payload.waypoints();
    int left = listLeft();
    if (list.isEmpty()) {
      // The row loop below still runs but draws nothing for an empty list.
      context.method_25303(field_22793,
          "No saved places yet \u2014 type a name and Save here.", left + 2, LIST_TOP + 4, 0xFFAAAAAA);
    }

    int rows = visibleRows();
    for (int row = 0; row < rows; row++) {
      int index = scrollOffset + row;
      if (index >= list.size()) {
        break;
      }
      WaypointPanelPayload.Waypoint wp = list.get(index);
      int rowY = LIST_TOP + row * ROW_HEIGHT;
      // Stops one pixel short of the next row, leaving a gap between rows; the click test uses the
      // same bottom edge.
      context.method_25294(left, rowY, left + PANEL_WIDTH, rowY + ROW_HEIGHT - 1,
          index == selectedIndex ? ROW_SELECTED_BG : ROW_BG);

      // The tag is the kind's first character, or "?" when the kind is empty.
      String kindTag = wp.kind().isEmpty() ? "?" : wp.kind().substring(0, 1);
      String label = "[" + kindTag + "] " + wp.name();
      String coords = shortDim(wp.dimension()) + " " + wp.x() + "," + wp.y() + "," + wp.z();
      // Label and coordinates are clipped to 150 and 64 pixels so the label ends before the
      // coordinate column at left + 156.
      context.method_25303(field_22793, field_22793.method_27523(label, 150), left + 3, rowY + 4,
          0xFFFFFFFF);
      context.method_25303(field_22793, field_22793.method_27523(coords, 64), left + 156, rowY + 4,
          0xFFB8C4D6);

      drawTag(context, tagX(0), rowY, "Go", 0xFF9CE39C);
      drawTag(context, tagX(1), rowY, "Ren", 0xFFE9DFA0);
      drawTag(context, tagX(2), rowY, "Del", 0xFFE39C9C);
    }
  }

  private int tagX(int slot) {
    // slot 0 = Go, 1 = Ren, 2 = Del, right-aligned within the row.
    return listLeft() + PANEL_WIDTH - (3 - slot) * (TAG_W + 2);
  }

  private void drawTag(class_332 context, int x, int rowY, String text, int color) {
    context.method_25294(x, rowY + 1, x + TAG_W, rowY + ROW_HEIGHT - 1, TAG_BG);
    int tw = field_22793.method_1727(text);
    // Centres the text inside the tag: a 20-pixel text in a 32-pixel tag starts 6 pixels in.
    context.method_25303(field_22793, text, x + (TAG_W - tw) / 2, rowY + 4, color);
  }

  private static String shortDim(String dimension) {
    // A null or blank dimension shows "?". Otherwise the namespace is dropped, so
    // "minecraft:overworld" becomes "overworld".
    if (dimension == null || dimension.isBlank()) {
      return "?";
    }
    int colon = dimension.indexOf(':');
    return colon >= 0 ? dimension.substring(colon + 1) : dimension;
  }

  @Override
  public boolean method_25402(class_11909 click, boolean doubled) {
    double mouseX = click.comp_4798();
    double mouseY = click.comp_4799();
    int button = click.method_74245();
    // Widgets (name field and buttons) get the click first, so a click on them never reaches the
    // rows.
    if (super.method_25402(click, doubled)) {
      return true;
    }
    if (button != 0) {
      return false;
    }
    List<WaypointPanelPayload.Waypoint> list = payload.waypoints();
    int left = listLeft();
    int rows = visibleRows();
    for (int row = 0; row < rows; row++) {
      int index = scrollOffset + row;
      if (index >= list.size()) {
        break;
      }
      int rowY = LIST_TOP + row * ROW_HEIGHT;
      // Uses the same bounds as the drawn row background, including the one-pixel gap at the
      // bottom.
      if (mouseY < rowY || mouseY >= rowY + ROW_HEIGHT - 1 || mouseX < left
          || mouseX >= left + PANEL_WIDTH) {
        continue;
      }
      WaypointPanelPayload.Waypoint wp = list.get(index);
      // Del is tested first, then Ren. Any other spot on the row, including the Go tag and the
      // label, counts as Go.
      if (inTag(mouseX, tagX(2))) {
        send("delete", wp.kind(), wp.name(), "");
      } else if (inTag(mouseX, tagX(1))) {
        // Ren only selects the row, copies its name into the field and focuses it. Nothing is sent
        // until Rename is pressed.
        selectedIndex = index;
        nameField.method_1852(wp.name());
        method_25395(nameField);
      } else {
        // Go to the place and close the panel.
        send("goto", wp.kind(), wp.name(), "");
        method_25419();
      }
      return true;
    }
    return false;
  }

  private boolean inTag(double mouseX, int tagLeft) {
    return mouseX >= tagLeft && mouseX < tagLeft + TAG_W;
  }

  @Override
  public boolean method_25401(double mouseX, double mouseY, double horizontalAmount,
      double verticalAmount) {
    if (verticalAmount != 0) {
      // Moves exactly one row per scroll event whatever the amount, clamped to 0..maxScroll. A
      // positive amount lowers the offset; for example, offset 2 with amount 3.0 becomes 1.
      scrollOffset = Math.max(0,
          Math.min(maxScroll(), scrollOffset - (int) Math.signum(verticalAmount)));
      return true;
    }
    return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
  }

  @Override
  public boolean method_25421() {
    return false;
  }
}
