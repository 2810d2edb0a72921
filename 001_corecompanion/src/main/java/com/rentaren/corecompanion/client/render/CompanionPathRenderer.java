/*
 * Keeps the latest path sent for each companion and draws it in the world after entities on each
 * frame. apply stores or drops a companion's entry from a sync payload, keyed by companion id.
 * render walks every stored entry and draws the path as line segments and the break and place
 * lists as colored box outlines, all into one line buffer. Debug lines are stored with each entry
 * but are never drawn; they are only handed out through debugLinesFor. register must be called for
 * render to run, and removeEntity and clearAll drop entries that should stop showing.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.network.CompanionPathSyncPayload;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_9974;

import org.joml.Matrix4f;

public final class CompanionPathRenderer {
   /**
    * The concurrent map lets entries be put or removed while render iterates over its values,
    * without a ConcurrentModificationException.
    */
   private static final Map<Integer, PathData> PATHS = new ConcurrentHashMap<>();
   /**
    * Four components are passed in this order to method_22915 for every path vertex; the break and
    * place arrays below are passed the same way to the box outline.
    */
   private static final float[] PATH_COLOR = new float[]{1.0F, 0.15F, 0.15F, 0.85F};
   private static final float[] BREAK_COLOR = new float[]{1.0F, 0.55F, 0.0F, 0.85F};
   private static final float[] PLACE_COLOR = new float[]{0.2F, 0.95F, 0.2F, 0.85F};

   private CompanionPathRenderer() {
   }

   public static void register() {
      WorldRenderEvents.AFTER_ENTITIES.register(CompanionPathRenderer::render);
   }

   public static void apply(CompanionPathSyncPayload payload) {
      // An entirely empty payload means the companion has no path to show any more
      if (payload.pathPositions().isEmpty() && payload.toBreak().isEmpty() && payload.toPlace().isEmpty() && payload.debugLines().isEmpty()) {
         PATHS.remove(payload.companionId());
      } else {
         // Lists are stored through List.copyOf as unmodifiable lists; a null element in any
         // payload list makes this throw.
         PATHS.put(payload.companionId(), new PathData(List.copyOf(payload.pathPositions()), List.copyOf(payload.toBreak()), List.copyOf(payload.toPlace()), List.copyOf(payload.debugLines())));
      }
   }

   public static List<String> debugLinesFor(int companionId) {
      PathData data = PATHS.get(companionId);
      // Returns an empty list for an unknown id, so callers need no null check.
      return data == null ? List.of() : data.debugLines;
   }

   public static void clearAll() {
      PATHS.clear();
   }

   public static void removeEntity(int entityId) {
      PATHS.remove(entityId);
   }

   private static void render(WorldRenderContext ctx) {
      // Nothing is drawn while the overlay config flag is off or no path is stored; the frame is
      // also skipped when the context's matrix stack or consumers are null.
      if (CoreCompanionMod.config().baritonePathOverlayEnabled() && !PATHS.isEmpty()) {
         if (class_310.method_1551().field_1687 != null) {
            class_4587 matrices = ctx.matrixStack();
            class_4597 vertexConsumers = ctx.consumers();
            if (matrices != null) {
               if (vertexConsumers != null) {
                  class_243 cam = ctx.camera().method_19326();
                  matrices.method_22903();
                  // Translating by the negated camera position lets the absolute coordinates below
                  // be used as they are; the matching method_22909 at the end undoes it so later
                  // rendering is unaffected.
                  matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
                  // One buffer from class_1921.method_23594() is shared by every companion's
                  // segments and boxes.
                  class_4588 linesBuffer = vertexConsumers.getBuffer(class_1921.method_23594());
                  Iterator<PathData> pathIterator = PATHS.values().iterator();

                  while(pathIterator.hasNext()) {
                     PathData data = pathIterator.next();
                     drawPathLine(matrices, linesBuffer, data.path);
                     Iterator<class_2338> posIterator = data.toBreak.iterator();

                     class_2338 pos;
                     while(posIterator.hasNext()) {
                        pos = posIterator.next();
                        drawBoxOutline(matrices, linesBuffer, pos, BREAK_COLOR);
                     }

                     posIterator = data.toPlace.iterator();

                     while(posIterator.hasNext()) {
                        pos = posIterator.next();
                        drawBoxOutline(matrices, linesBuffer, pos, PLACE_COLOR);
                     }
                  }

                  matrices.method_22909();
               }
            }
         }
      }
   }

   private static void drawPathLine(class_4587 matrices, class_4588 buffer, List<class_2338> path) {
      // A path with fewer than two entries has no segment, so nothing is drawn.
      if (path.size() >= 2) {
         Matrix4f matrix = matrices.method_23760().method_23761();
         int i = 0;

         while(true) {
            while(i < path.size() - 1) {
               class_2338 a = path.get(i);
               class_2338 b = path.get(i + 1);
               // Each end gets 0.5 added per axis so the line joins the middles of the unit cells;
               // for entries (0,64,0) and (1,64,0) the segment runs from (0.5,64.5,0.5) to
               // (1.5,64.5,0.5).
               float ax = a.method_10263() + 0.5F;
               float ay = a.method_10264() + 0.5F;
               float az = a.method_10260() + 0.5F;
               float bx = b.method_10263() + 0.5F;
               float by = b.method_10264() + 0.5F;
               float bz = b.method_10260() + 0.5F;
               float nx = bx - ax;
               float ny = by - ay;
               float nz = bz - az;
               float len = (float)Math.sqrt(nx * nx + ny * ny + nz * nz);
               // Skip zero-length segments, whose normal cannot be computed
               if (len < 1.0E-4F) {
                  ++i;
               } else {
                  // The normalized direction is used as the normal for both vertices; in the
                  // example len is 1 and the normal is (1,0,0).
                  nx /= len;
                  ny /= len;
                  nz /= len;
                  // Each segment gets its own two vertices, so every pair of consecutive entries
                  // forms an independent line.
                  buffer.method_22918(matrix, ax, ay, az).method_22915(PATH_COLOR[0], PATH_COLOR[1], PATH_COLOR[2], PATH_COLOR[3]).method_60831(matrices.method_23760(), nx, ny, nz);
                  buffer.method_22918(matrix, bx, by, bz).method_22915(PATH_COLOR[0], PATH_COLOR[1], PATH_COLOR[2], PATH_COLOR[3]).method_60831(matrices.method_23760(), nx, ny, nz);
                  ++i;
               }
            }

            return;
         }
      }
   }

   private static void drawBoxOutline(class_4587 matrices, class_4588 buffer, class_2338 pos, float[] color) {
      // The unit box is built from pos, and method_1014 applies a 0.002 margin before its six
      // bounds are passed with the color.
      class_238 box = (new class_238(pos)).method_1014(0.002);
      class_9974.method_62292(matrices, buffer, box.field_1323, box.field_1322, box.field_1321, box.field_1320, box.field_1325, box.field_1324, color[0], color[1], color[2], color[3]);
   }

   /**
    * Snapshot of one payload: render draws path, toBreak and toPlace, while debugLines is only
    * returned by debugLinesFor.
    */
   private record PathData(List<class_2338> path, List<class_2338> toBreak, List<class_2338> toPlace, List<String> debugLines) {
   }
}
