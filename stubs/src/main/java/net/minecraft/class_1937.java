// Stand-in for Minecraft's World (intermediary class_1937): block states in a map (unset positions read
// as a flat world: the ground state at y <= groundTopY, air above), block entities in a map, an entity
// list, a tick counter and a time of day, weather flags. Sounds, particles and game events do nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public class class_1937 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));
    /** Lowest y that height and sky scans look at. */
    static final int BOTTOM_Y = -64;

    private final class_5321<class_1937> key;
    private final boolean isClient;
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final Map<class_6862<class_3195>, List<class_2338>> structures = new HashMap<>();
    private final class_5819 random = new class_5819();
    final List<class_1297> entities = new ArrayList<>();
    private int groundTopY = Integer.MIN_VALUE;
    private class_2680 ground;
    private int highestSetY = Integer.MIN_VALUE;
    long time;
    long timeOfDay;
    boolean raining;
    boolean thundering;

    public class_1937(class_5321<class_1937> key, boolean isClient) {
        this.key = key;
        this.isClient = isClient;
    }

    // --- host set-up ---

    /** Makes unset positions at y <= groundTopY read as the ground state (a flat world). */
    public void setFlatGround(int groundTopY, class_2680 ground) {
        this.groundTopY = groundTopY;
        this.ground = ground;
    }

    /** Puts a structure (e.g. a village under class_7045.field_37045) at a position for method_8487 to find. */
    public void addStructure(class_6862<class_3195> tag, class_2338 pos) {
        this.structures.computeIfAbsent(tag, k -> new ArrayList<>()).add(pos);
    }

    public void setRaining(boolean raining, boolean thundering) {
        this.raining = raining;
        this.thundering = thundering;
    }

    // --- identity ---

    public boolean method_8608() {
        return this.isClient;
    }

    public class_5321<class_1937> method_27983() {
        return this.key;
    }

    public MinecraftServer method_8503() {
        // Always null in this stub, unlike the game, where a server world returns its server and
        // only a client world gives null.
        return null;
    }

    public class_5819 method_8409() {
        return this.random;
    }

    // --- blocks ---

    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = this.blocks.get(pos);
        if (state != null) {
            return state;
        }
        return pos.method_10264() <= this.groundTopY ? this.ground : class_2246.field_10124.method_9564();
    }

    public class_3610 method_8316(class_2338 pos) {
        return this.method_8320(pos).method_26227();
    }

    /** Sets the state (flags are ignored); a block that keeps extra state gets a fresh block entity. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2338 key = new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260());
        class_2680 old = this.method_8320(key);
        if (old == state) {
            return false;
        }
        this.blocks.put(key, state);
        this.highestSetY = Math.max(this.highestSetY, key.method_10264());
        if (old.method_26204() != state.method_26204()) {
            this.blockEntities.remove(key);
            if (state.method_26204().blockEntity != null) {
                this.blockEntities.put(key, state.method_26204().blockEntity.apply(key, state));
            }
        }
        return true;
    }

    /** Replaces the block with air (or its fluid's block); when drop is set its drops fall as item entities. */
    public boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker) {
        class_2680 state = this.method_8320(pos);
        if (state.method_26215()) {
            return false;
        }
        if (drop && this instanceof class_3218 world) {
            class_2248.method_9511(state, world, pos, this.method_8321(pos), breaker, class_1799.field_8037);
        }
        return this.method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** Random ticks: a block that takes them gets one with the chance of the game's 3 picks a tick in its 4096-block section. */
    void tickRandomBlocks(class_3218 world) {
        List<Map.Entry<class_2338, class_2680>> picked = new ArrayList<>();
        for (Map.Entry<class_2338, class_2680> entry : this.blocks.entrySet()) {
            if (entry.getValue().method_26229() && this.random.method_43048(4096) < 3) {
                picked.add(entry);
            }
        }
        picked.forEach(entry -> entry.getValue().method_26199(world, entry.getKey(), this.random));
    }

    void tickBlockEntities() {
        for (class_2586 blockEntity : new ArrayList<>(this.blockEntities.values())) {
            blockEntity.tick(this);
        }
    }

    public class_2586 method_8321(class_2338 pos) {
        return this.blockEntities.get(pos);
    }

    /** Every position is loaded here. */
    public boolean method_24794(class_2338 pos) {
        return true;
    }

    /** Every position is loaded here. */
    public boolean method_22340(class_2338 pos) {
        return true;
    }

    /** Anyone may change any block here. */
    public boolean method_8505(class_1297 entity, class_2338 pos) {
        return true;
    }

    /** True when no block that collides overlaps the box. */
    public boolean method_8587(class_1297 entity, class_238 box) {
        // Each colliding block counts as a full cube, unlike the game, which tests each block's
        // own collision shape.
        for (int x = (int) Math.floor(box.field_1323); x < Math.ceil(box.field_1320); x++) {
            for (int y = (int) Math.floor(box.field_1322); y < Math.ceil(box.field_1325); y++) {
                for (int z = (int) Math.floor(box.field_1321); z < Math.ceil(box.field_1324); z++) {
                    if (this.method_8320(new class_2338(x, y, z)).method_26204().collides) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Y just above the highest colliding or fluid block of the column (the bottom when there is none). */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // The heightmap type is ignored: every type stops at colliding or fluid blocks, unlike the
        // game, where each type counts its own kinds of block.
        for (int y = Math.max(this.groundTopY, this.highestSetY); y >= BOTTOM_Y; y--) {
            class_2680 state = this.method_8320(new class_2338(x, y, z));
            if (state.method_26204().collides || !state.method_26227().method_15769()) {
                return y + 1;
            }
        }
        return BOTTOM_Y;
    }

    /** No block that is not air stands above the position. */
    public boolean method_8311(class_2338 pos) {
        for (int y = pos.method_10264(); y <= Math.max(this.groundTopY, this.highestSetY); y++) {
            if (!this.method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26215()) {
                return false;
            }
        }
        return true;
    }

    /** Sky light is 15 under open sky, else 0; nothing gives block light here. */
    public int method_8314(class_1944 type, class_2338 pos) {
        return type == class_1944.field_9284 && this.method_8311(pos) ? 15 : 0;
    }

    /** Light level with the night's darkness taken off sky light. */
    public int method_22339(class_2338 pos) {
        return Math.max(0, this.method_8314(class_1944.field_9284, pos) - (this.method_23886() ? 11 : 0));
    }

    /** The nearest structure of the tag within radius chunks, or null. */
    public class_2338 method_8487(class_6862<class_3195> tag, class_2338 pos, int radius, boolean skipReferenced) {
        class_2338 nearest = null;
        double max = Math.pow(radius * 16.0, 2);
        for (class_2338 candidate : this.structures.getOrDefault(tag, List.of())) {
            double distance = candidate.method_10262(pos);
            if (distance <= max) {
                nearest = candidate;
                max = distance;
            }
        }
        return nearest;
    }

    // --- entities ---

    public boolean method_8649(class_1297 entity) {
        if (!this.entities.contains(entity)) {
            this.entities.add(entity);
        }
        return true;
    }

    /** Entities in this world, not removed. */
    List<class_1297> live() {
        this.entities.removeIf(entity -> entity.isRemoved() || entity.method_37908() != this);
        return new ArrayList<>(this.entities);
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : this.live()) {
            if (type.isInstance(entity) && entity.method_5829().method_994(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : this.live()) {
            T cast = filter.downcast(entity);
            if (cast != null && entity.method_5829().method_994(box) && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    public class_1297 method_8469(int id) {
        for (class_1297 entity : this.live()) {
            if (entity.method_5628() == id) {
                return entity;
            }
        }
        return null;
    }

    public class_1297 method_66347(UUID uuid) {
        for (class_1297 entity : this.live()) {
            if (entity.method_5667().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : this.live()) {
            if (entity instanceof class_1657 player) {
                players.add(player);
            }
        }
        return players;
    }

    // --- time and weather ---

    public long method_8510() {
        return this.time;
    }

    public long method_75260() {
        return this.time;
    }

    public long method_8532() {
        return this.timeOfDay;
    }

    /** Night from dusk (13000) to dawn (23000) of each 24000-tick day. */
    public boolean method_23886() {
        long dayTime = Math.floorMod(this.timeOfDay, 24000L);
        return dayTime >= 13000L && dayTime < 23000L;
    }

    public boolean method_8419() {
        return this.raining;
    }

    public boolean method_8546() {
        return this.thundering;
    }

    // --- effects that only show or sound in the real game ---

    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
    }

    public void method_8465(class_1297 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {
    }

    public void method_33596(class_1297 entity, class_6880<class_5712> event, class_2338 pos) {
    }

    public void method_8517(int entityId, class_2338 pos, int progress) {
    }
}
