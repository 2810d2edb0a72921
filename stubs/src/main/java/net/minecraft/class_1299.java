// Stand-in for Minecraft's EntityType (intermediary class_1299): a factory plus a name and size, made by its Builder.
// The vanilla mobs the mod looks for are registered under their ids, each with its default attributes (the game's
// default attribute registry) and the one item its loot table drops.
package net.minecraft;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> PLAYER = new class_1299<>(null, class_1311.MISC, "player", 0.6F, 1.8F);
    /**
     * ITEM gets no factory, so creating one through this type gives null, unlike the game, which
     * builds an item entity.
     */
    public static final class_1299<class_1542> ITEM = new class_1299<>(null, class_1311.MISC, "item", 0.25F, 0.25F);

    static {
        // A player hits for 1 with an empty hand.
        PLAYER.attributes = new class_5132.class_5133().add(class_5134.field_23716).add(class_5134.field_23719).add(class_5134.field_23724)
            .add(class_5134.field_23725).method_26868(class_5134.field_23721, 1.0);
        vanilla("zombie", class_1642::new, class_1311.field_6302, 0.6F, 1.95F, "rotten_flesh", 20, 0.23, 3);
        vanilla("enderman", class_1560::new, class_1311.field_6302, 0.6F, 2.9F, null, 40, 0.3, 7);
        vanilla("pig", class_1452::new, class_1311.field_6294, 0.9F, 0.9F, "porkchop", 10, 0.25, 0);
        vanilla("cow", class_1430::new, class_1311.field_6294, 0.9F, 1.4F, "beef", 10, 0.2, 0);
        vanilla("chicken", class_1428::new, class_1311.field_6294, 0.4F, 0.7F, "chicken", 4, 0.25, 0);
        vanilla("sheep", class_1472::new, class_1311.field_6294, 0.9F, 1.3F, "mutton", 8, 0.23, 0);
    }

    private final class_4049<T> factory;
    public final class_1311 spawnGroup;
    public final String name;
    public final float width;
    public final float height;
    /** A vanilla type's default attributes (null: the plain living ones) and the id of the item its loot drops. */
    class_5132.class_5133 attributes;
    class_2960 loot;

    public class_1299(class_4049<T> factory, class_1311 spawnGroup, String name, float width, float height) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.name = name;
        this.width = width;
        this.height = height;
    }

    private static <T extends class_1297> void vanilla(String id, class_4049<T> factory, class_1311 group, float width, float height,
            String loot, double health, double speed, double damage) {
        class_1299<T> type = new class_1299<>(factory, group, id, width, height);
        type.attributes = new class_5132.class_5133().method_26868(class_5134.field_23716, health).method_26868(class_5134.field_23719, speed)
            .method_26868(class_5134.field_23721, damage).add(class_5134.field_23717).add(class_5134.field_23724).add(class_5134.field_23725);
        type.loot = loot == null ? null : class_2960.method_60656(loot);
        class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), type);
    }

    // The type's registry id, or minecraft:<name> for a type that is not in the registry.
    public static class_2960 method_5890(class_1299<?> type) {
        class_2960 id = class_7923.field_41177.method_10221(type);
        // An unregistered type falls back to minecraft:<name> here. The game's entity registry is
        // a defaulted one and would give the pig's id.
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

        /**
         * The range is ignored here, while the game's builder keeps it for the built type.
         */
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
