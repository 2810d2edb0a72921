// Stand-in for Minecraft's EntityType (intermediary class_1299): a factory plus a name and size, made by its Builder.
package net.minecraft;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> PLAYER = new class_1299<>(null, class_1311.MISC, "player", 0.6F, 1.8F);
    public static final class_1299<class_1542> ITEM = new class_1299<>(null, class_1311.MISC, "item", 0.25F, 0.25F);

    private final class_4049<T> factory;
    public final class_1311 spawnGroup;
    public final String name;
    public final float width;
    public final float height;

    public class_1299(class_4049<T> factory, class_1311 spawnGroup, String name, float width, float height) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    // The type's registry id, or minecraft:<name> for a type that is not in the registry.
    public static class_2960 method_5890(class_1299<?> type) {
        class_2960 id = class_7923.field_41177.method_10221(type);
        return id != null ? id : class_2960.method_60656(type.name);
    }

    // Creates an entity of this type (the caller adds it to the world).
    public T method_5883(class_1937 world, class_3730 reason) {
        return factory == null ? null : factory.create(this, world);
    }

    // Stand-in for EntityType.EntityFactory.
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }

    // Stand-in for EntityType.Builder.
    public static class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 spawnGroup;
        private float width = 0.6F;
        private float height = 1.8F;

        private class_1300(class_4049<T> factory, class_1311 spawnGroup) {
            this.factory = factory;
            this.spawnGroup = spawnGroup;
        }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
            return new class_1300<>(factory, spawnGroup);
        }

        public class_1300<T> method_17687(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public class_1300<T> method_27299(int range) {
            return this;
        }

        public class_1300<T> method_27300(int interval) {
            return this;
        }

        public class_1299<T> method_5905(class_5321<class_1299<?>> key) {
            return new class_1299<>(factory, spawnGroup, key.method_29177().method_12832(), width, height);
        }
    }
}
