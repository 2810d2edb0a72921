// Stand-in for Fabric API's AttachmentType: an id, its save codec, its default, and each target's value.
// Values live in memory only (no save file is written for them here).
package net.fabricmc.fabric.api.attachment.v1;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import net.minecraft.class_2960;

public final class AttachmentType<A> {
    private final class_2960 id;
    private final Codec<A> persistenceCodec;
    private final Supplier<A> initializer;
    final Map<AttachmentTarget, A> values = new WeakHashMap<>();

    AttachmentType(class_2960 id, Codec<A> persistenceCodec, Supplier<A> initializer) {
        this.id = id;
        this.persistenceCodec = persistenceCodec;
        this.initializer = initializer;
    }

    Supplier<A> initializer() {
        return initializer;
    }
}
