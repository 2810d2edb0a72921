/*
 * Carries a companion's id and name plus a list of waypoints, each with three text fields and
 * integer x, y, z, for a waypoint panel. CODEC writes and reads the fields in the same order.
 * encode shortens text through limit and caps the list, so anything it writes passes decode's
 * count check.
 */
package com.rentaren.corecompanion.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record WaypointPanelPayload(int companionId, String companionName, List<Waypoint> waypoints) implements class_8710 {
   public static final class_8710.class_9154<WaypointPanelPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_companion", "waypoint_panel"));
   /**
    * Serves as both the length limit applied by limit and the bound on each string read in decode,
    * so the two sides agree.
    */
   private static final int MAX_TEXT = 96;
   private static final int MAX_WAYPOINTS = 96;
   public static final class_9139<class_9129, WaypointPanelPayload> CODEC = new class_9139<class_9129, WaypointPanelPayload>() {
      public WaypointPanelPayload decode(class_9129 buf) {
         int companionId = buf.method_10816();
         String name = buf.method_10800(MAX_TEXT);
         int count = buf.method_10816();
         // A negative count, or one above 96, throws before any list is allocated, so a bad count
         // never sizes the list.
         if (count >= 0 && count <= MAX_WAYPOINTS) {
            List<WaypointPanelPayload.Waypoint> waypoints = new ArrayList<>(count);

            for(int i = 0; i < count; ++i) {
               waypoints.add(new WaypointPanelPayload.Waypoint(buf.method_10800(MAX_TEXT), buf.method_10800(MAX_TEXT), buf.method_10800(MAX_TEXT), buf.readInt(), buf.readInt(), buf.readInt()));
            }

            return new WaypointPanelPayload(companionId, name, waypoints);
         } else {
            throw new IllegalArgumentException("Waypoint count out of range: " + count);
         }
      }

      public void encode(class_9129 buf, WaypointPanelPayload payload) {
         buf.method_10804(payload.companionId());
         buf.method_10814(WaypointPanelPayload.limit(payload.companionName()));
         // A null list is sent as zero waypoints; a list of 120 sends only its first 96.
         int count = payload.waypoints() == null ? 0 : Math.min(MAX_WAYPOINTS, payload.waypoints().size());
         buf.method_10804(count);

         for(int i = 0; i < count; ++i) {
            WaypointPanelPayload.Waypoint w = payload.waypoints().get(i);
            buf.method_10814(WaypointPanelPayload.limit(w.kind()));
            buf.method_10814(WaypointPanelPayload.limit(w.name()));
            buf.method_10814(WaypointPanelPayload.limit(w.dimension()));
            buf.method_53002(w.x());
            buf.method_53002(w.y());
            buf.method_53002(w.z());
         }

      }
   };

   private static String limit(String value) {
      if (value == null) {
         return "";
      } else {
         // Newlines become spaces after trimming, so each value stays on one line; a 100-character
         // name is cut to its first 96 characters.
         String trimmed = value.trim().replace('\n', ' ');
         return trimmed.length() <= MAX_TEXT ? trimmed : trimmed.substring(0, MAX_TEXT);
      }
   }

   public class_8710.class_9154<? extends class_8710> method_56479() {
      return ID;
   }

   public static record Waypoint(String kind, String name, String dimension, int x, int y, int z) {
   }
}
