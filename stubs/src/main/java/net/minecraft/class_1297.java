// Stand-in for Minecraft's Entity (intermediary class_1297): plain state, no game engine.
// Position, velocity, rotation, world, uuid, id, removal, custom name and riding live in plain fields.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;

public class class_1297 implements AttachmentTarget {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public final class_1299<?> type;
    public class_1937 world;
    public final class_5819 random = new class_5819();
    private final class_2945 dataTracker;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double field_6038;
    public double field_5971;
    public double field_5989;
    private class_243 velocity = new class_243(0.0, 0.0, 0.0);
    public boolean field_64356;
    private float yaw;
    private float pitch;
    public float field_5982;
    public float field_6004;
    public int field_6012;
    public double field_6017;
    public boolean field_5960;
    public boolean field_5976;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean sneaking;
    private boolean sprinting;
    private boolean swimming;
    private int air = 300;
    private class_4050 pose = class_4050.field_18076;
    private class_2561 customName;
    private boolean customNameVisible;
    private class_5529 removalReason;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.dataTracker = builder.build();
    }

    protected void method_5693(class_2945.class_9222 builder) {
    }

    public class_2945 method_5841() {
        return dataTracker;
    }

    // One game tick: remembers last position/rotation, rides along with the vehicle and ages the entity.
    public void method_5773() {
        field_6038 = x;
        field_5971 = y;
        field_5989 = z;
        field_5982 = yaw;
        field_6004 = pitch;
        // A rider is placed on top of the vehicle's full height here; the game positions riders
        // through the vehicle's passenger attachment points, and its base tick also handles fire,
        // air, portals and fluids.
        if (vehicle != null) {
            method_5814(vehicle.x, vehicle.y + vehicle.method_17682(), vehicle.z);
        }
        field_6012++;
    }

    // --- identity ---

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    public void method_5838(int id) {
        this.id = id;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_1937 method_37908() {
        return world;
    }

    public class_1937 method_73183() {
        return world;
    }

    // Saved data hooks; the plain entity keeps nothing extra.
    protected void method_5652(class_11372 view) {
    }

    protected void method_5749(class_11368 view) {
    }

    // The game's save of an entity (with its world): position, rotation, UUID and custom name, then its own data.
    public void writeData(class_11372 view) {
        // Only these keys are saved; the game also stores motion, air, fire, fall distance and
        // flags, writes the UUID as an int array and the name as a text component.
        view.put("Pos", List.of(x, y, z));
        view.put("Rotation", List.of(yaw, pitch));
        view.method_71469("UUID", uuid.toString());
        if (customName != null) {
            view.method_71469("CustomName", customName.getString());
        }
        method_5652(view);
    }

    // The game's load of a saved entity: what writeData wrote, then its own data.
    public void readData(class_11368 view) {
        List<?> pos = (List<?>) view.get("Pos");
        List<?> rotation = (List<?>) view.get("Rotation");
        method_5808(((Number) pos.get(0)).doubleValue(), ((Number) pos.get(1)).doubleValue(), ((Number) pos.get(2)).doubleValue(),
            ((Number) rotation.get(0)).floatValue(), ((Number) rotation.get(1)).floatValue());
        view.method_71441("UUID").map(UUID::fromString).ifPresent(this::setUuid);
        view.method_71441("CustomName").ifPresent(name -> method_5665(class_2561.method_43470(name)));
        method_5749(view);
    }

    public class_5819 method_59922() {
        return random;
    }

    // --- names ---

    public class_2561 method_5477() {
        // Falls back to the type's plain name as literal text, where the game uses the entity
        // type's translatable name.
        return customName != null ? customName : class_2561.method_43470(method_5864().name);
    }

    public class_2561 method_5476() {
        // Same as the name here; the game's display name also applies team formatting and a hover
        // event.
        return method_5477();
    }

    public class_2561 method_5797() {
        return customName;
    }

    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    public boolean method_5807() {
        return customNameVisible;
    }

    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    // --- position and movement ---

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public int method_31477() {
        return (int) Math.floor(x);
    }

    public int method_31478() {
        return (int) Math.floor(y);
    }

    public int method_31479() {
        return (int) Math.floor(z);
    }

    public class_243 method_19538() {
        return new class_243(x, y, z);
    }

    public class_243 method_73189() {
        return method_19538();
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(x, y, z);
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(field_6038 + (x - field_6038) * tickDelta, field_5971 + (y - field_5971) * tickDelta,
            field_5989 + (z - field_5989) * tickDelta);
    }

    public class_243 method_33571() {
        return new class_243(x, y + method_17682() * 0.85F, z);
    }

    public void method_5762(double x, double y, double z) {
        method_18800(velocity.field_1352 + x, velocity.field_1351 + y, velocity.field_1350 + z);
    }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        field_6038 = x;
        field_5971 = y;
        field_5989 = z;
        method_36456(yaw);
        method_36457(pitch);
    }

    // Teleports to the position; moving to another world adds the entity to that world's list
    // (the old world drops entities that no longer belong to it).
    public boolean method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch, boolean resetCamera) {
        // The same object moves to the new world here; the game's cross-world teleport of a
        // non-player entity makes a copy there and removes this one.
        if (world != this.world) {
            this.world = world;
            world.method_8649(this);
        }
        method_5808(x, y, z, yaw, pitch);
        return true;
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_18800(double x, double y, double z) {
        this.velocity = new class_243(x, y, z);
    }

    // Moves by the given offset (after the entity's own adjustment), no collision.
    public void method_5784(class_1313 type, class_243 movement) {
        class_243 adjusted = method_18796(movement, type);
        method_5814(x + adjusted.field_1352, y + adjusted.field_1351, z + adjusted.field_1350);
    }

    protected class_243 method_18796(class_243 movement, class_1313 type) {
        return movement;
    }

    public float method_17682() {
        return type.height;
    }

    public class_238 method_5829() {
        double w = type.width / 2.0;
        return new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }

    public double method_49476() {
        return 0.6;
    }

    public double method_5858(class_1297 other) {
        return method_5649(other.x, other.y, other.z);
    }

    public double method_5649(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 pos) {
        return method_5649(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public float method_5739(class_1297 other) {
        return (float) Math.sqrt(method_5858(other));
    }

    // Standing on ground when the block just below the feet is not air (entities do not fall here).
    public boolean method_24828() {
        return !world.method_8320(class_2338.method_49637(x, y - 0.01, z)).method_26215();
    }

    // --- rotation ---

    public float method_36454() {
        return yaw;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    // Mouse look: turns by the cursor movement.
    public void method_5872(double cursorDeltaX, double cursorDeltaY) {
        method_36456(yaw + (float) cursorDeltaX * 0.15F);
        method_36457(Math.max(-90.0F, Math.min(90.0F, pitch + (float) cursorDeltaY * 0.15F)));
    }

    public float method_73188() {
        return yaw;
    }

    public float method_5791() {
        return yaw;
    }

    public void method_5847(float headYaw) {
    }

    public void method_5636(float bodyYaw) {
    }

    // Unit look vector from pitch and yaw.
    public class_243 method_5828(float tickDelta) {
        // Ignores tickDelta; the game interpolates pitch and yaw from the last tick by it.
        double p = Math.toRadians(pitch);
        double yw = Math.toRadians(-yaw);
        return new class_243(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    public class_2350 method_5735() {
        return horizontalFacing(yaw);
    }

    // South at yaw 0, then west, north, east every 90 degrees.
    static class_2350 horizontalFacing(float yaw) {
        int quarter = Math.floorMod(Math.round(yaw / 90.0F), 4);
        return switch (quarter) {
            case 0 -> class_2350.field_11035;
            case 1 -> class_2350.field_11039;
            case 2 -> class_2350.field_11043;
            default -> class_2350.field_11034;
        };
    }

    // The face of a block entered from the neighbouring block at the given offset.
    private static class_2350 faceToward(int dx, int dy, int dz) {
        if (dy != 0) {
            return dy > 0 ? class_2350.field_11036 : class_2350.field_11033;
        }
        if (dx != 0) {
            return dx > 0 ? class_2350.field_11034 : class_2350.field_11039;
        }
        return dz > 0 ? class_2350.field_11035 : class_2350.field_11043;
    }

    // Walks the look ray in small steps and reports the first non-air block, or a miss at the ray's end.
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        // Ignores includeFluids and block shapes, unlike the game's raycast, which hits each
        // block's outline at the exact point; stepping by 0.05 here can also miss a corner clipped
        // by less.
        class_243 eye = method_33571();
        class_243 dir = method_5828(tickDelta);
        class_2338 last = null;
        for (double d = 0.0; d <= maxDistance; d += 0.05) {
            class_243 at = new class_243(eye.field_1352 + dir.field_1352 * d, eye.field_1351 + dir.field_1351 * d, eye.field_1350 + dir.field_1350 * d);
            class_2338 pos = class_2338.method_49638(at);
            if (pos.equals(last)) {
                continue;
            }
            if (!world.method_8320(pos).method_26215()) {
                class_2350 side = last == null ? class_2350.field_11036 : faceToward(last.method_10263() - pos.method_10263(), last.method_10264() - pos.method_10264(), last.method_10260() - pos.method_10260());
                return new class_3965(at, side, pos, false);
            }
            last = pos;
        }
        class_243 end = new class_243(eye.field_1352 + dir.field_1352 * maxDistance, eye.field_1351 + dir.field_1351 * maxDistance, eye.field_1350 + dir.field_1350 * maxDistance);
        return class_3965.method_17778(end, class_2350.field_11036, class_2338.method_49638(end));
    }

    // --- flags ---

    public boolean method_5805() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void method_31472() {
        method_5650(class_5529.DISCARDED);
    }

    public void method_5650(class_5529 reason) {
        if (removalReason == null) {
            removalReason = reason;
            // Riders are dropped for every reason here; the game leaves the vehicle only when the
            // reason destroys the entity.
            leaveAndDropRiders();
        }
    }

    // Leaves vehicle and drops passengers when removed.
    private void leaveAndDropRiders() {
        method_5848();
        for (class_1297 passenger : List.copyOf(passengers)) {
            passenger.method_5848();
        }
    }

    public boolean method_7325() {
        return false;
    }

    /**
     * Never on fire here; the game reports it from fire ticks and the on-fire flag.
     */
    public boolean method_5809() {
        return false;
    }

    public boolean method_32314() {
        return false;
    }

    public boolean method_5799() {
        // Looks only at the fluid in the feet block; the game tracks water contact over the whole
        // bounding box each tick.
        return world.method_8316(method_24515()).method_15767(class_3486.field_15517);
    }

    public boolean method_5869() {
        return world.method_8316(class_2338.method_49638(method_33571())).method_15767(class_3486.field_15517);
    }

    public boolean method_5681() {
        return swimming;
    }

    public void method_5796(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean method_18276() {
        // Follows the sneaking flag; the game checks whether the pose is crouching.
        return sneaking;
    }

    public boolean method_5624() {
        return sprinting;
    }

    public void method_5728(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void method_5803(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public int method_5669() {
        return air;
    }

    public void method_5855(int air) {
        this.air = air;
    }

    public int method_5748() {
        return 300;
    }

    public class_4050 method_18376() {
        return pose;
    }

    public void method_18380(class_4050 pose) {
        this.pose = pose;
    }

    public boolean method_30230() {
        return false;
    }

    public boolean method_5810() {
        return !isRemoved();
    }

    public boolean method_30948(class_1297 other) {
        return false;
    }

    public boolean method_30949(class_1297 other) {
        return false;
    }

    public void method_5697(class_1297 other) {
    }

    // --- riding ---

    public class_1297 method_5854() {
        return vehicle;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    public List<class_1297> method_5685() {
        return passengers;
    }

    public boolean method_5804(class_1297 vehicle) {
        // Refuses only itself and the current vehicle; the game also refuses one of its own riders
        // or a vehicle that cannot take another passenger.
        if (vehicle == this || vehicle == this.vehicle) {
            return false;
        }
        method_5848();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void method_5848() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // --- items and damage ---

    // Drops a stack as an item entity at this entity's feet.
    public class_1542 method_5775(class_3218 world, class_1799 stack) {
        if (stack.method_7960()) {
            return null;
        }
        class_1542 item = new class_1542(world, x, y, z, stack);
        item.method_6982(10);
        world.method_8649(item);
        return item;
    }

    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return false;
    }

    // Stand-in for Entity.RemovalReason.
    public enum class_5529 {
        KILLED(true),
        DISCARDED(true),
        CHANGED_DIMENSION(false);

        private final boolean destroy;

        class_5529(boolean destroy) {
            this.destroy = destroy;
        }

        public boolean method_31486() {
            return destroy;
        }
    }
}
