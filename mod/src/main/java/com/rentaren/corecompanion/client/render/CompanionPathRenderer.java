/*
 * Keeps the latest path snapshot the server sent for each companion and draws it as world-space
 * lines after entities, while the overlay setting is on. apply replaces or removes a companion's
 * entry, removeEntity and clearAll drop entries, and debugLinesFor returns the stored text lines,
 * which are never drawn here. Each frame, every stored snapshot goes into one lines buffer: the
 * waypoint chain in red, blocks to break as orange box outlines and blocks to place as green ones.
 * Nothing is drawn until register has been called.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.network.CompanionPathSyncPayload;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/**
 * Client-side path overlay for companions.
 *
 * Renders:
 *  - Pathfinding lane — connected line segments between path waypoints (red)
 *  - Break targets — block outline boxes (orange)
 *  - Place targets — block outline boxes (green)
 */
public final class CompanionPathRenderer {

    /** companionId -> latest snapshot sent by the server. */
    private static final Map<Integer, PathData> PATHS = new ConcurrentHashMap<>();

    // Colour constants: each is RGBA 0..1
    private static final float[] PATH_COLOR  = {1.0f, 0.15f, 0.15f, 0.85f};
    private static final float[] BREAK_COLOR = {1.0f, 0.55f, 0.0f,  0.85f};
    private static final float[] PLACE_COLOR = {0.2f, 0.95f, 0.2f,  0.85f};

    private static final float LINE_WIDTH = 2.0f;

    // -----------------------------------------------------------------------
    // Registration
    // -----------------------------------------------------------------------

    private CompanionPathRenderer() {
    }

