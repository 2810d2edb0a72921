/*
 * Declares five persistent Fabric attachment types for hand-holding settings on an entity. Each is
 * created with AttachmentRegistry when the class initializes. Each has a Codec for saving and an
 * initializer for its default: an empty owner UUID string, left-hand preference off, and
 * auto-resume, break-on-water and recover-on-terrain all on. Calling register() is enough to load
 * the class and run those creates.
 */
package com.rentaren.corecompanion.entity;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_2960;

public final class CompanionHandholdAttachments {
    /**
     * The identifier namespace and path are the saved keys. Changing either would stop previously
     * saved values from being matched. The owner is kept as a UUID string, with "" as the default.
     */
    public static final AttachmentType<String> OWNER_UUID = AttachmentRegistry.create(
        class_2960.method_60655("core_compaion", "handhold_owner_uuid"),
        builder -> builder.persistent(Codec.STRING).initializer(() -> "")
    );
    /**
     * The default is false, so the right hand is used unless set.
     */
    public static final AttachmentType<Boolean> LEFT_HAND_PREFERENCE = AttachmentRegistry.create(
        class_2960.method_60655("core_compaion", "handhold_left_hand_preference"),
        builder -> builder.persistent(Codec.BOOL).initializer(() -> false)
    );
    public static final AttachmentType<Boolean> AUTO_RESUME = AttachmentRegistry.create(
        class_2960.method_60655("core_compaion", "handhold_auto_resume"),
        builder -> builder.persistent(Codec.BOOL).initializer(() -> true)
    );
    public static final AttachmentType<Boolean> BREAK_ON_WATER = AttachmentRegistry.create(
        class_2960.method_60655("core_compaion", "handhold_break_on_water"),
        builder -> builder.persistent(Codec.BOOL).initializer(() -> true)
    );
    public static final AttachmentType<Boolean> RECOVER_ON_TERRAIN = AttachmentRegistry.create(
        class_2960.method_60655("core_compaion", "handhold_recover_on_terrain"),
        builder -> builder.persistent(Codec.BOOL).initializer(() -> true)
    );

    private CompanionHandholdAttachments() {
    }

    public static void register() {
        // Touch registry to initialize constants.
    }
}
