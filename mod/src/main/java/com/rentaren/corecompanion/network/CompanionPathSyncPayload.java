/*
 * Sends, for one companion id, its path, the blocks it plans to break and to place, and a few
 * debug text lines. encode writes the id, the three position lists and the string list, and decode
 * reads them in the same order. The writers clamp each list to its maximum. As a result, the
 * reader's range checks, which throw on any count outside the limits, only fail on data this
 * encoder did not produce.
 */
package com.rentaren.corecompanion.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record CompanionPathSyncPayload(
        int companionId,
        List<class_2338> pathPositions,
        List<class_2338> toBreak,
        List<class_2338> toPlace,
        List<String> debugLines
) implements class_8710 {

    public static final class_8710.class_9154<CompanionPathSyncPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "companion_path_sync"));

    /**
     * This limit applies to each list on its own, so pathPositions, toBreak and toPlace can each
     * hold up to 256 entries.
     */
    private static final int MAX_BLOCK_POS_LIST_SIZE = 256;
    private static final int MAX_DEBUG_LINES = 8;
    private static final int MAX_DEBUG_LINE_LENGTH = 120;

    public static final class_9139<class_9129, CompanionPathSyncPayload> CODEC = new class_9139<>() {
        @Override
        public CompanionPathSyncPayload decode(class_9129 buf) {
            int companionId = buf.method_10816();
            return new CompanionPathSyncPayload(
                    companionId,
                    readBlockPosList(buf),
                    readBlockPosList(buf),
                    readBlockPosList(buf),
                    readStringList(buf)
            );
        }

        @Override
        public void encode(class_9129 buf, CompanionPathSyncPayload payload) {
            buf.method_10804(payload.companionId());
            writeBlockPosList(buf, payload.pathPositions());
            writeBlockPosList(buf, payload.toBreak());
            writeBlockPosList(buf, payload.toPlace());
            writeStringList(buf, payload.debugLines());
        }
    };

    /**
     * Reads the count and rejects it if it is negative or above 256 before any allocation. It then
     * reads three integers per position, in the same order writeBlockPosList emits them.
     */
    private static List<class_2338> readBlockPosList(class_9129 buf) {
        int n = buf.method_10816();
        if (n < 0 || n > MAX_BLOCK_POS_LIST_SIZE) {
            throw new IllegalArgumentException("Companion path sync list size out of range: " + n);
        }
        List<class_2338> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new class_2338(buf.method_10816(), buf.method_10816(), buf.method_10816()));
        }
        return out;
    }

    private static void writeBlockPosList(class_9129 buf, List<class_2338> list) {
        // A null list is sent as count 0, and a longer list keeps only its first 256 entries, so
        // 300 path nodes arrive as 256.
        int count = list == null ? 0 : Math.min(list.size(), MAX_BLOCK_POS_LIST_SIZE);
        buf.method_10804(count);
        for (int i = 0; i < count; i++) {
            class_2338 pos = list.get(i);
            buf.method_10804(pos.method_10263());
            buf.method_10804(pos.method_10264());
            buf.method_10804(pos.method_10260());
        }
    }

    /**
     * Works like readBlockPosList, with a limit of 8 lines, and reads each line with the 120-char
     * cap.
     */
    private static List<String> readStringList(class_9129 buf) {
        int n = buf.method_10816();
        if (n < 0 || n > MAX_DEBUG_LINES) {
            throw new IllegalArgumentException("Companion debug line count out of range: " + n);
        }
        List<String> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(buf.method_10800(MAX_DEBUG_LINE_LENGTH));
        }
        return out;
    }

    private static void writeStringList(class_9129 buf, List<String> list) {
        // A null list sends 0 lines. Null entries become empty strings, and long lines are cut to
        // 120 chars before writing, so the reader's cap is never exceeded.
        int count = list == null ? 0 : Math.min(list.size(), MAX_DEBUG_LINES);
        buf.method_10804(count);
        for (int i = 0; i < count; i++) {
            String line = list.get(i);
            if (line == null) {
                line = "";
            }
            if (line.length() > MAX_DEBUG_LINE_LENGTH) {
                line = line.substring(0, MAX_DEBUG_LINE_LENGTH);
            }
            buf.method_10788(line, MAX_DEBUG_LINE_LENGTH);
        }
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