    /**
     * Each call adds another listener to WorldRenderEvents.AFTER_ENTITIES, so calling it twice
     * would draw every overlay twice.
     */
    public static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(CompanionPathRenderer::render);
    }

    // -----------------------------------------------------------------------
    // Data ingestion
    // -----------------------------------------------------------------------

    /** Stores the snapshot from the payload, or drops the companion's entry when it is empty. */
    public static void apply(CompanionPathSyncPayload payload) {
        // All four lists empty means the companion is forgotten. A payload carrying only debug
        // lines is still stored, and it draws nothing.
        if (payload.pathPositions().isEmpty()
                && payload.toBreak().isEmpty()
                && payload.toPlace().isEmpty()
                && payload.debugLines().isEmpty()) {
            PATHS.remove(payload.companionId());
        } else {
            // List.copyOf stores unmodifiable copies, so later changes to the payload's lists
            // never reach the renderer; a null element would throw here.
            PATHS.put(payload.companionId(), new PathData(
                    List.copyOf(payload.pathPositions()),
                    List.copyOf(payload.toBreak()),
                    List.copyOf(payload.toPlace()),
                    List.copyOf(payload.debugLines())));
        }
    }

    public static List<String> debugLinesFor(final int companionId) {
        PathData data = PATHS.get(companionId);
        // Unknown ids get an empty list; known ids get the stored unmodifiable list.
        return data == null ? java.util.List.of() : data.debugLines;
    }

    public static void clearAll() {
        PATHS.clear();
    }

    public static void removeEntity(final int entityId) {
        PATHS.remove(entityId);
    }

    // -----------------------------------------------------------------------
    // Rendering
    // -----------------------------------------------------------------------

    private static void render(WorldRenderContext ctx) {
        // The setting is read every frame, so turning it off hides the overlay without clearing
        // the stored snapshots.
        if (!CoreCompanionMod.config().baritonePathOverlayEnabled() || PATHS.isEmpty()) {
            return;
        }

        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1687 == null) {
            return;
        }

        class_4587 matrices = ctx.matrices();
        class_4597 vertexConsumers = ctx.consumers();
        if (matrices == null || vertexConsumers == null) {
            return;
        }

        // Positions are world block coordinates, so the whole pass is translated by minus the
        // camera position from the context. The method_22909 call at the end undoes this.
        class_243 cam = ctx.worldState().field_63082.field_63078;
        matrices.method_22903();
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);

        class_4588 linesBuffer = vertexConsumers.method_73477(class_12249.method_76015());

        // ConcurrentHashMap iteration tolerates apply or removeEntity running at the same time. A
        // snapshot replaced mid-loop is seen as either the old record or the new one.
        for (PathData data : PATHS.values()) {
            drawPathLine(matrices, linesBuffer, data.path);
            for (class_2338 pos : data.toBreak) {
                drawBoxOutline(matrices, linesBuffer, pos, BREAK_COLOR);
            }
            for (class_2338 pos : data.toPlace) {
                drawBoxOutline(matrices, linesBuffer, pos, PLACE_COLOR);
            }
        }

        matrices.method_22909();
    }

    // -----------------------------------------------------------------------
    // Line drawing
    // -----------------------------------------------------------------------

    /** Draws connected line segments with normals (lines format). */
    private static void drawPathLine(class_4587 matrices, class_4588 buffer,
                                     List<class_2338> path) {
        // Fewer than two waypoints give no segment.
        if (path.size() < 2) {
            return;
        }
        Matrix4f matrix = matrices.method_23760().method_23761();
        for (int i = 0; i < path.size() - 1; i++) {
            class_2338 a = path.get(i);
            class_2338 b = path.get(i + 1);
            // Endpoints are block centres. Example: a = (0, 64, 0) and b = (3, 64, 4) give a
            // segment from (0.5, 64.5, 0.5) to (3.5, 64.5, 4.5) of length 5, and both vertices
            // carry the unit direction (0.6, 0, 0.8) as their normal.
            float ax = a.method_10263() + 0.5f;
            float ay = a.method_10264() + 0.5f;
            float az = a.method_10260() + 0.5f;
            float bx = b.method_10263() + 0.5f;
            float by = b.method_10264() + 0.5f;
            float bz = b.method_10260() + 0.5f;

            float nx = bx - ax;
            float ny = by - ay;
            float nz = bz - az;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Repeated consecutive waypoints have zero length and are skipped rather than divided
            // by zero.
            if (len < 0.0001f) {
                continue;
            }
            nx /= len;
            ny /= len;
            nz /= len;

            // Each segment emits its own two vertices, so a waypoint shared by neighbouring
            // segments is written twice.
            buffer.method_22918(matrix, ax, ay, az)
                    .method_22915(PATH_COLOR[0], PATH_COLOR[1], PATH_COLOR[2], PATH_COLOR[3])
                    .method_60831(matrices.method_23760(), nx, ny, nz)
                    .method_75298(LINE_WIDTH);
            buffer.method_22918(matrix, bx, by, bz)
                    .method_22915(PATH_COLOR[0], PATH_COLOR[1], PATH_COLOR[2], PATH_COLOR[3])
                    .method_60831(matrices.method_23760(), nx, ny, nz)
                    .method_75298(LINE_WIDTH);
        }
    }

    /** Draws a 12-edge wireframe outline around a block position. */
    private static void drawBoxOutline(class_4587 matrices, class_4588 buffer,
                                       class_2338 pos, float[] color) {
        // Edges use the min and max corners of the box built from pos with method_1014(0.002D).
        class_238 box = new class_238(pos).method_1014(0.002D);

        float minX = (float) box.field_1323;
        float minY = (float) box.field_1322;
        float minZ = (float) box.field_1321;
        float maxX = (float) box.field_1320;
        float maxY = (float) box.field_1325;
        float maxZ = (float) box.field_1324;

        // Bottom face (4 edges)
        edge(matrices, buffer, color, minX, minY, minZ, maxX, minY, minZ);
        edge(matrices, buffer, color, maxX, minY, minZ, maxX, minY, maxZ);
        edge(matrices, buffer, color, maxX, minY, maxZ, minX, minY, maxZ);
        edge(matrices, buffer, color, minX, minY, maxZ, minX, minY, minZ);

        // Top face (4 edges)
        edge(matrices, buffer, color, minX, maxY, minZ, maxX, maxY, minZ);
        edge(matrices, buffer, color, maxX, maxY, minZ, maxX, maxY, maxZ);
        edge(matrices, buffer, color, maxX, maxY, maxZ, minX, maxY, maxZ);
        edge(matrices, buffer, color, minX, maxY, maxZ, minX, maxY, minZ);

        // Vertical edges (4 edges)
        edge(matrices, buffer, color, minX, minY, minZ, minX, maxY, minZ);
        edge(matrices, buffer, color, maxX, minY, minZ, maxX, maxY, minZ);
        edge(matrices, buffer, color, maxX, minY, maxZ, maxX, maxY, maxZ);
        edge(matrices, buffer, color, minX, minY, maxZ, minX, maxY, maxZ);
    }

    private static void edge(class_4587 matrices, class_4588 buffer, float[] color,
                             float ax, float ay, float az,
                             float bx, float by, float bz) {
        // Shared by all 12 box edges. Each edge emits one vertex pair with its unit direction as
        // the normal, so one box gives 24 vertices, and a zero-length edge emits nothing.
        Matrix4f matrix = matrices.method_23760().method_23761();
        float nx = bx - ax;
        float ny = by - ay;
        float nz = bz - az;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 0.0001f) {
            return;
        }
        nx /= len;
        ny /= len;
        nz /= len;
        buffer.method_22918(matrix, ax, ay, az)
                .method_22915(color[0], color[1], color[2], color[3])
                .method_60831(matrices.method_23760(), nx, ny, nz)
                .method_75298(LINE_WIDTH);
        buffer.method_22918(matrix, bx, by, bz)
                .method_22915(color[0], color[1], color[2], color[3])
                .method_60831(matrices.method_23760(), nx, ny, nz)
                .method_75298(LINE_WIDTH);
    }

    // -----------------------------------------------------------------------
    // Data holder
    // -----------------------------------------------------------------------

    private record PathData(List<class_2338> path, List<class_2338> toBreak, List<class_2338> toPlace,
                            List<String> debugLines) {
    }
}
