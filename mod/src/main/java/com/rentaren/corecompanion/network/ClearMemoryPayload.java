/*
 * Fieldless signal packet under core_companion:clear_memory. Its codec is built from a single
 * shared instance through class_9139.method_56431, since the record has no fields to carry.
 */
package com.rentaren.corecompanion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record ClearMemoryPayload() implements class_8710 {

    public static final class_8710.class_9154<ClearMemoryPayload> ID =
            new class_8710.class_9154<>(class_2960.method_60655("core_companion", "clear_memory"));

    public static final class_9139<class_9129, ClearMemoryPayload> CODEC =
            class_9139.method_56431(new ClearMemoryPayload());

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
