// Stand-in for Minecraft's Direction (intermediary class_2350): the six block faces.
package net.minecraft;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public enum class_2350 {
    field_11033("down", 0, -1, 0),
    field_11036("up", 0, 1, 0),
    field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1),
    field_11039("west", -1, 0, 0),
    field_11034("east", 1, 0, 0);

    private final String name;
    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;

    class_2350(String name, int offsetX, int offsetY, int offsetZ) {
        this.name = name;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public int method_10148() {
        return this.offsetX;
    }

    public int method_10164() {
        return this.offsetY;
    }

    public int method_10165() {
        return this.offsetZ;
    }

    public String method_15434() {
        return this.name;
    }

    public class_2351 method_10166() {
        return this.offsetX != 0 ? class_2351.field_11048 : this.offsetY != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    /** Turned a quarter clockwise seen from above (north to east). */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** Turned a quarter counterclockwise seen from above (north to west). */
    public class_2350 method_10160() {
        return this.method_10170().method_10153();
    }

    /** The direction nearest to the vector. */
    public static class_2350 method_58251(class_243 vec) {
        // A zero vector gives field_11033 here, as all six products tie at 0 and max keeps the
        // first; Minecraft falls back to north.
        return Arrays.stream(values())
                .max(Comparator.comparingDouble(d -> d.offsetX * vec.field_1352 + d.offsetY * vec.field_1351 + d.offsetZ * vec.field_1350))
                .orElseThrow();
    }

    /** All six directions, those the entity looks along most first. */
    public static class_2350[] method_10159(class_1297 entity) {
        class_243 look = entity.method_5828(1.0F);
        return Arrays.stream(values())
                .sorted(Comparator.comparingDouble(d -> -(d.offsetX * look.field_1352 + d.offsetY * look.field_1351 + d.offsetZ * look.field_1350)))
                .toArray(class_2350[]::new);
    }

    public enum class_2351 {
        field_11048,
        field_11052,
        field_11051;

        public boolean method_10179() {
            return this != field_11052;
        }
    }

    /**
     * Only the horizontal group here; Minecraft's Direction.Type also has a vertical one.
     */
    public enum class_2353 implements Iterable<class_2350> {
        field_11062(field_11043, field_11034, field_11035, field_11039);

        private final List<class_2350> directions;

        class_2353(class_2350... directions) {
            this.directions = List.of(directions);
        }

        @Override
        public Iterator<class_2350> iterator() {
            return this.directions.iterator();
        }
    }
}
