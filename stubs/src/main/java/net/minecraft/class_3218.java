// Stand-in for Minecraft's ServerWorld (intermediary class_3218): the server's world; its tick (method_18765)
// skips the night when enough players sleep, advances the clocks, gives random ticks to blocks, ticks block
// entities and every entity in its list.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_1928 gameRules = new class_1928();
    private final Map<Long, class_6880<class_1959>> biomes = new HashMap<>();
    private final Map<Object, Object> environment = Map.of(class_12206.field_63756, new class_12195(true));

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(key, false);
        this.server = server;
    }

    @Override
    public MinecraftServer method_8503() {
        return this.server;
    }

    public class_1928 method_64395() {
        return this.gameRules;
    }

    /** Attribute values of this world's environment, looked up with method_75694. */
    public Environment method_75728() {
        return new Environment();
    }

    /** The biome of the chunk column at pos: plains unless the world was given another there. */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return this.biomes.getOrDefault(class_1923.method_37232(pos), class_1959.PLAINS);
    }

    /** World setup: the chunk column holding pos gets the biome with that id. */
    public void setBiome(class_2338 pos, String id) {
        this.biomes.put(class_1923.method_37232(pos), class_6880.of(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656(id)), new class_1959()));
    }

    /** Every chunk is loaded here. */
    public boolean method_37116(long chunkPos) {
        return true;
    }

    // --- entities ---

    /** Adds the entity and fires Fabric's entity-load event for it. */
    @Override
    public boolean method_8649(class_1297 entity) {
        boolean added = !this.entities.contains(entity);
        super.method_8649(entity);
        if (added) {
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        }
        // Reports true even for an entity already in the list; the real world refuses duplicates.
        return true;
    }

    public Iterable<class_1297> method_27909() {
        return this.live();
    }

    @Override
    public List<class_3222> method_18456() {
        return this.method_18766(player -> true);
    }

    public List<class_3222> method_18766(Predicate<? super class_3222> predicate) {
        List<class_3222> players = new ArrayList<>();
        for (class_1297 entity : this.live()) {
            if (entity instanceof class_3222 player && predicate.test(player)) {
                players.add(player);
            }
        }
        return players;
    }

    // --- time and weather ---

    public void method_29199(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /** Clears rain and thunder. */
    public void method_14195() {
        this.raining = false;
        this.thundering = false;
    }

    /** Sleeping bookkeeping of the real game; nothing is kept for it here. */
    public void method_8448() {
    }

    // --- tick ---

    /** One game tick: the night skip, the clocks advance, then random ticks, block entities and entities tick. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        this.skipNightIfSlept();
        this.time++;
        this.timeOfDay++;
        this.tickRandomBlocks(this);
        this.tickBlockEntities();
        for (class_1297 entity : this.live()) {
            if (!entity.isRemoved() && entity.method_37908() == this) {
                entity.method_5773();
            }
        }
    }

    /** The game's sleep check: when playersSleepingPercentage of the players sleep, and as many have slept long
     *  enough to reset the time (method_7276), morning comes and the sleepers wake. */
    private void skipNightIfSlept() {
        List<class_3222> players = this.method_18766(player -> !player.method_7325());
        int required = Math.max(1, (int) Math.ceil(players.size() * this.gameRules.method_8356(class_1928.field_28357) / 100.0));
        List<class_3222> sleeping = this.method_18766(class_1309::method_6113);
        if (sleeping.size() >= required && sleeping.stream().filter(class_1657::method_7276).count() >= required) {
            this.timeOfDay = this.timeOfDay + 24000L - Math.floorMod(this.timeOfDay, 24000L);
            sleeping.forEach(player -> player.method_7358(false, false));
            this.method_14195();
        }
    }

    // --- effects that only show in the real game ---

    // Sounds only play in the real game (the mod's ServerWorldSoundMixin hooks these two).
    @Override
    public void method_8465(class_1297 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {
    }

    public void method_8449(class_1297 except, class_1297 entity, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {
    }

    public <T extends class_2394> int method_65096(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Always 0; the real call counts the players the particles were sent to.
        return 0;
    }

    /** A world's environment attributes (here only the bed rule). */
    public final class Environment {
        public Object method_75694(Object attribute) {
            return class_3218.this.environment.get(attribute);
        }
    }
}
