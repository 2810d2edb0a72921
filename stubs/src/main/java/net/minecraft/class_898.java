// Stand-in for Minecraft's EntityRenderDispatcher (intermediary class_898): renderers made from the registered factories, one per entity type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public class class_898 {
    private final Map<class_1299<?>, class_897<?, ?>> renderers = new HashMap<>();

    /** The renderer for the entity's type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public <T extends class_1297> class_897<? super T, ?> method_3953(T entity) {
        class_5617<?> factory = EntityRendererRegistry.FACTORIES.get(entity.method_5864());
        if (factory == null) {
            return null;
        }
        // Built on first request; Minecraft builds all at resource reload.
        return (class_897<? super T, ?>) renderers.computeIfAbsent(entity.method_5864(),
                type -> factory.create(new class_5617.class_5618()));
    }
}
